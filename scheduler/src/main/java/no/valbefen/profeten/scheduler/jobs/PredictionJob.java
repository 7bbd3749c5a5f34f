/*
 * On each run, fetches the hours that have no predicted usage yet and passes them to the
 * Prediction service to fill in.
 */
package no.valbefen.profeten.scheduler.jobs;

import java.util.List;

import no.valbefen.profeten.api.LocalDateHour;
import no.valbefen.profeten.api.Prediction;
import no.valbefen.profeten.api.TempAndUsageDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictionJob implements Runnable{
    private static Logger logger = LoggerFactory.getLogger(PredictionJob.class);
    private TempAndUsageDao tempAndUsageDao;
    private Prediction prediction;

    public PredictionJob(TempAndUsageDao tempAndUsageDao, Prediction prediction) {
        this.tempAndUsageDao = tempAndUsageDao;
        this.prediction = prediction;
    }

    @Override
    public void run() {
        // The list is passed on as given, even when empty, so the Prediction service decides what
        // an empty list means.
        List<LocalDateHour> noPredictions = tempAndUsageDao.timestampsWithoutPredictedUsage();
        prediction.predictUsage(noPredictions);

    }
}
