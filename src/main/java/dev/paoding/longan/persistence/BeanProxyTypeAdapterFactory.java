/*
 * Gson factory that returns a BeanProxyTypeAdapter for any type assignable to BeanProxy, and null
 * otherwise so Gson falls back to its other factories.
 */
package dev.paoding.longan.persistence;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public class BeanProxyTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
        if (!BeanProxy.class.isAssignableFrom(type.getRawType())) {
            return null;
        }
        return (TypeAdapter<T>) new BeanProxyTypeAdapter(gson);
    }

}
