/*
 * Two modes for batch assist balance queries: by group or by organization.
 */
package kd.fi.gl.enums;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum AssistBalBatchQueryType {

    @SdkDeprecated
    GROUP,

    @SdkDeprecated
    ORG,

}
