package kd.fi.gl.report.auxi;

import java.util.ArrayList;
import java.util.List;

import kd.fi.gl.common.Tuple;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportHelper;

/**
 * Columns of the multi-org dimension ledger: one column (or number and name columns) for each
 * dimension of the filter, named assval, assval1, ... as the query names the dimension values,
 * placed after the org column; the dimension group column gives way to them.
 */
public class AuxSubLedgerHelper extends ReportHelper {

    private static final String[] ORG_KEYS = {"orgname", "org", "orgid"};

    private final List<Tuple<String, String>> assTypenameList;

    public AuxSubLedgerHelper(MulOrgQPRpt param, List<Tuple<String, String>> assTypenameList) {
        super(param);
        // A null list means no dimension columns, and the group column stays shown.
        this.assTypenameList = assTypenameList == null ? new ArrayList<>(0) : assTypenameList;
    }

    @Override
    public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> columns) {
        // At most two columns per dimension, its number and its name.
        List<AbstractReportColumn> result = new ArrayList<>(columns.size() + assTypenameList.size() * 2);
        int insertAt = 0;
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) column;
                String key = reportColumn.getFieldKey();
                // The group column is hidden only when dimension columns replace it.
                if ("assgrp".equals(key) && !assTypenameList.isEmpty()) {
                    reportColumn.setHide(true);
                }
                for (String orgKey : ORG_KEYS) {
                    if (orgKey.equals(key)) {
                        reportColumn.setHide(!qParam.isShowOrg());
                        // Dimension columns go right after the last org column found; without one,
                        // they lead the list.
                        insertAt = result.size() + 1;
                    }
                }
            }
            result.add(column);
        }
        result.addAll(insertAt, ReportHelper.buildAssColumn(assTypenameList, null));
        return result;
    }
}
