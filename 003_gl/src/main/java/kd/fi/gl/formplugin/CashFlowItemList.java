/*
 * Drives a voucher list that shows vouchers by their cash flow item state. The list data comes
 * from a voucher data provider. setFilter builds the query from three things: the parameters the
 * form was opened with, the user's filter panel, and status codes that are rewritten into real
 * status conditions. A page cache is shared across events. FLAG_FIRST_COUNT stays absent until the
 * first search click, and until then the filters passed in on opening are still applied. The
 * toolbar button checks the selected voucher and takes a modify lock on it. It then opens a modal
 * cash flow editor, and the list refreshes when that editor returns true.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.formplugin.comassist.CommonAssistListPlugin;
import kd.fi.gl.formplugin.voucher.VoucherList;
import kd.fi.gl.formplugin.voucher.VoucherListDataProvider;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.voucher.VoucherHintBuilder;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Extends the common-assist list plugin and supplies gl_voucher as the bill entity. It also adds
 * fallbacks that take the organisation and book type from the form's opening parameters when the
 * filter panel gives none.
 */
public class CashFlowItemList extends CommonAssistListPlugin {

    /**
     * Key of the toolbar button. It is also the action id of the modal's close callback, so
     * closedCallBack can tell its own modal apart.
     */
    public static final String BTN_SET_CASH_FLOW = "barsetcashflow";
    /**
     * Form id of the modal opened to set cash flow items on one voucher.
     */
    public static final String FORM_ID_CASH_FLOW = "gl_voucher_cashflowedit";
    /**
     * Shared array that changeCashFlowQF reassigns in most of its cases. Its default case reads
     * whatever array is stored here at that moment, starting from {"0", "a"}.
     */
    private String[] value = new String[]{"0", "a"};
    /**
     * Page cache key. It is absent until filterContainerSearchClick writes "false", so its absence
     * means the list is still on its first query after opening.
     */
    private static final String FLAG_FIRST_COUNT = "flag_first_count";
    private static final Log logger = LogFactory.getLog(CashFlowItemList.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the list's data provider so rows are loaded through VoucherListDataProvider for
        // this view.
        args.setListDataProvider(new VoucherListDataProvider(this.getView()));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // For any org.* field in the filter panel, the F7 picker is narrowed to organisations the
        // user may view vouchers for.
        FilterContainer filterContainer = getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(e1 -> {
            String field = e1.getFieldName();
            if (field.startsWith("org.")) {
                List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
                // The id list from AccSysUtil is added as an extra condition on top of the filters
                // the picker already has.
                e1.getQfilters().add(new QFilter("id", "in", pkSet));
            }
        });
        // Without this registration, itemClick would not receive clicks on the set-cash-flow
        // button.
        addItemClickListeners(BTN_SET_CASH_FLOW);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Runs the checks in canShowCashFlowModal first, then takes the lock, and opens the modal
        // only when both succeed.
        if (StringUtils.equalsIgnoreCase(evt.getItemKey(), BTN_SET_CASH_FLOW)) {
            if (!canShowCashFlowModal()) {
                return;
            }
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // The first row is enough, because canShowCashFlowModal has already rejected
            // selections whose first and last rows differ.
            Object voucherId = selectedRows.get(0).getPrimaryKeyValue();
            StringBuilder msg = new StringBuilder(16);
            // Requests a modify mutex on the voucher. A false result leaves the text in msg that
            // is shown as the error.
            boolean release = MutexHelper.require("gl_voucher", voucherId, "modify", msg);
            if (release) {
                //展示模态框
                showCashFlowModal();
            } else {
                this.getView().showErrorNotification(msg.toString());
            }
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {}

    @Override
    public void setFilter(SetFilterEvent e) {
        // The superclass adds its filters first, and the steps below add to or rewrite that same
        // list.
        super.setFilter(e);
        //执行真实数据设置
        if (isCashHyperAndFirst()) {
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            if (map != null && map.size() > 0) {
                String num = (String) map.get("num");
                // Voucher ids arrive as a JSON array in the custom parameters and go straight into
                // an "in" condition.
                JSONArray voucherIds = (JSONArray) map.get("ids");
                String type = (String) map.get("type");
                //凭证id
                e.getQFilters().add(new QFilter("id", "in", voucherIds));
                //现金流量字段名
                if (StringUtils.isNotEmpty(num)) {
                    List<Long> itemIds = getCashflowItemIdByNumber(num);
                    // type selects which entry column the item ids are matched against: "main"
                    // uses maincfitem and "supp" uses suppcfitem. Any other value adds no item
                    // condition.
                    if (type.equals("main")) {
                        e.getQFilters().add(new QFilter("entries.maincfitem", "in", itemIds));
                    } else if (type.equals("supp")) {
                        e.getQFilters().add(new QFilter("entries.suppcfitem", "in", itemIds));
                    }
                }
            }
        } else {
            // This status restriction applies whenever the list was not opened from a designation
            // source, or when the first search has already happened.
            QFilter qFilter = new QFilter("billstatus", "in", new String[]{"B", "C"});
            e.getQFilters().add(qFilter);
        }
        // A cfitemnumber parameter marks an opening from the cash flow report. Its filters apply
        // until the report call has run and a search click has set FLAG_FIRST_COUNT. In practice
        // they last until the user's first search.
        String cfitemnumber = (String) this.getView().getFormShowParameter().getCustomParam("cfitemnumber");
        if (StringUtils.isNotEmpty(cfitemnumber)) {
            if ((this.getPageCache().get("caniremovecustomparam") == null) || this.getPageCache().get(FLAG_FIRST_COUNT) == null) {
                setFilterFromCashFlowFormRpt(e);
            }
        }

        // Must run before the period step. It removes the status-code filters from the list
        // through its iterator and returns the single condition that replaces them.
        QFilter cashQF = changeCashFlowQF(e);
        e.getQFilters().add(cashQF);
        // Runs last so it can read the bookeddate, org and booktype filters added by the
        // superclass and by the steps above.
        addPeriodIdFilterIfPossible(e);

        // Excludes vouchers whose sourcetype is "1" from every query.
        QFilter sourcetypeQF = new QFilter("sourcetype", "!=", "1");
        e.getQFilters().add(sourcetypeQF);

        if (DebugTrace.enable()){
            logger.info("CashFlowItemList setFilter : " + e.getQFilters().toString());
        }
    }

    /**
     * 加入期间过滤条件
     */
    private void addPeriodIdFilterIfPossible(SetFilterEvent e) {
        // Adds a period.id condition derived from the booked date filter, so the query can also
        // match on period.
        if (CollectionUtils.isEmpty(e.getQFilters())) {
            return;
        }
        Date startDate = null;
        Date endDate = null;
        Long orgId = null;
        Long bookTypeId = null;
        // A single pass collects the start and end dates, one organisation and one book type from
        // the existing filters.
        for (QFilter qFilter : e.getQFilters()) {
            if (qFilter == null) {
                continue;
            }
            // If a period filter is already present, the method returns without adding a second
            // one.
            if ("period".equals(qFilter.getProperty())) {
                return;
            }
            // The bookeddate filter holds the start date as its own value and the end date in its
            // first nested filter. Extra nested filters are only logged, and the first one is
            // still used.
            if ("bookeddate".equals(qFilter.getProperty())) {
                startDate = (Date) qFilter.getValue();
                //结束日期取自嵌套条件
                List<QFilter.QFilterNest> nestFilters = qFilter.getNests(false);
                if (!CollectionUtils.isEmpty(nestFilters)) {
                    if (nestFilters.size() > 1) {
                        logger.warn("非法的日期过滤条件!filter={}", qFilter);
                    }
                    endDate = (Date) nestFilters.get(0).getFilter().getValue();
                }
                continue;
            }
            // Only the first org filter counts. A list of several organisations leaves orgId null,
            // which leads to a period lookup without a book.
            if (orgId == null && "org".equals(qFilter.getProperty())) {
                if (qFilter.getValue() instanceof List) {
                    List<Long> orgIds = (List<Long>) qFilter.getValue();
                    if (orgIds.size() == 1) {
                        orgId = orgIds.get(0);
                    }
                } else {
                    orgId = (Long) qFilter.getValue();
                }
                continue;
            }
            // For a list of book types the first one is used. A later booktype.id filter
            // overwrites an earlier one.
            if ("booktype.id".equals(qFilter.getProperty())) {
                if (qFilter.getValue() instanceof List) {
                    List<Long> bookTypeIds = (List<Long>) qFilter.getValue();
                    if (bookTypeIds.size() > 0) {
                        bookTypeId = bookTypeIds.get(0);
                    }
                } else {
                    bookTypeId = (Long) qFilter.getValue();
                }
            }
        }
        //仅当有日期和账簿的时候才查询期间
        if (startDate != null && bookTypeId != null) {
            Set<Long> periodIds = getPeriodIdByDate(startDate, endDate, orgId, bookTypeId);
            if (CollectionUtils.isEmpty(periodIds)) {
                logger.warn("查询期间数据为空!startDate={},endDate={},orgId={},bookTypeId={}", startDate, endDate, orgId, bookTypeId);
                return;
            } else {
                // If the lookup returns no periods, no condition is added, because an "in" over an
                // empty set would match nothing.
                QFilter periodIdFilter = new QFilter("period.id", "in", periodIds);
                e.getQFilters().add(periodIdFilter);
            }
        } else {
            logger.warn("查询现金流量列表时,参数不能为null!date={},orgId={},bookTypeId={}", startDate, orgId, bookTypeId);
        }
    }

    /**
     * Picks the period lookup by two questions: whether a single organisation is known, and
     * whether an end date exists.
     */
    private Set<Long> getPeriodIdByDate(Date startDate, Date endDate, Long orgId, Long bookTypeId) {
        Set<Long> periodIds;
        // With no organisation or id 0, there is no account book to take a period type from. The
        // periods are then found by date alone.
        if (orgId == null || orgId.longValue() == 0) {
            //只查会计期间
            if (endDate == null) {
                periodIds = getPeriodByDate(startDate);
            } else {
                periodIds = GLUtil.getPeriodIdSet(startDate, endDate);
            }
        } else {
            // With an organisation, the book's period type limits the lookup to periods of that
            // type.
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            if (endDate == null) {
                DynamicObjectCollection periodResult = GLUtil.getPeriodByDate(startDate, "id",
                        bookInfo.getPeriodTypeId(), Boolean.TRUE);
                // An empty or null result becomes an empty set, so the caller's isEmpty check
                // covers both.
                periodIds = CollectionUtils.isEmpty(periodResult) ?
                        Collections.emptySet() :
                        periodResult.stream().map(o -> (Long) o.get("id")).collect(Collectors.toSet());
            } else {
                periodIds = GLUtil.getPeriodIdSet(startDate, endDate, bookInfo.getPeriodTypeId(), Boolean.TRUE);
            }
        }
        return periodIds;
    }

    private static Set<Long> getPeriodByDate(Date date) {
        // Both bounds compare against the end of the given day. The query finds each bd_period
        // whose range contains that moment. For example, a period from the 1st to the 31st matches
        // a date of the 15th.
        Date end = DateUtil.makeDateOnDayEnd(date);
        QFilter f = new QFilter("beginDate", "<=", end);
        QFilter g = new QFilter("enddate", ">=", end);

        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period",
                "id", new QFilter[] {f, g}, "id desc");

        Set<Long> pdIdSet = new HashSet<>();
        for (DynamicObject pd : coll) {
            pdIdSet.add(pd.getLong("id"));
        }
        return pdIdSet;
    }

    /**
     * 从现金流量报表穿透进入时对现金流量列表过滤
     */
    private void setFilterFromCashFlowFormRpt(SetFilterEvent e) {
        // Applies the filters passed by the cash flow report drill-through: common assists,
        // periods, the cash flow item subtree and the grouping selection.
        FormShowParameter formShow = this.getView().getFormShowParameter();
        Map<String, List<Object>> comassistMultiMap  =
            (Map<String, List<Object>>) formShow.getCustomParam("comassist");
        if(MapUtils.isNotEmpty(comassistMultiMap)){
            // Each common-assist key becomes an entry-level condition named "entries.<key>" with
            // an "in" over the values passed for it.
            comassistMultiMap.forEach((comAssistKey, values) -> e.getQFilters()
                    .add(new QFilter(String.join(".", "entries", comAssistKey), "in", values)));
        }
        List<Object> periods = (List<Object>) formShow.getCustomParam("periods");
        if (!CollectionUtils.isEmpty(periods)) {
            e.getQFilters().add(new QFilter("period", "in", periods));
        }
        // A long number selects an item together with its descendants. The long numbers in
        // sublongnumber are then excluded from that set.
        String cfitemLongNumber = (String) this.getView().getFormShowParameter().getCustomParam("cfitemlongnumber");
        //现金流量项目
        if (StringUtils.isNotEmpty(cfitemLongNumber)) {
            JSONArray jsonArray = (JSONArray) formShow.getCustomParam("sublongnumber");
            List subLongNumber = new ArrayList<>();
            if (jsonArray != null) {
                // The JSON array is re-parsed as a list of strings so the "not in" condition
                // compares text with text.
                subLongNumber = JSONObject.parseArray(jsonArray.toJSONString(), String.class);
            }
            List itemList = getCashflowItemIdByLongNumber(cfitemLongNumber, subLongNumber);
            String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
            QFilter cfFilter;
            // Here type "1" means the main item column and any other value means the supplementary
            // column. This differs from the "main"/"supp" values read in setFilter.
            if ("1".equals(type)) {
                cfFilter = new QFilter("entries.maincfitem", "in", itemList);
            } else {
                cfFilter = new QFilter("entries.suppcfitem", "in", itemList);
            }
            e.getQFilters().add(cfFilter);
        }
        //已输入
        this.getPageCache().put("caniremovecustomparam", "no");
        //分户筛选
        JSONArray assgrp = (JSONArray) formShow.getCustomParam("assgrp");
        // An explicit assgrp list takes precedence. Without it, showinsidecf decides whether
        // intassgrp is included or excluded. When neither parameter is given, no grouping
        // condition is added.
        if (assgrp != null) {
            e.getQFilters().add(new QFilter(String.join(".", "entries", "maincfassgrp"), "in", assgrp));
        } else {
            Boolean showinsidecf = (Boolean) formShow.getCustomParam("showinsidecf");
            if (showinsidecf == null) {
                return;
            }
            JSONArray intassgrp = (JSONArray) formShow.getCustomParam("intassgrp");
            if (showinsidecf) {
                e.getQFilters().add(new QFilter(String.join(".", "entries", "maincfassgrp"), "in", intassgrp));
            } else {
                e.getQFilters().add(new QFilter(String.join(".", "entries", "maincfassgrp"), "not in", intassgrp));
            }
        }
    }

    /**
     * 将主要、补充现金流量的处理状态过滤条件转换为实际的状态过滤条件
     */
    private QFilter changeCashFlowQF(SetFilterEvent e) {
        // Scans the filters for mainstatus values 6 or 7 and suppstatus values 4 or 5. It removes
        // them in place and combines them into one replacement condition.
        ListIterator<QFilter> iterator = e.getQFilters().listIterator();
        String mainQfValue = "";
        String suppQfValue = "";
        while (iterator.hasNext()) {
            QFilter qf = iterator.next();
            // Concatenating with "" turns a null value into "null", so a null never matches the
            // codes below.
            String value = qf.getValue() + "";
            if ("mainstatus".equals(qf.getProperty())) {
                if ("6".equals(value) || "7".equals(value)) {
                    mainQfValue = value;
                    iterator.remove();
                }
            } else if ("suppstatus".equals(qf.getProperty())) {
                if ("4".equals(value) || "5".equals(value)) {
                    suppQfValue = value;
                    iterator.remove();
                }
            }
        }
        // The key is the supp code followed by the main code. For example, suppstatus 4 with
        // mainstatus 6 gives "46", which returns mainstatus in {1, 2}. Supp 5 alone gives "5", and
        // no matching codes give "".
        switch (suppQfValue + mainQfValue) {
            case "46":
                // Each case that builds an array also stores it in the shared field, and a later
                // default case will read that array.
                value = new String[]{"1", "2"};
                //返回主要 未处理
                return new QFilter("mainstatus", "in", value);
            case "47":
                //返回主要 已处理
                return new QFilter("mainstatus", "=", "3");
            case "56":
                value = new String[]{"1", "2", "b"};
                //返回补充 未处理
                return new QFilter("suppstatus", "in", value);
            case "57":
                value = new String[]{"3", "c"};
                //返回补充 已处理
                return new QFilter("suppstatus", "in", value);
            // A supp code of 4 with no main code limits only mainstatus and leaves suppstatus
            // free.
            case "4":
                //主要不等于0
                return new QFilter("mainstatus", "!=", "0");
            case "5":
                value = new String[]{"0", "a"};
                //补充不能等于0,a
                return new QFilter("suppstatus", "not in", value);
            // A main code without a supp code matches rows where either status is in the set.
            case "6":
                value = new String[]{"1", "2", "b"};
                //返回主要或补充 未处理
                return new QFilter("mainstatus", "in", value)
                    .or(new QFilter("suppstatus", "in", value));
            case "7":
                value = new String[]{"3", "c"};
                //返回主要或补充 已处理
                return new QFilter("mainstatus", "in", value)
                    .or(new QFilter("suppstatus", "in", value));
            // Reached for "" and for any other combination. It uses the shared field's current
            // array with "not in" on both statuses, joined by or.
            default:
                return new QFilter("mainstatus", "not in", value)
                    .or(new QFilter("suppstatus", "not in", value));
        }
    }

    /**
     * True only on the first query, before FLAG_FIRST_COUNT exists, and only when the form was
     * opened with source CashFlowDesignate or MainDesignate.
     */
    private boolean isCashHyperAndFirst() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        //凭证穿透或者穿透的第一次
        if (map != null && map.size() > 0) {
            String source = (String) map.get("source");
            if ("CashFlowDesignate".equals(source) || "MainDesignate".equals(source)) {
                if (this.getPageCache().get(FLAG_FIRST_COUNT) == null) {
                    return true;
                }
            }
        }
        return false;
    }


