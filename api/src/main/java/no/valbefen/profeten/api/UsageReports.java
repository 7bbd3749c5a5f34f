/*
 * Declares reading newly available files and producing a report as a string.
 */
package no.valbefen.profeten.api;

public interface UsageReports {
    void readNewFiles();

    String getReport();
}
