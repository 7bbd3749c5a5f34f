/*
 * Fills in measured temperatures. Each run asks the DAO for one hour that still needs a
 * temperature, fetches observations from MetNo for the span from that hour to the current hour,
 * and upserts every temperature that comes back. When the DAO finds no such hour, MetNo is not
 * called at all.
 */
package no.valbefen.profeten.scheduler.jobs;

import java.util.Map;

import no.valbefen.profeten.api.LocalDateHour;
import no.valbefen.profeten.api.MetNo;
import no.valbefen.profeten.api.TempAndUsageDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetNoJob implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(MetNoJob.class);
    /**
     * Both collaborators are supplied through the constructor and reused on every run.
     */
    private MetNo metNo;
    private TempAndUsageDao tempAndUsageDao;

    public MetNoJob(MetNo metNo, TempAndUsageDao tempAndUsageDao) {
        this.metNo = metNo;
        this.tempAndUsageDao = tempAndUsageDao;
    }

    @Override
    public void run() {
        // The latest hour with measured usage and no measured temperature; earlier ones follow on
        // later runs.
        tempAndUsageDao.firstPeriodWithoutMeasuredTemp().ifPresent(tempAndUsage -> {
            final Map<LocalDateHour, Double> measuredTemperatures = metNo.getMeasuredTemperature(tempAndUsage.getLocalDateHour(), LocalDateHour.now());
            // Only hours present in the returned map are written; hours for which MetNo returns
            // nothing keep whatever they held before.
            measuredTemperatures.forEach((localDateHour, temp) -> tempAndUsageDao.upsertMeasuredTemp(localDateHour, temp));
        });
    }
}
