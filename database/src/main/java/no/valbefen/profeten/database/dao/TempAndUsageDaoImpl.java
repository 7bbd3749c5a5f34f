/*
 * Stores hourly rows of predicted and measured temperature and usage, keyed by day and hour,
 * through a JdbcTemplate over the schema's data source. It also keeps a list of XML file names and
 * Base64-encoded model and normalizer snapshots. Each of the four upsert methods counts the rows
 * for the hour, then either inserts a row or updates a single column, leaving the other columns as
 * they were. Reads map nullable numeric columns to null rather than zero through getDoubleOrNull.
 */
package no.valbefen.profeten.database.dao;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import no.valbefen.profeten.api.LocalDateHour;
import no.valbefen.profeten.api.ModelAndNormalizer;
import no.valbefen.profeten.api.TempAndUsage;
import no.valbefen.profeten.api.TempAndUsageDao;
import no.valbefen.profeten.database.DataSourceFactory;
import no.valbefen.profeten.database.DatabaseSchema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public class TempAndUsageDaoImpl implements TempAndUsageDao{

    /**
     * Log output from this class appears under DataSourceFactory's logger name.
     */
    private static Logger logger = LoggerFactory.getLogger(DataSourceFactory.class);
    private JdbcTemplate jdbcTemplate;

    public TempAndUsageDaoImpl(DatabaseSchema schema) {
        jdbcTemplate = new JdbcTemplate(schema.getDataSource());
    }

    @Override
    public void insert(TempAndUsage tempAndUsage) {
        String sql = "insert into temp_and_usage (day, hour, predicted_temp, measured_temp, predicted_usage,measured_usage) values(?, ?, ?, ?, ?, ?)";
        // Parameters are logged at debug level in the same order as the placeholders, before the
        // statement runs.
        logSql(sql, Date.valueOf(tempAndUsage.getLocalDateHour().getDate()),
                        tempAndUsage.getLocalDateHour().getHour(),
                        tempAndUsage.getPredictedTemp(),
                        tempAndUsage.getMeasuredTemp(),
                        tempAndUsage.getPredictedUsage(),
                        tempAndUsage.getMeasuredUsage());
        jdbcTemplate.update(sql,
                new Object[]{Date.valueOf(tempAndUsage.getLocalDateHour().getDate()),
                        tempAndUsage.getLocalDateHour().getHour(),
                        tempAndUsage.getPredictedTemp(),
                        tempAndUsage.getMeasuredTemp(),
                        tempAndUsage.getPredictedUsage(),
                        tempAndUsage.getMeasuredUsage()});
    }

    @Override
    public void upsertMeasuredUsage(LocalDateHour localDateHour, Double measuredUsage) {
        // A count of zero selects an insert that fills only measured_usage, day and hour. Any
        // other count updates measured_usage on every row matching the hour.
        Integer count = jdbcTemplate.queryForObject("select count(*) from temp_and_usage where day = ? and hour = ?", Integer.class,
                Date.valueOf(localDateHour.getDate()), localDateHour.getHour());
        String sql;
        if (count == 0) {
            sql = "insert into temp_and_usage (measured_usage, day, hour) values(?, ?, ?)";
        } else {
            sql = "update temp_and_usage set measured_usage = ? where day = ? and hour = ?";
        }
        // Both statements take the value first and then day and hour, so one parameter list serves
        // either branch.
        jdbcTemplate.update(sql, measuredUsage, Date.valueOf(localDateHour.getDate()), localDateHour.getHour());
    }

    @Override
    public void upsertPredictedUsage(LocalDateHour localDateHour, Double predictedUsage) {
        // Same count-then-insert-or-update pattern as upsertMeasuredUsage, touching only
        // predicted_usage.
        Integer count = jdbcTemplate.queryForObject("select count(*) from temp_and_usage where day = ? and hour = ?", Integer.class,
                Date.valueOf(localDateHour.getDate()), localDateHour.getHour());
        String sql;
        if (count == 0) {
            sql = "insert into temp_and_usage (predicted_usage, day, hour) values(?, ?, ?)";
        } else {
            sql = "update temp_and_usage set predicted_usage = ? where day = ? and hour = ?";
        }
        jdbcTemplate.update(sql, predictedUsage, Date.valueOf(localDateHour.getDate()), localDateHour.getHour());

    }

    @Override
    public void upsertPredictedTemp(LocalDateHour localDateHour, Double predictedTemp) {
        // Same pattern again, touching only predicted_temp.
        Integer count = jdbcTemplate.queryForObject("select count(*) from temp_and_usage where day = ? and hour = ?", Integer.class,
                Date.valueOf(localDateHour.getDate()), localDateHour.getHour());
        String sql;
        if (count == 0) {
            sql = "insert into temp_and_usage (predicted_temp, day, hour) values(?, ?, ?)";
        } else {
            sql = "update temp_and_usage set predicted_temp = ? where day = ? and hour = ?";
        }
        jdbcTemplate.update(sql, predictedTemp, Date.valueOf(localDateHour.getDate()), localDateHour.getHour());
    }

    @Override
    public void upsertMeasuredTemp(LocalDateHour localDateHour, Double measuredTemp) {
        // Same pattern again, touching only measured_temp.
        Integer count = jdbcTemplate.queryForObject("select count(*) from temp_and_usage where day = ? and hour = ?", Integer.class,
                Date.valueOf(localDateHour.getDate()), localDateHour.getHour());
        String sql;
        if (count == 0) {
            sql = "insert into temp_and_usage (measured_temp, day, hour) values(?, ?, ?)";
        } else {
            sql = "update temp_and_usage set measured_temp = ? where day = ? and hour = ?";
        }
        jdbcTemplate.update(sql, measuredTemp, Date.valueOf(localDateHour.getDate()), localDateHour.getHour());
    }

    @Override
    public List<TempAndUsage> getAll(int limit) {
        // Newest rows come first, sorted by day and then hour in descending order. limit caps how
        // many rows are returned.
        String sql = "select * from temp_and_usage order by day desc, hour desc limit ?";
        // Initial capacity is capped at 100, but the list still grows if more rows come back. A
        // negative limit makes the ArrayList constructor throw IllegalArgumentException.
        List<TempAndUsage> list = new ArrayList<>(Math.min(limit, 100));
        // The cast selects the JdbcTemplate overload that passes each row to the lambda and
        // returns nothing, so rows are collected into list. limit is bound as the query's only
        // parameter.
        jdbcTemplate.query(sql, (RowCallbackHandler) rs -> {
            LocalDateHour localDateHour = LocalDateHour.of(rs.getDate("day").toLocalDate(), rs.getInt("hour"));
            list.add(new TempAndUsage(localDateHour, getDoubleOrNull(rs, "predicted_temp"),
                    getDoubleOrNull(rs, "measured_temp"),
                    getDoubleOrNull(rs, "predicted_usage"),
                    getDoubleOrNull(rs, "measured_usage")));
        },limit);
        return list;
    }

    @Override
    public TempAndUsage get(LocalDateHour localDateHour) {
        String sql = "select * from temp_and_usage where day = ? and hour = ?";
        List<TempAndUsage> list = jdbcTemplate.query(sql, (rs, rowNum) ->
                        new TempAndUsage(LocalDateHour.of(rs.getDate("day").toLocalDate(), rs.getInt("hour")),
                                getDoubleOrNull(rs, "predicted_temp"),
                                getDoubleOrNull(rs, "measured_temp"),
                                getDoubleOrNull(rs, "predicted_usage"),
                                getDoubleOrNull(rs, "measured_usage")), Date.valueOf(localDateHour.getDate()), localDateHour.getHour());

        // When no row exists for the hour, a TempAndUsage built from the hour alone is returned
        // instead of null. If several rows match, the first one returned is used.
        if (list.size() == 0) {
            return new TempAndUsage(localDateHour);
        }
        return list.get(0);

    }

    /**
     * Get most recent predicted temp value.
     * @return most recent predicted TempAndUsage
     */
    @Override
    public Optional<TempAndUsage> mostRecentPredictedTemp() {
        // Rows with a null predicted_temp are skipped. Of the rest, the latest day and hour wins,
        // or the result is empty when none remain.
        return queryForTempAndUsage("select * from temp_and_usage where not predicted_temp is null order by day desc, hour desc limit 1");
    }

    /**
     * Get the most recent TempAndUsage-data with a measured usage value but no measured temperature value.
     *
     * @return Optional TempAndUsage
     */
    @Override
    public Optional<TempAndUsage> firstPeriodWithoutMeasuredTemp() {
        // Ordering is descending, so the latest hour with usage but no temperature is returned.
        // The result is empty when every hour with usage also has a temperature.
        return queryForTempAndUsage("select * from temp_and_usage where measured_temp is null and not measured_usage is null order by day desc, hour desc limit 1");
    }

    /**
     * Get the most recent measured usage
     *
     * @return Most recent optional TempAndUsage
     */
    @Override
    public Optional<TempAndUsage> mostRecentMeasuredUsage() {
        return queryForTempAndUsage("select * from temp_and_usage where not measured_usage is null order by day desc, hour desc limit 1");
    }

    @Override
    public List<LocalDateHour> timestampsWithoutPredictedUsage() {
        // Returns hours that already have a predicted temperature but still lack a predicted
        // usage. There is no order by, so the order is whatever the database yields.
        return jdbcTemplate.query("select day, hour from temp_and_usage where predicted_usage is null and not predicted_temp is null",
                (rs, rowNum) -> {
                    return LocalDateHour.of(rs.getDate("day").toLocalDate(), rs.getInt("hour"));
                });
    }

    @Override
    public List<String> getXmlFiles() {
        // Only the filename column is read from each row.
        return jdbcTemplate.query("select * from xml_files", (rs, rowNum) -> rs.getString("filename"));
    }

    @Override
    public void setXmlFiles(List<String> filenames) {
        // The table is emptied and then refilled with one insert per name. Afterwards it holds
        // exactly the given list, duplicates included, and an empty list leaves it empty.
        jdbcTemplate.update("delete from xml_files");
        filenames.forEach(filename -> jdbcTemplate.update("insert into xml_files values(?)", filename));
    }

    @Override
    public void addModel(LocalDateHour lastMeasurementTime, byte[] model, byte[] normalizer) {
        // created is the current instant, and last_measurement_time is the start of the given
        // hour. Both byte arrays are stored as Base64 text; for example, bytes {1,2,3} become
        // "AQID".
        jdbcTemplate.update("insert into models (created, last_measurement_time, model, normalizer) values(?, ?, ?, ?)",
                Timestamp.from(Instant.now()),
                Timestamp.valueOf(lastMeasurementTime.atStart()),
                new String(Base64.getEncoder().encode(model)),
                new String(Base64.getEncoder().encode(normalizer))
                );
    }

    @Override
    public Optional<ModelAndNormalizer> getLastModel() {
        // Only the row with the latest created timestamp is read. Decoding reverses addModel's
        // Base64 encoding, and the anonymous ModelAndNormalizer returns the same decoded arrays on
        // every call.
        List<ModelAndNormalizer> models = jdbcTemplate.query("select * from models order by created desc limit 1",
                (rs, rowNum) ->  {
                    byte[] model = Base64.getDecoder().decode(rs.getString("model"));
                    byte[] normalizer = Base64.getDecoder().decode(rs.getString("normalizer"));
                    LocalDateHour lastMeasurementTime = LocalDateHour.of(rs.getTimestamp("last_measurement_time").toLocalDateTime());
                    LocalDateTime created = rs.getTimestamp("created").toLocalDateTime();
                    return new ModelAndNormalizer() {
                        @Override
                        public byte[] getModel() {
                            return model;
                        }

                        @Override
                        public byte[] getNormalizer() {
                            return normalizer;
                        }

                        @Override
                        public LocalDateHour getLastMeasurementTime() {
                            return lastMeasurementTime;
                        }

                        @Override
                        public LocalDateTime getCreated() {
                            return created;
                        }
                    };
                });
        // Returns an empty Optional when no model has been stored yet.
        if (models.size() > 0) {
            return Optional.of(models.get(0));
        }
        return Optional.empty();
    }

    /**
     * Shared by the three single-row lookups, which all pass SQL ending in limit 1. Only the first
     * mapped row is returned, and an empty result gives Optional.empty.
     */
    private Optional<TempAndUsage> queryForTempAndUsage(String sql) {
        List<TempAndUsage> list = jdbcTemplate.query(sql,
                (rs, rowNum) -> new TempAndUsage(LocalDateHour.of(rs.getDate("day").toLocalDate(), rs.getInt("hour")),
                        getDoubleOrNull(rs, "predicted_temp"),
                        getDoubleOrNull(rs, "measured_temp"),
                        getDoubleOrNull(rs, "predicted_usage"),
                        getDoubleOrNull(rs, "measured_usage")));

        if (list.size() == 0) {
            return Optional.empty();
        }

        return Optional.of(list.get(0));
    }

    private static void logSql(String sql, Object... args) {
        // The args array is passed as one argument, so SLF4J renders the parameters as a bracketed
        // list in the second placeholder.
        logger.debug("Executing SQL statement:\n{} - with params: {}", sql, args);
    }

    private static Double getDoubleOrNull(ResultSet rs, String fieldName) throws SQLException {
        // getDouble returns 0.0 for SQL NULL, so wasNull is checked right after it to tell a
        // stored 0.0 apart from a missing value.
        Double value = rs.getDouble(fieldName);
        return rs.wasNull() ? null : value;
    }
}
