/*
 * Merges begin-type source rows into one row per group. It adds a zero begin row for any group
 * that first shows up in a period summary, and returns the rows in the order their groups first
 * appeared.
 */
package kd.fi.gl.report.subsidiary.v2.core.collector.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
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
 * 期初余额：每个分组一行（同组多行合并）；有本期发生但没有余额的分组补一行零期初
 */
public class SubsidiaryBeginCollector implements IReportCollector<SubsidiaryRow> {

    private final Map<SubsidiaryGroup, SubsidiaryRow> beginRows = new LinkedHashMap<>(64);

    @Override
    public Set<RowType> getSourceTypes() {
        return Collections.unmodifiableSet(EnumSet.of(RowType.BEGIN));
    }

    @Override
    public void collectSourceRow(SubsidiaryRow row) {
        // The first row of a group is kept as is and later rows add into it, so that object
        // changes. Only the local, foreign and quantity end balances are summed, e.g. 50 and 30
        // give 80.
        SubsidiaryRow exist = beginRows.get(row.getGroup());
        if (exist == null) {
            beginRows.put(row.getGroup(), row);
        } else {
            exist.setEndLocal(exist.getEndLocal().add(row.getEndLocal()));
            exist.setEndFor(exist.getEndFor().add(row.getEndFor()));
            exist.setEndQty(exist.getEndQty().add(row.getEndQty()));
        }
    }

    @Override
    public void collectSummaryRow(SubsidiaryRow summaryRow) {
        // A begin source row that arrives after this adds into the zero row.
        if (summaryRow.getRowType() == RowType.PERIOD && !beginRows.containsKey(summaryRow.getGroup())) {
            SubsidiaryRow zeroBegin = SubsidiaryRowFactory.createBeginRowWithZeroAmount(summaryRow);
            beginRows.put(summaryRow.getGroup(), zeroBegin);
        }
    }

    @Override
    public List<SubsidiaryRow> getSummaryRows() {
        return new ArrayList<>(beginRows.values());
    }
}
