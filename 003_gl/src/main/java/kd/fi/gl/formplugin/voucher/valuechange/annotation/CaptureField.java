package kd.fi.gl.formplugin.voucher.valuechange.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the entry fields whose changes a listener's onUpdate wants to receive.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CaptureField {
    /**
     * Read at runtime by reflection. The empty default names no field.
     */
    String[] fields() default {};
}
