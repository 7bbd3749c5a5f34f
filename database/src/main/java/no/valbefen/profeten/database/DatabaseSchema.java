/*
 * Wraps a Flyway instance bound to a pooled data source, together with the database product found
 * from that source's connection metadata. Both factory methods connect at once, so an unreachable
 * database or an unknown product fails at creation. migrate applies the shared scripts plus the
 * product's own scripts. cleanAndMigrateWithTestdata first drops everything and then also applies
 * the test-data scripts. The data source is exposed so DAOs can share the same pool.
 */
package no.valbefen.profeten.database;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseSchema {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseSchema.class);
    private Flyway flyway;
    private DatabaseProduct databaseProduct;

    public static DatabaseSchema create(String url, String username, String password) {
        DataSource ds = DataSourceFactory.createDataSource(url, username, password);
        DatabaseProduct databaseProduct = extractDatabaseProduct(ds);

        Flyway flyway = new Flyway();
        flyway.setDataSource(ds);

        DatabaseSchema impl = new DatabaseSchema();
        impl.flyway = flyway;
        impl.databaseProduct = databaseProduct;
        return impl;
    }

    /**
     * Opens and closes one connection only to read the product name. Only the exact names "MySQL"
     * and "H2" match; anything else throws IllegalArgumentException. A connection failure is
     * wrapped in a RuntimeException.
     */
    private static DatabaseProduct extractDatabaseProduct(DataSource datasource) {
        try (Connection connection = datasource.getConnection()) {
            String productName = connection.getMetaData().getDatabaseProductName();
            switch (productName) {
                case "MySQL":
                    return DatabaseProduct.MYSQL;
                case "H2":
                    return DatabaseProduct.H2;
                default:
                    throw new IllegalArgumentException("Does not recognize the database product " + productName);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to connect to database", e);
        }
    }

    public static DatabaseSchema createForTest() {
        DataSource ds = DataSourceFactory.createTestDataSource();
        DatabaseProduct databaseProduct = extractDatabaseProduct(ds);

        Flyway flyway = new Flyway();
        flyway.setDataSource(ds);

        DatabaseSchema impl = new DatabaseSchema();
        impl.flyway = flyway;
        impl.databaseProduct = databaseProduct;
        return impl;
    }


    private DatabaseSchema() {

    }


    public DataSource getDataSource() {
        return flyway.getDataSource();
    }

    public void migrate() {
        // The locations are reset on every call, so calling migrate after
        // cleanAndMigrateWithTestdata no longer includes db/testdata.
        flyway.setLocations(
                "db/schema", // shared database schema across all database products
                databaseProduct.getSchemaLocation() // additional database schema for the detected product
        );
        flyway.migrate();
    }

    public void cleanAndMigrateWithTestdata() {
        // Clean runs before the new locations are set and wipes the schema's objects. The
        // following migrate then rebuilds everything from scratch, test data included.
        flyway.clean();
        flyway.setLocations(
                "db/schema", // shared database schema across all database products
                databaseProduct.getSchemaLocation(), // additional database schema for the detected product
                "db/testdata"
        );
        flyway.migrate();
    }


}
