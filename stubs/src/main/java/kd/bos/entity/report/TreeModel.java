// Stand-in for the platform type kd.bos.entity.report.TreeModel: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.tree.TreeNode;

public class TreeModel implements java.io.Serializable {
    private TreeNode root;
    private List<TreeNode> nodes = new ArrayList<>();

    public TreeNode getRoot() { return root; }
    public void setRoot(TreeNode root) { this.root = root; }
    public List<TreeNode> getNodes() { return nodes; }
    public void setNodes(List<TreeNode> nodes) { this.nodes = nodes; }
}
