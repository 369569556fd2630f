// Stand-in for the platform type kd.bos.bd.annotation.BaseDataCtrlBusinessSPIParam: not the real platform, only what the general ledger calls.
package kd.bos.bd.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BaseDataCtrlBusinessSPIParam {
    String[] entityIds() default {};
}
