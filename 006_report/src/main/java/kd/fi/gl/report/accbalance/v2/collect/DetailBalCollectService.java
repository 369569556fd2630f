/*
 * Produces the detail summary rows for one sum group. It streams raw detail balances from
 * DetailBalanceDS and merges adjacent rows that share a BalGroup into one row. Profit-and-loss
 * rows with the same group are folded in and removed from plBalMap, and once the raw rows run out,
 * the PL rows of this sum group still in the map are emitted. Every produced row decrements the
 * shared row limit. When iteration ends, the row-limit and total-collect caches are written. If
 * plBalMap is given, rows with no amounts are dropped and their limit slot is given back.
 */
package kd.fi.gl.report.accbalance.v2.collect;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.RowLimitManager;
import kd.fi.gl.report.accbalance.v2.ds.impl.DetailBalanceDS;
import kd.fi.gl.report.accbalance.v2.model.BalGroup;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.RowType;
import kd.fi.gl.report.accbalance.v2.model.StateChart;

public class DetailBalCollectService {

    public static Iterator<BalanceRow> getData(BalSumGroup balSumGroup, Map<BalGroup, BalanceRow> plBalMap,
                                               AccBalQueryContext context) {
        Iterator<IBalanceRow> detailBalItr = new DetailBalanceDS(balSumGroup, context).getData();
        Iterator<BalanceRow> detailItr = DetailBalCollectService.get(balSumGroup, detailBalItr, plBalMap, context);
        // 损益数据不为空时，需要过滤全零行
        if (plBalMap != null) {
            // Only the PL path filters, since merging PL rows can produce rows whose amounts are
            // all zero.
            detailItr = filterEmptyRow(detailItr, context);
        }
        return detailItr;
    }

    /**
     * 过滤掉明细科目的全零数据，在损益表取数的时候会有可能取出一些全零的数据
     */
    private static Iterator<BalanceRow> filterEmptyRow(Iterator<BalanceRow> detailItr,
                                                       AccBalQueryContext context) {
        // hasNext reads ahead until a row passes hasAmt and buffers it in curRow. next hands back
        // that buffered row and clears it, so each next relies on the preceding hasNext having
        // filled the buffer.
        return new Iterator<BalanceRow>() {
            private BalanceRow curRow;

            @Override
            public boolean hasNext() {
                while (curRow == null) {
                    if (detailItr.hasNext()) {
                        curRow = detailItr.next();
                        //如果行是全零，则置为空，循环
                        if (!CollectUtils.hasAmt(curRow, context.getCheckAmtGetters())) {
                            curRow = null;
                            // Each dropped row increments the limit, which offsets the
                            // tryDecrement made when the inner iterator produced it.
                            context.getRowLimit().increment();
                        }
                    } else {
                        return false;
                    }
                }

                return true;
            }

            @Override
            public BalanceRow next() {
                BalanceRow res = curRow;
                curRow = null;

                return res;
            }
        };
    }

