package no.valbefen.profeten.api;

import java.util.List;

/**
 * Builds a model and predicts usage; both methods are void and return nothing.
 */
public interface Prediction {
    /**
     * This is surely building a new model...
     *
     */
    void buildModel();

    /**
     * For the supplied hours will give a prediction of the usage.
     */
    void predictUsage(List<LocalDateHour> hours);
}
