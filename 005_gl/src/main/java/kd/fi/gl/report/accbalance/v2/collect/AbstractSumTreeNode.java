package kd.fi.gl.report.accbalance.v2.collect;

import java.util.Map;
import java.util.TreeMap;

/**
 * Summary tree node that routes each row to a child chosen by the node factory, creating the
 * child on first use; a row with no child value is kept by the node as leaf data. Children are
 * kept in the order of their values (long numbers, ids, detail groups), so the rows come sorted.
 */
public abstract class AbstractSumTreeNode<K, S, T> implements ISumNode<S, T> {

    private int level;

    private ISumNode<S, T> parent;

    private INodeFactory<K, S, T> nodeFactory;

    /**
     * A TreeMap, so child values must be mutually comparable and never null. Iteration follows
     * value order.
     */
    private final Map<K, ISumNode<S, T>> children = new TreeMap<>();

    @Override
    public abstract K getValue();

    /**
     * Keeps a row that belongs to this node itself.
     */
    protected abstract void setLeafData(S data);

    @Override
    public void addData(S data) {
        // Without a factory, every row stays here as leaf data.
        K childValue = nodeFactory == null ? null : nodeFactory.extractChildValue(this, data);
        if (childValue == null) {
            setLeafData(data);
            return;
        }
        ISumNode<S, T> child = children.get(childValue);
        if (child == null) {
            // The child is made from the first row that has its value.
            child = nodeFactory.createChildNode(this, data);
            // A parent set by the factory is kept. Otherwise this node becomes the parent.
            if (child instanceof AbstractSumTreeNode && ((AbstractSumTreeNode<?, S, T>) child).getParent() == null) {
                ((AbstractSumTreeNode<?, S, T>) child).setParent(this);
            }
            children.put(childValue, child);
        }
        // The first row also reaches the new child, right after the child is created.
        child.addData(data);
    }

    @Override
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public ISumNode<S, T> getParent() {
        return parent;
    }

    public void setParent(ISumNode<S, T> parent) {
        this.parent = parent;
    }

    public INodeFactory<K, S, T> getNodeFactory() {
        return nodeFactory;
    }

    public void setNodeFactory(INodeFactory<K, S, T> nodeFactory) {
        this.nodeFactory = nodeFactory;
    }

    @Override
    public Map<K, ISumNode<S, T>> getChildren() {
        return children;
    }

    /**
     * The node class of the children; null for a node without children.
     */
    @SuppressWarnings("rawtypes")
    protected Class<? extends ISumNode> getChildType() {
        // Assumes all children share one class, since only the first in value order is looked at.
        return children.isEmpty() ? null : children.values().iterator().next().getClass();
    }

    @Override
    public void close() {
        // Closes the whole subtree below. This node's own leaf data is left to the subclass.
        children.values().forEach(ISumNode::close);
    }
}
