/*
 * Deprecated contract that returns a formula definition as a string, with parse and IO errors
 * passed to callers.
 */
package kd.fi.gl.service;

import java.io.IOException;
import java.text.ParseException;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface AcctService {
    String getFormulaDef() throws ParseException, IOException;
}
