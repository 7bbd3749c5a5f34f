/*
 * Declares one no-argument operation for loading weather data, returning nothing.
 */
package no.valbefen.profeten.api;

public interface Auxillary {
    void loadWeatherData();

}
