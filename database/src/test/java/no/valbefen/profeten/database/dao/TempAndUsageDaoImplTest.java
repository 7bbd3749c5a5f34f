/*
 * Exercises TempAndUsageDaoImpl against a freshly migrated test database. It covers per-column
 * upserts on one hourly row, newest-first listing, the queries that find the latest hour lacking
 * or holding a value, the stored list of XML file names, and round trips of model byte arrays. A
 * new schema and DAO are built before every test, so no test sees rows written by another.
 */
package no.valbefen.profeten.database.dao;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import no.valbefen.profeten.api.LocalDateHour;
import no.valbefen.profeten.api.ModelAndNormalizer;
import no.valbefen.profeten.api.TempAndUsage;
import no.valbefen.profeten.database.DatabaseSchema;

import org.junit.Before;
import org.junit.Test;

public class TempAndUsageDaoImplTest {

    /**
     * These are three consecutive hours starting at 22:00, so H3 falls after midnight on the next
     * day.
     */
    private static final LocalDateHour H1 = LocalDateHour.of(LocalDate.of(2017, 1, 1), 22);
    private static final LocalDateHour H2 = H1.next();
    private static final LocalDateHour H3 = H2.next();

    private TempAndUsageDaoImpl dao;

    @Before
    public void freshDatabase() {
        DatabaseSchema schema = DatabaseSchema.createForTest();
        schema.cleanAndMigrateWithTestdata();
        dao = new TempAndUsageDaoImpl(schema);
    }

    @Test
    public void eachUpsertWritesItsOwnColumnAndKeepsTheOthers() {
        dao.upsertMeasuredUsage(H1, 1.0);
        dao.upsertPredictedUsage(H1, 2.0);
        dao.upsertPredictedTemp(H1, 3.0);
        dao.upsertMeasuredTemp(H1, 4.0);
        dao.upsertMeasuredUsage(H1, 5.0);
        TempAndUsage row = dao.get(H1);
        // Each upsert changed only its own column, and the second measured-usage upsert replaced
        // 1.0 with 5.0.
        assertEquals(asList(3.0, 4.0, 2.0, 5.0),
                asList(row.getPredictedTemp(), row.getMeasuredTemp(), row.getPredictedUsage(), row.getMeasuredUsage()));
        // An hour that was never written still yields a row object, whose values are null.
        assertNull(dao.get(H2).getMeasuredUsage());
    }

    @Test
    public void getAllIsNewestFirstWithinItsLimit() {
        dao.upsertMeasuredUsage(H2, 1.0);
        dao.upsertMeasuredUsage(H1, 1.0);
        dao.upsertMeasuredUsage(H3, 1.0);
        // The rows were written out of order. The result is sorted by hour, newest first, and cut
        // to the limit of 2, which leaves out H1.
        assertEquals(asList(H3, H2), dao.getAll(2).stream().map(TempAndUsage::getLocalDateHour).collect(Collectors.toList()));
    }

    @Test
    public void findsTheMostRecentMatchingHourOrNone() {
        assertFalse(dao.mostRecentPredictedTemp().isPresent());
        assertFalse(dao.firstPeriodWithoutMeasuredTemp().isPresent());
        assertFalse(dao.mostRecentMeasuredUsage().isPresent());

        dao.upsertMeasuredUsage(H1, 1.0);
        dao.upsertMeasuredUsage(H2, 1.0);
        dao.upsertMeasuredTemp(H3, 1.0);
        dao.upsertPredictedTemp(H1, 1.0);
        dao.upsertPredictedTemp(H3, 1.0);
        dao.upsertPredictedUsage(H3, 1.0);

        // H3 is the latest hour with a predicted temperature. H2 is the latest hour with measured
        // usage but no measured temperature, since H1 is older. H3 has no measured usage, so H2 is
        // also the latest hour with measured usage.
        assertEquals(H3, dao.mostRecentPredictedTemp().get().getLocalDateHour());
        assertEquals(H2, dao.firstPeriodWithoutMeasuredTemp().get().getLocalDateHour());
        assertEquals(H2, dao.mostRecentMeasuredUsage().get().getLocalDateHour());
        // H1 is expected alone: of the three hours, it is the only one with a predicted
        // temperature and no predicted usage.
        assertEquals(asList(H1), dao.timestampsWithoutPredictedUsage());

        dao.upsertMeasuredTemp(H1, 1.0);
        dao.upsertMeasuredTemp(H2, 1.0);
        // Once every hour with measured usage also has a measured temperature, the query finds
        // nothing.
        assertFalse(dao.firstPeriodWithoutMeasuredTemp().isPresent());
    }

    @Test
    public void setXmlFilesReplacesTheList() {
        dao.setXmlFiles(asList("a.axml", "b.axml"));
        dao.setXmlFiles(asList("c.axml"));
        // The second call drops the names set by the first.
        assertEquals(asList("c.axml"), dao.getXmlFiles());
    }

    @Test
    public void modelsComeBackByteForByteNewestFirst() throws InterruptedException {
        assertFalse(dao.getLastModel().isPresent());
        dao.addModel(H1, new byte[]{1}, new byte[]{2});
        // MariaDB through mysql-connector-java 5.1 stores whole seconds.
        Thread.sleep(1100);
        // A 200,000-byte model whose bytes cycle through all 256 values checks that a large blob
        // comes back unchanged. The normalizer holds the byte extremes 127 and -128, plus -1.
        byte[] model = new byte[200_000];
        for (int i = 0; i < model.length; i++) {
            model[i] = (byte) i;
        }
        dao.addModel(H2, model, new byte[]{0, -1, 127, -128});

        // Both rows are stored at different whole seconds, so the last model is the one added for
        // H2.
        ModelAndNormalizer last = dao.getLastModel().get();
        assertArrayEquals(model, last.getModel());
        assertArrayEquals(new byte[]{0, -1, 127, -128}, last.getNormalizer());
        assertEquals(H2, last.getLastMeasurementTime());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnUnsupportedUrl() {
        // A PostgreSQL JDBC URL makes create throw IllegalArgumentException.
        DatabaseSchema.create("jdbc:postgresql://localhost/db", "sa", "");
    }
}
