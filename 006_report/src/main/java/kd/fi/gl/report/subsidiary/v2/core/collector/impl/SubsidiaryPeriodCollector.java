/*
 * Sums leaf rows into one period row per group and period id, counting the rows. Begin rows only
 * record which groups have a begin balance. getSummaryRows returns the period rows in first-seen
 * order, then adds a zero period row at the query's end period for each group that has a begin row
 * but no leaf row. getPostCollectors returns whatever list setPostCollectors last received.
 */
package kd.fi.gl.report.subsidiary.v2.core.collector.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryQueryContext;
import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryRowFactory;
import kd.fi.gl.report.subsidiary.v2.core.collector.IReportCollector;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryGroup;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryPeriodGroup;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;

/**
 * 本期合计：按分组和期间汇总明细行的借贷发生额和分录数；只有期初没有发生额的分组，在查询终止期间给一行零金额的本期合计
 */
public class SubsidiaryPeriodCollector implements IReportCollector<SubsidiaryRow> {

    private final Map<SubsidiaryPeriodGroup, SubsidiaryRow> periodRows = new LinkedHashMap<>(64);
    /**
     * Holds the first begin row of each group, used only for its group and account ids.
     */
    private final Map<SubsidiaryGroup, SubsidiaryRow> groupsWithBegin = new LinkedHashMap<>(64);
    private List<IReportCollector<SubsidiaryRow>> postCollectors = Collections.emptyList();

    @Override
    public Set<RowType> getSourceTypes() {
        return Collections.unmodifiableSet(EnumSet.of(RowType.LEAF, RowType.BEGIN));
    }

    @Override
    public void collectSourceRow(SubsidiaryRow row) {
        if (row.getRowType() == RowType.BEGIN) {
            // putIfAbsent keeps the first begin row; later begin rows of the same group are
            // ignored.
            groupsWithBegin.putIfAbsent(row.getGroup(), row);
            return;
        }
        Long period = row.getPeriodId();
        SubsidiaryPeriodGroup key = new SubsidiaryPeriodGroup(row.getGroup(), period);
        // The zero row is built from the first leaf row of the group and period, and that row and
        // every later one then add their amounts. Example: leaf debits of 10 and 5 give debit 15
        // and count 2.
        SubsidiaryRow periodRow = periodRows.computeIfAbsent(key,
                k -> SubsidiaryRowFactory.createPeriodRowWithZeroAmount(row, period));
        periodRow.setDebitLocal(periodRow.getDebitLocal().add(row.getDebitLocal()));
        periodRow.setCreditLocal(periodRow.getCreditLocal().add(row.getCreditLocal()));
        periodRow.setDebitFor(periodRow.getDebitFor().add(row.getDebitFor()));
        periodRow.setCreditFor(periodRow.getCreditFor().add(row.getCreditFor()));
        periodRow.setDebitQty(periodRow.getDebitQty().add(row.getDebitQty()));
        periodRow.setCreditQty(periodRow.getCreditQty().add(row.getCreditQty()));
        periodRow.setCount(periodRow.getCount() + 1);
    }

    @Override
    public List<SubsidiaryRow> getSummaryRows() {
        Set<SubsidiaryGroup> groupsWithPeriod = new HashSet<>();
        periodRows.values().forEach(r -> groupsWithPeriod.add(r.getGroup()));
        List<SubsidiaryRow> res = new ArrayList<>(periodRows.values());
        SubsidiaryQueryContext context = SubsidiaryQueryContext.getCurrent();
        // With no current query context, the end period falls back to 0.
        long endPeriod = context == null ? 0L : context.getQueryParam().getEndPeriod();
        for (Map.Entry<SubsidiaryGroup, SubsidiaryRow> entry : groupsWithBegin.entrySet()) {
            if (!groupsWithPeriod.contains(entry.getKey())) {
                SubsidiaryRow begin = entry.getValue();
                // Null account and account master ids on the begin row become 0.
                res.add(SubsidiaryRowFactory.createPeriodRowWithZeroAmount(entry.getKey(), endPeriod,
                        begin.getAccountId() == null ? 0L : begin.getAccountId(),
                        begin.getAccountMasterId() == null ? 0L : begin.getAccountMasterId()));
            }
        }
        return res;
    }

    @Override
    public List<IReportCollector<SubsidiaryRow>> getPostCollectors() {
        return postCollectors;
    }

    public void setPostCollectors(List<IReportCollector<SubsidiaryRow>> postCollectors) {
        // A null list becomes the empty list, so getPostCollectors never returns null.
        this.postCollectors = postCollectors == null ? Collections.emptyList() : postCollectors;
    }
}
