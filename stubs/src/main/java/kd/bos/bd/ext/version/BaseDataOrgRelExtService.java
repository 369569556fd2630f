// Stand-in for the platform type kd.bos.bd.ext.version.BaseDataOrgRelExtService: not the real platform, only what the general ledger calls.
package kd.bos.bd.ext.version;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.basedata.BaseDataUse;

/**
 * Org relations of versioned base data: resetting the view root passes the management of the old root's data to the
 * new root (its create org, stored and in its table row) and moves the old root's assignments to the new root.
 */
public class BaseDataOrgRelExtService {
    private final String entityId;

    public BaseDataOrgRelExtService(String entityId) {
        this.entityId = entityId;
    }

    public void drmWithResetViewRoot(long oldRootId, long newRootId, List<Long> dataIds) {
        DynamicObject newRoot = ORM.storeGet("bos_org", newRootId);
        if (newRoot == null) {
            newRoot = EntityMetadataCache.getDataEntityType("bos_org").createInstance();
            newRoot.set("id", newRootId);
        }
        for (Long id : dataIds) {
            DynamicObject data = ORM.storeGet(entityId, id);
            if (data != null && data.getLong("createorg.id") == oldRootId) {
                data.set("createorg", newRoot);
                ORM.storeWriteTable(data);
            }
            if (BaseDataUse.assignedOrgs(entityId, id).contains(oldRootId)) {
                BaseDataUse.unassign(entityId, id, oldRootId);
                BaseDataUse.assign(entityId, id, newRootId);
            }
        }
    }
}
