// Stand-in for the platform type kd.bos.bd.ext.IBaseDataSubExtService: not the real platform, only what the general ledger calls.
package kd.bos.bd.ext;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface IBaseDataSubExtService {
    default boolean isEnableVersion(String entityId) {
        return false;
    }

    default ExtActionInfo beforeUnAssign(String entityId, Map<Long, Set<Long>> cancelDataMap) {
        return new ExtActionInfo(true);
    }

    default ExtActionInfo handleBeforeAssign(String entityId, Long assignOrgId, List<Long> dataIds, List<Long> orgIds) {
        return new ExtActionInfo(true);
    }

    default List<TreeNode> buildIntegrityNodes(Collection<TreeNode> nodes) {
        return new java.util.ArrayList<>(nodes);
    }

    default List<TreeNode> getNodesByParentIds(String entity, List<Long> pIds, QFilter filter, String selectFields) {
        return new java.util.ArrayList<>();
    }
}
