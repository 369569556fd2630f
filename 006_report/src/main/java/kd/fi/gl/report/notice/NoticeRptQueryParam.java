/*
 * Parses a notice report's ReportQueryParam into typed fields once, in the constructor, and
 * exposes them through getters. Missing query parameters, filter, organization or currency raise a
 * GLException. Table-head filters are narrowed by the type given at construction, which keeps
 * either the sender-side or the receiver-side conditions.
 */
package kd.fi.gl.report.notice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;

/**
 * Values are only set in the constructor; no setters exist, so each instance reflects the filter
 * at creation time.
 */
public class NoticeRptQueryParam {

    /** 通知单审核类别默认值 */
    private static final String ZERO = "0";
    /** 过滤字段，通知单审核类别： checktype */
    private static final String FILTER_KEY_CHECKTYPE = "checktype";
    /** 过滤字段，反审核通知单：includecheckout */
    private static final String FILTER_KEY_INCLUDECHECKOUT = "includecheckout";
    /** 过滤字段，审核状态： status */
    private static final String FILTER_KEY_STATUS = "status";
    /** 过滤字段，核算组织：org。 */
    private static final String FILTER_KEY_ORG = "org";
    /** 过滤字段，核算组织：oporg。 */
    private static final String FILTER_KEY_OP_ORG = "oporg";
    /** 过滤字段，币种：currencyfield。 */
    private static final String FILTER_KEY_CURRENCY = "currencyfield";

    /** 过滤字段，开始日期：startdate。 */
    private static final String START_DATE = "startdate";
    /** 过滤字段，截止日期：enddate。 */
    private static final String END_DATE = "enddate";

    /** 当前使用基础列表报表的服务对应页面的id */
    private String formId;
    /** 标准查询参数，获取配置的过滤条件、排序信息等  */
    private ReportQueryParam param;
    /** 过滤信息 */
    private FilterInfo filterInfo;
    /** 核算组织 */
    private Long orgId;
    /** 委托组织 Ids */
    private List<Long> opOrgIds;
    /** 币种 */
    private Long currencyId;
    /** 审核状态 */
    private String checkStatus;
    /** 是否包含反审核通知单 */
    private Boolean includeCheckOutNotices;
    /**
     * 通知单审核类别，未设置时为 0
     */
    private String noticeCheckType;

    /** 起始日期 */
    private Date startDate;

    /** 截止日期 */
    private Date endDate;

    /** 过滤条件 */
    private List<FilterItemInfo> tableHeadFilters;

    /** 排序规则 */
    private String sortInfo;
    /** 查询类型，决定保留哪些表头过滤条件 */
    private String type;

    public String getFormId() {
        return formId;
    }

