// Stand-in for the platform type kd.fi.bd.util.BiTreeNode: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/** A tree node with an id, a data value, a parent, children and free properties. */
public class BiTreeNode<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final K id;
    private V data;
    private BiTreeNode<K, V> parent;
    private final List<BiTreeNode<K, V>> child = new ArrayList<>();
    private final Map<String, Object> props = new HashMap<>();

    public BiTreeNode(K id, V data) {
        this.id = id;
        this.data = data;
    }

    public K getId() {
        return id;
    }

    public V getData() {
        return data;
    }

    public void setData(V data) {
        this.data = data;
    }

    public BiTreeNode<K, V> getParent() {
        return parent;
    }

    public K getParentId() {
        return parent == null ? null : parent.getId();
    }

    public List<BiTreeNode<K, V>> getChild() {
        return child;
    }

    public void addChild(BiTreeNode<K, V> node) {
        node.quickSetParent(this);
    }

    /** Moves the node under a new parent (null detaches it); a node cannot go under itself or its own subtree. */
    public void setParent(BiTreeNode<K, V> newParent) {
        for (BiTreeNode<K, V> p = newParent; p != null; p = p.parent) {
            if (p == this) {
                throw new IllegalArgumentException("a node cannot be put under its own subtree: " + id);
            }
        }
        quickSetParent(newParent);
    }

    public void quickSetParent(BiTreeNode<K, V> newParent) {
        if (parent != null) {
            parent.child.remove(this);
        }
        parent = newParent;
        if (newParent != null && !newParent.child.contains(this)) {
            newParent.child.add(this);
        }
    }

    public void batchRemoveChild(Predicate<BiTreeNode<K, V>> condition) {
        List<BiTreeNode<K, V>> removed = new ArrayList<>();
        for (BiTreeNode<K, V> c : child) {
            if (condition.test(c)) {
                removed.add(c);
            }
        }
        child.removeAll(removed);
        removed.forEach(c -> c.parent = null);
    }

    public boolean isLeaf() {
        return child.isEmpty();
    }

    public Object getPropValue(String name) {
        return props.get(name);
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }

    /** Parent first, then the children in order. */
    public void preTravel(Consumer<BiTreeNode<K, V>> visitor) {
        visitor.accept(this);
        for (BiTreeNode<K, V> c : new ArrayList<>(child)) {
            c.preTravel(visitor);
        }
    }

    /** Children first, then the parent. */
    public void postTravel(Consumer<BiTreeNode<K, V>> visitor) {
        for (BiTreeNode<K, V> c : new ArrayList<>(child)) {
            c.postTravel(visitor);
        }
        visitor.accept(this);
    }

    /** Depth first: every node is visited after all the nodes below it. */
    public void deepFirstTravel(Consumer<BiTreeNode<K, V>> visitor) {
        postTravel(visitor);
    }

    /** Collects one value a node, in pre-order. */
    public <R> List<R> collect(Function<BiTreeNode<K, V>, R> mapper) {
        List<R> result = new ArrayList<>();
        preTravel(x -> result.add(mapper.apply(x)));
        return result;
    }

    public String showFormatTree(String separator) {
        return showFormatTree(separator, x -> String.valueOf(x.getId()));
    }

    public String showFormatTree(String separator, Function<BiTreeNode<K, V>, String> formatter) {
        StringBuilder sb = new StringBuilder();
        format(sb, 0, separator, formatter);
        return sb.toString();
    }

    private void format(StringBuilder sb, int level, String separator, Function<BiTreeNode<K, V>, String> formatter) {
        if (sb.length() > 0) {
            sb.append(separator);
        }
        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }
        sb.append(formatter.apply(this));
        for (BiTreeNode<K, V> c : child) {
            c.format(sb, level + 1, separator, formatter);
        }
    }

    /** Builds a tree from (self, parent) relations; the relation with no known parent is the root. */
    public static <K, V> BiTreeNode<K, V> quickBuildTree(Collection<TreeNodeRelation<K>> relations, Class<V> dataType) {
        Map<K, BiTreeNode<K, V>> nodes = new LinkedHashMap<>();
        for (TreeNodeRelation<K> r : relations) {
            nodes.put(r.getSelf(), new BiTreeNode<>(r.getSelf(), null));
        }
        BiTreeNode<K, V> root = null;
        for (TreeNodeRelation<K> r : relations) {
            BiTreeNode<K, V> node = nodes.get(r.getSelf());
            BiTreeNode<K, V> p = r.getParent() == null ? null : nodes.get(r.getParent());
            if (p == null || Objects.equals(r.getParent(), r.getSelf())) {
                if (root != null && root != node) {
                    throw new IllegalStateException("more than one root: " + root.getId() + ", " + node.getId());
                }
                root = node;
            } else {
                node.quickSetParent(p);
            }
        }
        if (root == null && !nodes.isEmpty()) {
            throw new IllegalStateException("no root in the tree relations");
        }
        return root;
    }

    @Override
    public String toString() {
        return "BiTreeNode(" + id + ")";
    }

    public static class TreeNodeRelation<K> implements Serializable {
        private static final long serialVersionUID = 1L;

        private final K self;
        private K parent;

        public TreeNodeRelation(K self, K parent) {
            this.self = self;
            this.parent = parent;
        }

        public K getSelf() {
            return self;
        }

        public K getParent() {
            return parent;
        }

        public void setParent(K parent) {
            this.parent = parent;
        }

        @Override
        public String toString() {
            return self + "->" + parent;
        }
    }
}
