// Stand-in for the platform type kd.fi.bd.vo.AssignOrgTreeNode: not the real platform, only what the general ledger calls.
package kd.fi.bd.vo;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class AssignOrgTreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private Long parentId;
    private AssignOrgTreeNode parent;
    private final Set<Long> childIds = new LinkedHashSet<>();

    public AssignOrgTreeNode(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public AssignOrgTreeNode getParent() {
        return parent;
    }

    public void setParent(AssignOrgTreeNode parent) {
        this.parent = parent;
        this.parentId = parent == null ? parentId : parent.getId();
    }

    public Set<Long> getChildIds() {
        return childIds;
    }

    @Override
    public String toString() {
        return id + "<-" + parentId;
    }
}
