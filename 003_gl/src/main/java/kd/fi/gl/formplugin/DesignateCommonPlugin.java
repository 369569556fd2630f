/*
 * Supplies the shared base for cash-flow designation form plugins. It wires the filter container
 * and progress bar, turns the user's org, book type, period or booked-date choice into a
 * FilterContext, and hands that context to the subclass's doQuery. QueryData builds the context,
 * checks it, and stores it Base64-serialized in the page cache before querying, so every helper
 * that calls getFilterContextFromPageCache needs an earlier successful query. The page cache also
 * holds the permission flag, the hidden book-type id and the preset progress counters. A
 * distributed cache keyed by page id holds voucher-id sets until the page closes.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.cashflow.FilterContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply doQuery and doUpdateView. The base calls doUpdateView when a context fails its
 * checks. It calls doQuery after a valid context is cached, and again from onProgress after a
 * successful preset. As a ProgresssListener it receives onProgress polls from the bar registered
 * in registerListener.
 */
public abstract class DesignateCommonPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(DesignateCommonPlugin.class);
    protected static final String SUPP = "supp";
    protected static final String MAIN = "main";
    public final static String CURPERIOD = "curperiod";
    public final static String BOOKTYPE = "booktype";
    protected static final String ACCT_T = "1";
    protected static final String CFIT_T = "2";

    protected static final String ASSGRP_ACCT = "31";
    protected static final String ASSGRP_CFIT = "32";

    /**
     * Cap on vouchers per batch in transToBatchList, also used as the starting capacity of the
     * batch sets and of DesignateV1Params' entry map.
     */
    public static final int DEFAULT_BATCH_SIZE = 999;
    public static final String PROGRESSBARAP = "progressbarap";
    /**
     * Page cache keys for preset progress, read as strings by onProgress; cleanPageCache removes
     * IS_FINISH, IS_SUCCESS, TOTAL_COUNT and FINISH_COUNT once a run ends.
     */
    public static final String IS_FINISH = "isDesignFinish";
    public static final String IS_SUCCESS = "isDesignSuccess";
    public static final String TOTAL_COUNT = "designTotalCount";
    public static final String PRESET_COUNT = "presetCount";
    public static final String FINISH_COUNT = "designFinishCount";
    public static final String DESIGNATE_V1_PARAMS_CACHE = "designateV1Params";
    protected static final String CACHEKEY_ORGCOMBOITEMS = "orgcomboitems";
    /**
     * Holds the only book type's id when the book-type column is removed; getFilterValue and
     * buildFilterContext fall back to it when the filter carries no book-type value.
     */
    protected static final String CACHEKEY_BOOKTYPEID = "booktype:id";

    protected static final String CACHEKEY_FILTER_CONTEXT = "filterContext";

    /**
     * FILTER_VALUE_* name fields in the container's cached filter values, while QFILTER_NAME_* are
     * property names matched on the QFilters the container produces.
     */
    protected static final String FILTER_VALUE_ORGID = "org.id";
    protected static final String FILTER_VALUE_BOOKTYPE = "booktype.id";
    protected static final String FILTER_VALUE_BOOKEDDATE = "bookeddate";
    protected static final String QFILTER_NAME_BOOKEDDATE = "bookeddate";
    protected static final String QFILTER_NAME_PERIOD = "period";
    protected static final String QFILTER_NAME_BOOKTYPE = "booktype.id";

    /**
     * Field names of the two common filter columns that filterContainerInit looks for and fills.
     */
    protected static final String FILTER_NAME_ORG = "org.name";
    protected static final String FILTER_NAME_BOOKTYPE = "booktype.name";

    /**
     * Columns selected by the history account queries; getLeafAccount reads fisleaf, fid and
     * fmasterid from rows built with this list.
     */
    protected static final String ACCT_SELECT = "a.fid,a.fisleaf,a.fnumber,a.flevel,a.fmasterid";

    /**
     * Set to "0" when the user has no viewable org or the chosen org is outside that list, and "1"
     * otherwise; while it is "0", beforeItemClick refuses every item except return.
     */
    protected static final String CACHEKEY_HASPERMORG = "hasPermOrg";

    /**
     * Binds the container to the designation bill's filter scheme; afterBindData then runs the
     * first query with the filter defaults.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.setBillFormId("gl_cashflowdesignatebill");
        filterContainer.addFilterContainerInitListener(this::filterContainerInit);
        filterContainer.addAfterBindDataListener(this::afterBindData);
    }

    /**
     * On search click, resetBookTypeFilterValue runs first and may rewrite the book-type value,
     * then afterSearchClick queries with the resulting QFilters.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer container = this.getControl("filtercontainerap");
        container.addSearchClickListener(this::resetBookTypeFilterValue);
        container.addBeforeF7SelectListener(this::beforeF7Select);
        container.addAfterSearchClickListener(this::afterSearchClick);
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        bar.addProgressListener(this);
    }

    // 切换组织时，若所选账簿类型不属于该组织，则重置为该组织的第一个账簿类型
    protected void resetBookTypeFilterValue(SearchClickEvent event) {
        // Acts only when the common filter just changed is the org field, so changes to other
        // fields leave the book type as it is.
        if (event.getCurrentCommonFilter() != null
                && FILTER_VALUE_ORGID.equals(((List) event.getCurrentCommonFilter().get("FieldName")).get(0))) {
            Object orgFilterValue = event.getFilterValue(FILTER_VALUE_ORGID);
            if (orgFilterValue == null) {
                logger.error("org.id filter value is null");
                return;
            }

            // customfilter is a list of maps, each carrying a FieldName list and a Value list.
            List<Map<String, List<Object>>> customFilterList = event.getFilterValues()
                    .get("customfilter");
            if (CollectionUtils.isEmpty(customFilterList)) {
                logger.error("customfilter is null");
                return;
            }

            // 当前账簿过滤
            Map<String, List<Object>> bookTypeFilterMap = customFilterList.stream()
                    .filter(i -> FILTER_VALUE_BOOKTYPE.equals(i.get("FieldName").get(0))).findAny().orElse(null);
            if (bookTypeFilterMap == null) {
                logger.info("账簿类型控件已隐藏,不需要重置!");
                return;
            }

            List<Object> bookTypeFilterVal = bookTypeFilterMap.get("Value");
            if (CollectionUtils.isEmpty(bookTypeFilterVal)) {
                logger.error("booktype.id filter value is null,but filter map is not null!");
                return;
            }

            Object bookTypeId = bookTypeFilterVal.get(0);
            if (bookTypeId == null) {
                logger.error("booktype.id filter value is null!");
                return;
            }

            // 过滤账簿中是否存在当前选择的账簿
            Long orgId = (Long) orgFilterValue;
            List<ComboItem> bookTypeComboItems = AccSysUtil.getBookTypeComboByOrg(orgId);
            // The Value list is changed in place, so the search that follows uses the new org's
            // first book type. Example: type 10 was selected and the new org offers 20 and 30, so
            // the value becomes 20.
            if (bookTypeComboItems.stream().noneMatch(i -> bookTypeId.equals(i.getValue()))) {
                bookTypeFilterVal.clear();
                bookTypeFilterVal.add(bookTypeComboItems.get(0).getValue());
            }
        }
    }

    /**
     * Reads the container's current client-side filters so the page loads data as soon as the
     * filter is bound.
     */
    public void afterBindData(AfterBindDataEvent e) {
        super.afterBindData(e);
        final FilterContainer fc = (FilterContainer) e.getSource();
        List<QFilter> filters = fc.getContext().getClientQueryFilterParameter().getQFilters();
        QueryData(filters);
    }

    protected void afterSearchClick(SearchClickEvent e) {
        List<QFilter> filters = e.getFilterParameter().getQFilters();
        logger.info("afterSearchClick Fliter:" + filters);
        QueryData(filters);
    }

    protected void QueryData(List<QFilter> filters) {
        // 账簿，组织，日期（月份/日期）
        FilterContext filterContext = buildFilterContext(filters);
        // 检查错误
        if (!checkFilterContext(filterContext)) {
            doUpdateView();// 更新界面
            return;
        }

        // Cached before doQuery so the subclass and later button handlers can reload the same
        // context; the other helpers in this class read it from here.
        getPageCache().put(CACHEKEY_FILTER_CONTEXT, SerializationUtils.serializeToBase64(filterContext));
        // 执行查询
        doQuery(filterContext);
    }

    protected abstract void doUpdateView();

    /**
     * Throws KDBizException when no query has cached a context yet.
     */
    protected FilterContext getFilterContextFromPageCache() {
        String filterContextCacheVal = getPageCache().get(CACHEKEY_FILTER_CONTEXT);
        if (filterContextCacheVal == null) {
            throw new KDBizException("load filterContext from pageCache return null!");
        }
        return (FilterContext) SerializationUtils.deSerializeFromBase64(filterContextCacheVal);
    }

    /**
     * Resolves org, book type, period or date range and the book into a FilterContext, and
     * composes the voucher QFilter stored on it. Returns null when permission fails. Throws
     * KDBizException when no book type or book is found, or when the book has no base currency.
     */
    protected FilterContext buildFilterContext(List<QFilter> filters) {
        // A "0" flag makes this return null at once when the user has no viewable org at all.
        // QueryData then treats the null as a failed check and only refreshes the view.
        List<Long> acctOrgPkList = AccSysUtil.getAcctOrgPkList("gl_voucher", true, PermissonType.VIEW);
        String hasPermOrg = this.getPageCache().get(CACHEKEY_HASPERMORG);
        if (hasPermOrg != null && "0".equals(hasPermOrg) && acctOrgPkList.isEmpty()) {
            // 用户无“凭证”的“查询”权限或者没有可用的组织账簿
            return null;
        }
        // The org id comes from the container's cached values, not from the QFilters.
        Long orgId = this.getFilterValue(FILTER_VALUE_ORGID);
        Object originBookedDate = getBookedDateFilterValue();
        // 填充过滤条件
        FilterContext context = new FilterContext();
        context.setOrgId(orgId);
        context.setOriginBookedDate(originBookedDate);
        // An org outside the viewable list sets the flag to "0", shows the error and stops with
        // null.
        if (!acctOrgPkList.contains(orgId)) {
            this.getPageCache().put(CACHEKEY_HASPERMORG, "0");
            this.getView().showErrorNotification(ResManager.loadKDString("用户无“凭证”的“查询”权限或者没有可用的组织账簿。",
                    "DesignateCommonPlugin_3", "fi-gl-formplugin"));
            return null;
        }
        this.getPageCache().put(CACHEKEY_HASPERMORG, "1");
        boolean isExistBookTypeFilter = false;
        // Several QFilters mean each condition came separately, and a booked-date condition then
        // carries its end bound as a nest. A single QFilter means the conditions are nests of the
        // first one, so each nest is read with isOrQuery true.
        if (filters.size() > 1) {
            for (QFilter qFilter : filters) {
                setFilter(qFilter, context, false);
            }
        } else {
            // Needs a non-empty filter list; get(0) throws otherwise.
            QFilter qFilter = filters.get(0);
            setFilter(qFilter, context, true);
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                setFilter(nest.getFilter(), context, true);
            }
        }
        Long bookTypeId = context.getBookTypeId();
        // With no book-type condition, as when the column is hidden, the id comes from the page
        // cache, or else from the org's first book type.
        if (bookTypeId == null) {
            String cacheBookTypeId = getPageCache().get(CACHEKEY_BOOKTYPEID);
            logger.info("load bookTypeId={} from pageCache!", cacheBookTypeId);
            if (cacheBookTypeId == null) {
                List<ComboItem> bookTypeComboItems = AccSysUtil.getBookTypeComboByOrg(orgId);
                if (CollectionUtils.isEmpty(bookTypeComboItems)) {
                    logger.error("没有找到任何账簿类型!orgId={}", orgId);
                    throw new KDBizException(ResManager.loadKDString("账簿类型不能为空。", "MainDesignateEdit_21", "fi-gl-formplugin"));
                }
                cacheBookTypeId = bookTypeComboItems.get(0).getValue();
            }
            bookTypeId = Long.parseLong(cacheBookTypeId);
        } else {
            // The user's QFilters already carry a book-type condition, which the loop below swaps
            // for the resolved id; otherwise one is appended further down.
            isExistBookTypeFilter = true;
        }

        // A book type id of 0 asks for the org's default book. An unknown type also falls back to
        // the default, and the default's type then replaces bookTypeId.
        AccountBookInfo book = bookTypeId == 0 ? AccSysUtil.getDefaultBookFromAccSys(orgId)
                : AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (book == null) {
            book = AccSysUtil.getDefaultBookFromAccSys(orgId);
            if (book != null) {
                bookTypeId = book.getBookTypeId();
            }
        }
        if (book == null) {
            throw new KDBizException(ResManager.loadKDString("未找到相应账簿。", "MainDesignateEdit_10", "fi-gl-formplugin"));
        }
        context.setBookTypeId(bookTypeId);
        context.setBook(book);
        // Writes the base currency to the model and throws when the book has none.
        setBaseCurrency(book);
        if (context.getPeriodId() != null) {//如果有期间。则需要把日期范围赋值过去
            // The period's dates overwrite any booked-date bounds, so later range checks and
            // history account queries cover the whole period.
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                    new QFilter[] { new QFilter("id", "=", context.getPeriodId()) });
            if (period != null) {
                context.setStartDate(period.getDate("begindate"));
                context.setEndDate(period.getDate("enddate"));
            }

        }
        // Base voucher filter: the org, bill status B or C, and source type other than 1.
        QFilter qfilter = new QFilter("org", "=", orgId)
                .and(new QFilter("billstatus", "in", Arrays.asList("B", "C")))
                .and(new QFilter("sourcetype", "!=", "1"));
        for (QFilter qFilter : filters) {
            // A book-type condition is replaced with the resolved id, which can differ from the
            // user's choice after the default-book fallback; other user conditions are added
            // unchanged.
            if (QFILTER_NAME_BOOKTYPE.equals(qFilter.getProperty())) {
                qfilter.and(new QFilter(QFILTER_NAME_BOOKTYPE, "=", context.getBookTypeId()));
            } else {
                qfilter.and(qFilter);
            }
        }
        // 未按期间过滤时，按日期范围查出覆盖的期间
        Long periodId = 0L;
        if (context.getPeriodId() == null) {
            // Finds periods of the book's period type that begin before the end and end on or
            // after the start. Example: start 1 Mar and end 1 Apr match March but not April,
            // because April does not begin before 1 Apr.
            QFBuilder periodFilterBuilder = new QFBuilder("periodtype", "=", book.getPeriodTypeId());
            periodFilterBuilder.add("begindate", "<", context.getEndDate());
            periodFilterBuilder.add("enddate", ">=", context.getStartDate());
            List<Object> periodPkValueList = QueryServiceHelper.queryPrimaryKeys("bd_period",
                    periodFilterBuilder.toArray(), "id", -1);
            if (!periodPkValueList.isEmpty()) {
                qfilter.and(new QFilter(QFILTER_NAME_PERIOD, "in", periodPkValueList));
                Set<Long> periodIds = periodPkValueList.stream().map(x -> Long.parseLong(x.toString()))
                        .collect(Collectors.toSet());
                context.setPeriodIds(periodIds);
                // The last key in the returned list picks the period for the account table; when
                // no period is found, periodId stays 0.
                periodId = (Long) periodPkValueList.get(periodPkValueList.size() - 1);
            }
        } else {
            periodId = context.getPeriodId();
        }
        // The account table in force for that period is stored on the book, so getAccountMap and
        // the history queries use it.
        long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        context.getBook().setAccounttable(accountTableId);
        if (!isExistBookTypeFilter) {
            qfilter.and(new QFilter(QFILTER_NAME_BOOKTYPE, "=", context.getBookTypeId()));
        }
        logger.info("AfterbuildFilterContextFilters:" + context.toString());
        // When book.isLocalSet() is true, only vouchers booked before getLocalSetDate() are
        // included.
        if (book.isLocalSet()) {
            qfilter.and(new QFilter("bookeddate", "<", book.getLocalSetDate()));
        }
        // 启用现金流量初始化的账簿，可以查询启用现金流量初始化期间以后期间的凭证
        if (book.getCashinitPeriodId() == 0) {
            // A cash-init period id of 0 adds 1!=1, so the voucher query matches nothing.
            qfilter.and(QFilter.of("1!=1"));
        } else {
            qfilter.and(new QFilter("period", ">=", book.getCashinitPeriodId()));
        }
        context.setqFilter(qfilter);
        return context;
    }

    /**
     * Copies one condition into the context by property name; conditions on other properties are
     * ignored here, though they still reach the voucher QFilter.
     */
    private void setFilter(QFilter qFilter, FilterContext context, boolean isOrQuery) {
        if (QFILTER_NAME_BOOKTYPE.equals(qFilter.getProperty())) {
            context.setBookTypeId((Long) qFilter.getValue());
        } else if (QFILTER_NAME_PERIOD.equals(qFilter.getProperty())) {
            Object value = qFilter.getValue();
            context.setFilterByPeriod(true);
            // An "in" condition carries a list, and only its first period id is kept.
            if (value instanceof List) {
                context.setPeriodId((Long) ((List) value).get(0));
            } else {
                context.setPeriodId((Long) value);
            }
        } else if (QFILTER_NAME_BOOKEDDATE.equals(qFilter.getProperty())) {
            if (isOrQuery) {
                // Example: "bookeddate >= 1 Mar" sets the start and "bookeddate < 1 Apr" sets the
                // end.
                if (qFilter.getCP().startsWith(">")) {
                    context.setStartDate((Date) qFilter.getValue());
                } else {
                    context.setEndDate((Date) qFilter.getValue());
                }
            } else {
                // Here the condition is the start bound and its first nest is the end bound, so at
                // least one nest must exist.
                context.setStartDate((Date) qFilter.getValue());
                context.setEndDate((Date) qFilter.getNests(false).get(0).getFilter().getValue());
            }
        }
    }

    /**
     * Returns false after a user tip for a missing book, missing dates, or a range that crosses an
     * account-table version. A null context only logs.
     */
    protected boolean checkFilterContext(FilterContext filterContext) {
        if (filterContext == null) {
            logger.error("filterContext is null");
            return false;
        }

        if (filterContext.getBook() == null) {
            logger.warn("没有找到对应的账簿! filterContext={}", filterContext);
            this.getView()
                    .showTipNotification(ResManager.loadKDString("未找到相应账簿。", "MainDesignateEdit_10", "fi-gl-formplugin"));
            return false;
        }
        if (filterContext.getStartDate() == null && filterContext.getEndDate() == null) {
            logger.warn("开始日期与结束日期为null! filterContext={}", filterContext);
            this.getView().showTipNotification(
                    ResManager.loadKDString("查询期间不存在，请检查账簿期间配置。", "MainDesignateEdit_11", "fi-gl-formplugin"));
            return false;
        }
        String period;
        // The version check runs only when filtering by dates. isOverAcctVer returns the name of
        // the versioning period, or null; it also returns null after its own tip when a date has
        // no period.
        if (!filterContext.isFilterByPeriod() && null != (period = isOverAcctVer(filterContext.getStartDate(),
                filterContext.getEndDate(), filterContext.getBook().getPeriodTypeId(), filterContext.getOrgId(),
                filterContext.getBookTypeId()))) {
            logger.warn("期间跨版本化查询! filterContext={}", filterContext);
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("当前核算组织所查日期对应%s进行了科目表版本化操作，不支持跨版本化查询，请调整。",
                            "CashFlowDesignatePlugin_10", "fi-gl-formplugin"),
                    period));
            return false;
        }

        return true;
    }

    protected abstract void doQuery(FilterContext filterContext);

    /**
     * Fills the org and book-type columns before the container renders. On any failure it returns
     * early with a tip and leaves the columns as configured.
     */
    protected void filterContainerInit(FilterContainerInitEvent event) {
        List<Long> acctOrgPkList = AccSysUtil.getAcctOrgPkList("gl_voucher", true, PermissonType.VIEW);
        if (acctOrgPkList.isEmpty()) {
            // A "0" flag makes buildFilterContext return null and beforeItemClick refuse actions.
            this.getPageCache().put(CACHEKEY_HASPERMORG, "0");
            this.getView().showErrorNotification(ResManager.loadKDString("用户无“凭证”的“查询”权限或者没有可用的组织账簿。",
                    "DesignateCommonPlugin_3", "fi-gl-formplugin"));
            return;
        }
        this.getPageCache().put(CACHEKEY_HASPERMORG, "1");
        List<FilterColumn> listFilterColumns = event.getCommonFilterColumns();
        CommonFilterColumn orgFilterColumn = null, bookTypeFilterColumn = null;

        for (FilterColumn listFilter : listFilterColumns) {
            if (FILTER_NAME_ORG.equals(listFilter.getFieldName())) {
                orgFilterColumn = (CommonFilterColumn) listFilter;
            } else if (FILTER_NAME_BOOKTYPE.equals(listFilter.getFieldName())) {
                bookTypeFilterColumn = (CommonFilterColumn) listFilter;
            }
        }
        if (orgFilterColumn == null || bookTypeFilterColumn == null) {
            logger.error("控件异常!组织过滤控件存在?={},账簿类型过滤控件存在?={}", orgFilterColumn != null,
                    bookTypeFilterColumn != null);
            this.getView().showTipNotification(ResManager.loadKDString("未找到相应账簿。", "MainDesignateEdit_10", "fi-gl-formplugin"));
            return;
        }

        Object orgIdValue = this.getFilterValue(FILTER_VALUE_ORGID);
        // Keeps the user's current org when one is set, else uses the default viewable org, and
        // passes that id to the combo builder.
        long orgId = orgIdValue == null ? AccSysUtil.getDefaultOrgId("gl_voucher", false, PermissonType.VIEW)
                : (Long) orgIdValue;
        List<ComboItem> orgComboItems = AccSysUtil.getAcctOrgComboItem("gl_voucher", false, PermissonType.VIEW,
                Collections.singletonList(orgId));
        orgFilterColumn.setComboItems(orgComboItems);
        if (CollectionUtils.isEmpty(orgComboItems)) {
            logger.error("没有找到任何组织!");
            this.getView().showTipNotification(ResManager.loadKDString("核算主体不能为空。", "MainDesignateEdit_16", "fi-gl-formplugin"));
            return;
        }
        // The default is stored as a string, which is why getFilterValue parses strings.
        orgFilterColumn.setDefaultValue(Long.toString(orgId));

        List<ComboItem> bookTypeComboItems = AccSysUtil.getBookTypeComboByOrg(orgId);
        if (CollectionUtils.isEmpty(bookTypeComboItems)) {
            logger.error("没有找到任何账簿类型!orgId={}", orgId);
            this.getView().showTipNotification(ResManager.loadKDString("账簿类型不能为空。", "MainDesignateEdit_21", "fi-gl-formplugin"));
            return;
        }

        // 系统中只有一种账簿类型时，不显示“账簿类型”
        int bookTypeCount = AccSysUtil.getAllBookTypeCount();
        if (bookTypeCount == 1) {
            // The only type's id is cached so buildFilterContext and getFilterValue can still
            // supply it after the column is removed.
            logger.info("隐藏账簿类型!缓存value={}", bookTypeComboItems.get(0).getValue());
            this.getPageCache().put(CACHEKEY_BOOKTYPEID, bookTypeComboItems.get(0).getValue());
            listFilterColumns.remove(bookTypeFilterColumn);
        } else {
            // Otherwise the column lists the org's book types and defaults to the first.
            bookTypeFilterColumn.setComboItems(bookTypeComboItems);
            bookTypeFilterColumn.setDefaultValue(bookTypeComboItems.get(0).getValue());
        }
    }

    /**
     * Returns the org combo items held as JSON in the page cache, building and caching them on the
     * first call.
     */
    private List<ComboItem> buildOrgComboItems() {
        String cacheString = this.getPageCache().get(CACHEKEY_ORGCOMBOITEMS);
        if (StringUtils.isNotBlank(cacheString)) {
            return SerializationUtils.fromJsonStringToList(cacheString, ComboItem.class);
        } else {
            List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("gl_voucher", false, PermissonType.VIEW);
            cacheString = SerializationUtils.toJsonString(comboItems);
            this.getPageCache().put(CACHEKEY_ORGCOMBOITEMS, cacheString);
            return comboItems;
        }
    }

    /**
     * Returns the first element when the value is a list, parsed from a String. For book type it
     * falls back to the cached id. The value must be a numeric string, or parseLong throws.
     */
    protected Long getFilterValue(String field) {
        Object filterValue = this.getFilterValueByFieldName(field);
        if (filterValue == null && FILTER_VALUE_BOOKTYPE.equals(field)) {
            filterValue = this.getPageCache().get(CACHEKEY_BOOKTYPEID);
        }
        if (filterValue == null) {
            return null;
        }
        if (filterValue instanceof List) {
            filterValue = ((List) filterValue).get(0);
        }

        return Long.parseLong((String) filterValue);
    }

    /**
     * Returns the raw value, a list or whatever the container holds; buildFilterContext keeps it
     * as originBookedDate for the hyperlinks.
     */
    protected Object getBookedDateFilterValue() {
        return getFilterValueByFieldName(FILTER_VALUE_BOOKEDDATE);
    }

    /**
     * Builds the cached book's account-table accounts as TreeNodes keyed by id. The first pass
     * creates the nodes with their properties, and the second links each node to its parent.
     */
    protected Map<Object, TreeNode> getAccountMap() {
        FilterContext filterContext = getFilterContextFromPageCache();
        Map<Object, TreeNode> accIdMap = new HashMap<Object, TreeNode>();
        QFilter atFilter = new QFilter("accounttable", "=", filterContext.getBook().getAccountTableId());
        String sel = "id,parent,name,number,level,isleaf,masterid,longnumber";

        // try-with-resources closes the DataSet once its rows are read.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview",
                sel, new QFilter[] { atFilter }, null);) {

            for (Row row : ds) {
                Long id = row.getLong("id");
                String number = row.getString("number");
                TreeNode node = new TreeNode(id);
                node.setParentId(row.getLong("parent"));
                node.setMasterId(row.getLong("masterid"));
                node.setPropValue("name", row.getString("name"));
                node.setPropValue("number", row.getString("number"));
                node.setPropValue("level", row.getInteger("level"));
                node.setPropValue("isleaf", row.getBoolean("isleaf"));
                node.setPropValue("longnumber", row.getString("longnumber"));
                accIdMap.put(id, node);
            }
        }
        // Linking is a separate pass because a parent row may arrive after its child; a root gets
        // a null parent since no node carries its parent id.
        for (TreeNode node : accIdMap.values()) {
            node.setParent(accIdMap.get(node.getParentId()));
        }
        return accIdMap;
    }

    /**
     * Scans the container's cached "other" filter values for the collection whose FieldName equals
     * fieldName and returns its Value list. If several collections match, the last one wins.
     * Returns null when there is no match or the value is empty.
     */
    private Object getFilterValueByFieldName(String fieldName) {
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        FilterKeyValueCollections filterKeyValueList = filterContainer.getCachedFilterValues().getOtherFilterValues();
        if (null == filterKeyValueList) {
            return null;
        }
        FilterKeyValueCollection orgFilterKeyValueCollection = null;
        for (FilterKeyValueCollection v : filterKeyValueList.getFilterValueCollection()) {
            for (FilterKeyValue fkv : v.getFilterKeyValues()) {
                String key = fkv.getKey();
                Object value = CollectionUtils.isEmpty(fkv.getValue()) ? null : fkv.getValue().get(0);
                if ("FieldName".equals(key) && fieldName.equals(value)) {
                    orgFilterKeyValueCollection = v;
                }
            }
        }
        if (orgFilterKeyValueCollection == null) {
            return null;
        }
        for (FilterKeyValue fkv : orgFilterKeyValueCollection.getFilterKeyValues()) {
            // 这里的Value是数组
            if ("Value".equals(fkv.getKey()) && !CollectionUtils.isEmpty(fkv.getValue())) {
                return fkv.getValue();
            }
        }
        return null;
    }

    /**
     * Puts the book's base currency into the model's currency field; an id of 0 means none was set
     * and raises KDBizException.
     */
    public void setBaseCurrency(AccountBookInfo book) {
        if (0 == book.getBaseCurrencyId()) {
            throw new KDBizException(
                    ResManager.loadKDString("该组织未设置本位币。", "DesignateCommonPlugin_0", "fi-gl-formplugin"));
        }
        this.getModel().setValue("currency", book.getBaseCurrencyId());
    }

    /**
     * Turns a booked-date range into period ids by renaming properties: a ">" bound tests enddate
     * and any other bound tests begindate, so periods that overlap the range match. Example:
     * bookeddate >= 1 Mar nested with < 1 Apr becomes enddate >= 1 Mar and begindate < 1 Apr.
     */
    protected Set<Long> getPeriodIdSet(QFilter dateFilter, long periodTypeId) {
        QFilter bF = dateFilter.copy();

        bF.__setProperty(bF.getCP().startsWith(">") ? "enddate" : "begindate");
        // The nested end bound is renamed in place and goes into the query with bF.
        QFilter eF = bF.getNests(false).get(0).getFilter();
        eF.__setProperty(eF.getCP().startsWith(">") ? "enddate" : "begindate");

        QFilter ftype = new QFilter("periodtype", "=", periodTypeId);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id", new QFilter[] { bF, ftype });
        Set<Long> pdIdSet = new HashSet<Long>();
        for (DynamicObject pd : coll) {
            pdIdSet.add(pd.getLong("id"));
        }
        return pdIdSet;
    }

    /**
     * Opens the voucher list in a new tab. It passes the serialized filter plus the cached org,
     * book type and original booked-date value. A single booked date is wrapped into a one-item
     * JSON array.
     */
    public void hyperVoucher(QFilter fid) {
        Map<String, Object> map = new HashMap<>();
        map.put("filter", fid.toSerializedString());
        map.put("source", "CashFlowDesignate");
        FilterContext filterContext = getFilterContextFromPageCache();
        map.put("booktype", filterContext.getBookTypeId().toString());
        map.put("org", filterContext.getOrgId().toString());
        Object originBookedDate = filterContext.getOriginBookedDate();
        List<Object> bookedDate = originBookedDate instanceof List ? (List<Object>) originBookedDate
                : Collections.singletonList(originBookedDate);
        map.put("bookeddate", new JSONArray(bookedDate));
        openView(map, "gl_voucher");
    }

    /**
     * Opens the cash-flow list the same way, adding num, ids and type to the params.
     */
    public void hyperCashFlowList(String num, Set<Long> ids, String type) {
        FilterContext filterContext = getFilterContextFromPageCache();
        Map<String, Object> map = new HashMap<>();
        map.put("num", num);
        map.put("ids", ids);
        map.put("booktype", filterContext.getBookTypeId().toString());
        map.put("type", type);
        map.put("source", "CashFlowDesignate");
        map.put("org", filterContext.getOrgId().toString());
        Object originBookedDate = filterContext.getOriginBookedDate();
        List<Object> bookedDate = originBookedDate instanceof List ? (List<Object>) originBookedDate
                : Collections.singletonList(originBookedDate);
        map.put("bookeddate", new JSONArray(bookedDate));
        openView(map, "gl_cashflowlist");
    }

    /**
     * Shows the list form as a new main tab, carrying the params as custom params.
     */
    private void openView(Map<String, Object> param, String key) {
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId(key);
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParams(param);
        this.getView().showForm(show);
    }

    /**
     * When the org parameter allowing history cash-flow changes is off, narrows qFilter in place
     * to periods at or after the book's current period.
     */
    protected void checkParam(QFilter qFilter) {
        FilterContext filterContext = getFilterContextFromPageCache();
        long orgId = filterContext.getOrgId();
        boolean modifyHisCf = SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false);
        if (!modifyHisCf) {
            AccountBookInfo book = filterContext.getBook();
            qFilter.and(new QFilter("period", ">=", book.getCurPeriodId()));
        }
    }

    /**
     * Org F7 choices are limited to viewable orgs. Book-type choices are limited to permitted
     * types only when the permission call returns a list; null adds no limit.
     */
    protected void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String field = event.getFieldName();
        if (field.startsWith("org.")) {// Form上的组织主键是org
            List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
            event.getQfilters().add(new QFilter("id", "in", pkSet));
        } else if (field.startsWith(BOOKTYPE)) {
            List<Long> ids = AccSysUtil.getBookTypeDataPermission(null);
            if (null != ids) {
                event.addCustomQFilter(new QFilter("id", "in", ids));
            }
        }
    }

    // 输出Map 供日志输出处理, 把key和value分开去
    protected String presetMapToString(Map<PresetCashFlowItemParam, Long> presetMap) {
        // Formats entries as acctId-longnumber-assgrp-dc-itemType=value, joined by ", " inside
        // braces; an empty map gives {}. Example: {5-1001-0-1-2=7}.
        Iterator<Map.Entry<PresetCashFlowItemParam, Long>> i = presetMap.entrySet().iterator();
        if (!i.hasNext())
            return "{}";
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (;;) {
            Map.Entry<PresetCashFlowItemParam, Long> e = i.next();
            PresetCashFlowItemParam key = e.getKey();
            Long value = e.getValue();
            sb.append(key.getAcctId()).append('-').append(key.getAcctLongnumber()).append('-').append(key.getAssgrp())
                    .append('-').append(key.getDc()).append('-').append(key.getItemType());
            sb.append('=');
            sb.append(value);
            if (!i.hasNext())
                return sb.append('}').toString();
            sb.append(',').append(' ');
        }
    }

    // 账簿参数【允许改变历史现金流量项目】未开启时，检查所选最早期间是否早于账簿当前期间
    protected boolean checkModifyHisCf() {
        long checkModifyHisCfStart = System.currentTimeMillis();
        boolean isexists = false;
        FilterContext filterContext = getFilterContextFromPageCache();
        long orgId = filterContext.getOrgId();
        boolean modifyHisCf = SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false);
        if (!modifyHisCf) {// 检查期间
            // With no single period, the smallest cached period id is taken as the earliest, so
            // getPeriodIds must hold at least one id.
            Long voucherPeriod = filterContext.getPeriodId();
            if (voucherPeriod == null) {
                List<Long> periodIds = new ArrayList<>(filterContext.getPeriodIds());
                Collections.sort(periodIds);
                voucherPeriod = periodIds.get(0);
            }
            AccountBookInfo book = filterContext.getBook();
            // True means the earliest selected period is before the book's current period, so a
            // change would touch history.
            isexists = (voucherPeriod < book.getCurPeriodId());
        }
        long checkModifyHisCfEnd = System.currentTimeMillis();
        logger.info("[T_preset]checkModifyHisCf_cost: {} ms, modifyHisCf: {}",
                checkModifyHisCfEnd - checkModifyHisCfStart, modifyHisCf);

        return isexists;
    }

    /**
     * Returns a message when designation is refused for the earliest selected period, else null.
     * Before cash-flow init ends, any period before the current one is refused; after it ends, any
     * period before the cash-init period is refused.
     */
    protected String checkPeriod(AccountBookInfo book) {
        FilterContext filterContext = getFilterContextFromPageCache();
        Long voucherPeriod = filterContext.getPeriodId();
        if (voucherPeriod == null) {
            List<Long> periodIds = new ArrayList<>(filterContext.getPeriodIds());
            Collections.sort(periodIds);
            voucherPeriod = periodIds.get(0);
        }

        // Example: init not ended, current period id 202 and selected 200 gives the "unclose to
        // the earliest period" message.
        if (!book.isIsendinitcashflow() && book.getCurPeriodId() > voucherPeriod) {
            return ResManager.loadKDString(
                    "当前组织账簿未结束现金流量初始化，且当前所选期间早于会计账簿当前期间，不允许指定现金流量，请反结账至需要指定现金流量的最早期间进行指定。", "MainDesignateEdit_22",
                    "fi-gl-formplugin");
        }
        if (book.isIsendinitcashflow() && book.getCashinitPeriodId() > voucherPeriod) {
            return ResManager.loadKDString("所选期间早于现金流量初始化期间。", "MainDesignateEdit_23", "fi-gl-formplugin");
        }
        return null;
    }

    /**
     * Copies account, debit/credit, assist group, item type and long number from one designation
     * row into a preset param.
     */
    protected PresetCashFlowItemParam buildPresetParam(PresetCashFlowDesignate cashFlowDesignate) {
        // 组装预设参数
        PresetCashFlowItemParam data = new PresetCashFlowItemParam();
        data.setAcctId(cashFlowDesignate.getAcctId());
        data.setDc(cashFlowDesignate.getDc());
        data.setAssgrp(cashFlowDesignate.getAssgrpId());
        data.setItemType(cashFlowDesignate.getItemType());
        data.setAcctLongnumber(cashFlowDesignate.getAcctLongNumber());
        return data;
    }

    /**
     * Appends one param per map entry to paramList. Returns the "no accounts to preset" message
     * for an empty map, else null.
     */
    protected String initPresetParamAndVoucherIds(Map<String, PresetCashFlowDesignate> subAcct,
            List<PresetCashFlowItemParam> paramList) {
        if (CollectionUtils.isEmpty(subAcct)) {
            return ResManager.loadKDString("没有需要预设的科目。", "CashFlowDesignatePlugin_5", "fi-gl-formplugin");
        }
        for (Map.Entry<String, PresetCashFlowDesignate> entry : subAcct.entrySet()) {
            PresetCashFlowDesignate value = entry.getValue();
            paramList.add(buildPresetParam(value));
        }

        return null;
    }

    /**
     * Builds the same per period: each period key gets its own new list in paramListMap, replacing
     * any list already stored there.
     */
    protected String initPresetParamAndVoucherIdsByPeriod(Map<Long, Map<String, PresetCashFlowDesignate>> subAcct,
            Map<Long, List<PresetCashFlowItemParam>> paramListMap) {
        if (CollectionUtils.isEmpty(subAcct)) {
            return ResManager.loadKDString("没有需要预设的科目。", "CashFlowDesignatePlugin_5", "fi-gl-formplugin");
        }

        for (Map.Entry<Long, Map<String, PresetCashFlowDesignate>> entry : subAcct.entrySet()) {
            long period = entry.getKey();
            List<PresetCashFlowItemParam> paramList = new ArrayList<>(10);
            for (Map.Entry<String, PresetCashFlowDesignate> preset : entry.getValue().entrySet()) {
                PresetCashFlowDesignate value = preset.getValue();
                // 组装预设参数
                paramList.add(buildPresetParam(value));
            }
            paramListMap.put(period, paramList);
        }

        return null;
    }

    // 批量产生全局id
    protected long[] batchGenGlobalIds(int count) {
        return DB.genGlobalLongIds(count);
    }

    /**
     * Reads this page's voucher-id map from the distributed cache keyed by page id, or returns a
     * new empty map when nothing is stored. It logs the time taken and the per-key counts.
     */
    protected Map<Long, Set<Long>> getCache() {
        long getCacheStart = System.currentTimeMillis();
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.cashItemDesignate);
        String cacheStr = cache.get(this.getView().getPageId());
        Map<Long, Set<Long>> resMap;
        if (StringUtils.isNotBlank(cacheStr)) {
            resMap = (Map<Long, Set<Long>>) SerializationUtils.deSerializeFromBase64(cacheStr);
        } else {
            resMap = new HashMap<>(16);
        }
        long getCacheEnd = System.currentTimeMillis();
        Map<Long, Integer> summaryMap = getCacheVoucherIdsSummary(resMap);

        logger.info("[T_preset]getCache_cost:{} ms ,CacheVoucherIdsSummary: {}", getCacheEnd - getCacheStart,
                summaryMap);
        return resMap;
    }

    /**
     * The size check only shows a notification; the whole map is then serialized under the page
     * id, replacing what was stored.
     */
    protected void putCache(Map<Long, Set<Long>> voucherIdsCache) {
        // 凭证ID是否超出上限，超出上限时提示
        throwTipeExceedLimitSize(voucherIdsCache);
        long putCacheStart = System.currentTimeMillis();
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.cashItemDesignate);
        cache.put(this.getView().getPageId(), SerializationUtils.serializeToBase64(voucherIdsCache));
        long putCacheEnd = System.currentTimeMillis();
        Map<Long, Integer> summaryMap = getCacheVoucherIdsSummary(voucherIdsCache);
        logger.info("[T_preset]putCache_cost: {} ms, CacheVoucherIdsSummary: {}", putCacheEnd - putCacheStart,
                summaryMap);
    }

    // 凭证ID是否超出上限，超出上限时提示
    private void throwTipeExceedLimitSize(Map<Long, Set<Long>> voucherIdsCache) {
        // Compares each key's set size with a limit read from a bill parameter, default 200000.
        // Any larger set triggers one error notification naming the limit; for example, a set of
        // 200001 ids exceeds the default.
        if (voucherIdsCache != null) {
            int limitSize = BillParamUtil.getIntegerValue("83bfebc8000017ac",
                    "fi.gl.cashflow.cache.voucherid.size", 200000);
            boolean isExceedLimitSize = voucherIdsCache.entrySet().stream()
                    .anyMatch(x -> x.getValue().size() > limitSize);
            if (isExceedLimitSize) {
                Map<Long, Integer> summaryMap = getCacheVoucherIdsSummary(voucherIdsCache);
                logger.info("[T_preset]putCache_cost: isExceedLimitSize, CacheVoucherIdsSummary: {}", summaryMap);
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("缓存凭证ID数超出预设上限%1$d，请减少数据量，如需帮助，请联系技术人员分析日志。",
                                "DesignateCommonPlugin_4", "fi-gl-formplugin"),
                        limitSize));
            }
        }
    }



    /**
     * Returns the ids cached under infoKey parsed as Long. An empty cache or a null key gives a
     * new empty set, and a key missing from a non-empty cache gives null. infoKey must be numeric.
     */
    protected Set<Long> getCacheVoucherIds(String infoKey) {
        Map<Long, Set<Long>> key2VoucherIds = getCache();
        Map<Long, Integer> summaryMap = getCacheVoucherIdsSummary(key2VoucherIds);
        logger.info("[T_preset][voucherIdsCache]getCacheVoucherIds_infoKey:{},CacheVoucherIdsSummary: {}", infoKey,
                summaryMap);

        if (key2VoucherIds.isEmpty() || infoKey == null) {
            return new HashSet<>(16);
        }
        return key2VoucherIds.get(Long.valueOf(infoKey));
    }

    /**
     * Maps each key to its set size for logging; null input gives null.
     */
    protected Map<Long, Integer> getCacheVoucherIdsSummary(Map<Long, Set<Long>> key2VoucherIds) {
        if (null == key2VoucherIds) {
            return null;
        }
        Map<Long, Integer> summaryMap = new HashMap<>(key2VoucherIds.size());
        for (Map.Entry<Long, Set<Long>> entry : key2VoucherIds.entrySet()) {
            // 各key对应的凭证ID数
            summaryMap.put(entry.getKey(), entry.getValue().size());
        }
        return summaryMap;
    }

    private static void removeCache(String pageId) {
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.cashItemDesignate);
        cache.remove(pageId);
    }

    /**
     * Drops this page's voucher-id entry so the distributed cache does not keep it after the form
     * closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        removeCache(this.getView().getPageId());
    }

    /**
     * When mdifyauditcfitem is on for the org (default true), only tips1 is shown; otherwise tips2
     * is added as detail text. The answer comes back through callbackId.
     */
    public void showConfirmTip(String callbackId, String tips1, String tips2) {
        ConfirmCallBackListener designate = new ConfirmCallBackListener(callbackId);
        if (SystemParamHelper.getBooleanParam("mdifyauditcfitem", this.getFilterValue(FILTER_VALUE_ORGID), true)) {
            this.getView().showConfirm(tips1, MessageBoxOptions.OKCancel, designate);
        } else {
            this.getView().showConfirm(tips1, tips2, MessageBoxOptions.OKCancel, ConfirmTypes.Default, designate);
        }
    }

    /**
     * Same as showConfirmTip but with Yes/No/Cancel, giving the caller three possible answers.
     */
    public void showConfirmTipForPreset(String callbackId, String tips1, String tips2) {
        ConfirmCallBackListener designate = new ConfirmCallBackListener(callbackId);
        if (SystemParamHelper.getBooleanParam("mdifyauditcfitem", this.getFilterValue(FILTER_VALUE_ORGID), true)) {
            this.getView().showConfirm(tips1, MessageBoxOptions.YesNoCancel, designate);
        } else {
            this.getView().showConfirm(tips1, tips2, MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, designate);
        }
    }
    // 根据期间类型查询日期覆盖期间集合，开始与结束日期期间集合是否有交集，
    // 根据交集检查组织主体的版本化设置

    // 版本化错误检查
    private String isOverAcctVer(Date begin, Date end, long periodTypeId, long orgId, long bookTypeId) {
        // Start period: the one of this period type whose begin and end dates contain begin.
        QFilter fbegin = new QFilter("begindate", "<=", begin);
        QFilter fend = new QFilter("enddate", ">=", begin);
        QFilter ftype = new QFilter("periodtype", "=", periodTypeId);
        DynamicObject startP = QueryServiceHelper.queryOne("bd_period", "id,periodyear", new QFilter[] { fbegin, fend, ftype });

        if (startP == null) {
            this.getView().showTipNotification(ResManager.loadKDString("开始日期对应的会计期间不存在，请重新选择。", "DesignateCommonPlugin_1", "fi-gl-formplugin"));
            return null;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(end);
        // 如果结束日期时分秒为Zero
        if (c.get(Calendar.HOUR) == 0) {
            // Moves end back to 23:59:59 of the day before. Example: an end of 1 Apr 00:00 becomes
            // 31 Mar 23:59:59, which lies inside March.
            c.add(Calendar.DATE, -1);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 0);
            end = c.getTime();
        }
        fbegin = new QFilter("begindate", "<=", end);
        fend = new QFilter("enddate", ">=", end);
        // If several periods contain end, the one with the highest id is used.
        DynamicObjectCollection pCol = QueryServiceHelper.query("bd_period", "id,periodyear", new QFilter[] { fbegin, fend, ftype }, "id desc", 1);
        DynamicObject endP = null;
        if (pCol.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("结束日期对应的“会计期间”不存在，请重新选择。", "DesignateCommonPlugin_2", "fi-gl-formplugin"));
            return null;
        } else {
            endP = pCol.get(0);
        }

        long endPId = endP.getLong("id");

        // 根据期间查对应的版本化
        QFilter forg = new QFilter("org", "=", orgId);
        QFilter fbt = new QFilter("booktype", "=", bookTypeId);
        QFilter fs = null;
        QFilter fe = null;
        long startPId = startP.getLong("id");
        // With equal ids no enableperiod can be both greater and less than it, so a range inside
        // one period never reports a version. Across periods, any version enabled from the start
        // through the end counts.
        if (startPId == endPId) {// 同时在一个期间内
            fs = new QFilter("enableperiod", ">", startPId);
            fe = new QFilter("enableperiod", "<", endPId);
        } else {
            fs = new QFilter("enableperiod", ">=", startPId);
            fe = new QFilter("enableperiod", "<=", endPId);
        }
        // Returns the name of the latest enable period among the matching book versions.
        DynamicObjectCollection col = QueryServiceHelper.query("gl_book_version", "enableperiod.name", new QFilter[] { fs, fe, forg, fbt }, "enableperiod desc", 1);
        if (col != null && !col.isEmpty()) {
            return col.get(0).getString("enableperiod.name");
        }
        return null;
    }

    // 根据编码查询历史科目
    protected DataSet getDataSetByNumber(String acctNum) {
        // 缺省查询当前账簿和期间的科目
        FilterContext filterContext = getFilterContextFromPageCache();
        AccountBookInfo book = filterContext.getBook();
        long orgId = book.getOrgId();
        SqlBuilder sql = new SqlBuilder();
        // 查询条件
        sql.append(" and a.fnumber = ?", acctNum);

        // History accounts of the cached account table valid within the cached date range, with
        // the number bound as a SQL parameter.
        DataSet acctDataSet = AccountUtils.queryHistoryAcct(orgId, book.getAccountTableId(), filterContext.getStartDate(),
                filterContext.getEndDate(), ACCT_SELECT, sql);

        return acctDataSet;
    }

    /**
     * Children of the given ids through fparentid IN, in the same account table and date range as
     * getDataSetByNumber.
     */
    protected DataSet getDataSetByParentId(Set<Long> parentIds) {
        FilterContext filterContext = getFilterContextFromPageCache();
        AccountBookInfo book = filterContext.getBook();
        long orgId = book.getOrgId();
        SqlBuilder sql = new SqlBuilder();
        // 查询条件
        sql.appendIn(" and a.fparentid ", new ArrayList<>(parentIds));

        DataSet acctDataSet = AccountUtils.queryHistoryAcct(orgId, book.getAccountTableId(), filterContext.getStartDate(),
                filterContext.getEndDate(), ACCT_SELECT, sql);
        return acctDataSet;
    }

    // 递归收集末级科目
    protected void getLeafAccount(DataSet dyn, Set<String> result, String field) {
        Set<Long> parentIds = new HashSet<>();
        // Leaf rows add their field value. Non-leaf rows add both their master id and their id as
        // parents, so children linked to either are found. Example: 1001 with leaf children 100101
        // and 100102 gives {100101, 100102} for fnumber.
        for (Row row : dyn) {
            if (row.getBoolean("fisleaf")) {
                result.add(row.getString(field));
            } else {
                parentIds.add(row.getLong("fmasterid"));
                parentIds.add(row.getLong("fid"));
            }
        }

        // Recursion stops at a level with no non-leaf rows.
        if (parentIds.size() != 0) {
            DataSet children = getDataSetByParentId(parentIds);
            getLeafAccount(children, result, field);
        }
    }

    /**
     * Maps each account's master id to the id of its version valid at the cached end date
     * (startdate <= end <= enddate). A later row with the same master id overwrites an earlier
     * one.
     */
    protected Map<Long, Long> loadAccounts() {
        FilterContext filterContext = getFilterContextFromPageCache();
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("startdate", "<=", filterContext.getEndDate()));
        filters.add(new QFilter("enddate", ">=", filterContext.getEndDate()));
        AccountBookInfo book = filterContext.getBook();
        Set<Long> ids = AccountUtils.queryAccountIds(filterContext.getOrgId(), book.getAccountTableId(),
                filters);
        QFilter fids = new QFilter("id", "in", ids);
        DynamicObjectCollection result = QueryServiceHelper.query("bd_accountview", "id,masterid",
                new QFilter[] { fids });
        Map<Long, Long> map = new HashMap<>();
        for (DynamicObject acct : result) {
            map.put(acct.getLong("masterid"), acct.getLong("id"));
        }
        return map;
    }

    // 按凭证分批，每批最多 DEFAULT_BATCH_SIZE 个凭证及其分录
    protected List<Tuple<Set<Long>, Set<Long>>> transToBatchList(Multimap<Long, Long> vchIdEntriesIdMap) {
        List<Tuple<Set<Long>, Set<Long>>> batchList = new ArrayList<>(8);
        Set<Long> vchIdSet = new HashSet<>(DEFAULT_BATCH_SIZE);
        Set<Long> veIdSet = new HashSet<>(DEFAULT_BATCH_SIZE);
        // A voucher's entries never split across batches, so a batch holds at most 999 vouchers
        // but any number of entries. Example: 2000 vouchers give batches of 999, 999 and 2.
        for (Map.Entry<Long, Collection<Long>> entry : vchIdEntriesIdMap.asMap().entrySet()) {
            vchIdSet.add(entry.getKey());
            veIdSet.addAll(entry.getValue());
            if (vchIdSet.size() >= DEFAULT_BATCH_SIZE) {
                batchList.add(Tuple.create(vchIdSet, veIdSet));
                // Fresh sets are started because the full ones now belong to the batch list.
                vchIdSet = new HashSet<>(DEFAULT_BATCH_SIZE);
                veIdSet = new HashSet<>(DEFAULT_BATCH_SIZE);
            }
        }
        if (vchIdSet.size() > 0) {
            batchList.add(Tuple.create(vchIdSet, veIdSet));
        }
        return batchList;
    }

    // 缓存指定结果集
    protected static class DesignateV1Params {
        /**
         * vchIdCount is the multimap's size after the last add, and Multimap.size counts
         * voucher-entry pairs, not distinct vouchers.
         */
        protected int vchIdCount;
        protected Map<Long, Long> entryidItemIdMap;
        protected Multimap<Long, Long> vchIdEntriesIdMap;

        public DesignateV1Params() {
            entryidItemIdMap = new HashMap<>(DEFAULT_BATCH_SIZE);
            vchIdEntriesIdMap = ArrayListMultimap.create();
        }

        /**
         * Merges another voucher-to-entries multimap, refreshes vchIdCount and maps each entry id
         * to cfItem. A later add for the same entry overwrites its item, while ArrayListMultimap
         * keeps a repeated pair twice.
         */
        public void add(Long cfItem, Multimap<Long, Long> vchIdEntriesIdMap) {
            this.vchIdEntriesIdMap.putAll(vchIdEntriesIdMap);// 汇总凭证
            vchIdCount = this.vchIdEntriesIdMap.size();
            Collection<Long> entriesIds = vchIdEntriesIdMap.values();
            for (Long entryid : entriesIds) {
                entryidItemIdMap.put(entryid, cfItem);
            }
        }
    }

    /**
     * Any toolbar item other than return is refused with an exception while the permission flag is
     * "0".
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (!"return".equals(itemKey)) {
            String hasPermOrg = getPageCache().get(CACHEKEY_HASPERMORG);
            if (hasPermOrg != null && "0".equals(hasPermOrg)) {
                // 用户无“凭证”的“查询”权限或者没有可用的组织账簿
                throw new KDBizException(ResManager.loadKDString("用户无“凭证”的“查询”权限或者没有可用的组织账簿。", "DesignateCommonPlugin_3", "fi-gl-formplugin"));
            }
        }
    }

    /**
     * Polled by the progress bar, it reads the status the preset writes into the page cache.
     * Missing flags read as false and missing counts as 0. Until IS_FINISH is true it shows a
     * loading mask with the finished voucher count.
     */
    public void onProgress(ProgressEvent event) {
        boolean isFinish = Boolean.parseBoolean(getPageCache().get(IS_FINISH));
        boolean isSuccess = Boolean.parseBoolean(getPageCache().get(IS_SUCCESS));
        int finishCount = StringUtils.isEmpty(getPageCache().get(FINISH_COUNT)) ? 0 : Integer.parseInt(getPageCache().get(FINISH_COUNT));

        if (isFinish) {
            ProgressBar bar = this.getControl("progressbarap");
            bar.stop();
            // Clears the dirty flag so the closing check does not treat the preset's writes as
            // unsaved edits.
            this.getModel().setDataChanged(false);
            this.getView().hideLoading();
            if (isSuccess) {
                this.getView().showSuccessNotification(ResManager.loadKDString("预设成功。", "MainDesignateEdit_9", "fi-gl-formplugin"),
                        2000);
                // Requeries with the cached context so the grid shows the new designations.
                doQuery(getFilterContextFromPageCache());
            } else {
                int totalCount = StringUtils.isEmpty(getPageCache().get(TOTAL_COUNT)) ? 0
                        : Integer.parseInt(getPageCache().get(TOTAL_COUNT));
                int presetCount = StringUtils.isEmpty(getPageCache().get(PRESET_COUNT)) ? 0
                        : Integer.parseInt(getPageCache().get(PRESET_COUNT));
                // Failure is explained in order: nothing to preset when the total is 0, no mapping
                // when the preset count is 0, otherwise no voucher was preset.
                if (totalCount == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有需要预设的科目。", "CashFlowDesignatePlugin_5", "fi-gl-formplugin"), 2000);
                } else if (presetCount == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("未设置科目映射关系。", "MainDesignateEdit_6", "fi-gl-formplugin"),
                                    2000);
                } else {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("本次操作没有凭证预设成功。", "MainDesignateEdit_32", "fi-gl-formplugin"),
                                    2000);
                }
            }
            // Clearing the counters makes the next run start from an unfinished state.
            cleanPageCache();
        } else {
            this.getView().showLoading(new LocaleString(String
                    .format(ResManager.loadKDString("预设完成凭证数量：%1$s。", "MainDesignateEdit_33", "fi-gl-formplugin"), finishCount)));
        }
    }

    private void cleanPageCache() {
        this.getPageCache().remove(IS_FINISH);
        this.getPageCache().remove(IS_SUCCESS);
        this.getPageCache().remove(TOTAL_COUNT);
        this.getPageCache().remove(FINISH_COUNT);
    }
}
