// Stand-in for the platform type kd.bos.entity.datamodel.ITreeModel: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    GroupProp getGroupProp();
}