    /**
     * 解析封装查询参数
     *
     * @param param 封装后的查询参数
     */
    protected NoticeRptQueryParam (ReportQueryParam param, String formId, String type) {
        // The same message key is used both here and for a missing filter below.
        if (null == param) {
            throw new GLException(GLErrorCode.common,
                    new Object[]{ResManager.loadKDString("通知单查询过滤条件不存在。", "NoticeRptQueryParam_0", "fi-gl-report")});
        }
        this.type = type;
        this.formId = formId;
        // A missing sort spec becomes an empty string, so callers never get null from getSortInfo.
        this.sortInfo = param.getSortInfo() == null ? "" : param.getSortInfo();
        this.param = param;
        this.filterInfo = param.getFilter();

        // The filter must be assigned and checked before setTableHeadFiltersByType runs, since
        // that method reads filterInfo. type is assigned first for the same reason.
        if (null == this.filterInfo) {
            throw new GLException(GLErrorCode.common,
                    new Object[]{ResManager.loadKDString("通知单查询过滤条件不存在。", "NoticeRptQueryParam_0", "fi-gl-report")});
        }

        // 根据类型确定表头过滤条件的范围
        setTableHeadFiltersByType();

        // 核算组织
        DynamicObject orgDyn = this.filterInfo.getDynamicObject(FILTER_KEY_ORG);
        if (null == orgDyn) {
            throw new GLException(GLErrorCode.common,
                    new Object[]{ResManager.loadKDString("通知单查询过滤条中，核算组织不存在。", "NoticeRptQueryParam_1", "fi-gl-report")});
        }
        // The organization is mandatory, unlike the entrusting organizations below.
        this.orgId = orgDyn.getLong("id");
        // 委托核算组织
        DynamicObjectCollection opOrgDyn = this.filterInfo.getDynamicObjectCollection(FILTER_KEY_OP_ORG);
        // Without an oporg collection in the filter, opOrgIds stays null rather than an empty
        // list.
        if (null != opOrgDyn) {
            this.opOrgIds = new ArrayList<>(8);
            this.opOrgIds.addAll(opOrgDyn.stream().map(x -> x.getLong("id")).collect(Collectors.toList()));
        }
        // 币种
        DynamicObject currencyDyn = this.filterInfo.getDynamicObject(FILTER_KEY_CURRENCY);
        if (null == currencyDyn) {
            throw new GLException(GLErrorCode.common,
                    new Object[]{ResManager.loadKDString("通知单查询过滤条中，币种不存在。", "NoticeRptQueryParam_2", "fi-gl-report")});
        }

        // 通知单审核类别
        noticeCheckType =  this.filterInfo.containProp(FILTER_KEY_CHECKTYPE) ? this.filterInfo.getString(FILTER_KEY_CHECKTYPE) : ZERO;
        // A checktype property missing from the filter gives a check type of "0" in the preceding
        // assignment.
        this.currencyId = currencyDyn.getLong("id");
        // 审核状态
        this.checkStatus = this.filterInfo.getString(FILTER_KEY_STATUS);
        // 是否包含反审核通知单
        this.includeCheckOutNotices = this.filterInfo.getBoolean(FILTER_KEY_INCLUDECHECKOUT);
        // Dates are read as given, with no null or ordering check between start and end.
        this.startDate = this.filterInfo.getDate(START_DATE);
        this.endDate = this.filterInfo.getDate(END_DATE);
    }

    /**
     * 根据不同的type 来查询特定范围内的数据
     */
    private void setTableHeadFiltersByType() {
        // The head filters are copied into a new list, so the removals below do not touch the list
        // held by filterInfo.
        this.tableHeadFilters = new ArrayList<>(this.filterInfo.getTableHeadFilterItems());
        // type must be non-null. For "0", a senddate item is dropped and sendorg is kept.
        // receiveorg is dropped, and other receive-prefixed items are kept.
        if (type.equals("0")) {
            tableHeadFilters.removeIf(x -> (!x.getPropName().equals("sendorg") && x.getPropName().startsWith("send")) || x.getPropName().equals("receiveorg"));
        } else {
            // Any type other than "0" mirrors the rule. A receivedate item is dropped and
            // receiveorg is kept. sendorg is dropped, and other send-prefixed items are kept.
            tableHeadFilters.removeIf(x -> (!x.getPropName().equals("receiveorg") && x.getPropName().startsWith("receive")) || x.getPropName().equals("sendorg"));
        }
    }

    /**
     * 获取标准查询参数
     *
     * @return
     */
    protected ReportQueryParam getParam() {
        return param;
    }

    /**
     * 查询条件信息
     *
     * @return
     */
    protected FilterInfo getFilterInfo() {
        return filterInfo;
    }

    /**
     * 核算组织
     *
     * @return
     */
    protected Long getOrgId() {
        return orgId;
    }

    /**
     * 委托核算组织
     *
     * @return
     */
    protected List<Long> getOpOrgIds() {
        // May return null when the filter had no oporg collection.
        return opOrgIds;
    }

    /**
     * 币种
     *
     * @return
     */
    protected Long getCurrencyId() {
        return currencyId;
    }

    /**
     * 审核状态
     *
     * @return
     */
    protected String getCheckStatus() {
        return checkStatus;
    }

    /**
     * 是否包含反审核
     *
     * @return
     */
    protected Boolean getIncludeCheckOutNotices() {
        return includeCheckOutNotices;
    }

    /**
     * 通知单审核类别
     *
     * @return
     */
    protected String getNoticeCheckType() {
        return noticeCheckType;
    }

    /**
     * @return the startDate
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * @return the endDate
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Returns the stored list itself, so changes by a caller affect this instance.
     */
    public List<FilterItemInfo> getTableHeadFilters() {
        return this.tableHeadFilters;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public String getType() {
        return type;
    }
}
