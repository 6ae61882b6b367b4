package dev.paoding.longan.persistence;

import dev.paoding.longan.core.BeanClassLoader;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.ClassUtils;

/**
 * Holds the MetaTable of each @Entity class that BeanClassLoader finds.
 */
public class MetaTableFactory {

    private static final Map<Class<?>, MetaTable<?>> metaTables = new ConcurrentHashMap<>();

    public static void load() {
        for (Class<?> clazz : BeanClassLoader.loadAllClass()) {
            if (clazz.isAnnotationPresent(Entity.class)) {
                metaTables.put(clazz, new MetaTable<>(clazz));
            }
        }
    }

    /**
     * Answers the MetaTable of an entity class, or of the class an attached proxy extends.
     */
    @SuppressWarnings("unchecked")
    public static <T> MetaTable<T> get(Class<T> type) {
        return (MetaTable<T>) metaTables.get(ClassUtils.getUserClass(type));
    }

    public static Collection<MetaTable<?>> getAll() {
        return metaTables.values();
    }
}
