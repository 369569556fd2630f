package kd.fi.gl.taxreport;

/**
 * 现金流量表多组织取数: the orgs share the row layout of the report type, so the child orgs' row
 * values are summed by position, total rows included.
 */
public class CashFLowDataHandler extends IncomeDataHandler {

    /**
     * False: total rows keep the values summed from the child orgs instead of being recomputed.
     */
    @Override
    protected boolean isReCaculateTotalRow() {
        return false;
    }
}
