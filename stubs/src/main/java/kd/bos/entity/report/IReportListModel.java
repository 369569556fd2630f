// Stand-in for the platform type kd.bos.entity.report.IReportListModel: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    List<AbstractReportColumn> getColumns();

    ReportQueryParam getReportQueryParam();

    Object getOtherQueryParam();

    int getRowCount();

    DynamicObject getRowData(int row);

    Object getValue(int row, String fieldKey);
}
