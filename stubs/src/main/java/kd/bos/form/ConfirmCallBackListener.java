// Stand-in for the platform type kd.bos.form.ConfirmCallBackListener: not the real platform, only what the general ledger calls.
package kd.bos.form;

public class ConfirmCallBackListener {
    private String callBackId;
    private Object plugin;
    private String className;

    public ConfirmCallBackListener() {
    }

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public void setCallBackId(String callBackId) {
        this.callBackId = callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }
}
