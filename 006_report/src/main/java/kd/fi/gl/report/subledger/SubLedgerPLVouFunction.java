/*
 * Turns each voucher-entry row from the selector's query into one output row laid out by the
 * report's output index, then hands it to the collector as a profit-and-loss voucher row. The
 * selector says where each value sits in the input row and the output index says where it goes in
 * the result, so both must come from the same report query. Debit and credit amounts are copied by
 * position, the quantity and price on the side opposite the entry's direction are zeroed, end
 * values are computed as debit minus credit, and reporting-currency amounts are filled last.
 */
package kd.fi.gl.report.subledger;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.vo.RateBean;

public class SubLedgerPLVouFunction implements OutPutFunction {

    protected SubLedgerPLVouSelector selector;
    protected SubLedgerOutPutIndex opIndex;

    /**
     * Width of every result array, taken from the report's row meta.
     */
    private int fieldCount;
    private DateFormat dFormat;
    private QueryParamRpt qpRpt;
    private final SubLedgerReportQuery reportQuery;

    /**
     * Rate beans keyed by org id, passed to RptUtil.setRptAmount for each row.
     */
    private Map<Long, RateBean> orgRateMap;

    /**
     * Runs inside the selector's constructor before the selector has built its indexes, so it
     * reads only report-query state here; selector positions are read later, once per row.
     */
    public SubLedgerPLVouFunction(SubLedgerPLVouSelector selector) {
        this.selector = selector;
        this.reportQuery = selector.getReportQuery();
        this.qpRpt = reportQuery.getQueryParam();
        this.orgRateMap = qpRpt.getOrgRateMap();
        this.fieldCount = reportQuery.getRowMeta().getFieldCount();
        this.opIndex = reportQuery.getOutPutIndex();
        this.dFormat = new SimpleDateFormat("yyyy-MM-dd");
    }

    @Override
    public void output(Row row, ICollector collector) {
        // Casts the collector to SubLedgerCollector, so any other ICollector fails with
        // ClassCastException.
        Object[] result = getData(row);
        ((SubLedgerCollector) collector).collectPLVoucher(result);
    }

    protected Object[] getData(Row row) {
        Object[] result = new Object[fieldCount];
        Long orgID = row.getLong(selector.getOrgIndex());
        result[opIndex.getOrgIndex()] = orgID;
        for (int i = 0; i < qpRpt.getCommonAssists().size(); i++) {
            result[opIndex.getComAssistIndex(i)] = row.get(selector.getComAssistIndex(i));
        }
        result[opIndex.getPeriodIndex()] = row.get(selector.getPeriodIndex());
        // Stores the account id mapped by the report query to the account on the report's level
        // for this org, not the raw entry account.
        result[opIndex.getAccountIndex()] = reportQuery.getAcctIdOnLevel(orgID, row.getLong(selector.getAccountIndex()));
        result[opIndex.getBookDateIndex()] = row.get(selector.getBookDateIndex());
        // Keeps the raw book date and also a yyyy-MM-dd string of it in its own column.
        result[opIndex.getBookDateStrIndex()] = dFormat.format(row.get(selector.getBookDateIndex()));
        result[opIndex.getBizDateIndex()] = row.get(selector.getBizDateIndex());

        // The voucher type is looked up twice from the cache: its number fills the type-number
        // column, and its name is prefixed to the bill number, so type name X with bill number
        // 0001 gives X0001.
        String vtName = reportQuery.getVchTypeCache().getUnchecked(row.getLong(selector.getVouTypeIndex())).getString("number");

        result[opIndex.getVtNoIndex()] = vtName;

        vtName = reportQuery.getVchTypeCache().getUnchecked(row.getLong(selector.getVouTypeIndex())).getString("name");
        result[opIndex.getVouNoIndex()] = vtName + row.getString(selector.getVouNoIndex());
        result[opIndex.getDescIndex()] = row.get(selector.getDescIndex());
        result[opIndex.getVouIdIndex()] = row.get(selector.getVouIdIndex());
        result[opIndex.getVouEntryIdIndex()] = row.get(selector.getVouEntryIdIndex());
        // A position of -1 means the output layout has no such column, as when currency, assist
        // group or measure unit were not queried.
        if(opIndex.getCurrencyIndex() != -1)
            result[opIndex.getCurrencyIndex()] = row.get(selector.getCurrencyIndex());
        if(opIndex.getAssgrpIndex() != -1)
            result[opIndex.getAssgrpIndex()] = row.get(selector.getAssgrpIndex());
        if(opIndex.getMeasureunitIndex() != -1)
            result[opIndex.getMeasureunitIndex()] = row.get(selector.getMeasureunitIndex());

        int[] opDebitIndexes = opIndex.getDebitIndexes();
        int[] opCreditIndexes = opIndex.getCreditIndexes();
        int[] opEndIndexes = opIndex.getEndIndexesArr();
        copyValue(result, row, opDebitIndexes, selector.getDebitIndexes());
        copyValue(result, row, opCreditIndexes, selector.getCreditIndexes());
        // Both quantity columns (and both price columns) come from the same entry field, so the
        // side not matching entrydc is zeroed: entrydc "1" keeps the debit quantity, any other
        // value keeps the credit quantity.
        if (qpRpt.isShowQty()) {
            String entrydc = row.getString(selector.getEntryDCIndex());
            if ("1".equals(entrydc)) {
                result[opIndex.getCreditQtyIndex()] = BigDecimal.ZERO;
                int creditPriceIndex = opIndex.getCreditPriceIndex();
                if (creditPriceIndex != -1)
                    result[creditPriceIndex] = BigDecimal.ZERO;
            } else {
                result[opIndex.getDebitQtyIndex()] = BigDecimal.ZERO;
                int debitPriceIndex = opIndex.getDebitPriceIndex();
                if (debitPriceIndex != -1)
                    result[debitPriceIndex] = BigDecimal.ZERO;
            }
        }

        // End columns pair with debit and credit columns by position, so the three arrays must
        // align; debit 100 and credit 30 give 70.
        for (int i = 0; i < opEndIndexes.length; i++) {
            result[opEndIndexes[i]] = RptUtil.subtract(result[opDebitIndexes[i]], result[opCreditIndexes[i]]);
        }

        int accountSeqIndex = opIndex.getAccountSeqIndex();
        if(accountSeqIndex != -1){
            result[accountSeqIndex] = row.get(selector.getSeqIndex());
        }
        // Both type columns get "2"; doCheckBoxFilter treats rowtype "2" as its characteristic row
        // for the zero-display option.
        result[opIndex.getRowTypeIndex()] = "2";
        result[opIndex.getRowIndex()] = "2";

        Map<Integer, Integer> rptLocalIndexMap = opIndex.getRptLocalIndexMap();
        // Fills reporting-currency amounts from the row using the rate of the org found at the
        // selector's org position.
        RptUtil.setRptAmount(row, result, rptLocalIndexMap, orgRateMap, selector.getOrgIndex());
        return result;
    }

    /**
     * Copies by position, so ipIndexes needs at least as many entries as opIndexes; a -1 input
     * position fails at row.get.
     */
    private void copyValue(Object[] result, Row row, int[] opIndexes, int[] ipIndexes) {
        for (int i = 0; i < opIndexes.length; i++) {
            result[opIndexes[i]] = row.get(ipIndexes[i]);
        }
    }

}
