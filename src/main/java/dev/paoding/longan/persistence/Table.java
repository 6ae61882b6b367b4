/*
 * Runtime-retained class annotation giving an optional table name and an array of indexes, both
 * empty by default.
 */
package dev.paoding.longan.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    String name() default "";

    Index[] indexes() default {};
}
