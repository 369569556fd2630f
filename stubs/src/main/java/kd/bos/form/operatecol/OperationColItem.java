// Stand-in for the platform type kd.bos.form.operatecol.OperationColItem: not the real platform, only what the general ledger calls.
package kd.bos.form.operatecol;

public class OperationColItem {
    private String operationKey;
    private String text;
    private boolean visible = true;
    private boolean locked;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
