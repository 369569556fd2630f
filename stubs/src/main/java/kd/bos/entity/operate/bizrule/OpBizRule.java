// Stand-in for the platform type kd.bos.entity.operate.bizrule.OpBizRule: not the real platform, only what the general ledger calls.
package kd.bos.entity.operate.bizrule;

public class OpBizRule implements java.io.Serializable {
    private String id;
    private String bizRuleId;
    private String parameter;
    private boolean enabled = true;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getBizRuleId() { return bizRuleId; }
    public void setBizRuleId(String bizRuleId) { this.bizRuleId = bizRuleId; }
    public String getParameter() { return parameter; }
    public void setParameter(String parameter) { this.parameter = parameter; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
