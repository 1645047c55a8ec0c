/*
 * Tags a method, visible to reflection at runtime, with a description that defaults to an empty
 * string.
 */
package uz.yt.eimzo.dsv.server.spi.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Func {
    String desc() default "";
}
