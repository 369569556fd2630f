/*
 * Deprecated contract with one balance query that maps a request string to a string.
 */
package kd.fi.gl.service;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface BalanceService {
    String getBalance(String reqParamStr);
}
