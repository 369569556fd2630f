// Stand-in for the platform type kd.bos.entity.tree.TreeNode: not the real platform, only what the general ledger calls.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode implements java.io.Serializable {
    private String id;
    private String parentid;
    private String text;
    private String longNumber;
    private String longText;
    private String type;
    private boolean opened;
    private Object data;
    private List<TreeNode> children;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getParentid() { return parentid; }
    public void setParentid(String parentid) { this.parentid = parentid; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    public String getLongText() { return longText; }
    public void setLongText(String longText) { this.longText = longText; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public boolean isOpened() { return opened; }
    public void setOpened(boolean opened) { this.opened = opened; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
    public List<TreeNode> getChildren() { return children; }
    public void setChildren(List<TreeNode> children) { this.children = children; }

    public TreeNode() {
    }

    public TreeNode(String id) {
        this.id = id;
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public void setIsOpened(boolean isOpened) { this.opened = isOpened; }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        child.setParentid(id);
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        nodes.forEach(this::addChild);
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode f = c.getTreeNode(nodeId, depth - 1);
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
