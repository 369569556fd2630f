// Stand-in for the platform type kd.bos.mvc.list.TreeListModel: not the real platform, only what the general ledger calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    private GroupProp groupProp;
    private String textFormat;

    public String getTextFormat() {
        return textFormat;
    }

    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat;
    }
    private final Map<String, Object> queryParas = new LinkedHashMap<>();
    private TreeNode root = new TreeNode("0"); // the root node, parent of the top-level nodes
    private Object currentNodeId;
    private List<QFilter> treeFilter = new ArrayList<>();

    @Override
    public GroupProp getGroupProp() {
        return groupProp;
    }

    public void setGroupProp(GroupProp groupProp) {
        this.groupProp = groupProp;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public void setTreeFilter(List<QFilter> treeFilter) {
        this.treeFilter = treeFilter == null ? new ArrayList<>() : treeFilter;
    }
}
