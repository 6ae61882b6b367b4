/*
 * Marks methods exposed for RPC and carries metadata about each call. The Transactional
 * meta-annotation rolls back on any Throwable, and readOnly, which is aliased onto it, defaults to
 * a read-only transaction here.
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
public @interface RpcMethod {

    boolean freely() default false;

    @AliasFor(annotation = Transactional.class)
    boolean readOnly() default true;  //数据库只读事务

    String alias() default "";  //方法别名

    // When no clients are given, the list holds the single ACCOUNT_ALL entry.
    String[] clients() default {"ACCOUNT_ALL"};  //调取方

    String description() default "";  //说明

}
