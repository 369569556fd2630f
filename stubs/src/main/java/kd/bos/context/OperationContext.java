// Stand-in for the platform type kd.bos.context.OperationContext: not the real platform, only what the general ledger calls.
package kd.bos.context;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();
    private String formName;
    private String opMethod;
    private String appId;

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext ctx) {
        CURRENT.set(ctx);
    }

    public static void remove() {
        CURRENT.remove();
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
