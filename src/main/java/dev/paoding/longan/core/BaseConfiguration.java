/*
 * Spring configuration that builds one DataSource bean and hands it to both the JdbcTemplate and
 * the transaction manager. Because both use the same DataSource bean, statements run through the
 * template inside a transactional method join that transaction's connection instead of taking
 * their own. RepositoryRegistrar is imported here, and the JdbcTemplate is passed to the
 * RepositoryPostProcessor before it is returned as a bean.
 */
package dev.paoding.longan.core;

import com.zaxxer.hikari.HikariDataSource;

import dev.paoding.longan.persistence.JdbcTemplate;
import dev.paoding.longan.persistence.RepositoryPostProcessor;
import dev.paoding.longan.persistence.RepositoryRegistrar;

import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.LazyConnectionDataSourceProxy;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Reads classpath:application.properties when present, and runs each @RpcMethod and
 * @RequestMethod method in a transaction on the longan.datasource.* database.
 */
@Configuration
@PropertySource(value = "classpath:application.properties", ignoreResourceNotFound = true)
@EnableTransactionManagement(proxyTargetClass = true)
@Import({RepositoryRegistrar.class})
public class BaseConfiguration {

    @Bean
    public InstantiationTracingBeanPostProcessor instantiationTracingBeanPostProcessor() {
        return new InstantiationTracingBeanPostProcessor();
    }

    /**
     * Connections are taken only when a statement runs, so an application without datasource
     * settings still runs its transactional methods that use no database.
     */
    @Bean
    public DataSource dataSource(@Value("${longan.datasource.url:#{null}}") String url,
                                 @Value("${longan.datasource.username:#{null}}") String username,
                                 @Value("${longan.datasource.password:#{null}}") String password) {
        // The three settings default to null when the properties are absent, and they are passed
        // to Hikari unchanged.
        HikariDataSource hikariDataSource = new HikariDataSource();
        hikariDataSource.setJdbcUrl(url);
        hikariDataSource.setUsername(username);
        hikariDataSource.setPassword(password);
        LazyConnectionDataSourceProxy dataSource = new LazyConnectionDataSourceProxy();
        dataSource.setTargetDataSource(hikariDataSource);
        // The lazy proxy reports these two values for a connection it has not yet fetched, so it
        // needn't open a real connection just to learn them.
        dataSource.setDefaultAutoCommit(true);
        dataSource.setDefaultTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        return dataSource;
    }

    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource, RepositoryPostProcessor repositoryPostProcessor) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        // The post-processor is called by hand on the new template, so it has seen the template
        // before any bean that injects jdbcTemplate receives it.
        repositoryPostProcessor.postProcessAfterInitialization(jdbcTemplate);
        return jdbcTemplate;
    }

    @Bean
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        // It must wrap the same DataSource bean as jdbcTemplate, because Spring binds the
        // transaction's connection to that DataSource instance; a different instance would leave
        // statements outside the transaction.
        return new DataSourceTransactionManager(dataSource);
    }
}
