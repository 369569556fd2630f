/*
 * Serializable value holder for a book whose period has been closed: the accounting organisation's
 * id and number plus the book type id, filled through plain setters after the no-argument
 * constructor.
 */
package kd.fi.gl.business.vo.closeperiod;

import java.io.Serializable;

/**
 * 已经结账账簿的相关信息
 */
public class ClosePeriodBookVO implements Serializable {

    private static final long serialVersionUID = 7322445836170961202L;

    // 核算组织
    private long orgId;

    // 核算组织编码
    private String orgNumber;

    // 账簿类型
    private long bookTypeId;

    /**
     * Leaves both ids at 0 and the number null until the setters run.
     */
    public ClosePeriodBookVO() {

    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }
}
