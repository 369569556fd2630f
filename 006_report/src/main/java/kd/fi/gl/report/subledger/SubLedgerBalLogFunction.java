/*
 * Builds the subledger opening-balance row from a balance-log row instead of a balance row,
 * reusing the parent's output and marking steps with its own field handling. Each log amount is
 * signed by its operation. A log row dated before the start period adds its net amount to the
 * opening balance, and also its debit and credit when it falls within the start period's year.
 */
package kd.fi.gl.report.subledger;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.Row;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.IReportQuery;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.RateBean;

/**
 * 明细账通过balancelog表获取的期初行
 */
public class SubLedgerBalLogFunction extends SubLedgerBalFunction {

    /**
     * The parent's selector and private fields are left unset by the no-argument super
     * constructor; the overridden methods here read these fields.
     */
    protected SubLedgerBalLogSelector selector;

    private int fieldCount;

    private long startPeriod;
    
    private Map<Long, RateBean> orgRateMap;

    public SubLedgerBalLogFunction(SubLedgerBalLogSelector selector) {
        this.selector = selector;

        IReportQuery reportQuery = selector.getReportQuery();
        opIndex = (SubLedgerOutPutIndex)reportQuery.getOutPutIndex();
        this.fieldCount = reportQuery.getRowMeta().getFieldCount();
        QueryParamRpt qpRpt = reportQuery.getQueryParam();
        this.startPeriod = qpRpt.getStartPeriod();
        this.orgRateMap = qpRpt.getOrgRateMap();
    }

    @Override
    public void output(Row row, ICollector collector) {
        Object[] result = getData(row);

        ((SubLedgerCollector)collector).collectBeginData(result);
    }

    @Override
    protected Object[] getData(Row row) {
        SubLedgerBalLogSelector balSelector = selector;
        Object[] result = new Object[fieldCount];
        Long orgID = row.getLong(balSelector.getOrgIndex());
        result[opIndex.getOrgIndex()] = orgID;

        // 核算维度
        for (int i = 0; i < balSelector.qpRpt.getCommonAssists().size(); i++) {
            result[opIndex.getComAssistIndex(i)] = row.get(balSelector.getComAssistIndex(i));
        }

        // The account id is mapped to its level id through the report query.
        result[opIndex.getAccountIndex()] = selector.getReportQuery().getAcctIdOnLevel(orgID, row.getLong(balSelector.getAccountIndex()));

        if (opIndex.getCurrencyIndex() != -1) {
            result[opIndex.getCurrencyIndex()] = row.get(balSelector.getCurrencyIndex());
        }
        if (opIndex.getMeasureunitIndex() != -1) {
            result[opIndex.getMeasureunitIndex()] = row.get(balSelector.getMeasureunitIndex());
        }

        int[] opDebitIndexes = opIndex.getDebitIndexes();
        int[] opCreditIndexes = opIndex.getCreditIndexes();
        int[] opEndIndexes = opIndex.getEndIndexesArr();

        int[] debitIndexes = balSelector.getDebitIndexes();
        int[] creditIndexes = balSelector.getCreditIndexes();

        long ipStartPeriod = row.getLong(balSelector.getStartPeriodIndex());

        // The start of the start period's year; a log row after it but before the start period
        // counts toward year-to-date amounts.
        long yearFlag = startPeriod / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L;

        String operation = row.getString(balSelector.getOperationIndex());
        // A "submit" or "enable" operation adds its amounts and any other operation subtracts
        // them: debit 200 and credit 50 become -200 and -50, giving an end amount of -150.
        BigDecimal flag = operation.equals("submit") || operation.equals("enable") ? new BigDecimal(1) : new BigDecimal(-1);
        for (int i = 0; i < opDebitIndexes.length; i++) {
            BigDecimal debitVal =flag.multiply(row.getBigDecimal(debitIndexes[i]));
            BigDecimal creditVal = flag.multiply(row.getBigDecimal(creditIndexes[i]));

            // Log rows at or after the start period leave the amount columns null.
            if (ipStartPeriod < startPeriod) {
                result[opEndIndexes[i]] = RptUtil.subtract(debitVal, creditVal);

                if (ipStartPeriod > yearFlag) {
                    result[opDebitIndexes[i]] = debitVal;
                    result[opCreditIndexes[i]] = creditVal;
                }
            }
        }
        // Marks the line as an opening balance, the same way as the parent.
        result[opIndex.getRowTypeIndex()] = "1";
        result[opIndex.getRowIndex()] = "1";
        result[opIndex.getPeriodIndex()] = 0L;
        result[opIndex.getBookDateStrIndex()] = "";
        
        Map<Integer, Integer> rptLocalIndexMap = opIndex.getRptLocalIndexMap();
        RptUtil.setRptAmount(row, result, rptLocalIndexMap, orgRateMap, balSelector.getOrgIndex());
        return result;
    }

}
