/*
 * Declares a single no-argument operation that yields its data as a String.
 */
package no.valbefen.profeten.api;

public interface Database {
    String getData();
}
