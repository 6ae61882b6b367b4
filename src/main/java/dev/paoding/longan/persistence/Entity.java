/*
 * Runtime-retained class annotation with a required alias, an optional description, and a virtual
 * flag defaulting to false.
 */
package dev.paoding.longan.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Entity {

    String alias();

    String description() default "";

    boolean virtual() default false;

}
