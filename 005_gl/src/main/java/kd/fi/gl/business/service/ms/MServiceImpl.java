/*
 * Calls a remote business service only when its stored registration record says it is enabled,
 * returning Result.success with the call's return value or Result.unavailable otherwise.
 */
package kd.fi.gl.business.service.ms;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.vo.ms.MService;
import kd.fi.gl.interfaces.dao.ms.IMServiceDAO;
import kd.fi.gl.interfaces.service.ms.IMService;

public class MServiceImpl implements IMService {

    /**
     * Looked up on every invoke, and protected so a subclass can supply a different DAO.
     */
    protected IMServiceDAO getServiceDAO() {
        return GLServiceFactory.getService(IMServiceDAO.class);
    }

    @Override
    public <T> Result<T> invoke(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        MService service = getServiceDAO().getService(cloudId, appId, serviceName, methodName);
        if (service.isEnable()) {
            return Result.success(DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, paras));
        }
        return Result.unavailable();
    }
}
