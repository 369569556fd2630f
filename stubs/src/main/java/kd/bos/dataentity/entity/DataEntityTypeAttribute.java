// Stand-in for the platform type kd.bos.dataentity.entity.DataEntityTypeAttribute: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataEntityTypeAttribute {
    String name() default "";

    String tableName() default "";

    String dbRouteKey() default "";
}
