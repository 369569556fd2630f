// Stand-in for the platform type kd.bos.list.plugin.AbstractTreeListPlugin: not the real platform, only what the general ledger calls.
package kd.bos.list.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;

public class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    private final TreeListView ownTreeListView = new TreeListView();

    public TreeListView getTreeListView() {
        return getView() instanceof ListView ? ((ListView) getView()).getTreeListView() : ownTreeListView;
    }

    public TreeListModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
