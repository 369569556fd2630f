// Stand-in for the platform type kd.bos.entity.property.OrgProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    private String orgFunc;

    public String getOrgFunc() { return orgFunc; }
    public void setOrgFunc(String orgFunc) { this.orgFunc = orgFunc; }
}
