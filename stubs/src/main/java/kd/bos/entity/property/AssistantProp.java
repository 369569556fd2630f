// Stand-in for the platform type kd.bos.entity.property.AssistantProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    private String asstTypeId;

    public String getAsstTypeId() { return asstTypeId; }
    public void setAsstTypeId(String asstTypeId) { this.asstTypeId = asstTypeId; }
}
