// Stand-in for the platform type kd.bos.bd.ext.version.BaseDataOrgRelExtService: not the real platform, only what the general ledger calls.
package kd.bos.bd.ext.version;

import java.util.List;

import kd.bos.servicehelper.basedata.BaseDataUse;

/** Org relations of versioned base data: resetting the view root moves the old root's assignments to the new root. */
public class BaseDataOrgRelExtService {
    private final String entityId;

    public BaseDataOrgRelExtService(String entityId) {
        this.entityId = entityId;
    }

    public void drmWithResetViewRoot(long oldRootId, long newRootId, List<Long> dataIds) {
        for (Long id : dataIds) {
            if (BaseDataUse.assignedOrgs(entityId, id).contains(oldRootId)) {
                BaseDataUse.unassign(entityId, id, oldRootId);
                BaseDataUse.assign(entityId, id, newRootId);
            }
        }
    }
}
