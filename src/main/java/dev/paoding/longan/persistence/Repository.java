package dev.paoding.longan.persistence;

import java.io.Serializable;

/**
 * Extended by an application's repository interface, which may add @Query methods;
 * RepositoryRegistrar registers a RepositoryProxy for it.
 */
public interface Repository<T, ID extends Serializable> {

    T get(ID id);

    /**
     * Sets the id that the database generated on the entity and returns it.
     */
    T insert(T entity);

    int update(T entity);

    int delete(ID id);
}
