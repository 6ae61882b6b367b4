/*
 * Runtime-retained method annotation holding a query string in value, plus a dynamic flag
 * defaulting to false.
 */
package dev.paoding.longan.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Query {

    String value();

    /**
     * 动态查询
     */
    boolean dynamic() default false;

}
