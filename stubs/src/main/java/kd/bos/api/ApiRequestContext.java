// Stand-in for the platform type kd.bos.api.ApiRequestContext: not the real platform, only what the general ledger calls.
package kd.bos.api;

import java.util.HashMap;
import java.util.Map;

public class ApiRequestContext {
    private static final ThreadLocal<ApiRequestContext> CURRENT = new ThreadLocal<>();
    private final Map<String, Object> parameterMap = new HashMap<>();
    private String requestPath;

    public static ApiRequestContext get() {
        return CURRENT.get();
    }

    public static void set(ApiRequestContext ctx) {
        CURRENT.set(ctx);
    }

    public Map<String, Object> getParameterMap() {
        return parameterMap;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }
}
