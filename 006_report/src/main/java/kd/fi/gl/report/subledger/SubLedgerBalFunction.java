/*
 * Turns one balance-table row into an opening-balance row of the subledger and hands it to the
 * collector. It copies org, dimensions, currency and unit, and maps the account to its level id
 * through the report query. The opening balance is the row's begin or end amount, depending on how
 * the row's period span relates to the query start period. Year-to-date debit and credit before
 * the start period are derived from the row's year totals. The row is then marked as an opening
 * line and report-currency amounts are filled.
 */
package kd.fi.gl.report.subledger;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.Row;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.RateBean;

/**
 * 明细账通过balance表生成期初行
 *
 */
public class SubLedgerBalFunction implements OutPutFunction {

    protected ISelector selector;

    protected SubLedgerOutPutIndex opIndex;

    private SubLedgerReportQuery reportQuery;

    private int fieldCount;

    private long startPeriod;

    private int comAssistSize;
    
    private Map<Long, RateBean> orgRateMap;
    
    /**
     * A subclass's constructor runs this no-argument constructor and sets up its own state instead
     * of going through a selector.
     */
    SubLedgerBalFunction(){
        
    }

    public SubLedgerBalFunction(ISelector selector) {
        this.selector = selector;

        this.reportQuery = (SubLedgerReportQuery)selector.getReportQuery();
        opIndex = reportQuery.getOutPutIndex();

        this.fieldCount = reportQuery.getRowMeta().getFieldCount();
        QueryParamRpt qpRpt = reportQuery.getQueryParam();
        this.startPeriod = qpRpt.getStartPeriod();

        // The selector must be a SubLedgerBalSelector; other selectors fail this cast.
        this.comAssistSize = ((SubLedgerBalSelector)selector).qpRpt.getCommonAssists().size();
        this.orgRateMap = qpRpt.getOrgRateMap();
    }

    @Override
    public void output(Row row, ICollector collector) {
        Object[] result = getData(row);

        ((SubLedgerCollector)collector).collectBeginData(result);
    }

    /**
     * Output columns not set here stay null.
     */
    protected Object[] getData(Row row) {
        SubLedgerBalSelector balSelector = (SubLedgerBalSelector)selector;
        Object[] result = new Object[fieldCount];
        Long orgID = row.getLong(balSelector.getOrgIndex());
        result[opIndex.getOrgIndex()] = orgID;

        // 核算维度
        for (int i = 0; i < comAssistSize; i++) {
            result[opIndex.getComAssistIndex(i)] = row.get(balSelector.getComAssistIndex(i));
        }

        Long acctMid = row.getLong(balSelector.getAccountIndex());
        // An account without a level mapping keeps its own master id.
        result[opIndex.getAccountIndex()] = reportQuery.getAccountLevelTransfer().transfer(orgID, acctMid);

        // An output index of -1 means the report has no such column, so it is skipped.
        if (opIndex.getCurrencyIndex() != -1) {
            result[opIndex.getCurrencyIndex()] = row.get(balSelector.getCurrencyIndex());
        }
        if (opIndex.getMeasureunitIndex() != -1) {
            result[opIndex.getMeasureunitIndex()] = row.get(balSelector.getMeasureunitIndex());
        }

        long ipStartPeriod = row.getLong(balSelector.getStartPeriodIndex());
        long ipEndPeriod = row.getLong(balSelector.getEndPeriodIndex());
        int[] opEndIndexes = opIndex.getEndIndexesArr();
        int length = opEndIndexes.length;
        int[] beginIndexes = balSelector.getBeginIndexes();
        int[] endIndexes = balSelector.getEndIndexes();
        // A row starting exactly at the start period already holds the opening amount in its begin
        // columns.
        if (ipStartPeriod == startPeriod) {
            for (int i = 0; i < opEndIndexes.length; i++) {
                result[opEndIndexes[i]] = row.get(beginIndexes[i]);
            }
        } else if (ipStartPeriod < startPeriod && ipEndPeriod > startPeriod) {
            for (int i = 0; i < opEndIndexes.length; i++) {
                result[opEndIndexes[i]] = row.get(endIndexes[i]);
            }
        }

        // Zero-filled so the subtraction below always has operands when a branch does not fill
        // them.
        Object[] tempDebitValues = createArray(length);
        Object[] tempCreditValues = createArray(length);

        int[] debitIndexes = balSelector.getDebitIndexes();
        int[] creditIndexes = balSelector.getCreditIndexes();
        // Only a row starting at the start period carries that period's own debit and credit,
        // which must be taken out of the year totals.
        if (ipStartPeriod == startPeriod) {
            for (int i = 0; i < length; i++) {
                tempDebitValues[i] = row.get(debitIndexes[i]);
                tempCreditValues[i] = row.get(creditIndexes[i]);
            }
        }

        Object[] tempYearDebitValues = createArray(length);
        Object[] tempYearCreditValues = createArray(length);

        int[] yearDebitIndexes = balSelector.getYearDebitIndexes();
        int[] yearCreditIndexes = balSelector.getYearCreditIndexes();

        // Integer division drops the period part: were YEAR_PERIOD_L 100, a start period of 1205
        // would give 1200.
        long yearFlag = startPeriod / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L;
        // Year totals count only if the row spans the start period and began within the start
        // period's year.
        if (ipEndPeriod > startPeriod && (ipStartPeriod <= startPeriod && ipStartPeriod > yearFlag)) {
            for (int i = 0; i < length; i++) {
                tempYearDebitValues[i] = row.get(yearDebitIndexes[i]);
                tempYearCreditValues[i] = row.get(yearCreditIndexes[i]);
            }
        }

        int[] opDebitIndexes = opIndex.getDebitIndexes();
        int[] opCreditIndexes = opIndex.getCreditIndexes();
        // Year-to-date amount before the start period; a year debit of 500 with 120 debited in the
        // start period gives 380.
        for (int i = 0; i < length; i++) {
            result[opDebitIndexes[i]] = RptUtil.subtract(tempYearDebitValues[i], tempDebitValues[i]);
            result[opCreditIndexes[i]] = RptUtil.subtract(tempYearCreditValues[i], tempCreditValues[i]);
        }

        // 标记期初余额行次
        result[opIndex.getRowTypeIndex()] = "1";
        // Row type and row index "1", period 0 and an empty date mark the line as the opening
        // balance.
        result[opIndex.getRowIndex()] = "1";
        result[opIndex.getPeriodIndex()] = 0L;
        result[opIndex.getBookDateStrIndex()] = "";

        Map<Integer, Integer> rptLocalIndexMap = opIndex.getRptLocalIndexMap();
        // The org index lets the rate in orgRateMap be found for each row's org.
        RptUtil.setRptAmount(row, result, rptLocalIndexMap, orgRateMap, balSelector.getOrgIndex());
        return result;
    }

    /**
     * Returns BigDecimal zeros rather than nulls.
     */
    protected BigDecimal[] createArray(int length) {
        BigDecimal[] result = new BigDecimal[length];
        for (int i = 0; i < length; i++) {
            result[i] = BigDecimal.ZERO;
        }
        return result;
    }

}
