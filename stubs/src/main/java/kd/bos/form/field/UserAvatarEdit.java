// Stand-in for the platform type kd.bos.form.field.UserAvatarEdit: not the real platform, only what the general ledger calls.
package kd.bos.form.field;

public class UserAvatarEdit extends FieldEdit {
    private String refBasedataProp;

    public String getRefBasedataProp() {
        return refBasedataProp;
    }

    public void setRefBasedataProp(String refBasedataProp) {
        this.refBasedataProp = refBasedataProp;
    }
}
