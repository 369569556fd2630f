/*
 * Invokes a service method named by cloud, app, service and method, returning a Result.
 */
package kd.fi.gl.interfaces.service.ms;

import kd.fi.gl.business.service.ms.Result;

public interface IMService {
    <T> Result<T> invoke(String cloudId, String appId, String serviceName, String methodName, Object... paras);
}
