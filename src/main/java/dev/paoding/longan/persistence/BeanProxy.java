/*
 * Types implementing this interface return an underlying object from getOriginal.
 */
package dev.paoding.longan.persistence;

public interface BeanProxy {

    Object getOriginal();

}
