package kd.fi.gl.taxreport;

/**
 * 税务报表展示多组织取数: like the cash flow report, child org rows are summed by position.
 */
public class TaxDataHandler extends IncomeDataHandler {

    /**
     * False: total rows keep the values summed by position instead of being recomputed.
     */
    @Override
    protected boolean isReCaculateTotalRow() {
        return false;
    }
}
