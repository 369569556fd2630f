// Stand-in for the platform type kd.bos.entity.report.AbstractReportTreeDataPlugin: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import java.util.List;
import kd.bos.entity.tree.TreeNode;

public abstract class AbstractReportTreeDataPlugin {
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() { return queryParam; }
    public void setQueryParam(ReportQueryParam queryParam) { this.queryParam = queryParam; }

    public abstract List<TreeNode> query(ReportQueryParam queryParam, String selectedObj) throws Throwable;
}
