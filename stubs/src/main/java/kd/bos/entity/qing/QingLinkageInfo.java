// Stand-in for the platform type kd.bos.entity.qing.QingLinkageInfo: not the real platform, only what the general ledger calls.
package kd.bos.entity.qing;

public class QingLinkageInfo implements java.io.Serializable {
    private String formKey;
    private String formDisplayName;
    private String formPrimaryKey;

    public String getFormKey() { return formKey; }
    public void setFormKey(String formKey) { this.formKey = formKey; }
    public String getFormDisplayName() { return formDisplayName; }
    public void setFormDisplayName(String formDisplayName) { this.formDisplayName = formDisplayName; }
    public String getFormPrimaryKey() { return formPrimaryKey; }
    public void setFormPrimaryKey(String formPrimaryKey) { this.formPrimaryKey = formPrimaryKey; }
}
