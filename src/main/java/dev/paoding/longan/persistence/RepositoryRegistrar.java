/*
 * During Spring's import phase, reads datasource settings, populates the database, picks a dialect
 * from the JDBC URL and registers one proxy bean per repository interface. setBeanFactory and
 * setEnvironment must run before registerBeanDefinitions, which reads both fields. Each
 * RepositoryProxy serves as a Proxy's invocation handler and is also passed to the
 * RepositoryPostProcessor, so both share that handler.
 */
package dev.paoding.longan.persistence;

import dev.paoding.longan.core.BeanClassLoader;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.cglib.proxy.Proxy;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.lang.NonNull;

public class RepositoryRegistrar implements ImportBeanDefinitionRegistrar, BeanFactoryAware, EnvironmentAware {

    private BeanFactory beanFactory;

    private Environment environment;

    @Override
    public void registerBeanDefinitions(@NonNull AnnotationMetadata importingClassMetadata, @NonNull BeanDefinitionRegistry registry) {
        // Fetched first, so a RepositoryPostProcessor bean must be obtainable even when the
        // datasource settings are absent.
        RepositoryPostProcessor repositoryPostProcessor = beanFactory.getBean(RepositoryPostProcessor.class);
        MetaTableFactory.load();
        //sql是否打印
        boolean showSql = environment.getProperty("longan.datasource.show-sql", Boolean.class, false);
        SqlLogger.showSql(showSql);
        String url = environment.getProperty("longan.datasource.url");
        String username = environment.getProperty("longan.datasource.username");
        String password = environment.getProperty("longan.datasource.password");
        // If any of the three settings is missing, nothing is populated and no repository beans
        // are registered.
        if (url == null || username == null || password == null) {
            return;
        }
        //数据库初始
        DatabasePopulator databasePopulator = new DatabasePopulator();
        databasePopulator.populate(url, username, password);

        // Lowercasing makes the substring checks case-insensitive, so jdbc:MySQL:... selects
        // mysql; checks run in order, so a URL containing both postgresql and mysql picks
        // postgresql.
        url = url.toLowerCase();
        String database = null;
        if (url.contains("postgresql")) {
            database = "postgresql";
        } else if (url.contains("mysql")) {
            database = "mysql";
        } else if (url.contains("oracle")) {
            database = "oracle";
        }
        // A URL naming none of the three databases registers no repositories, although population
        // has already run.
        if (database == null) {
            return;
        }
        load(registry, repositoryPostProcessor, database);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void load(BeanDefinitionRegistry registry, RepositoryPostProcessor repositoryPostProcessor, String database) {
        List<Class<?>> classList = BeanClassLoader.loadAllClass();
        for (Class<?> clazz : classList) {
            // Keeps only sub-interfaces of Repository; classes and Repository itself are skipped.
            if (!clazz.isInterface() || !Repository.class.isAssignableFrom(clazz) || Repository.class == clazz) {
                continue;
            }
            // Requires the first directly declared interface to be the parameterized Repository;
            // its first type argument is the entity class.
            ParameterizedType dbParameterizedType = (ParameterizedType) clazz.getGenericInterfaces()[0];
            Type type = dbParameterizedType.getActualTypeArguments()[0];
            RepositoryProxy<?, ? extends Serializable> repositoryProxy = new RepositoryProxy<>((Class) type);
            repositoryProxy.setDatabase(database);

            repositoryPostProcessor.addRepositoryProxy(repositoryProxy);
            // Every call on the repository interface is routed to repositoryProxy.
            Object proxy = Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class[]{clazz},
                    repositoryProxy);

            // The definition names the generated proxy class with the same handler as its
            // constructor argument, so Spring creates its own instance around that handler.
            BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(proxy.getClass());
            builder.addConstructorArgValue(Proxy.getInvocationHandler(proxy));
            AbstractBeanDefinition beanDefinition = builder.getBeanDefinition();
            beanDefinition.setBeanClass(proxy.getClass());
            // Bean names are simple interface names, so same-named interfaces in different
            // packages collide.
            registry.registerBeanDefinition(clazz.getSimpleName(), beanDefinition);
        }
    }

    @Override
    public void setBeanFactory(@NonNull BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    @Override
    public void setEnvironment(@NonNull Environment environment) {
        this.environment = environment;
    }

}