    public void filterColumnSetFilter(SetFilterEvent args) {
        //会计组织按权限过滤
        if ("org.name".equals(args.getFieldName())) {
            FilterColumn column = (FilterColumn) args.getSource();
            String entityId = column.getEntityType().getName();
            QFilter filter = AccSysUtil.getAccountingOrgFilter(entityId, false, PermissonType.VIEW);
            args.getQFilters().add(filter);
        }
    }

    /**
     * Sets defaults on the filter panel's common columns: organisation, booked date and book type.
     * The loop order matters, because the book type case reads customOrg and loginorg, which the
     * organisation case fills.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //根据选择的会计主体下拉项获取相应的订阅账簿放到订阅账簿下拉项中
        Long orgId = GLUtil.getCustomFilterId(this.getView(), "org.id");
        // 0 stands for "not set" in both variables, and the book type case tests customOrg > 0 to
        // detect a passed organisation.
        Long loginorg = 0L;
        Long customOrg = 0L;
        IPageCache cache = this.getPageCache();
        FormShowParameter formShow = this.getView().getFormShowParameter();
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "org.name":
                    // The passed org parameter wins. Otherwise the default organisation for
                    // voucher viewing is used, and if it is not among the combo items, one chosen
                    // from the combo items is used instead.
                    Set<Long> comboOrgIds = AccSysUtil.getAllOrgIdByComboItems(commFilter.getComboItems());
                    Object org = formShow.getCustomParam("org");
                    if (org != null) {
                        //会计主体缺省值使用跳转过来的值
                        commFilter.setDefaultValue(org.toString());
                        customOrg = Long.valueOf(org + "");
                    } else if (comboOrgIds.size() > 0) {
                        Long defaultOrgId = AccSysUtil.getDefaultOrgId("gl_voucher", false, PermissonType.VIEW);
                        if (!comboOrgIds.contains(defaultOrgId)) {
                            defaultOrgId = GlFormUtil.getDefaultAcctOrg(new ArrayList<>(comboOrgIds));
                        }
                        if (defaultOrgId != null) {
                            commFilter.setDefaultValue(defaultOrgId.toString());
                            //记录缺省会计主体
                            loginorg = defaultOrgId;
                        }

                    }
                    break;
                case "bookeddate":
                    // A booked date range passed on opening becomes the panel's default values.
                    List<Object> bookedDate = (List<Object>) formShow.getCustomParam("bookeddate");
                    if (bookedDate != null) {
                        commFilter.setDefaultValues(bookedDate);
                    }
                    break;
                // Book type choices come from, in order: the chosen organisation, the passed
                // organisation (once), the default organisation (once), and finally every
                // organisation the user may view.
                case "booktype.name":
                    List<ComboItem> bookTypeCombos;
                    if (orgId != null) {
                        //当有会计主体下拉值改变的时候核算账簿获取该会计主体下的有权限的账簿
                        bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(orgId);
                    } else if (customOrg > 0L
                        //如果传递过来的有orgid
                        && StringUtils.isEmpty(cache.get("firstQueryFormOther"))) {
                        // Both flags are set, so later inits skip the passed-organisation and
                        // first-view branches and fall through to the all-organisations list.
                        cache.put("firstQueryFormOther", "true");
                        cache.put("firstView", "true");
                        bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(customOrg);
                    } else if (StringUtils.isEmpty(cache.get("firstView"))) {
                        //第一次加载界面,核算账簿取缺省会计主体下的账簿
                        cache.put("firstView", "true");
                        // loginorg stays 0 when no default organisation was found, and the lookup
                        // is then made with id 0.
                        bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(loginorg);
                    } else {
                        //取所有有权限会计主体下的账簿
                        List<Long> orgs = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
                        bookTypeCombos = AccSysUtil.getBookTypeCombo(orgs);
                    }
                    commFilter.setComboItems(bookTypeCombos);
                    // 缺省值
                    if (!bookTypeCombos.isEmpty()) {
                        String defBookType = null;

                        List<String> values = bookTypeCombos.stream().map(ComboItem::getValue).collect(Collectors.toList());
                        // The passed booktype becomes the default only if it is among the choices.
                        // Otherwise the first choice is used, unless the form came from another
                        // page. In that case the default is set to null.
                        String cusBookType = (String) formShow.getCustomParam("booktype");
                        if (cusBookType != null && values.contains(cusBookType)) {
                            defBookType = cusBookType;
                        } else {
                            if (StringUtils.isEmpty(cache.get("firstQueryFormOther"))) {
                                defBookType = bookTypeCombos.get(0).getValue();
                            }
                        }

                        commFilter.setDefaultValue(defBookType);
                    } else {
                        //账簿为空时记录标识
                        cache.put("nobooktype", "true");
                    }
                    break;
            }
        }
    }

    /**
     * Clicking the account number opens the subledger report for that voucher entry instead of the
     * standard link handling, which is then cancelled.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();

        //科目编码超链接
        if ("account_number".equals(hyperClick.getFieldName())) {
            viewSubledgerRpt(hyperClick);
            args.setCancel(true);
        }
    }

    private void viewSubledgerRpt(HyperLinkClickEvent hyperClick) {
        // The row carries both the voucher key and the entry key, and together they pick out a
        // single entry.
        ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) hyperClick).getCurrentRow();
        Long voucherId = (Long) currentRow.getPrimaryKeyValue();
        Long entryId = (Long) currentRow.getEntryPrimaryKeyValue();

        // 查询凭证数据
        String selectFields = String.join(",",
            "org",
            "booktype",
            "book.periodtype",
            "period",
            "entries.currency",
            "entries.account",
            "entries.account.accounttable",
            "entries.account.level",
            CommonAssistUtil.getAllSelectKeys("gl_voucher"));

        DynamicObject voucherDyn;
        // The sharding hint built from the voucher id is scoped to this one query and closed by
        // try-with-resources.
        try (ShardingHintContext ignored = VoucherHintBuilder.buildPKHint(Collections.singletonList(voucherId))) {
            // Filtering on both ids makes the entries.* fields come from the clicked entry only.
            // If no row matches, the method returns without opening anything.
            voucherDyn = QueryServiceHelper.queryOne("gl_voucher", selectFields,
                    new QFilterBuilder()
                            .addEqual("id", voucherId)
                            .addEqual("entries.id", entryId)
                            .toArray(new QFilter[0]));
        }
        if (null == voucherDyn) {
            return;
        }
        long orgID = voucherDyn.getLong("org");
        long accountTableId = voucherDyn.getLong("entries.account.accounttable");

        // 打开明细账
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("booktype", voucherDyn.getLong("booktype"));
        filter.addFilterItem("orgs", Collections.singletonList(orgID));
        filter.addFilterItem("orgview", null);
        filter.addFilterItem("periodtype", voucherDyn.getLong("book.periodtype"));
        filter.addFilterItem("startperiod", voucherDyn.getLong("period"));
        filter.addFilterItem("endperiod", voucherDyn.getLong("period"));
        filter.addFilterItem("searchtype", "1");
        filter.addFilterItem("currency", voucherDyn.getLong("entries.currency"));
        filter.addFilterItem("accounttable", accountTableId);
        filter.addFilterItem("accountlevel", voucherDyn.getInt("entries.account.level"));
        // Leaf-account display is turned on only for accounts below the first level, for example
        // level 2 or deeper.
        filter.addFilterItem("showleafaccount", voucherDyn.getInt("entries.account.level") > 1);
        filter.addFilterItem("account", voucherDyn.getLong("entries.account"));
        // 核算项目
        ComAssistTable comAssistTable = ComAssistTable.get(accountTableId);
        comAssistTable.getCommonAssists()
                .forEach(commonAssist -> filter.addFilterItem(commonAssist.key, voucherDyn.getLong(commonAssist.key)));
        if (!CollectionUtils.isEmpty(comAssistTable.getCommonAssists())) {
            filter.addFilterItem("showcomassist", "1");
        }

        ReportShowParameter report = new ReportShowParameter();
        report.setFormId("gl_rpt_subledger");
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        report.setQueryParam(queryParam);
        this.getView().showForm(report);
    }

    /**
     * While an org.name control filter exists, only account.* pickers are narrowed, by the named
     * organisation and its book's account table. Without it, booktype pickers get the book types
     * of the chosen organisations, and maincfitem pickers show only rows whose masterid equals id.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        IListView view = (IListView) this.getView();
        ControlFilters cfs = view.getControlFilters();
        Map<String, ControlFilter> map = cfs.getFilters();
        if (map.containsKey("org.name")) {
            if (field.startsWith("account.")) {
                ControlFilter cf = map.get("org.name");
                String type = cf.getCompareType();
                List<Object> vals = cf.getValue();
                // 仅处理单个非空值的情况
                if (vals.size() == 1 && !"".equals(vals.get(0).toString().trim())) {
                    QFilter filter = null;
                    // Compare type 110 or 111 becomes an equality match on the name, and 59
                    // becomes a like match.
                    if ("110".equals(type) || "111".equals(type)) {
                        filter = new QFilter("name", "=", vals.get(0));
                    } else if ("59".equals(type)) {
                        filter = new QFilter("name", "like", vals.get(0));
                    }
                    DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{filter});
                    if (null != org) {
                        if (field.startsWith("account.")) {

                            // The organisation's account base-data condition is added first, and
                            // then the book's account table if one can be found.
                            QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org.getLong("id"));
                            args.addCustomQFilter(acctFilter);
                            ControlFilter booktype = map.get("booktype.name");
                            if (null != booktype) {
                                List<Object> val = booktype.getValue();
                                // The book is looked up by the first book type name in the control
                                // filter together with the organisation id.
                                QFilter bf = new QFilter("bookstype.name", "=", val.get(0));
                                QFilter orgId = new QFilter("org", "=", org.getLong("id"));
                                DynamicObject acctbook = QueryServiceHelper.queryOne("gl_accountbook", "accounttable", new QFilter[]{bf, orgId});
                                if (null != acctbook) {
                                    QFilter faccttable = new QFilter("accounttable", "=", acctbook.getLong("accounttable"));
                                    args.addCustomQFilter(faccttable);
                                }
                            }
                        }
                    }
                }

            }


        } else if (field.startsWith("booktype")) {
            // Book types are limited to those of the organisations currently chosen in the custom
            // filter.
            List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
            List<Long> bookTypeIdList = AccSysUtil.getBookTypeIdList(orgIds);
            args.addCustomQFilter(new QFilter("id", "in", bookTypeIdList));
        } else if (field.startsWith("maincfitem")) {
            //现金流量字段不展示组
            args.addCustomQFilter(new QFilter("masterid", "=", "id", true));
        }
    }

    /**
     * 查询时若所选账簿不在当前会计主体的账簿下拉项中,则替换为第一个账簿或置空
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Records that a search has happened, which ends the first-load behaviour read by
        // setFilter and isCashHyperAndFirst.
        super.filterContainerSearchClick(args);
        this.getPageCache().put(FLAG_FIRST_COUNT, "false");
        boolean isClear = true;
        Map<String, List<Map<String, List<Object>>>> filValues = args.getFilterValues();
        List<Map<String, List<Object>>> customFils = filValues.get("customfilter");
        // With no custom filters or no chosen organisation, the book type value is left as
        // entered.
        if (customFils == null || customFils.size() == 0) {
            return;
        } else {
            Long orgId = GLUtil.getCustomFilterId(this.getView(), "org.id");
            if (null == orgId) {
                return;
            }
            // Choices are those the organisation combo would show for this organisation.
            List<ComboItem> comboItems = AccSysUtil.getBookTypeComboByOrg(orgId);
            for (Map<String, List<Object>> map : customFils) {
                String fieldName = (String) map.get("FieldName").get(0);
                List<Object> val = map.get("Value");
                // If the booktype.id value is not among the choices, it is replaced with the first
                // choice, or with "" when there are none. For example, 7 under an organisation
                // offering 3 and 4 becomes 3. An empty value stops the scan.
                if ("booktype.id".equals(fieldName)) {
                    if (val.isEmpty() || val.get(0).equals("")) {
                        break;
                    } else {
                        for (ComboItem ci : comboItems) {
                            if (ci.getValue().equals(val.get(0).toString())) {
                                isClear = false;
                                break;
                            }
                        }
                        if (isClear) {
                            val.clear();
                            if (comboItems.size() > 0) {
                                val.add(comboItems.get(0).getValue());
                            } else {
                                val.add("");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each failing check shows a tip and returns false, so the modal opens only when all of them
     * pass.
     */
    private boolean canShowCashFlowModal() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (this.getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "CashFlowItemList_1", "fi-gl-formplugin"));
            return false;
        }
        Long voucherId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        // For a multi-row selection, only the first and last rows are compared. If they belong to
        // different vouchers, the action is refused.
        if (selectedRows.size() > 1 && !isSameVoucher(voucherId, selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一张凭证进行操作。", "CashFlowItemList_2", "fi-gl-formplugin"));
            return false;
        }
        // Loads only organisation, book type, period and status, which is all that the permission
        // and period checks below need.
        DynamicObject voucher = BusinessDataServiceHelper.loadSingleFromCache("gl_voucher", "org.id, booktype.id, period.id, billstatus", new QFilter[]{new QFilter("id", "=", voucherId)});

        Long orgId = (Long) voucher.get("org.id");

        //是否允许修改已审核凭证现金流量
        if (!GLUtil.isCurrentVoucherAllowModifyCF(orgId, voucher.getLong("booktype.id"), voucher.getLong("period.id"), voucher.getString("billstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("已关闭“修改已审核凭证现金流量”参数。不可修改已审核或已过账凭证现金流量。", "CashFlowItemList_7", "fi-gl-formplugin"));
            return false;
        }

        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
        // The book must have a cash flow start period that is not later than the voucher's period.
        // For example, start period 10 with voucher period 9 is refused, and so is a start period
        // id of 0.
        if (accountBookInfo.getCashinitPeriodId() == 0L || accountBookInfo.getCashinitPeriodId() > voucher.getLong("period.id")) {
            this.getView().showTipNotification(ResManager.loadKDString("账簿未设置现金流量启用期间，或现金流量启用期间大于凭证所属会计期间。请检查账簿现金流量启用期间是否正确。", "CashFlowItemList_6", "fi-gl-formplugin"));
            return false;
        }
        // A voucher before the book's current period passes only when the organisation's
        // mdifyhiscfitem parameter is true.
        if (!isCurrentPeriod(accountBookInfo, voucher) && (orgId == null || !SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false))) {
            this.getView().showTipNotification(ResManager.loadKDString("非当前期间现金流量，请开启系统参数:修改结账期间现金流量。", "CashFlowItemList_5", "fi-gl-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Compares period ids, so a voucher in the current period or any later period counts as
     * current.
     */
    private boolean isCurrentPeriod(AccountBookInfo accountBookInfo, DynamicObject voucher) {
        Long periodId = voucher.getLong("period.id");
        return periodId >= accountBookInfo.getCurPeriodId();
    }

    private boolean isSameVoucher(Long voucherId, ListSelectedRowCollection selectedRows) {
        // Only the last row is checked against the given id. Rows in between are not examined.
        return voucherId.equals(selectedRows.get(selectedRows.size() - 1).getPrimaryKeyValue());
    }

    /**
     * Opens the cash flow editor modally for the first selected row's voucher.
     */
    private void showCashFlowModal() {
        ListSelectedRow selectedRow = this.getSelectedRows().get(0);
        BillShowParameter param = new BillShowParameter();
        param.setFormId(FORM_ID_CASH_FLOW);
        param.setCaption(ResManager.loadKDString("设置现金流量", "CashFlowItemList_4", "fi-gl-formplugin"));
        param.setPkId(selectedRow.getPrimaryKeyValue());
        //模态框显示
        param.getOpenStyle().setShowType(ShowType.Modal);
        //设置回调
        param.setCloseCallBack(new CloseCallBack(this, BTN_SET_CASH_FLOW));
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The list refreshes only when the modal returns Boolean TRUE. Other return data, or no
        // return data, leaves it as is.
        if (BTN_SET_CASH_FLOW.equals(closedCallBackEvent.getActionId()) && Boolean.TRUE.equals(closedCallBackEvent.getReturnData())) {
            this.getView().invokeOperation("refresh");
        }

    }

    @Override
    protected String getBillEntity() {
        return "gl_voucher";
    }

    @Override
    protected List<Long> getOrgID() {
        // The panel's organisation values are cached as JSON under alluseorg before any fallback,
        // so the cache can hold an empty list.
        List<Long> filterValues = CommonAssistUtil.getOrgCommonFilterColumnValues(getView(), getOrgKey());
        getPageCache().put("alluseorg", JSONObject.toJSONString(filterValues));
        if (CollectionUtils.isEmpty(filterValues)) {
            FormShowParameter formShow = this.getView().getFormShowParameter();
            Object cusOrg = formShow.getCustomParam("org");
            // With no panel value, a passed org parameter is used as the only organisation.
            // Otherwise the superclass decides.
            if (ObjectUtils.isNotEmpty(cusOrg)) {
                return Collections.singletonList(Long.parseLong(cusOrg.toString()));
            }
        }
        return super.getOrgID();
    }

    /**
     * 有跳转过来的账簿取跳转过来的账簿
     */
    @Override
    protected List<Long> getBookTypeID(List<Long> orgIdList) {
        // With no book type in the panel, a passed booktype parameter is used as the only one.
        // Otherwise the superclass decides.
        List<Long> filterValues = CommonAssistUtil.getBookTypeCommonFilterColumnValues(getView(), getBookTypeKey());
        if (CollectionUtils.isEmpty(filterValues)) {
            FormShowParameter formShow = this.getView().getFormShowParameter();
            Object cusBookType = formShow.getCustomParam("booktype");
            if (ObjectUtils.isNotEmpty(cusBookType)) {
                return Collections.singletonList(Long.parseLong(cusBookType.toString()));
            }
        }
        return super.getBookTypeID(orgIdList);
    }

    private List<Long> getCashflowItemIdByNumber(String number) {
        // Items are loaded by exact number, and each match's id is collected, so one number can
        // yield several ids.
        Map<Object, DynamicObject> cashflowItems = BusinessDataServiceHelper.loadFromCache(
                "gl_cashflowitem",
                "id",
                new QFilter[]{
                        new QFilter(
                                "number",
                                "=",
                                number
                        )});
        List<Long> itemList = new ArrayList<>(8);
        for (Map.Entry<Object, DynamicObject> cashflowItem : cashflowItems.entrySet()) {
            itemList.add(cashflowItem.getValue().getLong("id"));
        }
        return itemList;
    }

    private List<Long> getCashflowItemIdByLongNumber(String longNumber, List subLongNumber) {
        // Matches the item itself and every item whose long number starts with it followed by "@".
        // For example, "01" matches "01" and "01@02" but not "012".
        QFilter longNumberQf =
                new QFilter("longnumber", "=", longNumber).or(
                        new QFilter("longnumber", "like", longNumber + "@%"));
        // Long numbers listed in subLongNumber are removed from the matched set.
        QFilter subLongNumberQf = new QFilter("longnumber", "not in", subLongNumber);
        Map<Object, DynamicObject> cashflowItems = BusinessDataServiceHelper.loadFromCache(
                "gl_cashflowitem",
                "id",
                new QFilter[]{
                        longNumberQf, subLongNumberQf});
        List<Long> itemList = new ArrayList<>(8);
        for (Map.Entry<Object, DynamicObject> cashflowItem : cashflowItems.entrySet()) {
            itemList.add(cashflowItem.getValue().getLong("id"));
        }
        return itemList;
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        // Comparison types for list columns are set by the voucher list's own handling, run on a
        // fresh VoucherList instance.
        new VoucherList().listColumnCompareTypesSet(args);
    }
}
