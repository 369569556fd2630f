/*
 * Carries the outcome of working out which accounts reference reclassified flexes. It holds a map
 * from reclassified account id to its AcctReClassStyle and a map from formula account id to the
 * reclassified account ids it uses. Both maps are the constructor's references, returned unchanged
 * by the getters.
 */
package kd.fi.gl.acctv2.service.impl;

import java.util.Map;
import java.util.Set;

/**
 * 计算引用拆分核算项目的科目服务返回结果
 */
public class AcctReClassServiceResult {
    private Map<Long, AcctReClassStyle> reClassAcctIdToAssistStyleMap;
    private Map<Long, Set<Long>> formulaAcctToReClassAcctIdsMap;

    public AcctReClassServiceResult(Map<Long, AcctReClassStyle> reClassAcctIdToAssistStyleMap,
            Map<Long, Set<Long>> formulaAcctToReClassAcctIdsMap) {
        this.reClassAcctIdToAssistStyleMap = reClassAcctIdToAssistStyleMap;
        this.formulaAcctToReClassAcctIdsMap = formulaAcctToReClassAcctIdsMap;

    }

    /**
     * getStyle yields 1, 2 or 3 for ONE, TWO and THREE.
     */
    public enum AcctReClassStyle {
        ONE(1), TWO(2), THREE(3);

        private int style;

        private AcctReClassStyle(int style) {
            this.style = style;
        }

        public int getStyle() {
            return this.style;
        }
    }

    public Map<Long, AcctReClassStyle> getReClassAcctIdToAssistStyleMap() {
        return reClassAcctIdToAssistStyleMap;
    }

    public Map<Long, Set<Long>> getFormulaAcctToReClassAcctIdsMap() {
        return formulaAcctToReClassAcctIdsMap;
    }

}
