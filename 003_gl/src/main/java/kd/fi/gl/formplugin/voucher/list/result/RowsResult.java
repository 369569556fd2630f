/*
 * Carries the outcome of a voucher list query: the rows to show, the number of vouchers behind
 * them and the summary totals, all set by the constructor and replaceable through setters.
 */
package kd.fi.gl.formplugin.voucher.list.result;

import java.util.List;

import kd.bos.algo.Row;
import kd.bos.entity.list.SummaryResult;

public class RowsResult {

    private List<Row> dealRows;
    /**
     * Can be smaller than the row count, because several entry rows may share one voucher.
     */
    private int billDataCount;
    private List<SummaryResult> summaryResults;

    public RowsResult(List<Row> dealRows, int billDataCount, List<SummaryResult> summaryResults) {
        this.dealRows = dealRows;
        this.billDataCount = billDataCount;
        this.summaryResults = summaryResults;
    }

    public List<Row> getDealRows() {
        return dealRows;
    }

    public int getBillDataCount() {
        return billDataCount;
    }

    public List<SummaryResult> getSummaryResults() {
        return summaryResults;
    }

    public void setDealRows(List<Row> dealRows) {
        this.dealRows = dealRows;
    }

    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }

    public void setSummaryResults(List<SummaryResult> summaryResults) {
        this.summaryResults = summaryResults;
    }
}
