/*
 * Fetches forecast temperatures from Yr for the current hour through a fixed number of days ahead,
 * and writes each hour's value to the DAO.
 */
package no.valbefen.profeten.scheduler.jobs;

import java.util.Map;

import no.valbefen.profeten.api.LocalDateHour;
import no.valbefen.profeten.api.TempAndUsageDao;
import no.valbefen.profeten.api.Yr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YrJob implements Runnable{
    private static Logger logger = LoggerFactory.getLogger(YrJob.class);
    /**
     * Number of days ahead to forecast, counted from the current hour.
     */
    private static final int PREDICTION_WINDOW = 2;
    private Yr yr;
    private TempAndUsageDao tempAndUsageDao;
    public YrJob(Yr yr, TempAndUsageDao tempAndUsageDao) {
        this.yr = yr;
        this.tempAndUsageDao = tempAndUsageDao;
    }

    @Override
    public void run() {
        LocalDateHour now = LocalDateHour.now();
        // With a window of 2, a run at 14:00 asks for hours up to 14:00 two days later.
        LocalDateHour lastDayToPredict = now.plusDays(PREDICTION_WINDOW);
        final Map<LocalDateHour, Double> predictedTemperatures = yr.getPredictedTemperature(now, lastDayToPredict);
        // Makes one upsertPredictedTemp call per map entry, so an empty map writes nothing, and
        // each minute's run rewrites the same hours.
        predictedTemperatures.forEach((localDateHour, temp) -> tempAndUsageDao.upsertPredictedTemp(localDateHour, temp));

    }


}
