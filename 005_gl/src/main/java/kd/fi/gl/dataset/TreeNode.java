package kd.fi.gl.dataset;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of a tree of base data built from query rows: its id, master id, parent (by id and, once
 * linked, as a node) and any other properties by name.
 */
public class TreeNode {

    /**
     * Only id is fixed at construction; the other fields are filled in afterwards.
     */
    private final Long id;

    private Long masterId;

    private Long parentId = 0L; // 0: no parent, as the callers test it

    /**
     * Set when the nodes are linked, independently of parentId; stays null for a root or before
     * linking.
     */
    private TreeNode parent;

    /**
     * An unknown name reads as null, just like a property that was set to null.
     */
    private final Map<String, Object> props = new HashMap<>(8);

    public TreeNode(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public TreeNode getParent() {
        return parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    /**
     * The property's value; null when it was never set.
     */
    public Object getPropValue(String name) {
        return props.get(name);
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }
}
