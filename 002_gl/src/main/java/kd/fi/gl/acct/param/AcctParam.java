/*
 * Carries two sets side by side, detail account numbers and AssistWrap assist items. The
 * constructor stores the given sets by reference, and the getters return those same sets.
 */
package kd.fi.gl.acct.param;

import java.util.Set;

import kd.fi.gl.acct.buildparam.AssistWrap;

public class AcctParam {
    /** 辅助核算信息 */
    private Set<AssistWrap> detailAssistSet;
    /** 科目编码 */
    private Set<String> detailAccountNumberSet;

    /**
     * Either argument may be null. The constructor stores it unchanged and does not copy it.
     */
    public AcctParam(Set<String> detailAccountNumberSet, Set<AssistWrap> detailAssistSet) {
        super();
        this.detailAccountNumberSet = detailAccountNumberSet;
        this.detailAssistSet = detailAssistSet;
    }

    public Set<String> getDetailAccountNumberSet() {
        return detailAccountNumberSet;
    }

    public Set<AssistWrap> getDetailAssistSet() {
        return detailAssistSet;
    }

}
