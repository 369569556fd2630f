/*
 * Looks up one MService entry by its cloud, app, service and method names.
 */
package kd.fi.gl.interfaces.dao.ms;

import kd.fi.gl.business.vo.ms.MService;

public interface IMServiceDAO {
    MService getService(String cloudId, String appId, String serviceName, String methodName);
}
