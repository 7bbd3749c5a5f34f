/*
 * Lists the supported database products. Each one pairs a JDBC driver class name with the
 * classpath folder of its product-specific migration scripts, which DatabaseSchema adds to the
 * shared ones.
 */
package no.valbefen.profeten.database;

public enum DatabaseProduct {
    MYSQL("com.mysql.jdbc.Driver", "db/schema/mysql"),
    H2("org.h2.Driver", "db/schema/h2"),;


    private String driver;
    private String schemaLocation;

    DatabaseProduct(String driver, String schemaLocation) {
        this.driver = driver;
        this.schemaLocation = schemaLocation;
    }

    public String getDriver() {
        return driver;
    }

    public String getSchemaLocation() {
        return schemaLocation;
    }
}
