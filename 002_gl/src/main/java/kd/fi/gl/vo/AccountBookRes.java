package kd.fi.gl.vo;

import java.io.Serializable;

/**
 * 财务系统账簿信息 (json bean of the book query micro-service): the organization, book type, current,
 * start period and period type of a book, and whether it has finished initialization ("1" / "0").
 * The book type is null for apps without one.
 */
public class AccountBookRes implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The fields are boxed, so a field missing from the json stays null rather than 0.
     */
    private Long orgId;
    private Long bookTypeId;
    private Long currentPeriodId;
    private Long startPeriodId;
    private Long periodTypeId;
    /**
     * This is text ("1" / "0"), not a boolean, and can be null; compare it with equals.
     */
    private String isEndInit;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getCurrentPeriodId() {
        return currentPeriodId;
    }

    public void setCurrentPeriodId(Long currentPeriodId) {
        this.currentPeriodId = currentPeriodId;
    }

    public Long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(Long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public String getIsEndInit() {
        return isEndInit;
    }

    public void setIsEndInit(String isEndInit) {
        this.isEndInit = isEndInit;
    }
}
