/*
 * Collects account balance summary rows from balance, balance log and optionally profit-and-loss
 * sources into a summary tree, then reshapes them. Detail summary rows may be dropped or expanded
 * into assist detail rows under a row limit, and accounts without data may get empty rows in
 * long-number order. The profit-and-loss iterator sums its rows into a shared map while it is
 * drained, and that map is then used for detail rows or cached by query id.
 */
package kd.fi.gl.report.accbalance.v2.collect;

import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.AccBalEmptyRowCollUtil;
import kd.fi.gl.report.accbalance.v2.AccBalActionTracer;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.PLBalanceCacheHelper;
import kd.fi.gl.report.accbalance.v2.RowLimitManager;
import kd.fi.gl.report.accbalance.v2.collect.simplenode.AccSumTreeNodeFactory;
import kd.fi.gl.report.accbalance.v2.ds.impl.AccBalanceDs;
import kd.fi.gl.report.accbalance.v2.ds.impl.BalanceLogDS;
import kd.fi.gl.report.accbalance.v2.ds.impl.PLInitBalanceDS;
import kd.fi.gl.report.accbalance.v2.ds.impl.PLProfitInitBalanceDS;
import kd.fi.gl.report.accbalance.v2.ds.impl.PLVoucherDS;
import kd.fi.gl.report.accbalance.v2.model.BalGroup;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.RowType;
import kd.fi.gl.report.accbalance.v2.model.StateChart;

public class AccBalCollectService {

    private final AccBalActionTracer tracer = AccBalActionTracer.get();

    public static AccBalCollectService getInstance() {
        return new AccBalCollectService();
    }

    public List<BalanceRow> collectSummaryData(AccBalQueryContext context, boolean loadAssist) {
        StateChart stateChart = context.getStateChart();
        List<Iterator<IBalanceRow>> dataSources = new ArrayList<>();
        dataSources.add(AccBalanceDs.getInstance().getData());
        dataSources.add(BalanceLogDS.getInstance().getData());
        Map<BalGroup, BalanceRow> plBalMap = new HashMap<>();
        MulOrgQPRpt param = context.getQueryParam();
        if (param.isSubstractPL()) {
             dataSources.add(getPlDataSource(context, plBalMap));
        }
        // hasNext only peeks, so the sources stay intact for collection; with leaf accounts shown
        // and no data at all, the empty-row fill is skipped too.
        boolean hasBalData = dataSources.stream().anyMatch(Iterator::hasNext);
        if (stateChart.isShowLeafAccount() && !hasBalData) {
            return new ArrayList<>();
        }
        // Draining the sources here also fills plBalMap, which the detail handling and the cache
        // below rely on, so this step must come first.
        List<BalanceRow> balanceRows = collectSummaryData(dataSources);
        // set dc
        balanceRows.forEach(r->r.setAccountDc(context.getAcctDcByMid(r.getAccountMid())));
        if (!stateChart.isQueryAssgrp() && stateChart.isShowAssist()) {
            balanceRows = handleDetailRows(balanceRows, loadAssist, plBalMap, context);
            // When assist rows are not loaded now, the profit-and-loss sums are cached under the
            // query id instead of being used.
            if (!loadAssist) {
                PLBalanceCacheHelper.cache(context.getQueryId(), plBalMap);
            }
        }
        balanceRows = fillNotExistedAcctRow(balanceRows, context);
        if (!balanceRows.isEmpty()) {
            context.getTotalCollectService().collectEmptyRow();
        }
        return balanceRows;
    }

    /**
     * Merges the rows with the context's long-number-to-mid tree map, whose entries are polled so
     * the map ends up empty; rows must come in the map's ascending key order, and a row whose
     * number never matches the current entry is not copied. Example: keys 1001, 1002, 1003 and
     * rows 1001, 1001, 1003 give 1001, 1001, an empty 1002 row if that number is shown, then 1003.
     */
    public List<BalanceRow> fillNotExistedAcctRow(List<BalanceRow> balanceRows,AccBalQueryContext context){
        if(!context.getStateChart().isFillNoDataAccount()){
            return balanceRows;
        }
        List<BalanceRow> res = new ArrayList<>(balanceRows.size());
        TreeMap<String, Long> longNum2MidTreeMap = context.getLongNum2MidTreeMap();
        tracer.logFillNoUseAction(longNum2MidTreeMap);
        Iterator<BalanceRow> balItr = balanceRows.iterator();
        BalanceRow balRow = balItr.hasNext()?balItr.next():null;
        while(!longNum2MidTreeMap.isEmpty()){
            Map.Entry<String, Long> curLongNum2Mid = longNum2MidTreeMap.pollFirstEntry();
            boolean existRow = false;
            while(balRow!=null&&balRow.getAcctLongNum().equals(curLongNum2Mid.getKey())){
                existRow = true;
                res.add(balRow);
                // move to next
                balRow = balItr.hasNext()?balItr.next():null;
            }
            if(!existRow&&context.needShowAcctNum(curLongNum2Mid.getKey())){
                context.getTotalCollectService().collectEmptyRow();
                res.add(createEmptyRow(context, curLongNum2Mid.getValue()));
            }
        }
        return res;
    }

    /**
     * Empty rows carry currency 0 and org 0, except that they use the parent org when the org tree
     * is shown.
     */
    private static BalanceRow createEmptyRow(AccBalQueryContext context, Long acctMid) {
        BalanceRow emptyRow = BalanceRow.create(context);
        long org = context.getStateChart().isShowOrgTree() ? context.getQueryParam().getPorg() : 0L;
        emptyRow.setBalSumGroup(new BalSumGroup(org, acctMid, 0L));
        emptyRow.setRowType(RowType.ACCT_SUMMARY);
        emptyRow.setSumRow(false);
        return emptyRow;
    }

