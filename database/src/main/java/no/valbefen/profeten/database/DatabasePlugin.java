/*
 * Reststop plugin that opens the configured database and runs its schema migrations when
 * constructed. It then exports a TempAndUsageDao built on the migrated schema's data source for
 * other plugins to use.
 */
package no.valbefen.profeten.database;

import no.valbefen.profeten.api.TempAndUsageDao;
import no.valbefen.profeten.database.dao.TempAndUsageDaoImpl;

import org.kantega.reststop.api.Config;
import org.kantega.reststop.api.Export;
import org.kantega.reststop.api.Plugin;

@Plugin
public class DatabasePlugin {

    @Export
    final TempAndUsageDao tempAndUsageDao;

    public DatabasePlugin(@Config String databaseUrl,
                          @Config String databaseUsername,
                          @Config String databasePassword) {

        DatabaseSchema schema = DatabaseSchema.create(databaseUrl, databaseUsername, databasePassword);
        // Migration runs before the DAO is built, so the tables exist before any query can reach
        // them.
        schema.migrate();

        this.tempAndUsageDao = new TempAndUsageDaoImpl(schema);
    }


}
