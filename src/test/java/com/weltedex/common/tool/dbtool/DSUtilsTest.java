/*
 * Checks DSUtils against the database named in jdbc.properties. One test opens a connection with
 * the configured driver, URL and credentials, queries the current schema and closes it. The other
 * expects getConn to return null, not throw, when only the password is changed.
 */
package com.weltedex.common.tool.dbtool;

import com.weltedex.common.framework.config.ConfigHelper;
import org.junit.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A JDBC connection to the MariaDB test database from configs/jdbc.properties; a refused login gives null.
 */
public class DSUtilsTest {

    private final Properties jdbc = ConfigHelper.loadProperties("jdbc.properties");

    @Test
    public void connectsAndQueries() throws Exception {
        Connection conn = DSUtils.getConn(jdbc.getProperty("jdbc.driverClassName"), jdbc.getProperty("jdbc.url"),
                jdbc.getProperty("jdbc.username"), jdbc.getProperty("jdbc.password"));
        // "select database()" returns one row whose single column is the connection's schema, and
        // the URL has to point at "etl" for the assertion to pass.
        try (ResultSet rs = conn.createStatement().executeQuery("select database()")) {
            assertTrue(rs.next());
            assertEquals("etl", rs.getString(1));
        }
        DSUtils.closeConn(conn);
        // closeConn must leave the passed connection closed, so isClosed is read on the same
        // object after the call.
        assertTrue(conn.isClosed());
    }

    @Test
    public void wrongPasswordGivesNull() {
        assertNull(DSUtils.getConn(jdbc.getProperty("jdbc.driverClassName"), jdbc.getProperty("jdbc.url"),
                jdbc.getProperty("jdbc.username"), "wrong"));
    }
}
