/*
 * Maps each voucher-entry row, read through the selector's column layout, into an output array in
 * the sub-ledger report's layout and passes it to the collector. Each value is written at the
 * SubLedgerOutPutIndex position and read from the matching selector position, so paired arrays
 * such as debit, credit and sort fields must list the same fields in the same order. Along the way
 * the code resolves the account to the report's level and picks the business date. It also builds
 * the voucher number from the type name, splits quantity and price by direction, derives per-row
 * balances, and converts report-currency amounts through the org rate map.
 */
package kd.fi.gl.report.subledger;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.Row;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.vo.RateBean;

/**
 * 凭证缓存集行处理器
 */
public class SubLedgerVouFunction implements OutPutFunction {
    protected SubLedgerVouSelector selector;
    protected SubLedgerOutPutIndex opIndex;
    /**
     * Width of every result array, taken once from the report row meta.
     */
    private int fieldCount;
    private DateFormat dFormat;
    private QueryParamRpt qpRpt;
    private final SubLedgerReportQuery reportQuery;
    /**
     * Rates keyed by org id, passed to RptUtil.setRptAmount for report-currency conversion.
     */
    private Map<Long, RateBean> orgRateMap;


    public SubLedgerVouFunction(SubLedgerVouSelector selector) {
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
        Object[] result = getData(row);

        collector.collect(result);
    }

