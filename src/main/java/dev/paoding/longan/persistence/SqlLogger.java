/*
 * Writes each statement and its values to the info log, but only after showSql(true) has been
 * called.
 */
package dev.paoding.longan.persistence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each statement with its values when longan.datasource.show-sql is true.
 */
public class SqlLogger {

    private final static Logger logger = LoggerFactory.getLogger(SqlLogger.class);

    /**
     * A static flag, so one call switches logging for every caller. It stays false until showSql
     * is called.
     */
    private static boolean showSql;

    public static void showSql(boolean showSql) {
        SqlLogger.showSql = showSql;
    }

    public static void log(String sql, Object values) {
        if (showSql) {
            logger.info(sql + " " + values);
        }
    }
}
