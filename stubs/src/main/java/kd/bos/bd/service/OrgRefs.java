// Stand-in: sets an org reference on a stored object (used by the kd.bos.bd stand-ins).
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

final class OrgRefs {
    private OrgRefs() {
    }

    static DynamicObject org(long orgId) {
        DynamicObject org = ORM.storeGet("bos_org", orgId);
        if (org == null) {
            org = EntityMetadataCache.getDataEntityType("bos_org").createInstance();
            org.set("id", orgId);
        }
        return org;
    }
}
