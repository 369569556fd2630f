/*
 * Accumulates one grand-total row for an account balance report and turns it into a single-row
 * DataSet. create gives each thread one instance per query id, seeded either from zeros or from a
 * Base64-serialized array in the distributed cache, so totals gathered in separate threads or
 * requests can be carried over. Callers add rows with sum, sumAll or collectEmptyRow, persist them
 * with cache, and finish with getData, which removes both cache entries and emits the row. All
 * state lives in one 31-slot BigDecimal array that these methods change in place.
 */
package kd.fi.gl.report.accbalance.v2.collect;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.AccBalActionTracer;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.RowType;
import kd.fi.gl.report.accbalance.v2.model.StateChart;

public class TotalCollectService {

    /**
     * Used only during construction: Java runs field initializers in textual order, so the i++
     * chain below numbers the slots 0 to 30 before the constructor body runs.
     */
    private int i = 0;
    /**
     * Slot indexes into totalData: local currency takes 0-9, foreign 10-19 and reporting currency
     * 20-29, each block ordered year-begin, begin, period, year-to-date and end, debit before
     * credit; count is 30, which is why create allocates 31 slots. Adding, removing or reordering
     * a name shifts every later index and changes the layout of arrays already serialized in the
     * cache.
     */
    private final int yearBeginDebitLocal = i++, yearBeginCreditLocal = i++, beginDebitLocal = i++, beginCreditLocal = i++,
            debitLocal = i++, creditLocal = i++, yearDebitLocal = i++, yearCreditLocal = i++, endDebitLocal = i++,
            endCreditLocal = i++, yearBeginDebitFor = i++, yearBeginCreditFor = i++, beginDebitFor = i++, beginCreditFor = i++,
            debitFor = i++, creditFor = i++, yearDebitFor = i++, yearCreditFor = i++, endDebitFor = i++, endCreditFor = i++,
            yearBeginDebitRpt = i++, yearBeginCreditRpt = i++, beginDebitRpt = i++, beginCreditRpt = i++,
            debitRpt = i++, creditRpt = i++, yearDebitRpt = i++, yearCreditRpt = i++, endDebitRpt = i++, endCreditRpt = i++,
            count = i++;

    /**
     * Running totals, held by reference and added to in place; the count slot is one once any row
     * has been collected and zero otherwise.
     */
    private final BigDecimal[] totalData;
    /**
     * Key for both the thread cache entry and the distributed cache entry, built as queryId +
     * "#TotalSummary".
     */
    private final String cacheKey;

    /**
     * Decides which currency blocks sum accumulates and getData writes out, and supplies the
     * showByDc mode passed to balAdjust.
     */
    private final StateChart stateChart;

    static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    public TotalCollectService(BigDecimal[] totalData, StateChart stateChart, String cacheKey) {
        this.totalData = totalData;
        this.cacheKey = cacheKey;
        this.stateChart = stateChart;
    }

    /**
     * Builds the instance for a cacheKey through ThreadCache: the supplier starts from 31 zeros
     * and replaces them with the deserialized array when the distributed cache holds a non-empty
     * string. Example: queryId "q1" gives key "q1#TotalSummary", and if an earlier cache() stored
     * totals under it, summing resumes from those totals.
     */
    public static TotalCollectService create(String queryId, StateChart stateChart) {
        String cacheKey = queryId + "#TotalSummary";
        TotalCollectService collectService = ThreadCache.get(cacheKey,
                () -> {
                    String summaryRowStr = getCache().get(cacheKey);
                    // Zero-filled so that the add calls in sum never meet a null slot when nothing
                    // is cached.
                    BigDecimal[] totalData = new BigDecimal[31];
                    Arrays.fill(totalData, BigDecimal.ZERO);
                    if (StringUtils.isNotEmpty(summaryRowStr)) {
                        totalData = (BigDecimal[]) SerializationUtils.deSerializeFromBase64(summaryRowStr);
                    }
                    return new TotalCollectService(totalData, stateChart, cacheKey);
                }, true);
        return collectService;
    }

