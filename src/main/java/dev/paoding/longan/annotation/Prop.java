package dev.paoding.longan.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Prop {

    String name();  //属性名

    String regexp() default "";  //正则表达式

    // One element sets only the minimum; two set the minimum and maximum, e.g. {1, 20} allows 1 to
    // 20.
    long[] size() default {};  //String min:最小大小; Collection min:集合最小个数; max:集合最大个数; ;  范例: [min]; [min,max]

    boolean notNull() default false;  //不可为null

    boolean notBlank() default false;  //不可为空串

    // Broader than notBlank: it also rejects null strings and empty collections.
    boolean notEmpty() default false;  //不可为空: String null | blank, Collection  empty

    boolean exists() default false;  //该属性值存在库里

}
