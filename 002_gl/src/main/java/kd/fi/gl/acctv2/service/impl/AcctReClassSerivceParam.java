/*
 * Bundles the inputs of the account reclassification service: two maps that expand account ids
 * into leaf account ids, a map from account id to its flex keys, an int reclass type, and the
 * account ids and assist numbers referenced by formulas. The constructor keeps each argument
 * reference as given, with no null checks or copies. The getters hand back those same instances,
 * so a caller that changes a returned map or set changes what every other holder of this object
 * sees.
 */
package kd.fi.gl.acctv2.service.impl;

import java.util.Map;
import java.util.Set;

/**
 * 业务拆分服务参数
 */
public class AcctReClassSerivceParam {

    private Map<Long, Set<Long>> directLeafAccountMap;
    private Map<Long, Set<Long>> allLeafAccountMap;
    private Map<Long, Set<String>> accountIdToFlexsMap;
    private int acctReClass;
    private Set<Long> formulaAccountIdSet;
    private Set<String> formulaAssistNumberSet;

    /**
     * No field has a setter, so the six values stored here are the only ones the object ever
     * exposes.
     */
    public AcctReClassSerivceParam(Map<Long, Set<Long>> directLeafAccountMap, Map<Long, Set<Long>> allLeafAccountMap,
            Map<Long, Set<String>> accountIdToFlexsMap, int acctReClass, Set<Long> formulaAccountIdSet,
            Set<String> formulaAssistNumberSet) {
        this.directLeafAccountMap = directLeafAccountMap;
        this.allLeafAccountMap = allLeafAccountMap;
        this.accountIdToFlexsMap = accountIdToFlexsMap;
        this.acctReClass = acctReClass;
        this.formulaAccountIdSet = formulaAccountIdSet;
        this.formulaAssistNumberSet = formulaAssistNumberSet;
    }

    /**
     * 直接拆分科目ID和其叶子科目集合，其中，key:底层科目ID或者控制科目ID; Value:展开后的底层科目ID
     */
    public Map<Long, Set<Long>> getDirectLeafAccountMap() {
        return directLeafAccountMap;
    }

    /**
     * 所有拆分科目ID和其叶子科目集合，其中，key:拆分科目ID; Value:展开后的底层科目ID
     */
    public Map<Long, Set<Long>> getAllLeafAccountMap() {
        return allLeafAccountMap;
    }

    /**
     * 拆分科目ID和其核算项目标识集合，其中，key:拆分科目ID; Value:核算项目集合
     */
    public Map<Long, Set<String>> getAccountIdToFlexsMap() {
        return accountIdToFlexsMap;
    }

    /**
     * 科目拆分类型
     */
    public int getAcctReClass() {
        return acctReClass;
    }

    /**
     * 引用拆分科目的公式影响范围ID
     */
    public Set<Long> getFormulaAccountIdSet() {
        return formulaAccountIdSet;
    }

    /**
     * 引用拆分核算项目的辅助计算
     */
    public Set<String> getFormulaAssistNumberSet() {
        return formulaAssistNumberSet;
    }
}
