// Stand-in for the platform type kd.bos.dataentity.entity.SimplePropertyAttribute: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface SimplePropertyAttribute {
    String name() default "";

    String alias() default "";

    int dbType() default 0;

    boolean isPrimaryKey() default false;
}
