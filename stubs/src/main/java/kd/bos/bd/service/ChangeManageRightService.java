// Stand-in for the platform type kd.bos.bd.service.ChangeManageRightService: not the real platform, only what the general ledger calls.
package kd.bos.bd.service;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.ORM;

/** Moves the management (create org) of base data from one org to another. */
public class ChangeManageRightService {
    public BaseDataResponse changeManageRight(String entityId, long oldOrgId, String appId, Collection<Long> dataIds, long newOrgId, boolean checkUsed) {
        for (Long id : dataIds) {
            DynamicObject o = ORM.storeGet(entityId, id);
            if (o != null && o.getLong("createorg.id") == oldOrgId) {
                o.set("createorg", OrgRefs.org(newOrgId));
            }
        }
        BaseDataResponse r = new BaseDataResponse();
        r.setSuccess(true);
        return r;
    }
}
