/*
 * Exposes general-ledger balance queries through three entry points: a legacy map-based service
 * that reads a JSON string under "data", a legacy wrapper that runs that service on a thread pool
 * and flattens its ApiResult into a map, and a POST endpoint that runs the model-based variant on
 * the same pool. Both doCustomService variants convert the request model into a BalanceQueryParam,
 * fetch rows through BalanceServiceImpl, translate flex-field ids to numbers with
 * flexToNumberData, and serialize the rows into one JSON string. Query errors are logged and
 * returned as failure results, while failures of the pooled task are logged at info level and
 * rethrown as KDBizException with a system error code.
 */
package kd.fi.gl.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.fi.gl.exception.GLException;
import kd.fi.gl.service.BalanceQueryParam;
import kd.fi.gl.service.BalanceServiceImpl;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * description:总账余额查询api接口实现类<br>
 */
@ApiController(value = "gl", desc = "总账余额接口")
public class BanlanceServiceApiHelper implements IBillWebApiPlugin {

	private static final Log log = LogFactory.getLog(BanlanceServiceApiHelper.class);

	/**
	 * 该api已废弃，请使用getBalanceApi接口
	 * @param params 请求参数，data为余额查询参数的json字符串
	 */
	@SdkDeprecated
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		try {
			// 1. 请求数据验证
			Object paramObj = params.get("data");
			// A missing "data" key gives null, and null or any non-String value falls through to
			// the "data format" failure branch instead of throwing.
			if (paramObj instanceof String) {
				String param = (String) paramObj;
				if (StringUtils.isBlank(param)) {
					return ApiResult.fail(
							ResManager.loadKDString("数据为空", "BanlanceServiceApiHelper_0", "fi-gl-webapi",
									new Object[0]));
				}
				// 2. 获得请求参数
				BalanceQueryParamApi queryParamApi = JSONUtils.cast(param, BalanceQueryParamApi.class);
				// 3. 请求余额数据
				BalanceServiceImpl impl = new BalanceServiceImpl();
				// Conversion has to come before the query and before flexToNumberData, because the
				// converted parameter supplies both the query input and the account table id used
				// to translate the ids.
				BalanceQueryParam balanceQueryParam = queryParamApi.toBalanceQueryParam();
				List<Map<String, Object>> data = impl.getBalanceData(balanceQueryParam);
				// 核算项目编号转换
				data = queryParamApi.flexToNumberData(data,balanceQueryParam.getAccountTableId());
				// 4. 返回结果
				String strData = JSONUtils.toString(data);
				// The rows go back as a single JSON string inside the result, not as structured
				// data.
				return ApiResult.success(strData);
			} else {
				return ApiResult.fail(
						ResManager.loadKDString("数据格式有误", "BanlanceServiceApiHelper_1", "fi-gl-webapi",
								new Object[0]));

			}
		} catch (Exception e) {
			// With no cause, the error code text is "999"; the stack trace is only logged.
			log.error("get balance fail ： " + e.getMessage(), e);
			// The cause's message is used as the error code value, and the exception's own message
			// becomes the error text.
			GLException glException = new GLException(new ErrorCode(
					e.getCause() == null ? "999" : e.getCause().getMessage(),
					e.getMessage()));

			return ApiResult.ex(glException);
		}
	}

	/**
	 * 该api已废弃，请使用getBalanceApi接口
	 * @param params 请求参数，data为余额查询参数的json字符串
	 */ 
	@SdkDeprecated
	public Map<String, Object> getBalance(final Map<String, Object> params) {
		try {
			// The future's get() blocks until the pooled task finishes, so the call stays
			// synchronous for the caller, and the caller's RequestContext is handed to the task.
			return ThreadService.submit(() -> {
				Map<String, Object> map = new HashMap<>();
				ApiResult result = doCustomService(params);
				// The keys are named after the ApiResult getters they copy, so callers of this map
				// read the result fields under those names.
				map.put("getData", result.getData());
				map.put("getSuccess", result.getSuccess());
				map.put("getErrorCode", result.getErrorCode());
				map.put("getMessage", result.getMessage());
				return map;
			}, TaskType.GL_API_ACCOUNT_BALANCE, RequestContext.get()).get();
		} catch (Exception e) {
			log.info(ResManager.loadKDString("科目余额api接口取数异常信息：", "BanlanceServiceApiHelper_2",
					"fi-gl-webapi", new Object[0]) + GLUtil.printError(e));
			// Interruption, execution failure, and any exception thrown inside the task all end
			// here, are logged with the full error text, and are rethrown wrapped as a system
			// error.
			throw new KDBizException(e, BosErrorCode.systemError);
		}
	}
	
	/**
	 * 余额查询接口
	 */
	@ApiPostMapping(value = "/getBalanceApi")
	public CustomApiResult<String> getBalanceApi(@ApiRequestBody BalanceQueryParamApi model) {
		try {
			return ThreadService.submit(() -> {
				// The model overload is called here, so failures inside the query come back as a
				// failed CustomApiResult and do not reach the catch below.
				return doCustomService(model);
			}, TaskType.GL_API_ACCOUNT_BALANCE, RequestContext.get()).get();
		} catch (Exception e) {
			log.info(ResManager.loadKDString("科目余额api接口取数异常信息：", "BanlanceServiceApiHelper_2",
					"fi-gl-webapi", new Object[0]) + GLUtil.printError(e));
			throw new KDBizException(e, BosErrorCode.systemError);
		}
	}
	
	/**
	 * 自定义接口的取数业务逻辑
	 */
	public CustomApiResult<String> doCustomService(BalanceQueryParamApi model) {
		try {
			// 1. 请求余额数据
			BalanceServiceImpl impl = new BalanceServiceImpl();
			//参数校验、转换
			BalanceQueryParam balanceQueryParam = model.toBalanceQueryParam();
			List<Map<String, Object>> data = impl.getBalanceData(balanceQueryParam);
			// 核算项目编号转换
			data = model.flexToNumberData(data,balanceQueryParam.getAccountTableId());
			// 2. 返回结果
			String strData = JSONUtils.toString(data);
			return CustomApiResult.success(strData);
		} catch (Exception e) {
			log.error("get balance fail ： " + e.getMessage(), e);
			// A GLException keeps its own error code; any other exception gets code "999" with
			// text "Unknown", and in both cases the original message is kept. The legacy variant
			// instead takes the code from the cause.
			GLException glException = new GLException(e instanceof GLException ? ((GLException) e).getErrorCode() : new ErrorCode("999", "Unknown"), e.getMessage());
			ApiResult apiResult = ApiResult.ex(glException);
			// ApiResult.ex is used only to derive the error code and message, which are then
			// copied into the CustomApiResult failure.
			return CustomApiResult.fail(apiResult.getErrorCode(), apiResult.getMessage());
		}
	}

}
