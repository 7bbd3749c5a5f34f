/*
 * On each run, tells the usage report reader to take in any new files.
 */
package no.valbefen.profeten.scheduler.jobs;

import no.valbefen.profeten.api.UsageReports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageJob implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(UsageJob.class);
    private UsageReports usageReports;


    public UsageJob(UsageReports usageReports) {
        this.usageReports = usageReports;
    }
    @Override
    public void run() {
        usageReports.readNewFiles();
    }
}
