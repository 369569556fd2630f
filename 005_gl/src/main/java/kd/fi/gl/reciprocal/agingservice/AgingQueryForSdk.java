/*
 * Exposes three aging queries that each take a JSON string, parse it into an AgingQueryParam,
 * check it with AgingApiUtil.validateAgingParam and return the DataSet from
 * AgingApiUtil.queryAgingDataSet. A non-null validation message is logged and thrown as a
 * KDBizException, so no query runs on input that fails the check.
 */
package kd.fi.gl.reciprocal.agingservice;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.reciprocal.agingservice.util.AgingApiUtil;

public class AgingQueryForSdk {

    private static final Log logger = LogFactory.getLog(AgingQueryForSdk.class);

    /**
     * 单核算项目账龄
     */
    public DataSet getAging(String paramJson){

        // The JSON is parsed as given, with isSeg left as the caller sent it.
        AgingQueryParam agingQueryParam = SerializationUtils.fromJsonString(paramJson, AgingQueryParam.class);

        if(DebugTrace.enable()){
            logger.info("AgingQueryForSdk_param:{}", JSON.toJSONString(agingQueryParam));
        }
        String errorMessage=AgingApiUtil.validateAgingParam(agingQueryParam, false);
        if (errorMessage != null) {
            logger.error(errorMessage);
            throw new KDBizException(errorMessage);
        }
        return AgingApiUtil.queryAgingDataSet(agingQueryParam);
    }

    /**
     * 多核算项目账龄
     */
    public DataSet getSegAging(String paramJson){
        AgingQueryParam agingQueryParam = SerializationUtils.fromJsonString(paramJson, AgingQueryParam.class);
        // isSeg is forced to true after parsing, overriding any value in the JSON.
        agingQueryParam.setSeg(true);
        if(DebugTrace.enable()){
            logger.info("SegAgingQueryForSdk_param:{}", JSON.toJSONString(agingQueryParam));
        }
        String errorMessage=AgingApiUtil.validateAgingParam(agingQueryParam, false);
        if (errorMessage != null) {
            logger.error(errorMessage);
            throw new KDBizException(errorMessage);
        }
        return AgingApiUtil.queryAgingDataSet(agingQueryParam);
    }

    /**
     * 多币别核算项目账龄
     */
    public DataSet getMultiCurrencyAging(String paramJson){
        AgingQueryParam agingQueryParam = SerializationUtils.fromJsonString(paramJson, AgingQueryParam.class);
        // Like getSegAging this forces isSeg; apart from the log text, the only difference is the
        // true flag passed to the validator.
        agingQueryParam.setSeg(true);
        if(DebugTrace.enable()){
            logger.info("getMultiCurrencyAging_ForSdk_param:{}", JSON.toJSONString(agingQueryParam));
        }
        String errorMessage=AgingApiUtil.validateAgingParam(agingQueryParam, true);
        if (errorMessage != null) {
            logger.error(errorMessage);
            throw new KDBizException(errorMessage);
        }
        return AgingApiUtil.queryAgingDataSet(agingQueryParam);
    }
}
