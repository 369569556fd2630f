/*
 * Static helpers that open drill-through views from voucher data: a subledger report, a
 * subsidiary-ledger report, a voucher bill in edit or view mode, print settings and a list of
 * default dimension values. Other helpers collect voucher ids from report rows, copy related
 * accounting-dimension values inside a flex field, look up accounting periods and check voucher
 * entry counts against limits. The drill-through methods build a FilterInfo or show parameter from
 * the voucher and pass it to showForm or IFormView.showForm. Dimension propagation runs
 * setAssgrpByRelation, then getFlexField and getFlexToEntity (each memoised as JSON in the page
 * cache), then getAssgrpValByRelation, which may call existsValInAssgrpFilter to remove values
 * before they are written to the flex model. getPeriodId memoises period lookups per thread, and
 * the two threshold checks add up per-voucher values from the voucher DAO and compare the sum with
 * business parameters.
 */
package kd.fi.gl.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportRowSet;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.service.budgetaccounting.dao.VoucherDaoImpl;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;

public class VoucherUtil {
    /**
     * Key under which getPeriodId keeps its map from date_periodType to period in ThreadCache, so
     * repeated lookups on the same thread skip the query.
     */
    private final static String CUR_DATE_PERIOD_CACHE = "cur_date_period_cache";
    /**
     * No-op customisation passed by the overloads that take no Consumer, so those calls reach the
     * main hyperVoucher with a non-null action that changes nothing.
     */
    private static final Consumer<BillShowParameter> EMPTY_CONSUMER = param -> {};

    /**
     * 常量值，用于本地动态属性缓存
     */
    private static final String FLEXFIELDCACHE = "local-flexfield-cache";
    /**
     * 用于缓存核算维度与实体的映射关系
     */
    private static final String FlexEntityCahcheKey = "flex-entity-key";

    /**
     * @param voucher 通过分录行拼好的凭证
     * @param acctId   当前分录的科目Id
     * @param curId  当前分录的币别Id
     * @param view 放弹出的业务子账View
     */
    public static void hyperSublidger(DynamicObject voucher, long acctId, long curId, IFormView view,
                                    Long accountTableId) {
        // With no account there is nothing to drill into, so no report opens.
        if (acctId == 0L) {
            return;
        }
        DynamicObject book = voucher.getDynamicObject("book");
        FilterInfo filter = new FilterInfo();
        long orgID = voucher.getLong("org_id");

        // The orgs filter item takes a collection, so the voucher's organisation is reloaded by id
        // using the type of the voucher's org field and wrapped as the only element.
        DynamicObjectType orgType = voucher.getDynamicObject("org").getDynamicObjectType();
        DynamicObjectCollection orgDyos = new DynamicObjectCollection(orgType, null,
            Collections.singletonList(
                BusinessDataServiceHelper.load(new Object[] { orgID }, orgType)[0]));
        filter.addFilterItem("orgs", orgDyos);
        filter.addFilterItem("orgview", null);
        filter.addFilterItem("searchtype", "1");
        filter.addFilterItem("book", book.getPkValue());
        filter.addFilterItem("booktype", voucher.getLong("booktype_id"));
        filter.addFilterItem("periodtype", book.getLong("periodtype.id"));
        // The voucher's own period is used as both start and end period, so the report covers
        // exactly that one period.
        filter.addFilterItem("startperiod", voucher.get("period"));
        filter.addFilterItem("endperiod", voucher.get("period"));
        // A zero currency id ends the method here, after part of the filter is built, so no report
        // is shown.
        if (curId == 0L) {
            return;
        }
        filter.addFilterItem("currency", curId);
        filter.addFilterItem("accounttable", accountTableId);
        // The account level is read from the cached account record and sent as accountlevel
        // together with the account id.
        DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(acctId, "bd_accountview",
            "level");
        filter.addFilterItem("accountlevel", acct.getInt("level"));
        filter.addFilterItem("showleafaccount", true);
        filter.addFilterItem("account", acctId);
        ReportShowParameter report = new ReportShowParameter();
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        report.setQueryParam(queryParam);

        // Opens the subledger report in a new main tab with no close callback.
        showForm("gl_rpt_subledger", ShowType.MainNewTabPage, report, null, view);
    }

