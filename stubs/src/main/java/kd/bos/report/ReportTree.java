// Stand-in for the platform type kd.bos.report.ReportTree: not the real platform, only what the general ledger calls.
package kd.bos.report;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.report.ReportListModel;

public class ReportTree extends TreeView {
    private final ReportListModel reportModel = new ReportListModel();
    private boolean leafNodeQuery = true;
    private kd.bos.entity.report.AbstractReportTreeDataPlugin dataPlugin;

    /** Stand-in: the tree's data plug-in, as the report form's metadata names it. */
    public kd.bos.entity.report.AbstractReportTreeDataPlugin getDataPlugin() {
        return dataPlugin;
    }

    public void setDataPlugin(kd.bos.entity.report.AbstractReportTreeDataPlugin dataPlugin) {
        this.dataPlugin = dataPlugin;
    }

    /** The data plug-in's nodes for the query, shown in the tree and kept as the report's tree model. */
    public void query(kd.bos.entity.report.ReportQueryParam queryParam) {
        dataPlugin.setQueryParam(queryParam);
        java.util.List<TreeNode> list;
        try {
            list = dataPlugin.query(queryParam, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        deleteAllNodes();
        addNodes(list);
        kd.bos.entity.report.TreeModel model = new kd.bos.entity.report.TreeModel();
        model.setNodes(new java.util.ArrayList<>(list));
        model.setRoot(list.isEmpty() ? null : list.get(0));
        reportModel.setPageId(view == null ? null : view.getPageId());
        if (reportModel.getPageId() != null) {
            reportModel.getReportCache().setReportTreeModel(reportModel.getPageId(), model);
        }
    }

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
