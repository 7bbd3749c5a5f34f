/*
 * Turns the .axml files in one directory into hourly usage, then either stores the summed usage
 * through the DAO or renders it as text. Both readNewFiles and getReport reread every file through
 * readUsage, which parses, drops zero readings and converts readings to hourly usage, in that
 * order. readNewFiles does this only when some file name on disk is not in the DAO's list, and
 * afterwards replaces that list with the names now on disk.
 */
package no.valbefen.profeten.usagereports;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import no.valbefen.profeten.api.LocalDateHour;
import no.valbefen.profeten.api.MeteringPoint;
import no.valbefen.profeten.api.TempAndUsageDao;
import no.valbefen.profeten.api.UsageReports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageReportsImpl implements UsageReports {



    private static Logger logger = LoggerFactory.getLogger(UsageReportsImpl.class);
    private String meteringFiles;
    private TempAndUsageDao tempAndUsageDao;


    /**
     * A missing directory is only logged here; construction still succeeds, and later reads find
     * no files.
     */
    public UsageReportsImpl(String meteringFiles, TempAndUsageDao tempAndUsageDao) {
        this.meteringFiles = meteringFiles;
        this.tempAndUsageDao = tempAndUsageDao;
        warnIfDirectoryIsMissing(meteringFiles);
    }

    public void readNewFiles() {

        warnIfDirectoryIsMissing(meteringFiles);

        File[] filesOnDisk = meteringFilesOnDisk();
        List<String> filenamesOnDisk = Arrays.stream(filesOnDisk).map(File::getName).collect(Collectors.toList());
        List<String> filenamesInDatabase = tempAndUsageDao.getXmlFiles();
        // Only names are compared: a changed file under a known name, or a removed file on its
        // own, does not trigger a new read.
        boolean foundNewFile = filenamesOnDisk.stream().anyMatch(filename -> !filenamesInDatabase.contains(filename));
        if (foundNewFile) {

            Map<String,MeteringPoint> allMeteringPoints = readUsage(filesOnDisk);

            logger.info("Calculating total usage for all metering points");
            // Gives one entry per hour, stepping from the earliest timestamp of any point up to
            // the latest, with 0 where no point has a value; it throws NoSuchElementException when
            // no point holds any metering.
            MeteringPoint total = TransformMeteringsToUsage.calculateTotalUsage(allMeteringPoints);

            logger.info("Storing total usage for all metering points in database");
            total.meterings.forEach((dateTime, measuredUsage) -> {
                tempAndUsageDao.upsertMeasuredUsage(LocalDateHour.of(dateTime), measuredUsage.doubleValue());
            });
            // Names are stored only after every hour is upserted, so a failure before this leaves
            // the list unchanged and the next call tries again.
            tempAndUsageDao.setXmlFiles(filenamesOnDisk);
        }
    }

    /**
     * Each metering point's hourly usage and then the total, one "id,date:hour,value" line an hour;
     * empty when there are no metering files. Nothing is stored.
     */
    @Override
    public String getReport() {
        Map<String, MeteringPoint> allMeteringPoints = readUsage(meteringFilesOnDisk());
        // Returning here avoids calculateTotalUsage, which cannot find a start hour in an empty
        // map.
        if (allMeteringPoints.isEmpty()) {
            return "";
        }
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(report, true, StandardCharsets.UTF_8);
        allMeteringPoints.values().forEach(mp -> mp.print(out));
        TransformMeteringsToUsage.calculateTotalUsage(allMeteringPoints).print(out);
        return report.toString(StandardCharsets.UTF_8);
    }

    /**
     * A missing directory makes listFiles return null. That gives no files here, so nothing is read.
     */
    private File[] meteringFilesOnDisk() {
        File[] files = new File(meteringFiles).listFiles((d, name) -> name.endsWith(".axml"));
        return files != null ? files : new File[0];
    }

    /**
     * Reads the files into hourly usage per metering point.
     */
    private static Map<String, MeteringPoint> readUsage(File[] files) {
        logger.info("Reads all xml files");
        Map<String,MeteringPoint> allMeteringPoints = ReadMeteringPointXML.readAllMeteringPoints(files);

        // Zeros must go before the transform: readings 100, 0 and 130 would give usage 0 (taken as
        // a reset) and then 130, while without the zero the usage is 30.
        logger.info("Removes faulty measurings");
        // Meterings with value 0 are treated as bad data. Filter them out
        allMeteringPoints.values().forEach(MeteringFilter::filterMeteringPoint);

        logger.info("Transforms meterings to usage");
        // Turn meter readings into usage per hour, spreading usage evenly over longer periods.
        TransformMeteringsToUsage.transformToUsage(allMeteringPoints);
        return allMeteringPoints;
    }

    private void warnIfDirectoryIsMissing(String meteringFiles) {
        if (!new File(meteringFiles).exists()) {
            logger.error("Directory with meterings does not exist: " + new File(meteringFiles).getAbsolutePath());
        }
    }
}
