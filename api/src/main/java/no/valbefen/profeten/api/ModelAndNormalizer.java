/*
 * Declares accessors for a stored model and normalizer as bytes plus their timestamps.
 */
package no.valbefen.profeten.api;

import java.time.LocalDateTime;

public interface ModelAndNormalizer {
    byte[] getModel();
    byte[] getNormalizer();
    LocalDateHour getLastMeasurementTime();
    LocalDateTime getCreated();

}
