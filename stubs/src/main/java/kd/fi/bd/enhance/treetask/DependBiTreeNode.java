// Stand-in for the platform type kd.fi.bd.enhance.treetask.DependBiTreeNode: not the real platform, only what the general ledger calls.
package kd.fi.bd.enhance.treetask;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bd.util.BiTreeNode;

/** A task tree node that, besides its children, waits for other nodes (its dependencies). */
public class DependBiTreeNode<T> extends BiTreeNode<Long, T> {
    private static final long serialVersionUID = 1L;

    private final Set<DependBiTreeNode<T>> dependencies = new LinkedHashSet<>();
    private DependBiTreeNode<T> proxyNode;
    private int scheduleSeq;

    public DependBiTreeNode(Long id, T data) {
        super(id, data);
    }

    public Set<DependBiTreeNode<T>> getDependencies() {
        return dependencies;
    }

    public void addDependency(DependBiTreeNode<T> node) {
        if (node != null && node != this) {
            dependencies.add(node);
        }
    }

    /** A node that stands for this one: this node takes over its outcome instead of running. */
    public DependBiTreeNode<T> getProxyNode() {
        return proxyNode;
    }

    public int getScheduleSeq() {
        return scheduleSeq;
    }

    public void setScheduleSeq(int scheduleSeq) {
        this.scheduleSeq = scheduleSeq;
    }
}
