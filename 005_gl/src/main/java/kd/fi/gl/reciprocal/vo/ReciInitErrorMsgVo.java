/*
 * Holds the data behind one error message: the account display text, the currency id, the assist
 * group id and a list of assist value ids, each with a plain getter and setter. Implementing
 * Serializable lets instances be serialized.
 */
package kd.fi.gl.reciprocal.vo;

import java.io.Serializable;
import java.util.List;

public class ReciInitErrorMsgVo implements Serializable {

    /**
     * 科目显示文本
     */
    private String accountShow;
    /**
     * 币别Id
     */
    private Long currencyId;
    /**
     * 核算维度id
     */
    private Long assgrpId;
    /**
     * 辅助维度值Id
     */
    private List<Long> comAssistIds;

    public String getAccountShow() {
        return accountShow;
    }

    public void setAccountShow(String accountShow) {
        this.accountShow = accountShow;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it show in this object.
     */
    public List<Long> getComAssistIds() {
        return comAssistIds;
    }

    public void setComAssistIds(List<Long> comAssistIds) {
        this.comAssistIds = comAssistIds;
    }

}
