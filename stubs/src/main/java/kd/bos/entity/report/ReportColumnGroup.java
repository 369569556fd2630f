// Stand-in for the platform type kd.bos.entity.report.ReportColumnGroup: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() { return children; }
    public void setChildren(List<AbstractReportColumn> children) { this.children = children; }

    @Override
    public AbstractReportColumn copy() {
        ReportColumnGroup group = (ReportColumnGroup) super.copy();
        group.children = new ArrayList<>();
        children.forEach(c -> group.children.add(c.copy()));
        return group;
    }
}
