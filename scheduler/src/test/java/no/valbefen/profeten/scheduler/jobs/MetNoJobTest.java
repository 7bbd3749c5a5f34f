/*
 * Runs MetNoJob once against a fresh test database and a real MetNoImpl. It then checks that the
 * hour with usage receives the temperature MetNo reports, and that an earlier hour is left alone.
 */
package no.valbefen.profeten.scheduler.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;

import no.valbefen.profeten.api.LocalDateHour;
import no.valbefen.profeten.api.MetNo;
import no.valbefen.profeten.database.DatabaseSchema;
import no.valbefen.profeten.database.dao.TempAndUsageDaoImpl;
import no.valbefen.profeten.yr.MetNoImpl;

import org.junit.Test;

public class MetNoJobTest {

    @Test
    public void storesMeasuredTemperaturesForTheHoursWithUsage() throws Exception {
        DatabaseSchema schema = DatabaseSchema.createForTest();
        schema.cleanAndMigrateWithTestdata();
        TempAndUsageDaoImpl dao = new TempAndUsageDaoImpl(schema);
        // MetNoImpl is given a new temporary directory on each run.
        MetNo metNo = new MetNoImpl(Files.createTempDirectory("temp").toString());
        LocalDateHour withUsage = LocalDateHour.now().plusDays(-1);
        LocalDateHour before = withUsage.plusDays(-1);
        dao.upsertMeasuredUsage(withUsage, 1.0);
        // The earlier hour has a predicted temperature but no measured usage, so the job does not
        // pick it, and it also lies before the fetched span.
        dao.upsertPredictedTemp(before, 1.0);

        new MetNoJob(metNo, dao).run();

        // The expected value is fetched from the same MetNo for that single hour, rather than
        // fixed in the test.
        Double expected = metNo.getMeasuredTemperature(withUsage, withUsage).get(withUsage);
        assertEquals(expected, dao.get(withUsage).getMeasuredTemp());
        assertNull(dao.get(before).getMeasuredTemp());
    }
}
