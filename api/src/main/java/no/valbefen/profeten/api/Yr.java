/*
 * Declares a lookup of predicted temperatures keyed by hour between two given hours.
 */
package no.valbefen.profeten.api;

import java.util.Map;

public interface Yr {
    Map<LocalDateHour, Double> getPredictedTemperature(LocalDateHour start, LocalDateHour end);
}
