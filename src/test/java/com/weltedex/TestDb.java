package com.weltedex;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.framework.config.ConfigHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The MariaDB test database of configs/jdbc.properties: statements run straight on it, and the
 * dataSourceMap (db_type MySQL) that the database plugins take in their settings.
 */
public final class TestDb {

    /**
     * Loaded once when the class loads; source(), exec() and rows() all read these same settings.
     */
    private static final Properties JDBC = ConfigHelper.loadProperties("jdbc.properties");

    private TestDb() {
    }

    /** dataSourceMap of the test database as JSON. */
    public static String source() {
        Map<String, String> map = new HashMap<>();
        map.put("db_type", "MySQL");
        map.put("db_drivename", JDBC.getProperty("jdbc.driverClassName"));
        map.put("db_url", JDBC.getProperty("jdbc.url"));
        map.put("db_username", JDBC.getProperty("jdbc.username"));
        map.put("db_password", JDBC.getProperty("jdbc.password"));
        // The keys db_type, db_drivename, db_url, db_username and db_password form the
        // dataSourceMap that plugins read; only db_type is fixed here.
        return JSON.toJSONString(map);
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(JDBC.getProperty("jdbc.url"), JDBC.getProperty("jdbc.username"),
                JDBC.getProperty("jdbc.password"));
    }

    /** Runs the statements in order. */
    public static void exec(String... sqls) throws Exception {
        // One new connection per call, closed afterwards. A failing statement throws and skips the
        // rest. Under JDBC's default auto-commit, the statements before it stay applied.
        try (Connection conn = connect(); Statement statement = conn.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    /** Each row of the query as its columns' text joined by "|". */
    public static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = connect(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // A SQL NULL shows as the text "null", so a row (1, NULL) becomes "1|null".
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
