// Stand-in for the platform type kd.bos.report.events.CreateColumnEvent: not the real platform, only what the general ledger calls.
package kd.bos.report.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

public class CreateColumnEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<AbstractReportColumn> columns;
    private final ReportQueryParam queryParam;
    private final Object selectedObj;

    public CreateColumnEvent(Object source, List<AbstractReportColumn> columns, ReportQueryParam queryParam, Object selectedObj) {
        super(source);
        this.columns = columns == null ? new ArrayList<>() : columns;
        this.queryParam = queryParam;
        this.selectedObj = selectedObj;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public Object getSelectedObj() {
        return selectedObj;
    }
}
