/*
 * Serves three aging queries, each of which takes a JSON parameter string and returns a JSON
 * result string. Every method follows the same path: optional debug logging, null for a blank
 * parameter, parsing into AgingQueryParam, then validation. If validation reports an error, the
 * method returns a FAILED CommonResult as JSON. Otherwise the query runs as a ThreadService task
 * of type GL_RECIPROCAL_AGINGSERVICE while the caller blocks on the Future. Any exception,
 * including those rethrown inside the try, reaches the outer catch and leaves as a BOSException.
 */
package kd.fi.gl.service;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.common.CommonResult;
import kd.fi.gl.enums.ResultCode;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.reciprocal.agingservice.AgingQueryParam;
import kd.fi.gl.reciprocal.agingservice.AgingServiceResult;
import kd.fi.gl.reciprocal.agingservice.util.AgingApiUtil;

public class AgingServiceImpl implements AgingService {
    
    /**
     * Per-instance logger; the task lambdas capture it, so errors inside a task are logged where
     * they occur.
     */
    private Log logger = LogFactory.getLog(this.getClass().getName());
    
    @Override
    public String getAging(String param) {
        try {
        	// Request and response bodies are logged only when DebugTrace is enabled.
        	if(DebugTrace.enable()) {
                logger.info("账龄取数接收参数："+param);
        	}
            // A null or blank parameter returns null rather than an error result, so callers must
            // handle a null response.
            if (param == null || StringUtils.isBlank(param)) {
                return null;
            }
            AgingQueryParam queryParam = JSONUtils.cast(param, AgingQueryParam.class);
            // The second argument is false here and in getSegAging, and true only in
            // getMultiCurrencyAging. A non-null return is the error text, sent back with the
            // FAILED code and null data.
            String errorMessage = AgingApiUtil.validateAgingParam(queryParam,false);
            if(errorMessage != null) {
            	if(DebugTrace.enable()) {
                    logger.info("账龄取数返回数据："+errorMessage);
            	}
                CommonResult commonResult = new CommonResult(ResultCode.FAILED.getCode(),errorMessage,null);
                return JSONUtils.toString(commonResult);
            }
            // The lambda runs as a submitted task. An exception there is logged and rethrown as
            // KDBizException, which future.get then reports as the cause of an ExecutionException.
            Future<String> future = ThreadService.submit(() -> {
                try {
                    CommonResult<AgingServiceResult> commonResult = AgingApiUtil.getAgingData(queryParam);
                    return JSONUtils.toString(commonResult);
                } catch (Exception e) {
                    logger.error(e);
                    throw new KDBizException(e.getMessage());
                }
            }, TaskType.GL_RECIPROCAL_AGINGSERVICE);
            
            String result;
            try {
                // Blocks until the task finishes, so the call is synchronous for the caller.
                // Interruption or task failure becomes a KDBizException carrying the original
                // message, which the outer catch then wraps in a BOSException.
                result = future.get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error(e);
                throw new KDBizException(e.getMessage());
            }
        	if(DebugTrace.enable()) {
                logger.info("账龄取数返回数据："+result);
        	}
            return result;
        } catch(Exception e) {
            logger.error(e);
            throw new BOSException(e);
        }
    }
    
    @Override
    public String getSegAging(String param) {
        try {
        	if(DebugTrace.enable()) {
                logger.info("多账龄段账龄取数接收参数："+param);
        	}
            if (param == null || StringUtils.isBlank(param)) {
                return null;
            }
            AgingQueryParam queryParam = JSONUtils.cast(param, AgingQueryParam.class);
            // The flag is set before validation, so both validateAgingParam and getSegAgingData
            // see a segmented query.
            queryParam.setSeg(true);
            String errorMessage = AgingApiUtil.validateAgingParam(queryParam,false);
            if(errorMessage != null) {
            	if(DebugTrace.enable()) {
                    logger.info("多账龄段账龄取数返回数据："+errorMessage);
            	}
                CommonResult commonResult = new CommonResult(ResultCode.FAILED.getCode(),errorMessage,null);
                return JSONUtils.toString(commonResult);
            }
            Future<String> future = ThreadService.submit(() -> {
                try {
                    CommonResult<AgingServiceResult> commonResult = AgingApiUtil.getSegAgingData(queryParam);
                    return JSONUtils.toString(commonResult);
                } catch (Exception e) {
                    logger.error(e);
                    throw new KDBizException(e.getMessage());
                }
            }, TaskType.GL_RECIPROCAL_AGINGSERVICE);
            
            String result;
            try {
                result = future.get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error(e);
                throw new KDBizException(e.getMessage());
            }
            if(DebugTrace.enable()) {
                logger.info("多账龄段账龄取数返回数据："+result);
            }
            return result;
        } catch(Exception e) {
            logger.error(e);
            throw new BOSException(e);
        }
    }
    
    @Override
    public String getMultiCurrencyAging(String param) {
        try {
        	if(DebugTrace.enable()) {
                logger.info("getMultiCurrencyAging接收参数："+param);
        	}
            if (param == null || StringUtils.isBlank(param)) {
                return null;
            }
            AgingQueryParam queryParam = JSONUtils.cast(param, AgingQueryParam.class);
            // Same flow as getSegAging, including the segment flag and getSegAgingData; the only
            // difference is the true second argument passed to validateAgingParam.
            queryParam.setSeg(true);
            String errorMessage = AgingApiUtil.validateAgingParam(queryParam,true);
            if(errorMessage != null) {
            	if(DebugTrace.enable()) {
                    logger.info("getMultiCurrencyAging错误信息："+errorMessage);
            	}
                CommonResult commonResult = new CommonResult(ResultCode.FAILED.getCode(),errorMessage,null);
                return JSONUtils.toString(commonResult);
            }
            Future<String> future = ThreadService.submit(() -> {
                try {
                    CommonResult<AgingServiceResult> commonResult = AgingApiUtil.getSegAgingData(queryParam);
                    return JSONUtils.toString(commonResult);
                } catch (Exception e) {
                    logger.error(e);
                    throw new KDBizException(e.getMessage());
                }
            }, TaskType.GL_RECIPROCAL_AGINGSERVICE);
            
            String result;
            try {
                result = future.get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error(e);
                throw new KDBizException(e.getMessage());
            }
            if(DebugTrace.enable()) {
                logger.info("getMultiCurrencyAging返回数据："+result);
            }
            return result;
        } catch(Exception e) {
            logger.error(e);
            throw new BOSException(e);
        }
    }

}
