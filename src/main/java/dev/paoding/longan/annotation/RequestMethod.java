/*
 * Marks request-handling methods. Its Transactional meta-annotation rolls back on any Throwable,
 * so each annotated method runs inside a transaction that is writable unless readOnly is set.
 */
package dev.paoding.longan.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.transaction.annotation.Transactional;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Transactional(rollbackFor = {Throwable.class})
public @interface RequestMethod {

    @AliasFor(annotation = Transactional.class)
    boolean readOnly() default false;

    // Response content type, which stays plain text unless it is overridden.
    String produces() default "text/plain";

}
