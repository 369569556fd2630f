// Stand-in for the platform type kd.bos.entity.property.MulBasedataProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;
    private String orgProp;

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public String getOrgProp() { return orgProp; }
    public void setOrgProp(String orgProp) { this.orgProp = orgProp; }
}
