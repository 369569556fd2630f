/*
 * Exposes two POST endpoints under the "gl" API controller that take the same
 * AcctcfBCMFormulaParam body, serialize it to JSON, and pass it with the formula name "ACCTCF" to
 * the ReClassBalanceService business service of the fi/gl app. The service's string reply is
 * wrapped as a success result without being changed.
 */
package kd.fi.gl.api.formula.helper;

import java.io.IOException;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.gl.api.formula.param.AcctcfBCMFormulaParam;

@ApiController(value = "gl", desc = "acct公式取数")
public class AcctcfFormulaHelper {

    @ApiPostMapping("/acctcf")
    public CustomApiResult<String> acctcfFormulaGetBalance(@ApiRequestBody AcctcfBCMFormulaParam param) throws IOException {
        // Serialization errors surface as IOException from transToJsonString and reach the caller
        // before any service call is made.
        String res = DispatchServiceHelper.invokeBizService("fi", "gl", "ReClassBalanceService", "dipatchCal", new Object[]{"ACCTCF", param.transToJsonString()});
        return CustomApiResult.success(res);
    }

    @ApiPostMapping("/acctcffloat")
    public CustomApiResult<String> acctcfFloatFormulaGetBalance(@ApiRequestBody AcctcfBCMFormulaParam param) throws IOException {
        // Sends the same payload as /acctcf but calls dispatchBatchCal instead of dipatchCal.
        String thisResult = DispatchServiceHelper.invokeBizService("fi", "gl", "ReClassBalanceService", "dispatchBatchCal", new Object[]{"ACCTCF", param.transToJsonString()});
        return CustomApiResult.success(thisResult);
    }

}
