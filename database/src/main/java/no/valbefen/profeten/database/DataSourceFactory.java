/*
 * Builds HikariCP connection pools from a JDBC URL and credentials, choosing the driver class from
 * the URL prefix. The test variant reads URL, username and password from system properties and
 * falls back to an in-memory H2 database.
 */
package no.valbefen.profeten.database;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceFactory {


    private static Logger logger = LoggerFactory.getLogger(DataSourceFactory.class);

    /**
     * The defaults are an in-memory H2 URL, user sa and an empty password. A testdb.password
     * property set to a single dash is turned into an empty password.
     */
    public static DataSource createTestDataSource(){
        return createDataSource(
                systemProperty("testdb.url","jdbc:h2:mem:test"),
                systemProperty("testdb.username","sa"),
                replaceDashWithEmptyString(systemProperty("testdb.password", ""))
        );
    }

    public static DataSource createDataSource(String url, String username, String password) {
        logger.info("Creating DataSource for url: " + url + " with username " + username);
        HikariDataSource ds = new HikariDataSource();
        ds.setDriverClassName(drivername(url));
        ds.setJdbcUrl(url);
        ds.setUsername(username);
        ds.setPassword(password);
        return ds;
    }

    /**
     * Only the jdbc:h2 and jdbc:mysql prefixes are recognised. Any other URL, such as
     * jdbc:postgresql:..., throws IllegalArgumentException, so createDataSource fails for it.
     */
    private static String drivername(String url) {
        if(url.startsWith("jdbc:h2")) {
            return "org.h2.Driver";
        }
        if(url.startsWith("jdbc:mysql")) {
            return "com.mysql.jdbc.Driver";
        }
        throw new IllegalArgumentException("Has no driver for url: " + url);
    }

    private static String systemProperty(String key, String defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : value;
    }

    /**
     * A null value passes through unchanged. Only the exact string "-" is replaced.
     */
    private static String replaceDashWithEmptyString(String value) {
        return value != null && value.equals("-") ? "" : value;
    }


}
