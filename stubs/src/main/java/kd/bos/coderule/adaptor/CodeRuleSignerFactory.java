// Stand-in for the platform type kd.bos.coderule.adaptor.CodeRuleSignerFactory: not the real platform, only what the general ledger calls.
package kd.bos.coderule.adaptor;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;

public class CodeRuleSignerFactory {
    public interface CodeRuleSigner {
        void reset(String ruleId, String groupKey, long serial);
    }

    public static CodeRuleSigner newInstance(CodeRuleInfo rule) {
        return (ruleId, groupKey, serial) -> CodeRuleServiceImp.resetSequence(ruleId, groupKey, serial);
    }
}
