package dev.paoding.longan.persistence;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An index of the table, created with it by DatabasePopulator.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Index {

    String[] columns();

    boolean unique() default false;
}
