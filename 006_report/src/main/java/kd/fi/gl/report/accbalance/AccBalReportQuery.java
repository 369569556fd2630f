/*
 * Supplies the account balance report's query settings to the shared query base. It fixes the
 * amount columns, adds the count column and builds the output index from itself. getQueryParam
 * narrows the stored parameter to the multi-org type.
 */
package kd.fi.gl.report.accbalance;

import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.AbstractReportQuery;

/**
 * 科目余额表 报表查询变量类
 */
public class AccBalReportQuery extends AbstractReportQuery {

    /** #替换为 local/for/qty/rpt */
    private static final String AMOUNT_FIELDS =
            "yearbdebit#,yearbcredit#,begindebit#,begincredit#,debit#,credit#,yeardebit#,yearcredit#,enddebit#,endcredit#";

    /**
     * Count column; it is queried because isQueryCount returns true.
     */
    private static final String COUNT_FIELDS = "count";

    private final AccBalOutPutIndex outPutIndex;

    public AccBalReportQuery(MulOrgQPRpt qpRpt) {
        super(qpRpt);
        // Built last, after super() has stored qpRpt, because the index receives this query and
        // may read it.
        this.outPutIndex = new AccBalOutPutIndex(this);
    }

    @Override
    public MulOrgQPRpt getQueryParam() {
        return (MulOrgQPRpt) qpRpt;
    }

    @Override
    public AccBalOutPutIndex getOutPutIndex() {
        return outPutIndex;
    }

    @Override
    protected String getAmountField() {
        return AMOUNT_FIELDS;
    }

    @Override
    protected String getCountField() {
        return COUNT_FIELDS;
    }

    @Override
    protected boolean isQueryCount() {
        // Makes the base class query the count column from getCountField as well as the amounts.
        return true;
    }
}
