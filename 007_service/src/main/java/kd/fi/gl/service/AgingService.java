/*
 * Three aging queries, each taking a request string and returning a string.
 */
package kd.fi.gl.service;

/**
 * 描述：账龄接口
 */
public interface AgingService {

    String getAging(String reqParamStr);

    String getSegAging(String reqParamStr);

    String getMultiCurrencyAging(String reqParamStr);
}
