package no.valbefen.profeten.usagereports;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import no.valbefen.profeten.api.MeteringPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Legg inn mellompunkt i usage. Vi ønsker data per time. Da sprer vi forbruket utover timene i perioden.
 * Om forbruksperioden er to timer eller lengre setter vi forbruket til å være likt i hver time.
 *
 */

class TransformMeteringsToUsage {

    private static Logger logger = LoggerFactory.getLogger(ReadMeteringPointXML.class);
    private static DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH");
    private static DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
    static {
        numberFormat.applyPattern("#.###");
    }

    static void transformToUsage(Map<String, MeteringPoint> meteringPoints) {
        meteringPoints.values().forEach(mp -> {
            List<LocalDateTime> dates = new ArrayList<>(mp.meterings.keySet());
            Collections.sort(dates);

            if (dates.size() > 0) {
                LocalDateTime previousDate = dates.get(0);
                Number previous = mp.meterings.get(previousDate);
                for (LocalDateTime currentDate : dates) {
                    Number current = mp.meterings.get(currentDate);
                    // Whole hours, truncated: a 90 minute gap counts as 1 hour and a 30 minute gap
                    // as 0.
                    int hoursInPeriod = (int) (Duration.between(previousDate, currentDate).getSeconds() / 3600);

                    if (hoursInPeriod > 1) {
                        // Hull i dataene fylles ut ved å spre forbruket jevnt utover perioden.

                        logger.debug("More than one hour in period (meteringpoint=" + mp.id + ", period=" + previousDate.format(dateFormat) + "-" + currentDate.format(dateFormat));
                    }

                    // Readings are cumulative, so usage is the difference. For example 100 at
                    // 10:00 and 130 at 13:00 gives 30 over 3 hours, so 10 is written at 11:00,
                    // 12:00 and 13:00. The hours are counted back from currentDate, so its raw
                    // reading is always replaced: 90 minutes from 10:00 write their usage at 11:30.
                    Double usage = current.doubleValue() - previous.doubleValue();
                    if (usage < 0) {
                        // Meteringpoint has been reset.
                        usage = current.doubleValue();
                    }

                    Number averageUsage = usage / hoursInPeriod;
                    // Only logged. The value is still stored.
                    if (averageUsage.doubleValue() > 100) {
                        logger.error("Warning. Very high usage! MeteringPoint: " + mp.id + " Time: " + currentDate + " HoursInPeriod: " + hoursInPeriod + " Usage: " + averageUsage);
                    }

                    for (int t = 1; t <= hoursInPeriod; t++) {
                        LocalDateTime nextTime = currentDate.minusHours(hoursInPeriod - t);
                        mp.meterings.put(nextTime, averageUsage);
                    }
                    // On the first pass previousDate equals currentDate, so the first timestamp
                    // gets usage 0. After a gap under an hour, currentDate gets the usage since
                    // previousDate, which keeps its own.
                    if (hoursInPeriod == 0) {
                        mp.meterings.put(currentDate, usage);
                    }

                    // The map entry for currentDate now holds usage, so the raw reading is carried
                    // in previous rather than read back from the map.
                    previousDate = currentDate;
                    previous = current;
                }
            }
        });
    }

    /**
     * Sums all points hour by hour from the earliest to the latest timestamp. Hours where no point
     * has data get 0. Throws if no point has any metering.
     */
    static MeteringPoint calculateTotalUsage(Map<String, MeteringPoint> meteringPoints) {

        LocalDateTime start = meteringPoints.values().stream().map(mp -> mp.meterings.keySet().stream().min(LocalDateTime::compareTo)).
                filter(Optional::isPresent).map(Optional::get).min(LocalDateTime::compareTo).get();
        LocalDateTime end = meteringPoints.values().stream().map(mp -> mp.meterings.keySet().stream().max(LocalDateTime::compareTo)).
                filter(Optional::isPresent).map(Optional::get).max(LocalDateTime::compareTo).get();

        LocalDateTime current = start;
        MeteringPoint total = new MeteringPoint();
        total.id = "0";
        while (!current.isAfter(end)) {
            LocalDateTime d = current;

            Double sum = meteringPoints.values().stream().map(mp ->
                    mp.meterings.get(d)
            ).filter(Objects::nonNull).mapToDouble(Number::doubleValue).sum();

            total.meterings.put(current, sum);


            current = current.plusHours(1);
        }
        return total;

    }
}
