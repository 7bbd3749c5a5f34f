/*
 * Checks UsageReportsImpl and TransformMeteringsToUsage. Before each test, two small XML files are
 * written into a temporary folder and a fresh database is migrated. readNewFiles turns cumulative
 * meter readings into hourly usage, sums it over metering points and stores it, while getReport
 * lists hours per point and in total. The last two tests call transformToUsage directly on one
 * metering point to trace how readings become usage.
 */
package no.valbefen.profeten.usagereports;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import no.valbefen.profeten.api.LocalDateHour;
import no.valbefen.profeten.api.MeteringPoint;
import no.valbefen.profeten.database.DatabaseSchema;
import no.valbefen.profeten.database.dao.TempAndUsageDaoImpl;

import org.junit.Before;
import org.junit.Test;

public class UsageReportsImplTest {

    private static final LocalDateTime MIDNIGHT = LocalDateTime.of(2017, 1, 1, 0, 0);

    private Path folder;
    private TempAndUsageDaoImpl dao;
    private UsageReportsImpl usageReports;

    @Before
    public void twoFilesWithTwoMeteringPoints() throws IOException {
        DatabaseSchema schema = DatabaseSchema.createForTest();
        schema.cleanAndMigrateWithTestdata();
        dao = new TempAndUsageDaoImpl(schema);
        folder = Files.createTempDirectory("metering");
        // The reading of 0 at 01:00 is dropped, so 10 is spread over 01:00 and 02:00.
        write("a.axml", "mp1", "<series sourceRegister=\"ActivePlus\">" + value(0, 100) + value(1, 0) + value(2, 110) + "</series>"
                + "<series sourceRegister=\"ActiveMinus\">" + value(0, 1) + value(1, 900) + "</series>");
        // mp2 rises 50, 53, 54, which gives usage of 0, 3 and 1 by hour. The ActiveMinus series of
        // mp1 shows up in none of the expected figures.
        write("b.axml", "mp2", "<series sourceRegister=\"ActivePlus\">" + value(0, 50) + value(1, 53) + value(2, 54) + "</series>");
        usageReports = new UsageReportsImpl(folder.toString(), dao);
    }

    @Test
    public void storesTheSummedHourlyUsageOfNewFilesOnce() {
        usageReports.readNewFiles();
        // mp1 gives 0, 5, 5 and mp2 gives 0, 3, 1, so the summed hours are 0, 8 and 6.
        assertEquals(asList(0.0, 8.0, 6.0), asList(usage(0), usage(1), usage(2)));
        assertEquals(asList("a.axml", "b.axml"), dao.getXmlFiles().stream().sorted().collect(Collectors.toList()));

        dao.upsertMeasuredUsage(LocalDateHour.of(MIDNIGHT.plusHours(1)), 99.0);
        // Both file names are now recorded, so the second read skips them and the hand-written
        // 99.0 survives.
        usageReports.readNewFiles();
        assertEquals(99.0, usage(1), 0);
    }

    @Test
    public void reportListsEachPointsAndTheTotalsHours() {
        String report = usageReports.getReport();
        // No readNewFiles has run on this fresh database. The nine lines are three hours each for
        // mp1, for mp2, and for the total, which carries the id 0. Each line reads id, date:hour,
        // usage.
        assertEquals(9, report.split("\n").length);
        assertTrue(report.contains("mp1,2017-01-01:01,5.0\n"));
        assertTrue(report.contains("mp2,2017-01-01:02,1.0\n"));
        assertTrue(report.contains("0,2017-01-01:01,8.0\n"));
    }

    @Test
    public void spreadsAGapEvenlyAndCountsALowerReadingAsAReset() {
        MeteringPoint mp = new MeteringPoint();
        mp.meterings.put(MIDNIGHT, 100);
        mp.meterings.put(MIDNIGHT.plusHours(3), 130);
        // Hour 0 has no earlier reading and gets 0. The rise from 100 to 130 over a three-hour gap
        // gives 10 for each of hours 1, 2 and 3. The drop to 5 is taken as a reset, so its usage
        // is the reading itself.
        mp.meterings.put(MIDNIGHT.plusHours(4), 5);
        transform(mp);
        assertEquals(asList(0.0, 10.0, 10.0, 10.0, 5.0), asList(0, 1, 2, 3, 4).stream()
                .map(h -> mp.meterings.get(MIDNIGHT.plusHours(h)).doubleValue()).collect(Collectors.toList()));
    }

    @Test
    public void replacesEveryReadingWithUsageWhenGapsAreNotWholeHours() {
        MeteringPoint mp = new MeteringPoint();
        mp.meterings.put(MIDNIGHT, 100);
        mp.meterings.put(MIDNIGHT.plusHours(1), 104);
        mp.meterings.put(MIDNIGHT.plusMinutes(90), 106);
        mp.meterings.put(MIDNIGHT.plusHours(3), 112);
        transform(mp);
        // No hours are added. Every reading is replaced by its rise over the previous one:
        // 104-100=4, 106-104=2 and 112-106=6.
        assertEquals(4, mp.meterings.size());
        assertEquals(asList(0.0, 4.0, 2.0, 6.0), asList(0, 60, 90, 180).stream()
                .map(m -> mp.meterings.get(MIDNIGHT.plusMinutes(m)).doubleValue()).collect(Collectors.toList()));
    }

    /**
     * transformToUsage takes points keyed by id and changes the given MeteringPoint in place,
     * which is why mp is read afterwards.
     */
    private static void transform(MeteringPoint mp) {
        Map<String, MeteringPoint> points = new HashMap<>();
        points.put("mp", mp);
        TransformMeteringsToUsage.transformToUsage(points);
    }

    private Double usage(int hour) {
        // Reads the stored measured usage for the given number of hours after midnight.
        return dao.get(LocalDateHour.of(MIDNIGHT.plusHours(hour))).getMeasuredUsage();
    }

    private void write(String name, String id, String series) throws IOException {
        // Builds the smallest message shape the reader is fed here: message, command and
        // energySeriesData, then one meteringPoint holding the series.
        Files.write(folder.resolve(name), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><message><command><energySeriesData>"
                + "<meteringPoint id=\"" + id + "\">" + series + "</meteringPoint>"
                + "</energySeriesData></command></message>").getBytes("UTF-8"));
    }

    private static String value(int hour, int reading) {
        // LocalDateTime prints no seconds when they are zero, so hour 1 prints as ...T01:00.
        // Appending ":00+01:00" completes it as ...T01:00:00+01:00.
        return "<value timestamp=\"" + MIDNIGHT.plusHours(hour) + ":00+01:00\" value=\"" + reading + "\"/>";
    }
}
