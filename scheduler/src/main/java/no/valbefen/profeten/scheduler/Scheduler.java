/*
 * Runs a job again and again at the times matched by a five-field UNIX cron expression, on an
 * executor passed in by the caller. scheduleJobAtCronTime parses the expression once and hands it
 * to scheduleNext. scheduleNext finds the next matching time and schedules one delayed task. That
 * task runs the job and then calls scheduleNext again, so each call to scheduleJobAtCronTime
 * starts a single chain of runs.
 */
package no.valbefen.profeten.scheduler;

import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scheduler {
    private static Logger logger = LoggerFactory.getLogger(Scheduler.class);
    /**
     * Shared with the caller and never shut down by this class.
     */
    private final ScheduledExecutorService scheduler;

    public Scheduler(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    public void scheduleJobAtCronTime(String name, Runnable theJob, String schedule) {
        // If the expression does not parse, the exception reaches the caller and nothing is
        // scheduled.
        CronParser cronParser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX));
        Cron cron = cronParser.parse(schedule);
        logger.info("Scheduling job " + name + " at " + cron.asString());
        scheduleNext(name,scheduler, theJob, cron);
    }

    private static void scheduleNext(String name, ScheduledExecutorService scheduler, Runnable theJob, Cron cron) {
        ZonedDateTime now = ZonedDateTime.of(LocalDateTime.now(), ZoneId.of("Europe/Oslo"));
        // Searching from one second ahead keeps a run that ends within its own matching second
        // from picking that same time again. For example, with every-minute cron, a run at
        // 12:00:00 finds 12:01:00.
        ZonedDateTime earliestStartTime = ZonedDateTime.of(LocalDateTime.now().plusSeconds(1), ZoneId.of("Europe/Oslo"));
        ExecutionTime executionTime = ExecutionTime.forCron(cron);
        ZonedDateTime next = executionTime.nextExecution(earliestStartTime);
        // The delay is cut to whole seconds, so 59.6 seconds becomes 59.
        long secondsToNextRun = Duration.between(now, next).getSeconds();
        logger.info("Scheduling next task for " + name + " at: " + next.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        scheduler.schedule(() -> {
            try {
                logger.info("Running task " + name);
                theJob.run();
                logger.info("Task " + name + " done");
            } catch (Exception e) {
                logger.error("Failed while running " + name, e);
            }
            // Each run schedules the following one, also after a failure
            scheduleNext(name, scheduler, theJob, cron);
        }, secondsToNextRun, TimeUnit.SECONDS);
    }
}
