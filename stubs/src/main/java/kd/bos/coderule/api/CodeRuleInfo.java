// Stand-in for the platform type kd.bos.coderule.api.CodeRuleInfo: not the real platform, only what the general ledger calls.
package kd.bos.coderule.api;

import java.util.ArrayList;
import java.util.List;

public class CodeRuleInfo implements java.io.Serializable {
    private String id;
    private String number;
    private String bizObjectId;
    private String enableCondition;
    private boolean isModifiable;
    private boolean isNonBreak;
    private List<CodeRuleEntryInfo> ruleEntry = new ArrayList<>();
    private List<ConditionEntryInfo> conditionEntry = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getBizObjectId() { return bizObjectId; }
    public void setBizObjectId(String bizObjectId) { this.bizObjectId = bizObjectId; }
    public String getEnableCondition() { return enableCondition; }
    public void setEnableCondition(String enableCondition) { this.enableCondition = enableCondition; }
    public boolean isIsModifiable() { return isModifiable; }
    public void setIsModifiable(boolean isModifiable) { this.isModifiable = isModifiable; }
    public boolean isIsNonBreak() { return isNonBreak; }
    public void setIsNonBreak(boolean isNonBreak) { this.isNonBreak = isNonBreak; }
    public List<CodeRuleEntryInfo> getRuleEntry() { return ruleEntry; }
    public void setRuleEntry(List<CodeRuleEntryInfo> ruleEntry) { this.ruleEntry = ruleEntry; }
    public List<ConditionEntryInfo> getConditionEntry() { return conditionEntry; }
    public void setConditionEntry(List<ConditionEntryInfo> conditionEntry) { this.conditionEntry = conditionEntry; }

    public boolean getIsModifiable() { return isModifiable; }
    public boolean getIsNonBreak() { return isNonBreak; }
}
