// Stand-in for the platform type kd.bos.mvc.list.TreeListView: not the real platform, only what the general ledger calls.
package kd.bos.mvc.list;

public class TreeListView {
    private final TreeListModel treeModel = new TreeListModel();
    private int refreshCount;

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public void focusRootNode() {
        treeModel.setCurrentNodeId(treeModel.getRoot() == null ? null : treeModel.getRoot().getId());
    }

    public void refreshTreeView() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
