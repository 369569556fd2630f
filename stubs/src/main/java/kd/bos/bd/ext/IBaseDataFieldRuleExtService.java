// Stand-in for the platform type kd.bos.bd.ext.IBaseDataFieldRuleExtService: not the real platform, only what the general ledger calls.
package kd.bos.bd.ext;

import java.util.Map;

public interface IBaseDataFieldRuleExtService {
    void handleFieldRule(String entityNumber, Long useOrgId, Map<String, Boolean> mapShare, Map<String, Boolean> mapUpdate);
}
