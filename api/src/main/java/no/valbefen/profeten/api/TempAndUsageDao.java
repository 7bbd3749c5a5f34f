/*
 * Declares storage for per-hour TempAndUsage records: inserts, per-field upserts keyed by hour,
 * queries for the latest or missing values, a stored list of XML file names, and saved model and
 * normalizer byte arrays.
 */
package no.valbefen.profeten.api;

import java.util.List;
import java.util.Optional;

public interface TempAndUsageDao {
    void insert(TempAndUsage tempAndUsage);
    /**
     * Each upsert sets one field for the given hour.
     */
    void upsertMeasuredUsage(LocalDateHour dateHour, Double usage);
    void upsertPredictedUsage(LocalDateHour dateHour, Double usage);
    void upsertPredictedTemp(LocalDateHour dateHour, Double temp);
    void upsertMeasuredTemp(LocalDateHour dateHour, Double temp);

    List<TempAndUsage> getAll(int sqlLimit);

    TempAndUsage get(LocalDateHour dateHour);

    Optional<TempAndUsage> mostRecentPredictedTemp();
    Optional<TempAndUsage> firstPeriodWithoutMeasuredTemp();
    Optional<TempAndUsage> mostRecentMeasuredUsage();
    List<LocalDateHour> timestampsWithoutPredictedUsage();

    List<String> getXmlFiles();

    void setXmlFiles(List<String> xmlFiles);

    void addModel(LocalDateHour lastMeasurementDate, byte[] model,byte[] normalizer);
    Optional<ModelAndNormalizer> getLastModel();
}
