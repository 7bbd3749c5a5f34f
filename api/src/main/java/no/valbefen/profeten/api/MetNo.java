/*
 * Declares a lookup of measured temperatures keyed by hour between two given hours.
 */
package no.valbefen.profeten.api;

import java.util.Map;

public interface MetNo {
    Map<LocalDateHour,Double> getMeasuredTemperature(LocalDateHour start, LocalDateHour end);
}
