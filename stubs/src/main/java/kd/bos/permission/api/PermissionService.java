// Stand-in for the platform type kd.bos.permission.api.PermissionService: not the real platform, only what the general ledger calls.
package kd.bos.permission.api;

import kd.bos.orm.query.QFilter;

public interface PermissionService {
    boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] filters);

    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, java.util.List<Long> orgIds);

    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, long userId);
}
