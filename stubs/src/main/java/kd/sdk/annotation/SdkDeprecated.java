// Stand-in for the platform type kd.sdk.annotation.SdkDeprecated: not the real platform, only what the general ledger calls.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
}
