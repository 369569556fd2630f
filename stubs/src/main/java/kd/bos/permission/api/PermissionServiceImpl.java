// Stand-in for the platform type kd.bos.permission.api.PermissionServiceImpl: not the real platform, only what the general ledger calls.
package kd.bos.permission.api;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The permission service over the rights a run sets in PermissionServiceHelper. */
public class PermissionServiceImpl implements PermissionService {
    @Override
    public boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] filters) {
        return PermissionServiceHelper.hasRight(userId, null, appId, entityNum, permItemId);
    }

    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, java.util.List<Long> orgIds) {
        return PermissionServiceHelper.getDataPermission(userId, appId, entityNum, orgIds);
    }

    @Override
    public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, long userId) {
        return PermissionServiceHelper.getOperationRule(entityNum, operationKey);
    }
}
