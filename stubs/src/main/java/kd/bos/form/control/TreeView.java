// Stand-in for the platform type kd.bos.form.control.TreeView: not the real platform, only what the general ledger calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    /** The client state of a tree: focused node and selected node ids. */
    public static class TreeState {
        private String focusNodeId;
        private Map<String, Object> focusNode; // null until a node is focused
        private List<String> selectedNodeId = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public void setFocusNode(Map<String, Object> focusNode) {
            this.focusNode = focusNode;
        }

        public List<String> getSelectedNodeId() {
            return selectedNodeId;
        }

        public void setSelectedNodeId(List<String> selectedNodeId) {
            this.selectedNodeId = selectedNodeId;
        }
    }

    protected final List<TreeNode> nodes = new ArrayList<>();
    protected final TreeState treeState = new TreeState();
    protected final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNodeId(node == null ? null : node.getId());
    }

    /** Raises treeNodeClick on the listeners and makes the node the focused one. */
    public void treeNodeClick(String parentNodeId, String nodeId) {
        treeState.setFocusNodeId(nodeId);
        treeState.setSelectedNodeId(new ArrayList<>(List.of(nodeId))); // the clicked node is the selected one
        Map<String, Object> focused = new LinkedHashMap<>();
        focused.put("id", nodeId);
        focused.put("parentid", parentNodeId);
        treeState.setFocusNode(focused);
        TreeNodeEvent e = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(e);
        }
    }
}
