// Stand-in for the platform type kd.bos.openapi.common.custom.annotation.ApiGetMapping: not the real platform, only what the general ledger calls.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
public @interface ApiGetMapping {
    String value() default "";
    String desc() default "";
}
