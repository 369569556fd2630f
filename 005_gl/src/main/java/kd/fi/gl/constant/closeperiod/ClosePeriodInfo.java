/*
 * Serializable carrier for one period-close request: which app, form and field names to act on,
 * the current and target period ids, book type, organization ids or organization-plus-book-type
 * pairs, the page and request ids, and the serialized front-end context. Callers fill it through
 * setters. The string-name setters trim their argument, so passing null to them throws
 * NullPointerException. copy() gives each copy its own org lists, so adding or removing ids in a
 * copy's lists leaves the original unchanged, while every other field is shared by reference.
 */
package kd.fi.gl.constant.closeperiod;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClosePeriodInfo implements Serializable {

	/**
	 * Fixed version id; changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

    private String bizapp;
    private String formId;
    private String typeFieldName;
    private String orgFieldName;
    private Object awaitPeriodId;//待反结账期间id
    private Object booktype; //账簿类型
    /**
     * Organization ids the request covers; copy() turns a null list into an empty one.
     */
    private List<Long> orgs;
    private String pageId; //前端当前sessionId
    @Deprecated
    private Object closeitemPK;//结账项目（月、季、年）
    private Object curPeriodId;//当前期间
    /**
     * 前端上下文序列化为字符串，如维度树、筛选方案等
     */
    private String requestContextStr;
    /**
     * 前端传递的实体号，用于校验
     */
    @Deprecated
    private String pageFormId;
    /**
     * 并发结账List<String>: String,财务组织+账簿类型
     */
    private List<String> orgAndBookType;

    private String requestId;

    public String getRequestContextStr() {
        return requestContextStr;
    }

    public void setRequestContextStr(String requestContextStr) {
        this.requestContextStr = requestContextStr;
    }

    public Object getAwaitPeriodId() {
        return awaitPeriodId;
    }

    public void setAwaitPeriodId(Object awaitPeriodId) {
        this.awaitPeriodId = awaitPeriodId;
    }

    public Object getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(Object curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public Object getCloseitemPK() {
        return closeitemPK;
    }

    public void setCloseitemPK(Object closeitemPK) {
        this.closeitemPK = closeitemPK;
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * Unlike setRequestId or setPageFormId, the value is trimmed, e.g. " abc " is stored as "abc";
     * a null argument throws NullPointerException.
     */
    public void setPageId(String pageId) {
        this.pageId = pageId.trim();
    }


    public String getBizapp() {
        return bizapp;
    }


    public void setBizapp(String bizapp) {
        this.bizapp = bizapp.trim();
    }


    public String getFormId() {
        return formId;
    }


    public void setFormId(String formId) {
        this.formId = formId.trim();
    }


    public String getTypeFieldName() {
        return typeFieldName;
    }


    public void setTypeFieldName(String typeFieldName) {
        this.typeFieldName = typeFieldName.trim();
    }


    public String getOrgFieldName() {
        return orgFieldName;
    }


    public void setOrgFieldName(String orgFieldName) {
        this.orgFieldName = orgFieldName.trim();
    }


    public Object getBooktype() {
        return booktype;
    }


    public void setBooktype(Object booktype) {
        this.booktype = booktype;
    }


    public List<Long> getOrgs() {
        return orgs;
    }


    public void setOrgs(List<Long> orgs) {
        this.orgs = orgs;
    }

	public String getPageFormId() {
		return pageFormId;
	}

	/**
	 * No trimming here, unlike setPageId and the field-name setters, so surrounding spaces are
	 * kept.
	 */
	public void setPageFormId(String pageFormId) {
		this.pageFormId = pageFormId;
	}

    public List<String> getOrgAndBookType() {
        return orgAndBookType;
    }

    public void setOrgAndBookType(List<String> orgAndBookType) {
        this.orgAndBookType = orgAndBookType;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Builds a new instance field by field; the two lists are copied into fresh ArrayLists, while
     * Object and String fields refer to the same values as this instance.
     */
    public ClosePeriodInfo copy() {
        ClosePeriodInfo closePeriodInfo = new ClosePeriodInfo();
        closePeriodInfo.bizapp = this.bizapp;
        closePeriodInfo.formId = this.formId;
        closePeriodInfo.typeFieldName = this.typeFieldName;
        closePeriodInfo.orgFieldName = this.orgFieldName;
        closePeriodInfo.awaitPeriodId = this.awaitPeriodId;
        closePeriodInfo.booktype = this.booktype;
        // A null source list becomes an empty list, so a copy never has null orgs even when the
        // original does; code testing orgs == null gets a different answer on the copy.
        closePeriodInfo.orgs = this.orgs == null ? new ArrayList<>() : new ArrayList<>(this.orgs);
        closePeriodInfo.pageId = this.pageId;
        closePeriodInfo.closeitemPK = this.closeitemPK;
        closePeriodInfo.curPeriodId = this.curPeriodId;
        closePeriodInfo.requestContextStr = this.requestContextStr;
        closePeriodInfo.pageFormId = this.pageFormId;
        // Same null-to-empty rule as orgs, applied to the organization-plus-book-type strings.
        closePeriodInfo.orgAndBookType = this.orgAndBookType == null ? new ArrayList<>() : new ArrayList<>(this.orgAndBookType);
        closePeriodInfo.requestId = this.requestId;
        return closePeriodInfo;
    }
}
