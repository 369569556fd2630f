/*
 * Mutable holder for an outside micro-service method registration: the cloud, app, service and
 * method names, plus an enable flag. Fields start as null or false and are set through plain
 * setters that check nothing.
 */
package kd.fi.gl.business.vo.ms;

/**
 * 外部服务注册信息 (gl_extmservice): an outside micro-service method the ledger may call, and whether
 * calling it is enabled.
 */
public class MService {

    private String cloudId;

    private String appId;

    private String serviceName;

    private String methodName;

    /**
     * Defaults to false, so a record whose flag is never set reads as disabled.
     */
    private boolean enable;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
