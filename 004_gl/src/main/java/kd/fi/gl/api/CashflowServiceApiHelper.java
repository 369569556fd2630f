/*
 * Serves cashflow amount queries to external callers by two routes: a bill web API plugin entry
 * that reads a JSON string under "data", and an OpenAPI POST endpoint that receives a bound
 * CashflowQueryParamApi. Both turn the request into a CashflowQueryParam and fetch period or year
 * amounts from CashflowServiceImpl. They then replace auxiliary-item ids with numbers using the
 * account table of the book found by org and book type, and return the rows as a JSON string. The
 * getCashflow and getCashflowApi wrappers run this work on ThreadService and block until it
 * finishes.
 */
package kd.fi.gl.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.service.CashflowQueryParam;
import kd.fi.gl.service.CashflowServiceImpl;
import kd.fi.gl.util.GLUtil;

/**
 * Exposes getCashflowApi under the "gl" OpenAPI controller, while doCustomService(Map) fulfils the
 * separate bill web API plugin contract.
 */
@ApiController(value = "gl",desc="现金流量接口")
public class CashflowServiceApiHelper implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(CashflowServiceApiHelper.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        try {
            // The payload must arrive as a String under the "data" key; any other type fails the
            // cast and is reported through the catch below, while a missing or blank value returns
            // null instead of an ApiResult.
            String param = (String) params.get("data");
            if(param == null || StringUtils.isBlank(param)) {
                return null;
            }

            CashflowQueryParamApi queryParamApi = JSONUtils.cast(param,CashflowQueryParamApi.class);

            CashflowServiceImpl impl = new CashflowServiceImpl();
            List<Map<String, Object>> data = null;

            CashflowQueryParam queryParam = queryParamApi.toCashflowQueryParam();
            // 判断需要取哪种数据
            if(queryParam.getSelector().contains("amount")){
                data = impl.getCashFlowAmountData(queryParam);
            }else if(queryParam.getSelector().contains("yearamount")){
                data = impl.getCashFlowYearAmountData(queryParam);
            }

            // 处理辅助项，使用编码替代id
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(queryParam.getOrgId(), queryParam.getBookTypeId());
            // The book's account table id is passed so that auxiliary ids are resolved to numbers
            // against that table.
            data = queryParamApi.flexToNumberData(data,bookInfo.getAccountTableId());

            // 转换为json
            String strData = JSONUtils.toString(data);

            return ApiResult.success(strData);
        } catch (Exception e) {
            // The error code text is the cause's message when there is one, otherwise "999";
            // the exception message becomes the description. The stack trace is only logged.
            log.error("get cashflow fail ： " + e.getMessage(),e);
            GLException glException = new GLException(
                    new ErrorCode(e.getCause()==null?"999":e.getCause().getMessage(),e.getMessage())
            );
            return ApiResult.ex(glException);
        }
    }

    /**
     * Runs doCustomService(Map) under the GL cashflow task type, handing it the caller's
     * RequestContext, and flattens the ApiResult into a map keyed getData, getSuccess,
     * getErrorCode and getMessage. future.get() blocks the caller; an interruption or task failure
     * is logged at info level and rethrown as a KDBizException with the system error code.
     */
    public Map<String,Object> getCashflow(Map<String,Object> params){

        try{
            // 加入任务调用
            Future<Map<String,Object>> future =
                    ThreadService.submit(() -> {
                        Map<String,Object> map = new HashMap<>();
                        ApiResult result =  doCustomService(params);
                        map.put("getData",result.getData());
                        map.put("getSuccess",result.getSuccess());
                        map.put("getErrorCode",result.getErrorCode());
                        map.put("getMessage",result.getMessage());
                        return map;
                    }, TaskType.GL_API_CASHFLOW_BALANCE,RequestContext.get());
            // 获取结果
            return future.get();
        } catch (Exception e) {
            log.info(ResManager.loadKDString("现金流量余额api接口取数异常信息：","CashflowServiceApiHelper_0","fi-gl-webapi")+GLUtil.printError(e));
            throw new KDBizException(e,BosErrorCode.systemError);
        }

    }


    /**
     * Binds the POST body to CashflowQueryParamApi and runs doCustomService(model) on the same
     * task type, waiting on the future; failures while waiting or inside the task are wrapped as
     * in getCashflow.
     */
    @ApiPostMapping(value = "/getCashflowApi")
    public CustomApiResult<String> getCashflowApi(@ApiRequestBody CashflowQueryParamApi model){
        try{
            // 加入任务调用
            Future<CustomApiResult<String>> future =
                    ThreadService.submit(() ->   doCustomService(model)
                    , TaskType.GL_API_CASHFLOW_BALANCE,RequestContext.get());
            // 获取结果
            return future.get();
        } catch (Exception e) {
            log.info(ResManager.loadKDString("现金流量余额api接口取数异常信息：","CashflowServiceApiHelper_0","fi-gl-webapi")+GLUtil.printError(e));
            throw new KDBizException(e,BosErrorCode.systemError);
        }
    }

    /**
     * Same pipeline as the map-based entry, but with no blank-input check and a different error
     * shape: a GLException keeps its own error code, any other exception gets "999"/"Unknown", and
     * the exception message is passed as the format argument. ApiResult.ex then supplies the code
     * and message copied into the failure result.
     */
    public CustomApiResult<String> doCustomService(CashflowQueryParamApi model) {

        try {

            CashflowServiceImpl impl = new CashflowServiceImpl();
            List<Map<String, Object>> data = null;

            CashflowQueryParam queryParam = model.toCashflowQueryParam();
            // 判断需要取哪种数据
            if(queryParam.getSelector().contains("amount")){
                data = impl.getCashFlowAmountData(queryParam);
            }else if(queryParam.getSelector().contains("yearamount")){
                data = impl.getCashFlowYearAmountData(queryParam);
            }

            // 处理辅助项，使用编码替代id
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(queryParam.getOrgId(), queryParam.getBookTypeId());
            data = model.flexToNumberData(data,bookInfo.getAccountTableId());

            // 转换为json
            String strData = JSONUtils.toString(data);

            return CustomApiResult.success(strData);
        } catch (Exception e) {
            log.error("get cashflow fail ： " + e.getMessage(),e);
            GLException glException = new GLException(
                    (e instanceof GLException)? ((GLException)e).getErrorCode() : new ErrorCode("999","Unknown") ,
                    new Object[] { e.getMessage() }
                    );

            ApiResult apiResult = ApiResult.ex(glException);

            return CustomApiResult.fail(apiResult.getErrorCode(),apiResult.getMessage());
        }
    }

}
