/*
 * Looks up a registered external service in gl_extmservice by cloud, app, service and method name,
 * and returns the first loaded match. It throws KDException when nothing matches.
 */
package kd.fi.gl.business.dao.ms;

import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.dao.BaseDataCommonDAO;
import kd.fi.gl.business.vo.ms.MService;
import kd.fi.gl.interfaces.dao.ms.IMServiceDAO;

/**
 *
 * 外部服务数据访问对象
 */
public class MServiceDAOImpl implements IMServiceDAO {

    @Override
    public MService getService(String cloudId, String appId, String serviceName, String methodName) {
        QFilter filter = new QFilter("cloudId", "=", cloudId)
                .and("appId", "=", appId)
                .and("serviceName", "=", serviceName)
                .and("methodName", "=", methodName);

        List<MService> services =
                BaseDataCommonDAO.load("gl_extmservice", MService.class, filter.toArray(), null, 1);
        // An empty result counts as unregistered; the error message lists the four lookup values
        // in the same order as the filter.
        if (services.isEmpty()) {
            throw new KDException(
                    new ErrorCode("fi.gl.mservice.error", "Service unregistered, paras:%s,%s,%s,%s"), cloudId, appId,
                    serviceName, methodName);
        }
        return services.get(0);
    }
}
