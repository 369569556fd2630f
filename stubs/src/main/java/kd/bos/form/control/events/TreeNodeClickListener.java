// Stand-in for the platform type kd.bos.form.control.events.TreeNodeClickListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }

    default void treeNodeDoubleClick(TreeNodeEvent evt) {
    }
}
