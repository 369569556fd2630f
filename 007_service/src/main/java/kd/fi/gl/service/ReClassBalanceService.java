/*
 * Deprecated contract scoped by book IDs: every method except getFormulaDef takes a book ID string
 * and a request string and returns a string.
 */
package kd.fi.gl.service;

import java.io.IOException;
import java.text.ParseException;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface ReClassBalanceService {
    String getBalance(String bookIds, String reqParamStr);

    String dipatchCal(String bookIds, String reqParamStr);


    String dispatchBatchCal(String bookIds, String reqParamStr);

    String checkExistAssistValueNumber(String bookIds, String reqParamStr);

    String getFormulaDef() throws ParseException, IOException;
}
