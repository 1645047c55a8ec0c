/*
 * Tags a method parameter, visible to reflection at runtime, with a required name, a description
 * defaulting to empty and an optional flag defaulting to false.
 */
package uz.yt.eimzo.dsv.server.spi.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Arg {
    String name();

    String desc() default "";

    boolean optional() default false;
}