    /**
     * Slots that no branch below writes stay null in the returned array.
     */
    protected Object[] getData(Row row) {
        Object[] result = new Object[fieldCount];
        Long orgID = row.getLong(selector.getOrgIndex());
        //核算组织
        result[opIndex.getOrgIndex()] = orgID;
        //辅助核算
        for (int i = 0; i < qpRpt.getCommonAssists().size(); i++) {
            // Loops over the query parameter's common assists, so both selector and output layout
            // need a column for each.
            result[opIndex.getComAssistIndex(i)] = row.get(selector.getComAssistIndex(i));
        }
        //期间
        result[opIndex.getPeriodIndex()] = row.get(selector.getPeriodIndex());
        //科目
        result[opIndex.getAccountIndex()] = reportQuery.getAcctIdOnLevel(orgID, row.getLong(selector.getAccountIndex()));
        //日期
        result[opIndex.getBookDateIndex()] = row.get(selector.getBookDateIndex());
        // Book date is also kept as yyyy-MM-dd text; SimpleDateFormat.format throws if the book
        // date is null.
        result[opIndex.getBookDateStrIndex()] = dFormat.format(row.get(selector.getBookDateIndex()));
        // 业务日期：启用分录业务日期且有值时取分录业务日期
        IVoucherBizDateService service = GLServiceFactory.getService(IVoucherBizDateService.class);
        Date entryBizDate;
        // The entry business date is used only when the feature is enabled and the entry value is
        // non-null. For example, if the feature is enabled but the entry date is null, the
        // voucher's business date is taken.
        Date bizDate = service.isEntryBizDateEnabled() && (entryBizDate = row.getDate(selector.getEntryBizDateIndex())) != null ? entryBizDate : row.getDate(selector.getBizDateIndex());
        result[opIndex.getBizDateIndex()] = bizDate;
        // Voucher type id must exist in the cache, or the cached value is null and getString
        // throws.
        result[opIndex.getVtNoIndex()] = reportQuery.getVchTypeCache().getUnchecked(row.getLong(selector.getVouTypeIDIndex())).getString("number");
        // The displayed voucher number is the type name followed by the raw number; the raw number
        // alone goes to the no column further down.
        String vtName = reportQuery.getVchTypeCache().getUnchecked(row.getLong(selector.getVouTypeIDIndex())).getString("name");
        result[opIndex.getVouNoIndex()] = vtName + row.getString(selector.getVouNoIndex());
        result[opIndex.getVouRateIndex()] = row.get(selector.getVouRateIndex());
        //摘要
        result[opIndex.getDescIndex()] = row.get(selector.getDescIndex());
        //凭证ID
        result[opIndex.getVouIdIndex()] = row.get(selector.getVouIdIndex());
        result[opIndex.getVouEntryIdIndex()] = row.get(selector.getVouEntryIdIndex());
        //币别
        if(opIndex.getCurrencyIndex()!=-1){
            result[opIndex.getCurrencyIndex()] = row.get(selector.getCurrencyIndex());
        }
        // Description assist fields are filled only when they are bound in the query parameters.
        if (qpRpt.isBindDescassgrp()) {
            //--摘要辅助项--
            result[opIndex.getDescAssgrpIndex()] = row.get(selector.getDescAssgrpIndex());
            result[opIndex.getDescFlexesIndex()] = row.get(selector.getDescFlexesIndex());
        }
        // An index of -1 means the column is absent from the output layout, so the slot is
        // skipped; the same holds for the unit check below.
        if (opIndex.getAssgrpIndex() != -1) {
            result[opIndex.getAssgrpIndex()] = row.get(selector.getAssgrpIndex());
        }
        if(opIndex.getMeasureunitIndex()!=-1){
            result[opIndex.getMeasureunitIndex()]=row.get(selector.getMeasureunitIndex());
        }

        //本位币字段设置
        int[] opDebitIndexes = opIndex.getDebitIndexes();
        int[] opCreditIndexes = opIndex.getCreditIndexes();
        int[] opEndIndexes = opIndex.getEndIndexesArr();
        // Debit and credit amounts are copied pair by pair between output and selector index
        // arrays.
        copyValue(result, row, opDebitIndexes, selector.getDebitIndexes());
        copyValue(result, row, opCreditIndexes, selector.getCreditIndexes());
        //数量字段设置
        if (qpRpt.isShowQty()) {
            // Direction '1' is treated as debit and any other value, null included, as credit,
            // with zero written on the opposite side. Price columns are written only when the
            // layout has them.
            String entrydc = row.getString(selector.getEntryDCIndex());
            if ("1".equals(entrydc)) {
                result[opIndex.getDebitQtyIndex()] = row.getBigDecimal(selector.getDebitQtyIndexes());
                result[opIndex.getCreditQtyIndex()] = BigDecimal.ZERO;
                int creditPriceIndex = opIndex.getCreditPriceIndex();
                if (creditPriceIndex != -1) {
                    result[creditPriceIndex] = BigDecimal.ZERO;
                    result[opIndex.getDebitPriceIndex()] = row.getBigDecimal(selector.getDebitPriceIndexes());
                }
            } else {
                result[opIndex.getDebitQtyIndex()] = BigDecimal.ZERO;
                result[opIndex.getCreditQtyIndex()] = row.getBigDecimal(selector.getCreditQtyIndexes());
                int debitPriceIndex = opIndex.getDebitPriceIndex();
                if (debitPriceIndex != -1) {
                    result[opIndex.getCreditPriceIndex()] = row.getBigDecimal(selector.getCreditPriceIndexes());
                    result[debitPriceIndex] = BigDecimal.ZERO;
                }
            }
        }
        //余额字段设置
        for (int i = 0; i < opEndIndexes.length; i++) {
            // Per-row balance is debit minus credit of the same amount kind, e.g. debit 30 and
            // credit 0 give 30. It is computed from the amounts as copied, before the
            // report-currency step below.
            result[opEndIndexes[i]] = RptUtil.subtract(result[opDebitIndexes[i]], result[opCreditIndexes[i]]);
        }

        //其他
        int accountSeqIndex = opIndex.getAccountSeqIndex();
        if (accountSeqIndex != -1) {
            result[accountSeqIndex] = row.get(selector.getSeqIndex());
        }
        // Row type 2 sets these entry rows apart from the period total row, which
        // SubLedgerTotalQuery marks with 4.
        result[opIndex.getRowTypeIndex()] = "2";
        result[opIndex.getRowIndex()] = "2";
        result[opIndex.getNoIndex()] = row.get(selector.getVouNoIndex());
        result[opIndex.getEntryDcIndex()] = row.get(selector.getEntryDCIndex());
        result[opIndex.getCountIndex()] = 1;

        //折本位币
        Map<Integer, Integer> rptLocalIndexMap = opIndex.getRptLocalIndexMap();
        // Runs after every amount slot is filled, reading the org id from the row to pick its
        // rate.
        RptUtil.setRptAmount(row, result, rptLocalIndexMap, orgRateMap, selector.getOrgIndex());

        //排序字段
        int[] opIndexesExtSortFieldIndex = opIndex.getExtSortFieldIndex();
        int[] selectorExtSortFieldIndex = selector.getExtSortFieldIndex();
        // Extra sort fields are copied by position, so both arrays must be aligned.
        for (int i = 0; i < opIndexesExtSortFieldIndex.length; i++) {
            result[opIndexesExtSortFieldIndex[i]] = row.get(selectorExtSortFieldIndex[i]);
        }
        return result;

    }

    /**
     * Iterates over opIndexes, so ipIndexes must be at least as long.
     */
    private void copyValue(Object[] result, Row row, int[] opIndexes, int[] ipIndexes) {
        for (int i = 0; i < opIndexes.length; i++) {
            result[opIndexes[i]] = row.get(ipIndexes[i]);
        }
    }

}
