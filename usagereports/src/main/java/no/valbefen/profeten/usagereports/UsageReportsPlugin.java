/*
 * Reststop plugin that builds UsageReportsImpl from the configured meteringdata directory path and
 * the supplied TempAndUsageDao, and exports it as the UsageReports service.
 */
package no.valbefen.profeten.usagereports;

import no.valbefen.profeten.api.TempAndUsageDao;
import no.valbefen.profeten.api.UsageReports;

import org.kantega.reststop.api.Config;
import org.kantega.reststop.api.Export;
import org.kantega.reststop.api.Plugin;

@Plugin
public class UsageReportsPlugin {


    @Export
    final UsageReports usageReports;
    public UsageReportsPlugin(@Config String meteringdata, TempAndUsageDao tempAndUsageDao) {
        this.usageReports = new UsageReportsImpl(meteringdata, tempAndUsageDao);

    }
}
