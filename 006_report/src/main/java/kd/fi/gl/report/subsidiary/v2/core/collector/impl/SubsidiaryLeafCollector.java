/*
 * Keeps every leaf source row in arrival order and returns them unchanged as its summary rows. It
 * ignores summary rows and has no post collectors.
 */
package kd.fi.gl.report.subsidiary.v2.core.collector.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import kd.fi.gl.report.subsidiary.v2.core.collector.IReportCollector;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;

/**
 * 凭证分录明细行原样输出
 */
public class SubsidiaryLeafCollector implements IReportCollector<SubsidiaryRow> {

    private final List<SubsidiaryRow> leafRows = new ArrayList<>(256);

    @Override
    public Set<RowType> getSourceTypes() {
        return Collections.unmodifiableSet(EnumSet.of(RowType.LEAF));
    }

    @Override
    public void collectSourceRow(SubsidiaryRow row) {
        leafRows.add(row);
    }

    @Override
    public List<SubsidiaryRow> getSummaryRows() {
        // Returns the internal list itself, so a caller that changes the list changes this
        // collector's rows.
        return leafRows;
    }
}
