/*
 * Adds local debit, local credit and row count into one total per assist value group, and returns
 * the totals in first-seen order. The totals are fed both by total-type source rows and by period
 * summary rows.
 */
package kd.fi.gl.report.subsidiary.v2.core.collector.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryRowFactory;
import kd.fi.gl.report.subsidiary.v2.core.collector.IReportCollector;
import kd.fi.gl.report.subsidiary.v2.core.model.AssistValueGroup;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;

/**
 * 合计：按辅助核算值组合汇总本位币借贷发生额和分录数（数据源的 TOTAL 行或本期合计行）
 */
public class SubsidiaryPeriodTotalCollector implements IReportCollector<SubsidiaryRow> {

    private final Map<AssistValueGroup, SubsidiaryRow> totalRows = new LinkedHashMap<>(16);

    @Override
    public Set<RowType> getSourceTypes() {
        return Collections.unmodifiableSet(EnumSet.of(RowType.TOTAL));
    }

    @Override
    public void collectSourceRow(SubsidiaryRow row) {
        addTo(row.getGroup().getAssistValueGroup(), row);
    }

    @Override
    public void collectSummaryRow(SubsidiaryRow summaryRow) {
        // Other summary types are ignored. A total-type source row and a period row with the same
        // assist values add into the same total.
        if (summaryRow.getRowType() == RowType.PERIOD) {
            addTo(summaryRow.getGroup().getAssistValueGroup(), summaryRow);
        }
    }

    private void addTo(AssistValueGroup assistValueGroup, SubsidiaryRow row) {
        // Totals start at zero debit and credit, and foreign and quantity amounts are not summed.
        // Example: rows with counts 3 and 2 and debits 10 and 4 give count 5 and debit 14.
        SubsidiaryRow total = totalRows.computeIfAbsent(assistValueGroup,
                k -> SubsidiaryRowFactory.createTotalRow(k, BigDecimal.ZERO, BigDecimal.ZERO));
        total.setDebitLocal(total.getDebitLocal().add(row.getDebitLocal()));
        total.setCreditLocal(total.getCreditLocal().add(row.getCreditLocal()));
        total.setCount(total.getCount() + row.getCount());
    }

    @Override
    public List<SubsidiaryRow> getSummaryRows() {
        return new ArrayList<>(totalRows.values());
    }
}