    /**
     * 按分组收敛明细余额行
     */
    private static Iterator<BalanceRow> get(BalSumGroup balSumGroup, Iterator<IBalanceRow> rawDetailBal,
                                            Map<BalGroup, BalanceRow> plBalMap,
                                            AccBalQueryContext context) {
        StateChart stateChart = context.getStateChart();
        RowLimitManager rowLimit = context.getRowLimit();
        TotalCollectService totalCollectService = context.getTotalCollectService();
        return new Iterator<BalanceRow>() {

            /**
             * 当前收敛行分组信息
             */
            private BalGroup curGrp = null;

            /**
             * 当前收敛行
             */
            private BalanceRow curRow = null;

            /**
             * 剩余未合并的损益行
             */
            private Iterator<BalanceRow> remainedPlProfitRowItr;

            @Override
            public boolean hasNext() {
                //是否超过行数限制
                boolean hasNext = !rowLimit.isOutOfRowLimit() && (rawDetailBal.hasNext() || curRow != null);

                // Raw rows are exhausted, so the iterator moves on to the PL rows left unmerged
                // for this sum group. That iterator is built once and reused.
                if (!hasNext && !rowLimit.isOutOfRowLimit()) {
                    // current end, use plBalMap rows to handle remained rows
                    if (remainedPlProfitRowItr == null) {
                        remainedPlProfitRowItr = plBalMap == null ? Collections.emptyIterator()
                                : plBalMap.entrySet().stream().filter(
                                        e -> e.getKey().getBalSumGroup().equals(balSumGroup))
                                .map(Map.Entry::getValue).iterator();
                    }
                    hasNext = remainedPlProfitRowItr.hasNext();
                }

                // Reached both on normal exhaustion and when the row limit cuts iteration short.
                if (!hasNext) {
                    rowLimit.cacheResult();
                    totalCollectService.cache();
                }
                return hasNext;
            }

            @Override
            public BalanceRow next() {
                BalanceRow res = null;

                // Raw rows are consumed until a PL leftover iterator exists and still has rows.
                if (remainedPlProfitRowItr == null || !remainedPlProfitRowItr.hasNext()) {
                    while (rawDetailBal.hasNext()) {
                        if (curRow == null) {
                            // Created lazily, so a call after the last group was emitted starts a
                            // fresh accumulator.
                            curRow = BalanceRow.create(context);
                        }
                        IBalanceRow nextRow = rawDetailBal.next();
                        // The group key is org, displayed account mid, currency, measure unit,
                        // assist group and common assist ids, with empty strings passed in the two
                        // text slots. Only adjacent rows with equal keys end up in the same result
                        // row.
                        BalGroup nextGrp =
                                new BalGroup(context, nextRow.getOrgId(), "",
                                        context.getShowAcctMidAndLongNum(nextRow.getAccountMid()).item1,
                                        "", nextRow.getCurrencyId(), nextRow.getMeasureUnit(),
                                        nextRow.getAssgrpId(), nextRow.getComAssistIds());

                        if (curGrp == null) {
                            curGrp = nextGrp;

                            // The matching PL row is added once, when the group starts, and is
                            // removed so it is not added or emitted again.
                            if (plBalMap != null && plBalMap.containsKey(curGrp)) {
                                CollectUtils.sumTo(curRow, plBalMap.remove(curGrp), stateChart);
                            }
                        }

                        if (nextGrp.equals(curGrp)) {
                            CollectUtils.sumTo(curRow, nextRow, stateChart);
                        } else {
                            // 收完上一个组，保存切换变量，并且获取下一组的第一行
                            res = curRow;
                            res.setBalSumGroup(curGrp.getBalSumGroup());
                            res.setBalDetailGroup(curGrp.getBalDetailGroup());

                            curRow = BalanceRow.create(context);
                            curGrp = nextGrp;

                            if (plBalMap != null && plBalMap.containsKey(curGrp)) {
                                CollectUtils.sumTo(curRow, plBalMap.remove(curGrp), stateChart);
                            }

                            CollectUtils.sumTo(curRow, nextRow, stateChart);
                            break;
                        }
                    }

                    // The raw rows ended while a group was open, so that group is emitted and
                    // curRow is cleared so hasNext can report the end.
                    if (res == null && curRow != null) {
                        res = curRow;
                        res.setBalSumGroup(curGrp.getBalSumGroup());
                        res.setBalDetailGroup(curGrp.getBalDetailGroup());

                        curRow = null;
                    }
                } else {
                    // Leftover PL rows are returned as stored, then decorated below like merged
                    // rows.
                    res = remainedPlProfitRowItr.next();
                }

                // Decorates every emitted row with row type, local currency, account long number
                // and account direction. With an org tree, the org level is made relative: level 4
                // with minimum parent level 2 gives 2.
                if (res != null) {
                    long orgId = res.getOrgId();
                    rowLimit.tryDecrement();
                    res.setRowType(RowType.DETAIL_SUMMARY);
                    res.setLocalCurr(context.getLocalCurr(orgId));
                    res.setAcctLongNum(context.getShowAcctMidAndLongNum(res.getAccountMid()).item2);

                    if (stateChart.isShowOrgTree()) {
                        res.setOrgLevel(context.getOrgLevelById(orgId) - context.getMinParentLevel());
                    }
                    res.setAccountDc(context.getAcctDcByMid(res.getAccountMid()));

                    // Drops the group just emitted from plBalMap, so the leftover pass cannot
                    // return it a second time.
                    if (plBalMap != null && curGrp != null) {
                        plBalMap.remove(curGrp);
                    }

                    if (stateChart.isShowRptCurr()) {
                        // The report rate is applied after summing, to the row's totals.
                        CollectUtils.setRptAmt(res, context.getRptRate());
                    }
                }
                return res;
            }
        };
    }
}