    /**
     * @param voucher   传过来的凭证
     * @param acctId   当前分录的科目Id
     * @param curId       当前分录的币别Id
     * @param assgrp    核算维度
     * @param  qty     数量
     * @param view    弹出辅助明细账的View
     */
    public static void hyperSubsidiaryledger(DynamicObject voucher, long acctId, long curId,
                                           DynamicObject assgrp, BigDecimal qty, IFormView view, Long accountTableId) {
        if (acctId == 0L) {
            // 科目为空，则不进行联查
            return;
        }
        //主版本的科目
        QFilter idFilter = new QFilter("id", "=", acctId);
        // The entry's account may be an older version; its masterid links all versions of the same
        // account and is used in the query below.
        DynamicObject masterActDyn = QueryServiceHelper.queryOne("bd_accountview","masterid",idFilter.toArray());
        DynamicObject period = voucher.getDynamicObject("period");
        Date endDate = period.getDate("enddate");
        // Looks for the enabled version of the same master account whose validity range covers the
        // voucher period's end date, limited by the org and account-table data filter. Example: if
        // one version covers the first half of the year and another the second, and the period
        // ends in the second half, the second version's id replaces acctId.
        kd.fi.bd.util.QFBuilder qfBuilder = new kd.fi.bd.util.QFBuilder();
        qfBuilder.add("enable", "=", Boolean.TRUE);
        qfBuilder.add("masterid", "=", masterActDyn.getLong("masterid"));
        qfBuilder.add("startdate", "<=", endDate);
        qfBuilder.add("enddate", ">=", endDate);
        qfBuilder.add(kd.fi.bd.util.AccountUtils.getAccountDataFilter(voucher.getLong("org_id"), accountTableId));
        Optional<DynamicObject> latestVersionAccount = Optional.ofNullable(QueryServiceHelper.queryOne("bd_accountview","id",qfBuilder.toArray()));
        // When no such version is found, the incoming acctId is kept.
        acctId = latestVersionAccount.isPresent() ? latestVersionAccount.get().getLong("id") : acctId;
        // The dimension check comes after the version lookup, so those queries still run when the
        // report is refused here.
        if (assgrp == null) {
            view.showTipNotification(ResManager
                .loadKDString("\u6838\u7b97\u7ef4\u5ea6\u4e3a\u7a7a\uff0c\u4e0d\u652f\u6301\u8054\u67e5\u8f85\u52a9\u660e\u7ec6\u8d26\u3002", "VoucherUtil_0", "fi-gl-formplugin"));
            return;
        }

        ReportShowParameter report = new ReportShowParameter();
        DynamicObject book = voucher.getDynamicObject("book");
        FilterInfo filter = new FilterInfo();

        filter.addFilterItem("org", voucher.getLong("org_id"));
        // Unlike hyperSublidger, this report gets the book object and the period object, and a
        // single org id rather than an org collection.
        filter.addFilterItem("book", book);
        filter.addFilterItem("periodtype", book.getLong("periodtype.id"));
        filter.addFilterItem("booktype", voucher.getLong("booktype_id"));
        filter.addFilterItem("startperiod", voucher.getDynamicObject("period"));
        filter.addFilterItem("endperiod", voucher.getDynamicObject("period"));
        filter.addFilterItem("currency", curId);
        filter.addFilterItem("accounttable", accountTableId);
        filter.addFilterItem("account", acctId);
        DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(acctId, "bd_accountview",
            "level");
        filter.addFilterItem("accountlevel", acct.getInt("level"));

        // Quantity columns are requested only for a nonzero quantity; qty must not be null because
        // compareTo is called with it.
        if (BigDecimal.ZERO.compareTo(qty) != 0) {
            filter.addFilterItem("showqty", true);
        }

        // Dimension filters are added to the list FilterInfo already holds, and that list is set
        // back after the loop.
        List<FilterItemInfo> flexFilter = filter.getFlexFilterItems();
        String s = assgrp.getString("value");
        // The assgrp value is a JSON object that maps each dimension flexfield code to its value;
        // for example {f1: 100} becomes one flex filter item f1 in {100}.
        JSONObject valueJson = JSONObject.parseObject(s);
        valueJson.keySet();
        Set<Map.Entry<String, Object>> entries = valueJson.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            String k = entry.getKey();
            // Each flexfield code must match exactly one dimension type. If none matches, a tip is
            // shown and the whole drill-through stops. If several match, a KDBizException that
            // names the code is thrown.
            QFilter q = new QFilter("flexfield", "=", k);
            Map<Object, DynamicObject> asstacttypes = BusinessDataServiceHelper
                .loadFromCache("bd_asstacttype", "number,valuetype,valuesource,assistanttype",
                    new QFilter[] { q });
            if (asstacttypes.isEmpty()) {
                view.showTipNotification(ResManager
                    .loadKDString("\u6838\u7b97\u7ef4\u5ea6\u6570\u636e\u4e0d\u5b58\u5728\u3002", "VoucherUtil_1", "fi-gl-formplugin"));
                return;
            }
            if (asstacttypes.size() > 1) {
                throw new KDBizException(
                    ResManager.loadKDString("\u6838\u7b97\u7ef4\u5ea6\u6570\u636e\u5f02\u5e38\uff0cflexfield=%s\u91cd\u590d\u3002", "VoucherUtil_2", "fi-gl-formplugin", k));
            }
            // Each dimension gets an in filter that holds only its single value.
            HashSet<Object> vals = new HashSet<>();
            vals.add(entry.getValue());
            flexFilter.add(new FilterItemInfo(k, vals, "in"));
        }

        filter.setFlexFilterItems(flexFilter);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        report.setQueryParam(queryParam);

