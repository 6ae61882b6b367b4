package dev.paoding.longan.persistence;

import dev.paoding.longan.exception.DataNotFoundException;

import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.util.ReflectionUtils;

/**
 * Attaches entities to their rows, through the JdbcTemplate that RepositoryPostProcessor hands on.
 */
public class BeanFactory {

    private static JdbcTemplate jdbcTemplate;

    static void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        BeanFactory.jdbcTemplate = jdbcTemplate;
    }

    /**
     * For an entity whose id is set, answers a subclass proxy that implements BeanProxy: its first
     * getter other than getId loads the row into the entity, which getOriginal answers. Any other
     * bean is answered as it is.
     */
    @SuppressWarnings("unchecked")
    public static <K> K attach(K bean) {
        MetaTable<K> metaTable = bean == null || bean instanceof BeanProxy ? null : MetaTableFactory.get((Class<K>) bean.getClass());
        Object id = metaTable == null ? null : metaTable.getId(bean);
        if (id == null) {
            return bean;
        }
        boolean[] loaded = {false};
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(bean.getClass());
        enhancer.setInterfaces(new Class[]{BeanProxy.class});
        enhancer.setCallback((MethodInterceptor) (proxy, method, args, methodProxy) -> {
            String name = method.getName();
            if (!loaded[0] && args.length == 0 && (name.startsWith("get") || name.startsWith("is")) && !name.equals("getId")) {
                K row = metaTable.find(jdbcTemplate, id);
                if (row == null) {
                    throw new DataNotFoundException(metaTable.getName() + " " + id + " not found");
                }
                ReflectionUtils.shallowCopyFieldState(row, bean);
                loaded[0] = true;
            }
            return name.equals("getOriginal") ? bean : methodProxy.invoke(bean, args);
        });
        return (K) enhancer.create();
    }

    /**
     * Whether the row of the entity's id is in its table.
     */
    public static boolean exists(Object entity) {
        MetaTable<?> metaTable = MetaTableFactory.get(entity.getClass());
        Object id = metaTable.getId(entity);
        return id != null && metaTable.find(jdbcTemplate, id) != null;
    }
}
