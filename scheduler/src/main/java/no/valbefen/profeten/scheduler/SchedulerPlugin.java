/*
 * On construction, registers five data jobs to run every minute on one scheduled executor, and
 * shuts that executor down when the plugin is destroyed. Each job gets its own Scheduler wrapper,
 * but all five share the executor, so they run one after another on its single thread.
 */
package no.valbefen.profeten.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.PreDestroy;

import no.valbefen.profeten.api.MetNo;
import no.valbefen.profeten.api.Prediction;
import no.valbefen.profeten.api.TempAndUsageDao;
import no.valbefen.profeten.api.UsageReports;
import no.valbefen.profeten.api.Yr;
import no.valbefen.profeten.scheduler.jobs.MetNoJob;
import no.valbefen.profeten.scheduler.jobs.ModelJob;
import no.valbefen.profeten.scheduler.jobs.PredictionJob;
import no.valbefen.profeten.scheduler.jobs.UsageJob;
import no.valbefen.profeten.scheduler.jobs.YrJob;

import org.kantega.reststop.api.Plugin;

@Plugin
public class SchedulerPlugin {
    /**
     * With one thread no two jobs overlap, and a slow job delays those queued behind it.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);


    public SchedulerPlugin(TempAndUsageDao tempAndUsageDao, Yr yr, UsageReports usageReports, Prediction prediction, MetNo metNo) {
        new Scheduler(scheduler).scheduleJobAtCronTime("Yr",new YrJob(yr,tempAndUsageDao),"*/1 * * * *");
        new Scheduler(scheduler).scheduleJobAtCronTime("UsageReport",new UsageJob(usageReports),"*/1 * * * *");
        new Scheduler(scheduler).scheduleJobAtCronTime("Prediction", new PredictionJob(tempAndUsageDao, prediction),"*/1 * * * *");
        new Scheduler(scheduler).scheduleJobAtCronTime("Model", new ModelJob(tempAndUsageDao, prediction),"*/1 * * * *");
        new Scheduler(scheduler).scheduleJobAtCronTime("MetNo", new MetNoJob(metNo, tempAndUsageDao),"*/1 * * * *");

    }

    @PreDestroy
    public void stop() {
        // Once shut down, the executor takes no new tasks, which ends each job's rescheduling
        // chain.
        scheduler.shutdown();
    }
}
