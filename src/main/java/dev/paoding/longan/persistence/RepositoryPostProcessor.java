/*
 * Callback given a JdbcTemplate after initialization and each registered repository proxy.
 */
package dev.paoding.longan.persistence;

public interface RepositoryPostProcessor {

    void postProcessAfterInitialization(JdbcTemplate jdbcTemplate);

    void addRepositoryProxy(RepositoryProxy<?, ?> repositoryProxy);

}
