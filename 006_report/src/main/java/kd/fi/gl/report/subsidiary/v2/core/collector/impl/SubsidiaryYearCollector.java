/*
 * Merges year-type source rows per group into a base that holds the year's amounts before the
 * queried range, and lists each group's period summary rows. getSummaryRows then gives one year
 * row per period row, in period order. Each year row carries the base plus every period of the
 * group up to that one. A group with a base but no period row yields no year row.
 */
package kd.fi.gl.report.subsidiary.v2.core.collector.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryRowFactory;
import kd.fi.gl.report.subsidiary.v2.core.collector.IReportCollector;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryGroup;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;

/**
 * 本年累计：余额表给出查询起始期间之前的本年累计（数据源 YEAR 行），
 * 每个本期合计行之后给一行累计到该期间的本年累计
 */
public class SubsidiaryYearCollector implements IReportCollector<SubsidiaryRow> {

    private final Map<SubsidiaryGroup, SubsidiaryRow> yearBaseRows = new HashMap<>(64);
    /**
     * Keeps groups in first-seen order, which is also the output order.
     */
    private final Map<SubsidiaryGroup, List<SubsidiaryRow>> periodRows = new LinkedHashMap<>(64);

    @Override
    public Set<RowType> getSourceTypes() {
        return Collections.unmodifiableSet(EnumSet.of(RowType.YEAR));
    }

    @Override
    public void collectSourceRow(SubsidiaryRow row) {
        SubsidiaryRow base = yearBaseRows.get(row.getGroup());
        // The first year row of a group is stored as is and later rows are added into it, so that
        // object changes.
        if (base == null) {
            yearBaseRows.put(row.getGroup(), row);
        } else {
            addAmount(base, row);
        }
    }

    @Override
    public void collectSummaryRow(SubsidiaryRow summaryRow) {
        if (summaryRow.getRowType() == RowType.PERIOD) {
            periodRows.computeIfAbsent(summaryRow.getGroup(), k -> new ArrayList<>()).add(summaryRow);
        }
    }

    private static void addAmount(SubsidiaryRow to, SubsidiaryRow from) {
        to.setDebitLocal(to.getDebitLocal().add(from.getDebitLocal()));
        to.setCreditLocal(to.getCreditLocal().add(from.getCreditLocal()));
        to.setDebitFor(to.getDebitFor().add(from.getDebitFor()));
        to.setCreditFor(to.getCreditFor().add(from.getCreditFor()));
        to.setDebitQty(to.getDebitQty().add(from.getDebitQty()));
        to.setCreditQty(to.getCreditQty().add(from.getCreditQty()));
        to.setCount(to.getCount() + from.getCount());
    }

    @Override
    public List<SubsidiaryRow> getSummaryRows() {
        List<SubsidiaryRow> res = new ArrayList<>(periodRows.size() * 2);
        for (Map.Entry<SubsidiaryGroup, List<SubsidiaryRow>> entry : periodRows.entrySet()) {
            List<SubsidiaryRow> rows = entry.getValue();
            // Sorting by period id makes the running sum follow period order, whatever order the
            // rows came in.
            rows.sort(Comparator.comparing(SubsidiaryRow::getPeriodId));
            SubsidiaryRow base = yearBaseRows.get(entry.getKey());
            SubsidiaryRow running = null;
            for (SubsidiaryRow periodRow : rows) {
                SubsidiaryRow yearRow = SubsidiaryRowFactory.createYearRowWithZeroAmount(periodRow);
                if (running == null) {
                    // Only the first year row takes the base; later ones take the running row,
                    // which already holds it. Example: a base debit of 100 and period debits of 30
                    // then 20 give year rows of 130 and 150.
                    if (base != null) {
                        addAmount(yearRow, base);
                    }
                } else {
                    addAmount(yearRow, running);
                }
                addAmount(yearRow, periodRow);
                running = yearRow;
                res.add(yearRow);
            }
        }
        return res;
    }
}
