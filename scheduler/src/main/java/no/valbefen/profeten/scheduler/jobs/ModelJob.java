/*
 * Asks the Prediction service to rebuild its model on each run. The DAO it is given is stored but
 * not read here.
 */
package no.valbefen.profeten.scheduler.jobs;

import no.valbefen.profeten.api.Prediction;
import no.valbefen.profeten.api.TempAndUsageDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelJob implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(ModelJob.class);
    private TempAndUsageDao tempAndUsageDao;
    private Prediction prediction;

    public ModelJob(TempAndUsageDao tempAndUsageDao, Prediction prediction) {
        this.tempAndUsageDao = tempAndUsageDao;
        this.prediction = prediction;
    }

    @Override
    public void run() {
        // Any exception goes up to the Scheduler task, which logs it.
        prediction.buildModel();

    }
}
