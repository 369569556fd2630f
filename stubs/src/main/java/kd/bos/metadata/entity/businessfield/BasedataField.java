// Stand-in for the platform type kd.bos.metadata.entity.businessfield.BasedataField: not the real platform, only what the general ledger calls.
package kd.bos.metadata.entity.businessfield;

public class BasedataField extends kd.bos.metadata.entity.commonfield.Field {
    private String baseEntityId;
    private String orgFieldId;

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public String getOrgFieldId() { return orgFieldId; }
    public void setOrgFieldId(String orgFieldId) { this.orgFieldId = orgFieldId; }
}
