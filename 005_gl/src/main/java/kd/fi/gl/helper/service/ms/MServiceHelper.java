/*
 * Static shortcut that gets the IMService implementation from GLServiceFactory and forwards a
 * named remote method call and its arguments, returning the typed Result.
 */
package kd.fi.gl.helper.service.ms;

import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.ms.Result;
import kd.fi.gl.interfaces.service.ms.IMService;

public class MServiceHelper {
    public static <T> Result<T> invoke(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        return GLServiceFactory.getService(IMService.class).invoke(cloudId, appId, serviceName, methodName, paras);
    }
}