    /**
     * Synchronized so threads feeding one instance do not lose additions; the single-row sum below
     * takes no lock. Rows whose isDetailRow is false are skipped.
     */
    public synchronized void sumAll(List<BalanceRow> balRows) {
        balRows.stream().filter(BalanceRow::isDetailRow).forEach(this::sum);
    }

    public void sum(BalanceRow balRow) {
        sum(totalData, balRow);
    }

    /**
     * Marks the total as present without adding any amount, so getData still emits a total row
     * when no detail row was summed.
     */
    public void collectEmptyRow() {
        totalData[count] = BigDecimal.ONE;
    }

    /**
     * The parameter shadows the field and receives it from sum(BalanceRow). Year-begin, begin and
     * end balances each go through CollectUtils.balAdjust twice, with true for the debit slot and
     * false for the credit slot, using the account direction and showByDc; period and year-to-date
     * amounts are added unchanged. Each currency block is accumulated only when its StateChart
     * switch is on.
     */
    private void sum(BigDecimal[] totalData, BalanceRow row) {
        // Set to one rather than incremented; getData only tests its sign.
        totalData[count] = BigDecimal.ONE;// 记录数
        boolean showByDc = stateChart.isShowByDc();
        // Local slots keep their starting values unless this is on, although getData writes them
        // out regardless.
        if (stateChart.isSingleLocalCrr()) {
            totalData[yearBeginDebitLocal] = totalData[yearBeginDebitLocal].add(CollectUtils.balAdjust(row.getYearBeginLocal(), row.getAccountDc(), showByDc, true));
            totalData[yearBeginCreditLocal] = totalData[yearBeginCreditLocal].add(CollectUtils.balAdjust(row.getYearBeginLocal(), row.getAccountDc(), showByDc, false));
            totalData[beginDebitLocal] = totalData[beginDebitLocal].add(CollectUtils.balAdjust(row.getBeginLocal(), row.getAccountDc(), showByDc, true));
            totalData[beginCreditLocal] = totalData[beginCreditLocal].add(CollectUtils.balAdjust(row.getBeginLocal(), row.getAccountDc(), showByDc, false));
            totalData[debitLocal] = totalData[debitLocal].add(row.getDebitLocal());
            totalData[creditLocal] = totalData[creditLocal].add(row.getCreditLocal());
            totalData[yearDebitLocal] = totalData[yearDebitLocal].add(row.getYearDebitLocal());
            totalData[yearCreditLocal] = totalData[yearCreditLocal].add(row.getYearCreditLocal());
            totalData[endDebitLocal] = totalData[endDebitLocal].add(CollectUtils.balAdjust(row.getEndLocal(), row.getAccountDc(), showByDc, true));
            totalData[endCreditLocal] = totalData[endCreditLocal].add(CollectUtils.balAdjust(row.getEndLocal(), row.getAccountDc(), showByDc, false));
        }
        if (stateChart.isForeignCurr()) {
            totalData[yearBeginDebitFor] = totalData[yearBeginDebitFor].add(CollectUtils.balAdjust(row.getYearBeginFor(), row.getAccountDc(), showByDc, true));
            totalData[yearBeginCreditFor] = totalData[yearBeginCreditFor].add(CollectUtils.balAdjust(row.getYearBeginFor(), row.getAccountDc(), showByDc, false));
            totalData[beginDebitFor] = totalData[beginDebitFor].add(CollectUtils.balAdjust(row.getBeginFor(), row.getAccountDc(), showByDc, true));
            totalData[beginCreditFor] = totalData[beginCreditFor].add(CollectUtils.balAdjust(row.getBeginFor(), row.getAccountDc(), showByDc, false));
            totalData[debitFor] = totalData[debitFor].add(row.getDebitFor());
            totalData[creditFor] = totalData[creditFor].add(row.getCreditFor());
            totalData[yearDebitFor] = totalData[yearDebitFor].add(row.getYearDebitFor());
            totalData[yearCreditFor] = totalData[yearCreditFor].add(row.getYearCreditFor());
            totalData[endDebitFor] = totalData[endDebitFor].add(CollectUtils.balAdjust(row.getEndFor(), row.getAccountDc(), showByDc, true));
            totalData[endCreditFor] = totalData[endCreditFor].add(CollectUtils.balAdjust(row.getEndFor(), row.getAccountDc(), showByDc, false));
        }
        if (stateChart.isShowRptCurr()) {
            totalData[yearBeginDebitRpt] = totalData[yearBeginDebitRpt].add(CollectUtils.balAdjust(row.getYearBeginRpt(), row.getAccountDc(), showByDc, true));
            totalData[yearBeginCreditRpt] = totalData[yearBeginCreditRpt].add(CollectUtils.balAdjust(row.getYearBeginRpt(), row.getAccountDc(), showByDc, false));
            totalData[beginDebitRpt] = totalData[beginDebitRpt].add(CollectUtils.balAdjust(row.getBeginRpt(), row.getAccountDc(), showByDc, true));
            totalData[beginCreditRpt] = totalData[beginCreditRpt].add(CollectUtils.balAdjust(row.getBeginRpt(), row.getAccountDc(), showByDc, false));
            totalData[debitRpt] = totalData[debitRpt].add(row.getDebitRpt());
            totalData[creditRpt] = totalData[creditRpt].add(row.getCreditRpt());
            totalData[yearDebitRpt] = totalData[yearDebitRpt].add(row.getYearDebitRpt());
            totalData[yearCreditRpt] = totalData[yearCreditRpt].add(row.getYearCreditRpt());
            totalData[endDebitRpt] = totalData[endDebitRpt].add(CollectUtils.balAdjust(row.getEndRpt(), row.getAccountDc(), showByDc, true));
            totalData[endCreditRpt] = totalData[endCreditRpt].add(CollectUtils.balAdjust(row.getEndRpt(), row.getAccountDc(), showByDc, false));
        }
    }

