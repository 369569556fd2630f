// Stand-in for the platform type kd.fi.bd.util.TreeNodeRelationFactory: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

public class TreeNodeRelationFactory {
    private static final TreeNodeRelationFactory INSTANCE = new TreeNodeRelationFactory();

    public static TreeNodeRelationFactory get() {
        return INSTANCE;
    }

    public <K> BiTreeNode.TreeNodeRelation<K> getTreeNodeRelation(K self, K parent) {
        return new BiTreeNode.TreeNodeRelation<>(self, parent);
    }
}
