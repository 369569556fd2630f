/*
 * Detail balance query plus a recalculation that returns nothing, each driven by a request string.
 */
package kd.fi.gl.service;

public interface DetailBalanceService {
    String getDetailBalance(String reqParamStr);


    void recalBalanceAndCashflowLog(String reqParamStr);
}
