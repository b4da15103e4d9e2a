package com.weltedex.common.tool.dbtool;

import java.sql.Connection;
import java.sql.DriverManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC连接工具: the driver class and URL come from the data source map (db_drivename, db_url).
 */
public class DSUtils {

    private static Logger log = LoggerFactory.getLogger(DSUtils.class);

    /**
     * 获取数据库连接; null when the driver is missing or the database refuses the login.
     */
    public static Connection getConn(String driverClassName, String url, String user, String password) {
        try {
            // Loads the driver class by name so that it registers itself with DriverManager.
            Class.forName(driverClassName);
            return DriverManager.getConnection(url, user, password);
        } catch (Exception e) {
            log.error("获取数据库连接失败: " + url, e);
            // The failure is only logged, so callers must check for null.
            return null;
        }
    }

    /**
     * 关闭数据库连接
     */
    public static void closeConn(Connection conn) {
        try {
            // A null or already-closed connection is skipped. Close errors are logged, not thrown.
            if (conn != null && !conn.isClosed()) {
                conn.close();
            }
        } catch (Exception e) {
            log.error("关闭数据库连接失败", e);
        }
    }
}