        // Opens the subsidiary-ledger report in a new main tab with no close callback.
        showForm("gl_rpt_subsidiaryledger", ShowType.MainNewTabPage, report, null, view);
    }

    /**
     * 显示表单。
     *
     * @param formId        表单id
     * @param showType      showType
     * @param param         表单参数
     * @param closeCallBack 关闭回调事件
     * @param origin        原始view
     */
    public static void showForm(String formId, ShowType showType,
                                FormShowParameter param, CloseCallBack closeCallBack, IFormView origin) {
        // The passed parameter is changed in place; a null callback leaves any callback already
        // set on it unchanged.
        param.setFormId(formId);
        param.getOpenStyle().setShowType(showType);
        if (null != closeCallBack) {
            param.setCloseCallBack(closeCallBack);
        }
        origin.showForm(param);
    }

    /**
     * 联查凭证。
     *
     * @param voucherId 凭证id
     * @param view      origin view
     */
    public static void hyperVoucher(long voucherId, IFormView view) {
        hyperVoucher(voucherId, view, EMPTY_CONSUMER);
    }

    /**
     * 联查凭证。
     *
     * @param voucherId  凭证id
     * @param view       origin view
     * @param customAction bill参数扩展对象
     */
    @SdkDeprecated
    public static void hyperVoucher(long voucherId, IFormView view, Consumer<BillShowParameter> customAction) {
        // Only the org is queried, because the main overload needs it for the permission check;
        // when the id matches no voucher, nothing opens and no tip is shown.
        DynamicObject voucherDyn = QueryServiceHelper.queryOne("gl_voucher", "org", new QFilterBuilder().addEqual("id", voucherId).toArray(new QFilter[0]));
        if (voucherDyn != null) {
            hyperVoucher(voucherDyn.getLong("org"), voucherId, view, customAction);
        }
    }

    /**
     * 联查凭证。
     *
     * @param orgId     凭证所属组织id
     * @param voucherId 凭证id
     * @param view      origin view
     */
    @SdkDeprecated
    public static void hyperVoucher(long orgId, long voucherId, IFormView view) {
        hyperVoucher(orgId, voucherId, view, EMPTY_CONSUMER);
    }

    /**
     * 联查凭证（支持凭证单据切换）
     *
     * @param orgId     凭证所属组织id
     * @param voucherId 凭证id
     * @param view      origin view
     * @param pkIds     联查的凭证所在的列表的所有单据id
     */
    public static void hyperVoucher(long orgId, long voucherId, IFormView view, List<Object> pkIds) {
        // The whole id list is serialised to JSON once and stored under navigation_billids in the
        // custom params of the bill show parameter.
        String ids = SerializationUtils.toJsonString(pkIds);
        hyperVoucher(orgId, voucherId, view, param -> param.getCustomParams().put("navigation_billids", ids));
    }

    /**
     * 联查凭证。
     *
     * @param orgId     凭证所属组织id
     * @param voucherId 凭证id
     * @param view      origin view
     * @param customAction      bill扩展参数消费者
     */
    public static void hyperVoucher(long orgId, long voucherId, IFormView view, Consumer<BillShowParameter> customAction) {
        // Existence is checked first, so a deleted voucher only produces a tip and no form opens.
        boolean isExists = QueryServiceHelper.exists("gl_voucher", voucherId);
        if (!isExists) {
            view.showTipNotification(ResManager.loadKDString("\u6570\u636e\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u5237\u65b0\u9875\u9762\u3002", "VoucherUtil_6", GLApp.instance.formpluginModule()));
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("gl_voucher");
        showParameter.setPkId(voucherId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        long userId = RequestContext.get().getCurrUserId();
        // Edit mode needs three checks to pass together: the functional permission on the
        // voucher's org (permResult 1), a data rule that matches this voucher id, and the modify
        // operation rule below; any failure opens the bill read-only.
        int permResult = PermissionServiceHelper.checkPermission(userId, "DIM_ORG",
            orgId, "83bfebc8000017ac", "gl_voucher", "4715a0df000000ac");
        PermissionService impl = ServiceFactory.getService(PermissionService.class);
        boolean hasPerm = impl.matchDataRule(userId, "83bfebc8000017ac", "gl_voucher",
            "4715a0df000000ac", new QFilter("id", "=", voucherId).toArray());
        boolean isModify = true;
        // A null operation-rule filter means no modify rule applies, so isModify stays true;
        // otherwise the voucher must satisfy the rule filter. Example: permResult 1 and a matching
        // data rule, but a rule filter that excludes this voucher, gives VIEW.
        QFilter filter = impl.getOperationRuleFilter("83bfebc8000017ac", "gl_voucher", "modify", 0L);
        if (null != filter) {
            QFilter fid = new QFilter("id", "=", voucherId);
            isModify = QueryServiceHelper.exists("gl_voucher", new QFilter[] { fid, filter });
        }
        if (permResult == 1 && isModify && hasPerm) {
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            showParameter.setStatus(OperationStatus.VIEW);
        }
        // The custom action runs after the status is set, so it can override the status or add
        // custom params before the form opens.
        if (customAction != null) {
            customAction.accept(showParameter);
        }
        view.showForm(showParameter);
    }

    /**
     * this method is deprecated for the reason:、 pagination
     * 要避免使用该方法，可能导致页面oom
     * 改用 {@link #getVoucherIdList(IReportListModel, String, int)}
     * e.g. VoucherUtil.getVoucherIdList(reportModel, "voucherid", rowIndex)
     * @param reportModel
     *            报表结果模型key
     * @param idColumnNumber
     *            凭证Id字段key
     * @return 凭证Id集合
     */
    @Deprecated
    public static List<Object> getVoucherIdList(final IReportListModel reportModel, final String idColumnNumber) {
        // Reads every row of the report result in one call, so memory grows with report size. A
        // HashSet removes duplicates, so the returned list does not keep row order.
        final AbstractReportListModel listModel = (AbstractReportListModel)reportModel;
        final int rowCount = listModel.getRowCount();
        final ReportRowSet rowSet = listModel.getReportTaskResult().getData(0, rowCount);
        final Set<Object> idset = new HashSet<>(rowCount);
        while (rowSet.next()) {
            Object obj = rowSet.getObject(idColumnNumber);
            // Null ids and the string values "0" and empty are skipped as carrying no voucher.
            if(obj == null || "0".equals(obj) || ("").equals(obj)) {
                continue;
            }
            idset.add(obj);
        }
        return new ArrayList<Object>(idset);
    }


    /**
     * 获取凭证主键集合
     *
     * 分页获取当前选中行附近数据[curIndex-50, curIndex+50]
     *
     * @param reportModel 报表查询分录模型
     * @param idColumnNumber  报表查询结果集中凭证id字段编码
     * @param curIndex 当前选中的行 rowIndex
     * @return
     */
    public static List<Object> getVoucherIdList(final IReportListModel reportModel, final String idColumnNumber, final int curIndex) {

        final AbstractReportListModel listModel = (AbstractReportListModel)reportModel;
        final int rowCount = listModel.getRowCount();
        //计算分页查询的起始行与记录数
        final int start = curIndex > 50 ? curIndex - 50 : 0;
        final int end = (rowCount > curIndex + 50) ? curIndex + 50 :  rowCount;
        final int limit = end - start;
        final ReportRowSet rowSet = listModel.getReportTaskResult().getData(start, limit);
        final List<Object> ids = new ArrayList<>(limit);
        while (rowSet.next()) {
            final Object obj = rowSet.getObject(idColumnNumber);
            if(obj == null || "0".equals(obj) || ("").equals(obj)) {
                continue;
            }
            // Duplicates are dropped with a linear contains check, which keeps first-seen row
            // order; the page holds at most about 100 rows, so the scan stays short.
            if (ids.contains(obj)) {
                continue;
            }
            ids.add(obj);
        }
        return ids;
    }

    /**
     * 显示打印设置界面，分开单据界面和列表界面的打印设置
     *
     * @param view
     */
    public static void showPrintSetting(final IFormView view) {
        // type ends up as the simple interface name for the kind of view (IListView, IReportView
        // or IFormView) and is sent with the form id as custom params.
        Object type = "";
        String formId = view.getFormShowParameter().getFormId();
        // For a list, the form id sent is the bill form id from the list parameter, not the list
        // form's own id.
        if (view instanceof IListView) {
            final ListShowParameter listParam = (ListShowParameter)view.getFormShowParameter();
            formId = listParam.getBillFormId();
            type = IListView.class.getSimpleName();
        } else if (view instanceof IReportView) {
            type = IReportView.class.getSimpleName();
        } else {
            type = IFormView.class.getSimpleName();
        }
        final FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        //开启增强打印参数调用不同打印页面
        boolean isEnhancedPrintEnable = BillParamUtil.getBooleanValue("83bfebc8000017ac",
                "fi.gl.voucher.enhanced.print.enable", false);
        if (isEnhancedPrintEnable) {
            param.setFormId("gl_printsetting_vc");
        } else {
            param.setFormId("gl_printsetting");
        }
        param.setCustomParam("formid", formId);
        param.setCustomParam("formtype", type);
        view.showForm(param);
    }

    /**
     * Opens a modal multi-select list of default dimension values scoped by the current org, the
     * book's account table and the book, and stops with a tip when the org or account table is
     * missing.
     */
    public static void showAssgrpDefVal(IDataModel model, IFormView view) {
        ListShowParameter list = new ListShowParameter();
        list.setLookUp(Boolean.FALSE);
        list.setBillFormId("gl_assgrpdefval");
        list.setFormId("gl_assgrpdefvallist");
        list.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("600px");
        list.getOpenStyle().setInlineStyleCss(css);
        list.setMultiSelect(Boolean.TRUE);
        list.setShowTitle(Boolean.FALSE);
        list.setHasRight(Boolean.TRUE);

        // org_id and book_id are cast to Long and unboxed, so the model must hold non-null values.
        Long orgid = (Long)model.getValue("org_id");
        if (orgid <= 0L) {
            view.showTipNotification(ResManager
                .loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "VoucherUtil_4", "fi-gl-formplugin"));
            return;
        }
        Long bookid = (Long)model.getValue("book_id");
        // The account table stays 0 when the book id is not positive, the book cannot be loaded or
        // it has no account table; each case ends in the tip below.
        Long accounttableid = 0L;
        if (bookid > 0L) {
            DynamicObject accountbook = BusinessDataServiceHelper
                .loadSingle(bookid, "gl_accountbook", "accounttable");
            if (accountbook != null) {
                DynamicObject accounttable = accountbook.getDynamicObject("accounttable");
                if (accounttable != null) {
                    accounttableid = accounttable.getLong("id");
                }
            }
        }
        if (accounttableid <= 0L) {
            view.showTipNotification(ResManager
                .loadKDString("\u8bf7\u8bbe\u7f6e\u201c\u79d1\u76ee\u8868\u201d\u3002", "VoucherUtil_5", "fi-gl-formplugin"));
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("org", orgid);
        params.put("accounttable", accounttableid);
        params.put("book", bookid);
        list.setCustomParams(params);

        view.showForm(list);
    }

    /**
     * 根据关联关系联动设置核算维度
     *
     * @param plugin   单据插件
     * @param fromflex 需要获取关联核算维度的核算维度标识简码
     * @param fromval  需要获取关联核算维度的核算维度的值
     * @param key      需要获取关联核算维度的核算维度配置键值
     * @param model    分录模型
     */
    public static void setAssgrpByRelation(AbstractBillPlugIn plugin, String fromflex, Object fromval,
                                           String key, IDataModel model) {
        // Keys starting with $$mcfassgrp__ belong to the mcfassgrp flex control; all other keys
        // use assgrp.
        FlexEdit flexEdit = null;
        if (key.startsWith("$$mcfassgrp__")) {
            flexEdit = (FlexEdit)plugin.getControl("mcfassgrp");
        } else {
            flexEdit = (FlexEdit)plugin.getControl("assgrp");
        }
        Map<String, String> map = getFlexField(plugin.getPageCache());
        // When the source dimension refers to a bank account source (am_accountbank or
        // bd_accountbanks), the dimension that refers to bd_finorginfo is filled with the bank of
        // the selected account, read from am_accountbank by its id.
        final boolean isAB = isAccountBank(fromflex, map);
        //*****组织对应银行账户*****--------FlexItem存在关联
        if (isAB) {
            final String finorginfo = getFinorginfo(
                (FlexEntityType)flexEdit.getFlexModel().getDataEntityType(), map);
            if (null != finorginfo) {
                // fromval must be a DynamicObject here; a null value leaves the finorginfo
                // dimension as it is.
                final DynamicObject nv = (DynamicObject)fromval;
                if (null != nv) {
                    QFilter[] filters = { new QFilter("id", "=", nv.getLong("id")) };
                    final DynamicObject acctbank = QueryServiceHelper.queryOne("am_accountbank", "bank", filters);
                    flexEdit.getFlexModel().setValue(finorginfo, acctbank.getLong("bank"));
                }
            }
        }

        // 根据核算维度简码获取对应的实体
        final String entity = getFlexToEntity(fromflex, plugin.getPageCache());
        // Without a known referenced entity no related values are looked up; keys with neither
        // prefix are ignored here, although the bank step above has already run for them.
        if (entity != null) {
            // 表单数据绑定
            if (key.startsWith("$$mcfassgrp__")) {
                getAssgrpValByRelation(plugin, "mcfassgrp", fromflex, entity, fromval, model);
            } else if (key.startsWith("$$assgrp__")) {
                getAssgrpValByRelation(plugin, "assgrp", fromflex, entity, fromval, model);
            }
        }

    }

    /**
     * 从缓存中获取map
     *
     * @param cache 缓存对象
     * @return 动态属性和动态属性引用的实体
     */
    private static Map<String, String> getFlexField(IPageCache cache) {
        // The flexfield-to-valuesource map for the three bank and org value sources is built once
        // per page and stored as JSON; later calls deserialise it. Example: a dimension f3 whose
        // valuesource is am_accountbank gives the entry f3 to am_accountbank.
        String flexfield = cache.get(FLEXFIELDCACHE);
        if (flexfield == null) {
            Map<String, String> map = new HashMap<String, String>();
            List<String> source = new ArrayList<String>();
            source.add("bd_finorginfo");
            source.add("am_accountbank");
            source.add("bd_accountbanks");
            QFilter[] filter = { new QFilter("valuesource", "in", source) };
            DynamicObjectCollection col = QueryServiceHelper.query("bd_asstacttype",
                "flexfield,assistanttype,valuetype,valuesource", filter);
            for (DynamicObject obj : col) {
                map.put(obj.getString("flexfield"), obj.getString("valuesource"));
            }
            cache.put(FLEXFIELDCACHE, SerializationUtils.toJsonString(map));
            return map;
        } else {
            return SerializationUtils.fromJsonString(flexfield, Map.class);
        }
    }

    /**
     * 核算维度引用了资金会计核算体系
     *
     * @param flexfield String flexfil
     * @param map       map
     * @return
     */
    private static boolean isAccountBank(String flexfield, Map<String, String> map) {
        // True only when the flexfield is in the map and its source is am_accountbank or
        // bd_accountbanks.
        if (map.containsKey(flexfield)) {
            if (map.get(flexfield).equals("am_accountbank")
                || map.get(flexfield).equals("bd_accountbanks")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取 组织
     *
     * @param type
     * @return
     */
    private static String getFinorginfo(FlexEntityType type, Map<String, String> map) {
        DynamicPropertyCollection ps = (DynamicPropertyCollection)type.getProperties();
        String finorginfo = "bd_finorginfo";
        String flexfield = null;
        // Takes the first flexfield whose source is bd_finorginfo; with several such dimensions,
        // the map's iteration order decides which one is used.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue().equals(finorginfo)) {
                flexfield = entry.getKey();
                break;
            }
        }
        if (flexfield == null) {
            return null;
        }
        // The flex type property whose alias ends with that flexfield gives the property name used
        // with setValue; null means no property matched.
        for (IDataEntityProperty p : ps) {
            if (p.getAlias().endsWith(flexfield)) {
                return p.getName();
            }
        }
        return null;
    }

    /**
     * 根据核算维度获取引用的实体
     *
     * @param flexfield 核算维度简码
     * @param cache     页面缓存对象
     * @return 核算维度引用的实体
     */
    private static String getFlexToEntity(String flexfield, IPageCache cache) {
        // The page cache holds a JSON map from flexfield to entity that grows as new flexfields
        // are resolved. A flexfield that resolves to null is never stored, so it is looked up
        // again on every call.
        String cacheVal = cache.get(FlexEntityCahcheKey);
        if (cacheVal != null) {
            Map<String, String> map = SerializationUtils.fromJsonString(cacheVal, Map.class);
            if (map.get(flexfield) != null) {
                return map.get(flexfield);
            } else {
                String entityByFlex = getEntityByFlex(flexfield);
                if (entityByFlex != null) {
                    map.put(flexfield, entityByFlex);
                    cache.put(FlexEntityCahcheKey, SerializationUtils.toJsonString(map));
                    return entityByFlex;
                } else {
                    return null;
                }
            }
        } else {
            String entityByFlex = getEntityByFlex(flexfield);
            if (entityByFlex != null) {
                Map<String, String> map = new HashMap<String, String>();
                map.put(flexfield, entityByFlex);
                cache.put(FlexEntityCahcheKey, SerializationUtils.toJsonString(map));
                return entityByFlex;
            } else {
                return null;
            }
        }
    }

    /**
     * 根据核算维度简码获取引用的实体
     *
     * @param flexfield 核算维度简码
     * @return 核算维度引用的实体
     */
    private static String getEntityByFlex(String flexfield) {
        QFilter filters = new QFilter("flexfield", "=", flexfield);
        DynamicObject cacheType = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype",
                filters.toArray());
        if (cacheType != null) {
            String type = cacheType.getString("valuetype");
            // Value type 1 takes the number of the valuesource object, value type 2 maps to
            // bos_assistantdata_detail, and any other type or a missing dimension record gives
            // null.
            if ("1".equals(type)) {
                DynamicObject dynamicObject = cacheType.getDynamicObject("valuesource");
                return dynamicObject == null ? null : dynamicObject.getString("number");
            } else if ("2".equals(type)) {
                return "bos_assistantdata_detail";
            }
        }
        return null;
    }

    /**
     * 联动设置辅助的核算维度
     *
     * @param plugin
     *            核算维度插件
     * @param flexKey
     *            核算维度控件标识
     * @param fromFlex
     *            需要获取关联核算维度的核算维度标识简码
     * @param fromval
     *            需要获取关联核算维度的核算维度的值
     * @param model
     */
    private static void getAssgrpValByRelation(AbstractFormPlugin plugin, String flexKey,
                                               String fromFlex, String entity, Object fromval, IDataModel model) {
        // A null fromval means the source dimension was cleared, so related dimensions are cleared
        // instead of filled.
        boolean isClear = false;
        // 目前界面场景：只能全空或者一个有值，所以当空是清空
        if (null == fromval) {
            isClear = true;
        }
        final FlexEdit edit = (FlexEdit)plugin.getControl(flexKey);
        final IDataModel flexModel = edit.getFlexModel();
        DataEntityPropertyCollection properties = flexModel.getDataEntityType().getProperties();
        // 核算维度属性值动态属性命名规则：$$assgrp__{核算维度简码}_id
        String prefix = "$$" + flexKey + "__";
        String suffix = "_id";
        String fromFelxIdKey = prefix + fromFlex + suffix;
        // 目标核算维度数据
        Set<String> toflexs = new HashSet<>();
        for (IDataEntityProperty iDataEntityProperty : properties) {
            String name = iDataEntityProperty.getName();
            if (!name.startsWith(prefix) || !name.endsWith(suffix)) {
                continue;
            }
            // 排除 fromflex
            if (name.equals(fromFelxIdKey)) {
                continue;
            }
            Object value = flexModel.getValue(name);
            // The condition reduces to isClear together with an empty value: when clearing,
            // dimensions that are already empty are skipped; when filling, every other dimension
            // is collected.
            if (isClear && (AssgrpRelationUtil.isValNull(value) || !isClear)) {
                continue;
            }
            // 获取核算维度的值，核算维度属性简码
            String toflex = name.replace(prefix, "").replace(suffix, "");
            toflexs.add(toflex);
        }
        if (!toflexs.isEmpty()) {
            // Unboxing org_id needs a non-null value; with no positive org nothing changes.
            Long orgid = (Long)model.getValue("org_id");
            if (orgid <= 0L) {
                return;
            }
            // 清空操作
            if (isClear) {
                // Only target dimensions that have a relation to the source are cleared, addressed
                // as prefix plus code without the _id suffix.
                Map<String, String> relationMapByFromFlex = AssgrpRelationUtil
                    .getRelationMapByFromFlex(fromFlex, toflexs, orgid);
                for (String toflex : relationMapByFromFlex.keySet()) {
                    flexModel.setValue(prefix + toflex, null);
                }
            } else if (fromval instanceof DynamicObject) {
                // Related values are looked up by the primary key of the selected source value.
                // For the assgrp control, values that fail the account's dimension filters are
                // removed first, so only those values that pass are written.
                Object formValPk = ((DynamicObject)fromval).getPkValue();
                Map<String, Object> assgrpValByRelation = AssgrpRelationUtil
                    .getAssgrpValByRelation(fromFlex, toflexs, entity, formValPk, orgid);
                if ("assgrp".equals(flexKey)) {
                    existsValInAssgrpFilter(assgrpValByRelation, model);
                }
                for (Map.Entry<String, Object> flexToVal : assgrpValByRelation.entrySet()) {
                    flexModel.setValue(prefix + flexToVal.getKey(), flexToVal.getValue());
                }
            }
        }
    }

    /**
     * 判断核算维度值是否不存在于部分过滤算法中(对方科目保留过滤，银行账户保留过滤等)
     *
     * @param assgrpValByRelation
     *            关联核算维度数据
     * @param model
     *            界面模型
     */
    private static void existsValInAssgrpFilter(Map<String, Object> assgrpValByRelation, IDataModel model) {
        // org_id is read through toString, so it must be non-null.
        Long orgid = Long.valueOf(model.getValue("org_id").toString());
        if (orgid <= 0L) {
            return;
        }
        long accountid = 0;
        long accounttableid = 0;

        // For vouchers and template vouchers, the account table comes from the book and the
        // account from the current row of the entries entry; for other forms, the book is found by
        // org and book type, and the account is a header field.
        if (StringUtils.equals("gl_voucher", model.getDataEntityType().getName())
            || StringUtils.equals("gl_templatevoucher", model.getDataEntityType().getName())) {
            final long bookid = (Long)model.getValue("book_id");
            if (bookid > 0L) {
                AccountBookInfo accountBookInfo = new AccountBookInfo(bookid);
                accounttableid = accountBookInfo.getAccountTableId();
            }
            if (accounttableid > 0L) {
                // 当前行
                final int rowIndex = model.getEntryCurrentRowIndex("entries");
                accountid = (Long)model.getValue(Voucher.id_("account"), rowIndex);
            }

        } else {
            final long booktype = (Long)model.getValue("booktype_id");
            final AccountBookInfo accountBookInfo = new AccountBookInfo(orgid, booktype);
            accounttableid = accountBookInfo.getAccountTableId();
            if (accounttableid > 0L) {
                accountid = (Long)model.getValue(Voucher.id_("account"));
            }
        }
        // With no account or no account table, accountid stays 0 and the map is left unchanged.
        // Otherwise each relation value is kept only if checkAssgrpFilter accepts it for this org,
        // account table and account; removal goes through the iterator to avoid a
        // ConcurrentModificationException.
        if (accountid > 0L) {
            Iterator<Map.Entry<String, Object>> iterator = assgrpValByRelation.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> flexToVal = iterator.next();
                boolean exists = AssgrpFilterUtil.checkAssgrpFilter(orgid, accounttableid, accountid,
                    flexToVal.getKey(), flexToVal.getValue(), "id");
                if (!exists) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Finds the period of the given type whose begin and end dates enclose the date, cached per
     * thread under a key such as yyyy-MM-dd_7 for period type 7. Only the day is in the key, so
     * any time on the same day reuses the first result.
     */
    public static DynamicObject getPeriodId(Date date, Long periodType) {
        final SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
        final String dateStr = dt.format(date);
        StringBuilder sb = new StringBuilder(3);
        sb.append(dateStr);
        sb.append("_");
        sb.append(periodType);
        DynamicObject periodCache = null;
        Map<String, DynamicObject> periodCacheMap = (Map<String, DynamicObject>)ThreadCache.get(CUR_DATE_PERIOD_CACHE);
        if(periodCacheMap == null) {
            periodCacheMap = new HashMap<>(999);
        } else {
            periodCache = periodCacheMap.get(sb.toString());
        }
        // A period that is not found is stored as null, which counts as a miss, so the query runs
        // again on the next call.
        if(periodCache==null){
            final QFilter beginDateF = new QFilter("begindate", "<=", date);
            final QFilter endDateF = new QFilter("enddate", ">=", date);
            final QFilter typeF = new QFilter("periodtype", "=", periodType);
            periodCache = QueryServiceHelper.queryOne("bd_period",
                    "id,periodtype.id,periodyear,periodnumber,"
                            + "begindate,enddate,isadjustperiod,number,name" ,
                    new QFilter[] { typeF, beginDateF, endDateF });
            periodCacheMap.put(sb.toString(), periodCache);
            // The map is put back every time so that a newly created map is registered in the
            // thread cache.
            ThreadCache.put(CUR_DATE_PERIOD_CACHE, periodCacheMap);
        }
        return periodCache;
    }

    /**
     * 判断当前凭证的 suppstatus 是否为 b 或 c
     * @param model
     * @return
     */
    public static boolean isSuppAdjusted(IDataModel model) {
        // Any value other than b or c, including null, gives false.
        String suppstatus = (String)model.getValue("suppstatus");
        return suppstatus != null && (("b".equals(suppstatus) || ("c".equals(suppstatus))));
    }


    /**
     * 判断凭证是否超出阈值
     * @param voucherIds
     * @return
     */
    public static boolean isEntryCountExceedsThreshold(Collection<Object> voucherIds) {
        // A null or empty id collection never exceeds the limit.
        if (CollectionUtils.isEmpty(voucherIds)) {
            return false;
        }
        // 是否超出凭证分录行数
        String threshold = BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.voucher.async.threshold", "100000");
        // Every id must be a Long, or the cast throws ClassCastException. The per-voucher values
        // from getMaxSeqMap are added up and compared with the threshold parameter, default
        // 100000: three vouchers at 40000 each sum to 120000 and return true, while a sum of
        // exactly 100000 returns false.
        Collection<Long> castVoucherIds = CollectionUtils.collect(voucherIds, Long.class::cast);
        Collection<Long> entryCounts = VoucherDaoImpl.getInstance().getMaxSeqMap(castVoucherIds).values();
        return entryCounts.stream().mapToLong(Long::longValue).sum() > Long.parseLong(threshold);
    }

    /**
     * 复制凭证分录阈值控制
     *  启用阈值控制
     *  列表中只处理单个选定单据
     *  分录超出阈值提示信息
     * @param view
     * @param e
     */
    public static void copyLimit(IFormView view, final BeforeDoOperationEventArgs e){
        // 复制分录阈值控制
        if (!GLBillParamEnum.VOUCHER_COPY_LIMIT_ENABLE.getBooleanValue() || view == null) {
            // When limit control is disabled or there is no view, the operation goes on unchecked.
            return;
        }
        // 获取当前选定单据信息
        final ListSelectedRowCollection listSelectedBillRows = e.getListSelectedData().getBillListSelectedRowCollection();
        // 当前在列表且选定行数不等于1时
        if (view instanceof IListView && listSelectedBillRows.size() != 1) {
            // In a list, only a single selection is checked; zero or several selected rows let the
            // operation run without the limit.
            return;
        }
        // 获取当前操作单据id
        final Object voucherId = view instanceof IListView ? listSelectedBillRows.get(0).getPrimaryKeyValue() : view.getModel()
                .getValue("id");
        // From a bill, the id comes from the model's id field. Going over the copy limit cancels
        // the operation and shows a tip.
        if(isEntryCountExceedsCopyLine(Collections.singleton(voucherId))){
            e.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("\u5f53\u524d\u51ed\u8bc1\u5206\u5f55\u884c\u6570\u8fc7\u591a\uff0c\u8bf7\u901a\u8fc7\u6267\u884c\u201c\u6309\u6a21\u677f\u5bfc\u51fa\u201d\u64cd\u4f5c\u540e\u6267\u884c\u201c\u5bfc\u5165\u201d\u64cd\u4f5c\u8fdb\u884c\u5904\u7406\u3002",
                    "VoucherUtil_7", GLApp.instance.formpluginModule()));
        }
    }

    /**
     * 判断凭证是否超出阈值
     * @param voucherIds
     * @return
     */
    public static boolean isEntryCountExceedsCopyLine(Collection<Object> voucherIds) {
        // Same summing as isEntryCountExceedsThreshold, but against the copy parameter with
        // default 10000: one voucher with a value of 10001 is over the limit, and one with 10000
        // is not.
        if (CollectionUtils.isEmpty(voucherIds)) {
            return false;
        }
        // 复制超出凭证分录行数限制行数
        String threshold = BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.voucher.copy.entry.line", "10000");
        Collection<Long> castVoucherIds = CollectionUtils.collect(voucherIds, Long.class::cast);
        Collection<Long> entryCounts = VoucherDaoImpl.getInstance().getMaxSeqMap(castVoucherIds).values();
        return entryCounts.stream().mapToLong(Long::longValue).sum() > Long.parseLong(threshold);
    }
}
