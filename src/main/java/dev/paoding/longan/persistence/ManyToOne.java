/*
 * Runtime-retained field annotation with an optional alias and description, both defaulting to
 * empty strings.
 */
package dev.paoding.longan.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ManyToOne {

    String alias() default "";

    String description() default "";

}
