/*
 * A NamedParameterJdbcTemplate that logs each statement and its parameters before the prepared
 * statement is created, so statements that later fail are logged too.
 */
package dev.paoding.longan.persistence;

import java.util.function.Consumer;

import javax.sql.DataSource;

import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementCreatorFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Runs statements with named parameters (:name), each passed to SqlLogger.
 */
public class JdbcTemplate extends NamedParameterJdbcTemplate {

    /**
     * Initialized lazily, so that no connection is taken before the first statement.
     */
    public JdbcTemplate(DataSource dataSource) {
        // The true argument is the lazy-init flag of Spring's JdbcTemplate.
        super(new org.springframework.jdbc.core.JdbcTemplate(dataSource, true));
    }

    @Override
    protected PreparedStatementCreator getPreparedStatementCreator(String sql, SqlParameterSource paramSource,
                                                                   Consumer<PreparedStatementCreatorFactory> customizer) {
        // A map source is logged as its plain value map; any other source is logged as the object
        // itself.
        SqlLogger.log(sql, paramSource instanceof MapSqlParameterSource map ? map.getValues() : paramSource);
        return super.getPreparedStatementCreator(sql, paramSource, customizer);
    }
}
