/*
 * Turns one balance row into a begin-balance output row for the subsidiary ledger and hands it to
 * SubLedgerCollector.collectBeginData. getData reads source columns through
 * SubLedgerInitBalSelector positions and writes them into the report's output layout. It derives
 * debit, credit and end amounts from the year-profit and year totals and stamps fixed row markers.
 * Last, it lets RptUtil.setRptAmount fill report amounts using the org rate map taken at
 * construction.
 */
package kd.fi.gl.report.subledger;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.Row;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.IReportQuery;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.vo.RateBean;

public class SubLedgerInitBalFunction extends SubLedgerBalFunction {

    protected SubLedgerInitBalSelector selector;
    private int fieldCount;
    private Map<Long, RateBean> orgRateMap;

    public SubLedgerInitBalFunction(SubLedgerInitBalSelector selector) {
        this.selector = selector;
        IReportQuery reportQuery = selector.getReportQuery();
        opIndex = (SubLedgerOutPutIndex) reportQuery.getOutPutIndex();
        // The result array is sized to the full report row meta, so output columns not set in
        // getData stay null.
        fieldCount = reportQuery.getRowMeta().getFieldCount();
        QueryParamRpt qpRpt = reportQuery.getQueryParam();
        orgRateMap = qpRpt.getOrgRateMap();
    }

    @Override
    public void output(Row row, ICollector collector) {
        // The collector must be a SubLedgerCollector; any other implementation fails the cast.
        Object[] result = getData(row);

        ((SubLedgerCollector) collector).collectBeginData(result);
    }

    @Override
    protected Object[] getData(Row row) {

        SubLedgerInitBalSelector balSelector = selector;
        Object[] result = new Object[fieldCount];

        Long orgID = row.getLong(balSelector.getOrgIndex());
        result[opIndex.getOrgIndex()] = orgID;
        for (int i = 0; i < balSelector.qpRpt.getCommonAssists().size(); i++) {
            result[opIndex.getComAssistIndex(i)] = row.get(balSelector.getComAssistIndex(i));
        }


        // The account is replaced by the id that getAcctIdOnLevel returns for this org and source
        // account, rather than copied as read.
        result[opIndex.getAccountIndex()] = selector.getReportQuery().getAcctIdOnLevel(orgID, row.getLong(balSelector.getAccountIndex()));

        // -1 means the output layout has no such column, so the value is skipped.
        if (opIndex.getCurrencyIndex() != -1) {
            result[opIndex.getCurrencyIndex()] = row.get(balSelector.getCurrencyIndex());
        }
        if (opIndex.getMeasureunitIndex() != -1) {
            result[opIndex.getMeasureunitIndex()] = row.get(balSelector.getMeasureunitIndex());
        }
        int[] yearProfitDebitIndexes = selector.getYearProfitDebitIndexes();
        int[] yearProfitCreditIndexes = selector.getYearProfitCreditIndexes();
        int[] yearDebitIndexes = selector.getYearDebitIndexes();
        int[] yearCreditIndexes = selector.getYearCreditIndexes();

        int[] opEndIndexes = opIndex.getEndIndexesArr();
        int[] opDebitIndexes = opIndex.getDebitIndexes();
        int[] opCreditIndexes = opIndex.getCreditIndexes();

        // The selector's four year arrays and the output's end, debit and credit arrays are read
        // slot by slot with the same i. Example: yearprofitdebit 500, yeardebit 200,
        // yearprofitcredit 400 and yearcredit 150 give debit 300, credit 250 and end 50.
        for (int i = 0; i < yearProfitDebitIndexes.length; i++) {
            /**
             yearprofitdebit - yeardebit, yearprofitcredit - yearcredit
             **/
            BigDecimal debitVal = row.getBigDecimal(yearProfitDebitIndexes[i]).subtract(row.getBigDecimal(yearDebitIndexes[i]));
            BigDecimal creditVal = row.getBigDecimal(yearProfitCreditIndexes[i]).subtract(row.getBigDecimal(yearCreditIndexes[i]));
            result[opEndIndexes[i]] = RptUtil.subtract(debitVal, creditVal);
            result[opDebitIndexes[i]] = debitVal;
            result[opCreditIndexes[i]] = creditVal;
        }

        // Rowtype "1" is one of the values SubLedgerDetailQuery treats as a begin row when it
        // scans detail rows.
        result[opIndex.getRowTypeIndex()] = "1";
        result[opIndex.getRowIndex()] = "1";
        result[opIndex.getPeriodIndex()] = 0L;
        result[opIndex.getBookDateStrIndex()] = "";

        Map<Integer, Integer> rptLocalIndexMap = opIndex.getRptLocalIndexMap();
        // Runs last, after the local amounts are in result. It takes the source row, the output's
        // report-amount index map, the org rates and the selector's org position.
        RptUtil.setRptAmount(row, result, rptLocalIndexMap, orgRateMap, selector.getOrgIndex());
        return result;
    }

}
