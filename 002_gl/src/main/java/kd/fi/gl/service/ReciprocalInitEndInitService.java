/*
 * Declares three calls, each taking and returning a JSON string, one per step.
 */
package kd.fi.gl.service;

/**
 * 往来余额初始化-结束初始化、反结束初始化服务; json in, json out.
 */
public interface ReciprocalInitEndInitService {
    String getAcctCurrentData(String jsonData);

    String initCurrentBalance(String jsonData);

    String unInitCurrentBalance(String jsonData);
}
