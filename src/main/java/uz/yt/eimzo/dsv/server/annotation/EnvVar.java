/*
 * Runtime-retained field annotation that names an environment variable, with an optional
 * description and a flag saying whether it may be absent.
 */
package uz.yt.eimzo.dsv.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EnvVar {
    public String name();
    public String desc() default "";
    public boolean optional() default false;
}
