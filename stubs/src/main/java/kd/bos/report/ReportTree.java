// Stand-in for the platform type kd.bos.report.ReportTree: not the real platform, only what the general ledger calls.
package kd.bos.report;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.report.ReportListModel;

public class ReportTree extends TreeView {
    private final ReportListModel reportModel = new ReportListModel();
    private boolean leafNodeQuery = true;

    public ReportListModel getReportModel() {
        return reportModel;
    }

    public boolean isLeafNodeQuery() {
        return leafNodeQuery;
    }

    public void setLeafNodeQuery(boolean leafNodeQuery) {
        this.leafNodeQuery = leafNodeQuery;
    }

    public TreeNode getTreeNode(String id) {
        for (TreeNode n : nodes) {
            if (id != null && id.equals(n.getId())) {
                return n;
            }
        }
        return null;
    }
}