    /**
     * Stores the totals Base64-serialized under cacheKey, so a later create for the same query on
     * another thread starts from them.
     */
    public void cache() {
        AccBalActionTracer.get().logTotalData(totalData);
        getCache().put(cacheKey, SerializationUtils.serializeToBase64(totalData));
    }

    /**
     * Logs the totals, drops both cache entries so a later create for this query starts again from
     * zeros, then returns an empty DataSet when the count slot is zero, or else one TOTAL row. The
     * foreign currency id is set only for FOREIGN queries and the reporting currency id only when
     * reporting currency is shown.
     */
    public DataSet getData(MulOrgQPRpt param, RowMeta rowMeta, long totalLocalCurr) {
        AccBalActionTracer.get().logTotalData(totalData);
        ThreadCache.remove(cacheKey); //总计数据结束聚合,清理线程缓存
        getCache().remove(cacheKey); //总计数据结束聚合,清理缓存
        final DataSetBuilder builder = Algo.create("TotalCollectService").createDataSetBuilder(rowMeta);
        // Zero means neither sum nor collectEmptyRow ran for this key, so no total row is
        // produced; the caches have already been cleared at this point.
        if (totalData[count].signum() == 0) {
            return builder.build();
        }

        SettableArrayRow data = new SettableArrayRow(rowMeta);
        data.setValue(rowMeta.getFieldIndex("currencylocalid"), totalLocalCurr);
        if (param.getCurType() == CurType.FOREIGN) {
            data.setValue(rowMeta.getFieldIndex("currency"), param.getCurrency());
        }
        data.setValue(rowMeta.getFieldIndex("rowtype"), RowType.TOTAL.name());
        if (param.isShowOrgTree()) { //展示组织层级,总计数据非组织
            data.setValue(rowMeta.getFieldIndex("isgroupnode"), false);
            data.setValue(rowMeta.getFieldIndex("rowid"), Integer.MAX_VALUE);
            data.setValue(rowMeta.getFieldIndex("pid"), 0);
        }

        // Local columns are written unconditionally; if isSingleLocalCrr was off they hold only
        // the starting or cached values.
        data.setValue(rowMeta.getFieldIndex("yearbdebitlocal"), totalData[yearBeginDebitLocal]);
        data.setValue(rowMeta.getFieldIndex("yearbcreditlocal"), totalData[yearBeginCreditLocal]);
        data.setValue(rowMeta.getFieldIndex("begindebitlocal"), totalData[beginDebitLocal]);
        data.setValue(rowMeta.getFieldIndex("begincreditlocal"), totalData[beginCreditLocal]);
        data.setValue(rowMeta.getFieldIndex("debitlocal"), totalData[debitLocal]);
        data.setValue(rowMeta.getFieldIndex("creditlocal"), totalData[creditLocal]);
        data.setValue(rowMeta.getFieldIndex("yeardebitlocal"), totalData[yearDebitLocal]);
        data.setValue(rowMeta.getFieldIndex("yearcreditlocal"), totalData[yearCreditLocal]);
        data.setValue(rowMeta.getFieldIndex("enddebitlocal"), totalData[endDebitLocal]);
        data.setValue(rowMeta.getFieldIndex("endcreditlocal"), totalData[endCreditLocal]);

        // Foreign and reporting columns are written under the same switches that gated their
        // accumulation in sum.
        if (stateChart.isForeignCurr()) {
            data.setValue(rowMeta.getFieldIndex("yearbdebitfor"), totalData[yearBeginDebitFor]);
            data.setValue(rowMeta.getFieldIndex("yearbcreditfor"), totalData[yearBeginCreditFor]);
            data.setValue(rowMeta.getFieldIndex("begindebitfor"), totalData[beginDebitFor]);
            data.setValue(rowMeta.getFieldIndex("begincreditfor"), totalData[beginCreditFor]);
            data.setValue(rowMeta.getFieldIndex("debitfor"), totalData[debitFor]);
            data.setValue(rowMeta.getFieldIndex("creditfor"), totalData[creditFor]);
            data.setValue(rowMeta.getFieldIndex("yeardebitfor"), totalData[yearDebitFor]);
            data.setValue(rowMeta.getFieldIndex("yearcreditfor"), totalData[yearCreditFor]);
            data.setValue(rowMeta.getFieldIndex("enddebitfor"), totalData[endDebitFor]);
            data.setValue(rowMeta.getFieldIndex("endcreditfor"), totalData[endCreditFor]);
        }
        if (stateChart.isShowRptCurr()) {
            data.setValue(rowMeta.getFieldIndex("currencyrptid"), param.getCurRpt());
            data.setValue(rowMeta.getFieldIndex("yearbdebitrpt"), totalData[yearBeginDebitRpt]);
            data.setValue(rowMeta.getFieldIndex("yearbcreditrpt"), totalData[yearBeginCreditRpt]);
            data.setValue(rowMeta.getFieldIndex("begindebitrpt"), totalData[beginDebitRpt]);
            data.setValue(rowMeta.getFieldIndex("begincreditrpt"), totalData[beginCreditRpt]);
            data.setValue(rowMeta.getFieldIndex("debitrpt"), totalData[debitRpt]);
            data.setValue(rowMeta.getFieldIndex("creditrpt"), totalData[creditRpt]);
            data.setValue(rowMeta.getFieldIndex("yeardebitrpt"), totalData[yearDebitRpt]);
            data.setValue(rowMeta.getFieldIndex("yearcreditrpt"), totalData[yearCreditRpt]);
            data.setValue(rowMeta.getFieldIndex("enddebitrpt"), totalData[endDebitRpt]);
            data.setValue(rowMeta.getFieldIndex("endcreditrpt"), totalData[endCreditRpt]);
        }
        builder.append(data);
        return builder.build();
    }
}