    /**
     * Leaves rows untouched once the row limit is reached; otherwise drops detail-summary rows for
     * accounts that show assist, and expands detail rows only when loadAssist is set and rows
     * remain.
     */
    List<BalanceRow> handleDetailRows(List<BalanceRow> balanceRows, boolean loadAssist,
                                      Map<BalGroup, BalanceRow> plBalMap, AccBalQueryContext context) {
        if (context.getRowLimit().isOutOfRowLimit()) {
            return balanceRows;
        }
        // remove detail assist summary rows
        balanceRows.removeIf(row -> {
            boolean showAssist = context.needShowAssist(row.getAcctLongNum());
            return RowType.DETAIL_SUMMARY == row.getRowType() && showAssist;
        });
        // query and insert detail rows
        if (balanceRows.isEmpty() || !loadAssist) {
            return balanceRows;
        }
        return insertDetailRows(balanceRows, plBalMap, context);
    }

    /**
     * Each detail sum row that shows assist gets its detail rows inserted right after it while the
     * row limit holds. With details it becomes a non-link sum row and the details point to it by
     * pid; without any it becomes a detail row itself, and is removed, calling increment on the
     * row limit, when it has no amount under the context's check getters.
     */
    List<BalanceRow> insertDetailRows(List<BalanceRow> balanceRows, Map<BalGroup, BalanceRow> plBalMap, AccBalQueryContext context) {
        RowLimitManager rowLimit = context.getRowLimit();
        List<BalanceRow> res = new LinkedList<>();
        for (BalanceRow balRow : balanceRows) {
            res.add(balRow);
            if (!rowLimit.isOutOfRowLimit() &&
                    balRow.isDetailSumRow() && context.needShowAssist(balRow.getAcctLongNum())) {
                Iterator<BalanceRow> data =
                    DetailBalCollectService.getData(balRow.getBalSumGroup(), plBalMap,
                            context);
                data = AccBalEmptyRowCollUtil.tryFilterSingleEmptyDetailGrpRow(
                        balRow.getBalSumGroup(), data, context);
                if (data.hasNext()) {
                    balRow.setSumRow(true);
                    balRow.setDetailRow(false);
                    balRow.setLink(false);
                    data.forEachRemaining(row -> {
                        row.setDetailRow(true);
                        row.setPid(balRow.getRowId());
                        res.add(row);
                    });
                } else {
                    balRow.setDetailRow(true);
                    boolean hasAmt = CollectUtils.hasAmt(balRow,
                        context.getCheckAmtGetters());
                    if (!hasAmt) {
                        // The last element is balRow itself, added at the top of the loop.
                        res.remove(res.size() - 1);
                        rowLimit.increment();
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns initial balances, plus profit initial balances when profit accounts are queried,
     * followed by vouchers; each row handed out is also summed into plBalMap under its group, so
     * the map is complete only once the iterator is drained.
     */
    Iterator<IBalanceRow> getPlDataSource(AccBalQueryContext context, Map<BalGroup, BalanceRow> plBalMap) {
        Iterator<IBalanceRow> initBal = PLInitBalanceDS.getInstance().getData();
        Iterator<IBalanceRow> plVch = PLVoucherDS.getInstance().getData();
        if (context.isQueryProfitAcct()) {
            Iterator<IBalanceRow> profitInitBal = PLProfitInitBalanceDS.getInstance().getData();
            initBal = Iterators.concat(initBal, profitInitBal);
        }
        int plGroupLimit = ReportConfiguration.ACCBAL_PL_GROUP_LIMIT.getInt();
        Iterator<IBalanceRow> finalInitBal = initBal;
        return new Iterator<IBalanceRow>() {
            @Override
            public boolean hasNext() {
                return finalInitBal.hasNext() || plVch.hasNext();
            }

            @Override
            public IBalanceRow next() {
                IBalanceRow balRow = null;
                if (finalInitBal.hasNext()) {
                    balRow = finalInitBal.next();
                } else if (plVch.hasNext()) {
                    balRow = plVch.next();
                }
                if (balRow != null) {
                    BalGroup grp = BalGroup.createGrp(context, balRow);
                    BalanceRow plSumRow = plBalMap.get(grp);
                    // New groups are added only while the map holds fewer than the configured
                    // limit; with limit 2 and groups A, B, C, rows of C are still returned but not
                    // summed.
                    if (plSumRow == null && plBalMap.size() < plGroupLimit) {
                        plSumRow = new BalanceRow();
                        plSumRow.setBalSumGroup(grp.getBalSumGroup());
                        plSumRow.setBalDetailGroup(grp.getBalDetailGroup());
                        plBalMap.put(grp, plSumRow);
                    }
                    if (plSumRow != null) {
                        CollectUtils.sumTo(plSumRow, balRow, context.getStateChart());
                    }
                }
                return balRow;
            }
        };
    }

    /**
     * Feeds every row of each source, in list order, into a summary tree root built for the
     * current context and returns the rows it collected.
     */
    List<BalanceRow> collectSummaryData(List<Iterator<IBalanceRow>> balRowItrs) {
        ISumNode<IBalanceRow, List<BalanceRow>> root = new AccSumTreeNodeFactory(AccBalQueryContext.getCurrent()).createRoot();
        for (Iterator<IBalanceRow> balRowItr : balRowItrs) {
            balRowItr.forEachRemaining(root::addData);
        }
        return root.getAllData();
    }
}
