/*
 * Generic base class whose attach helper delegates to BeanFactory.attach and returns its result.
 */
package dev.paoding.longan.core;

import dev.paoding.longan.persistence.BeanFactory;

public abstract class ModelService<T> {

    public <K> K attach(K bean) {
        return BeanFactory.attach(bean);
    }
}
