// Stand-in for the platform type kd.bos.form.operate.FormOperate: not the real platform, only what the general ledger calls.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    private String permissionItemId;

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }
}
