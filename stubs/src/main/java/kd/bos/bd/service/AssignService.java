// Stand-in for the platform type kd.bos.bd.service.AssignService: not the real platform, only what the general ledger calls.
package kd.bos.bd.service;

import java.util.Collection;

import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.servicehelper.basedata.BaseDataUse;

/** Assigns base data of an entity to orgs (recorded in BaseDataUse). */
public class AssignService {
    private final String entityId;

    public AssignService(String entityId) {
        this.entityId = entityId;
    }

    public BaseDataResponse assign(long createOrgId, String appId, Collection<Long> dataIds, Collection<Long> orgIds, boolean checkUsed) {
        for (Long dataId : dataIds) {
            for (Long orgId : orgIds) {
                BaseDataUse.assign(entityId, dataId, orgId);
            }
        }
        BaseDataResponse r = new BaseDataResponse();
        r.setSuccess(true);
        return r;
    }
}
