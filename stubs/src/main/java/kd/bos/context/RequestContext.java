// Stand-in for the platform type kd.bos.context.RequestContext: not the real platform, only what the general ledger calls.
package kd.bos.context;

import java.io.Serializable;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static volatile RequestContext defaultContext;

    private String tenantId;
    private String accountId;
    private String userId;
    private String userName;
    private long orgId;
    private Lang lang = Lang.zh_CN;
    private String client;
    private String loginIP;
    private String traceId;
    private String requestId;
    private String queryString;
    private String globalSessionId;

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null && defaultContext != null) {
            rc = defaultContext.copy();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static RequestContext getOrCreate() {
        RequestContext rc = get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = rc == null ? null : rc.copy();
        CURRENT.set(copy);
        return copy;
    }

    /** Stand-in only: the context that a run sets for every thread that has none of its own. */
    public static void setDefault(RequestContext rc) {
        defaultContext = rc;
    }

    public static void remove() {
        CURRENT.remove();
    }

    public RequestContext copy() {
        try {
            return (RequestContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }
}
