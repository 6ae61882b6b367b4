package dev.paoding.longan.persistence;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Keeps the repository proxies that RepositoryRegistrar builds, and hands them and BeanFactory the
 * JdbcTemplate once BaseConfiguration has made it.
 */
@Component
public class RepositoryPostProcessorImpl implements RepositoryPostProcessor {

    private final List<RepositoryProxy<?, ?>> repositoryProxyList = new ArrayList<>();

    @Override
    public void postProcessAfterInitialization(JdbcTemplate jdbcTemplate) {
        BeanFactory.setJdbcTemplate(jdbcTemplate);
        for (RepositoryProxy<?, ?> repositoryProxy : repositoryProxyList) {
            repositoryProxy.setJdbcTemplate(jdbcTemplate);
        }
    }

    @Override
    public void addRepositoryProxy(RepositoryProxy<?, ?> repositoryProxy) {
        repositoryProxyList.add(repositoryProxy);
    }
}
