// Stand-in for the platform type kd.bos.coderule.api.ICodeRuleService: not the real platform, only what the general ledger calls.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
