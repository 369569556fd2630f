/*
 * Lists four currency kinds; the enum is marked deprecated for the SDK.
 */
package kd.fi.gl.report;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum CurType {
    NATIVE,
    FOREIGN,
    BASE,
    ALL
}
