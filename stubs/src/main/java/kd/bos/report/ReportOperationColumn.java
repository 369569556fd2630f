// Stand-in for the platform type kd.bos.report.ReportOperationColumn: not the real platform, only what the general ledger calls.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.operatecol.OperationColItem;

public class ReportOperationColumn extends AbstractReportColumn {
    private static final long serialVersionUID = 1L;
    private List<OperationColItem> operationColItems = new ArrayList<>();

    public List<OperationColItem> getOperationColItems() {
        return operationColItems;
    }

    public void setOperationColItems(List<OperationColItem> operationColItems) {
        this.operationColItems = operationColItems;
    }
}
