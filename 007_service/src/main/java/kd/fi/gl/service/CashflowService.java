/*
 * Cash flow queries in two styles: a string request returning a string, or typed task, element,
 * table and period IDs returning an untyped result.
 */
package kd.fi.gl.service;

public interface CashflowService {
    String getCashFlowAmount(String reqParamStr);

    Object getCashFlowAmount(long taskId, long eleId, long acctTblId, long[] periodIds);

    Object getCashFlowYearAmount(long taskId, long eleId, long acctTblId, long[] periodIds);

    String getCashFlowExistAssistValueNumber(String reqParamStr);
}
