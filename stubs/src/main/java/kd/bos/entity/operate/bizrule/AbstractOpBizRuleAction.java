// Stand-in for the platform type kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction: not the real platform, only what the general ledger calls.
package kd.bos.entity.operate.bizrule;

public class AbstractOpBizRuleAction extends kd.bos.entity.plugin.AbstractOperationServicePlugIn {
    private OpBizRule bizRule;

    public OpBizRule getBizRule() { return bizRule; }
    public void setBizRule(OpBizRule bizRule) { this.bizRule = bizRule; }
}
