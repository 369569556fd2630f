/*
 * Base logic for cash-flow designation pages. It turns the filter container's values into a
 * FilterContext holding the org, book type, book, date range, periods and a voucher QFilter. It
 * checks that context, stores it Base64-serialized in the page cache and passes it to the
 * subclass's doQuery; doUpdateView runs instead when the check fails. Later helpers such as
 * drill-downs, period checks, account lookups and preset parameters read the context back from the
 * page cache, so they need a successful query first. A "hasPermOrg" page-cache flag, set at filter
 * init and on each context build, makes toolbar clicks other than "return" throw while the user
 * has no viewable org. A background preset job's progress is polled through page-cache keys, and
 * per-page id sets live in a distributed cache that is dropped when the page closes.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.cashflow.FilterContext;
import kd.fi.gl.util.cashflow.PresetCashFlowDesignateNew;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply doQuery, which loads data for a validated context, and doUpdateView, which
 * refreshes the view when there is nothing to query.
 */
public abstract class DesignateCommonPluginNew extends AbstractFormPlugin implements ProgresssListener {

	private static final Log logger = LogFactory.getLog(DesignateCommonPluginNew.class);
	protected static final String SUPP = "supp";
	protected static final String MAIN = "main";

	public static final String CURPERIOD = "curperiod";
	public static final String BOOKTYPE = "booktype";
	protected static final String ACCT_T = "1";
	protected static final String CFIT_T = "2";
	protected static final String ASSGRP_ACCT = "31";
	protected static final String ASSGRP_CFIT = "32";
	public static final int DEFAULT_BATCH_SIZE = 999;
	public static final int DEFAULT_VOUCHERBATCH_SIZE = 200;
	/**
	 * The keys below are read by onProgress. The preset job has to write the flags as
	 * "true"/"false" strings and the counts as decimal integer strings, because they are parsed
	 * with Boolean.parseBoolean and Integer.parseInt.
	 */
	public static final String PROGRESSBARAP = "progressbarap";
	public static final String IS_FINISH = "isDesignFinish";
	public static final String IS_SUCCESS = "isDesignSuccess";
	public static final String TOTAL_COUNT = "designTotalCount";
	public static final String PRESET_COUNT = "presetCount";
	public static final String FINISH_COUNT = "designFinishCount";
	protected static final String CACHEKEY_ORGCOMBOITEMS = "orgcomboitems";
	/**
	 * Holds the only book type id when filterContainerInit removes the book-type column, so
	 * buildFilterContext and getFilterValue can still resolve a book type.
	 */
	protected static final String CACHEKEY_BOOKTYPEID = "booktype:id";
	/**
	 * Holds the Base64-serialized FilterContext of the last query that passed checkFilterContext.
	 */
	protected static final String CACHEKEY_FILTER_CONTEXT = "filterContext";
	protected static final String FILTER_VALUE_ORGID = "org.id";
	protected static final String FILTER_VALUE_BOOKTYPE = "booktype.id";
	protected static final String FILTER_VALUE_BOOKEDDATE = "bookeddate";

	protected static final String QFILTER_NAME_BOOKEDDATE = "bookeddate";
	protected static final String QFILTER_NAME_PERIOD = "period";
	protected static final String QFILTER_NAME_BOOKTYPE = "booktype.id";

	protected static final String FILTER_NAME_ORG = "org.name";
	protected static final String FILTER_NAME_BOOKTYPE = "booktype.name";
	/**
	 * Column list for AccountUtils.queryHistoryAcct; getLeafAccount reads fisleaf, fid and
	 * fmasterid from these columns.
	 */
	protected static final String ACCT_SELECT = "a.fid,a.fisleaf,a.fnumber,a.flevel,a.fmasterid";

	/**
	 * Holds "0" when the user has no viewable org, or when the searched org is not among them, and
	 * "1" otherwise.
	 */
	protected static final String CACHEKEY_HASPERMORG = "hasPermOrg";

	/**
	 * The filter container is bound to the gl_cashflowdesignatebill form, and the init and bind
	 * listeners are attached here so they are in place before the container is initialised.
	 */
	@Override
	public void initialize() {
		super.initialize();
		FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
		filterContainer.setBillFormId("gl_cashflowdesignatebill");

		filterContainer.addFilterContainerInitListener(this::filterContainerInit);
		filterContainer.addAfterBindDataListener(this::afterBindData);
	}

	/**
	 * resetBookTypeFilterValue edits the book-type value inside the search event's filter values,
	 * and afterSearchClick then builds the query from the event's filter parameter.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		FilterContainer container = (FilterContainer) this.getControl("filtercontainerap");
		container.addSearchClickListener(this::resetBookTypeFilterValue);
		container.addBeforeF7SelectListener(this::beforeF7Select);
		container.addAfterSearchClickListener(this::afterSearchClick);
		// Registering for progress events is what makes onProgress poll the preset job's
		// page-cache state.
		ProgressBar bar = this.getView().getControl("progressbarap");
		bar.addProgressListener(this);
	}

	/**
	 * When the search came from a change to the org filter, a selected book type that the new org
	 * does not offer is replaced by that org's first book type. For example, switching to an org
	 * whose combo lists types A and B while C is selected turns the value into [A]. Each early
	 * return only logs and leaves the values unchanged.
	 */
	protected void resetBookTypeFilterValue(SearchClickEvent arg0) {
		if (arg0.getCurrentCommonFilter() == null) {
			return;
		}
		// 看当前条件是不是组织
		if (!FILTER_VALUE_ORGID.equals(((List<?>) arg0.getCurrentCommonFilter().get("FieldName")).get(0))) {
			return;
		}

		Object orgFilterValue = arg0.getFilterValue(FILTER_VALUE_ORGID);
		if (orgFilterValue == null) {
			logger.error("org.id filter value is null");
			return;
		}

		List<Map<String, List<Object>>> customFilterList = arg0.getFilterValues()
				.get("customfilter");
		if (CollectionUtils.isEmpty(customFilterList)) {
			logger.error("customfilter is null");
			return;
		}

		Map<String, List<Object>> bookTypeFilterMap = customFilterList.stream()
				.filter((i) -> FILTER_VALUE_BOOKTYPE.equals(i.get("FieldName").get(0))).findAny().orElse(null);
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

		// This cast requires the org filter value to arrive as a Long.
		Long orgId = (Long) orgFilterValue;
		List<ComboItem> bookTypeComboItems = AccSysUtil.getBookTypeComboByOrg(orgId);
		if (bookTypeComboItems.stream().noneMatch((i) -> bookTypeId.equals(i.getValue()))) {
			// The existing value list is cleared and refilled rather than replaced, so the change
			// lands in the event's own filter values.
			bookTypeFilterVal.clear();
			bookTypeFilterVal.add(bookTypeComboItems.get(0).getValue());
		}

	}

	/**
	 * Runs a query with the container's current client filters once the page is bound, so the page
	 * opens with data.
	 */
	public void afterBindData(AfterBindDataEvent e) {
		super.afterBindData(e);
		FilterContainer fc = (FilterContainer) e.getSource();
		List<QFilter> filters = fc.getContext().getClientQueryFilterParameter().getQFilters();
		QueryData(filters);
	}

	protected void afterSearchClick(SearchClickEvent e) {
		List<QFilter> filters = e.getFilterParameter().getQFilters();
		logger.info("afterSearchClick Fliter:" + filters);
		QueryData(filters);
	}

	/**
	 * The context is cached only when it passes checkFilterContext. After a rejected search,
	 * page-cache readers still see the last valid context.
	 */
	protected void QueryData(List<QFilter> filters) {
		FilterContext filterContext = buildFilterContext(filters);
		if (!checkFilterContext(filterContext)) {
			doUpdateView();
			return;
		}
		getPageCache().put(CACHEKEY_FILTER_CONTEXT, SerializationUtils.serializeToBase64(filterContext));
		doQuery(filterContext);
	}

	/**
	 * 如果不需要查询执行什么操作
	 */
	protected abstract void doUpdateView();

	/**
	 * Throws until some query has cached a context. Each call deserializes a fresh object, so
	 * changes made to the result are not kept unless it is put back.
	 */
	protected FilterContext getFilterContextFromPageCache() {
		String filterContextCacheVal = getPageCache().get(CACHEKEY_FILTER_CONTEXT);
		if (filterContextCacheVal == null) {
			throw new KDBizException("load filterContext from pageCache return null!");
		}
		return (FilterContext) SerializationUtils.deSerializeFromBase64(filterContextCacheVal);
	}

	/**
	 * Returns null when the permission check fails, and throws KDBizException when no book type or
	 * book can be found. Otherwise it fills the org, dates, periods, book type, book and voucher
	 * filter, and writes the book's base currency into the model as a side effect.
	 */
	protected FilterContext buildFilterContext(List<QFilter> filters) {
		// A "0" flag makes this return null at once when the user has no viewable org at all,
		// which checkFilterContext turns into a view update with no query.
		List<Long> acctOrgPkList = AccSysUtil.getAcctOrgPkList("gl_voucher", true, PermissonType.VIEW);
		String hasPermOrg = getPageCache().get(CACHEKEY_HASPERMORG);
		if(hasPermOrg != null && "0".equals(hasPermOrg) && acctOrgPkList.isEmpty()) {
			return null;
		}
		// The org and the original booked-date value come from the container's cached filter
		// values, not from the QFilter list passed in.
		Long orgId = getFilterValue(FILTER_VALUE_ORGID);
		Object originBookedDate = getBookedDateFilterValue();
		FilterContext context = new FilterContext();
		context.setOrgId(orgId);
		context.setOriginBookedDate(originBookedDate);

		// The org must be one the user can view vouchers for; otherwise the flag is set to "0" until
		// a search with a permitted org sets it back to "1".
		if(!acctOrgPkList.contains(orgId)) {
			getPageCache().put(CACHEKEY_HASPERMORG, "0");
			getView().showErrorNotification(ResManager.loadKDString("用户无“凭证”的“查询”权限或者没有可用的组织账簿。",
	    			"DesignateCommonPlugin_3", "fi-gl-formplugin", new Object[0]));
			return null;
		} else {
			getPageCache().put(CACHEKEY_HASPERMORG, "1");
		}

		boolean isExistBookTypeFilter = false;
		// With several filters, each is a top-level condition. With a single filter, the other
		// conditions hang off it as nests, so the head and every nest are scanned and each
		// booked-date bound arrives separately.
		if (filters.size() > 1) {
			for (QFilter qFilter : filters) {
				setFilter(qFilter, context, false);
			}
		} else {
			QFilter qFilter = filters.get(0);
			setFilter(qFilter, context, true); // 如果只有一个查询条件的时候,也需要判断
			List<QFilter.QFilterNest> nests = qFilter.getNests(true);
			for (QFilter.QFilterNest nest : nests) {
				setFilter(nest.getFilter(), context, true);
			}
		}

		Long bookTypeId = context.getBookTypeId();
		if (bookTypeId == null) { // 根据系统账簿类型数量,可能会隐藏账簿类型控件.查询条件里没有
			// Fallback order: first the page-cached id written when the book-type column was
			// hidden, then the org's first book type combo item. Either value is a string that is
			// parsed into a Long.
			String cacheBookTypeId = getPageCache().get(CACHEKEY_BOOKTYPEID);
			logger.info("load bookTypeId={} from pageCache!", cacheBookTypeId);
			if (cacheBookTypeId == null) {
				List<ComboItem> bookTypeComboItems = AccSysUtil.getBookTypeComboByOrg(orgId);
				if (CollectionUtils.isEmpty(bookTypeComboItems)) { // 不存在账簿类型
					logger.error("没有找到任何账簿类型!orgId={}", orgId);
					throw new KDBizException(ResManager.loadKDString("账簿类型不能为空。", "MainDesignateEdit_21",
							"fi-gl-formplugin", new Object[0]));
				}
				cacheBookTypeId = bookTypeComboItems.get(0).getValue();
			}
			bookTypeId = Long.parseLong(cacheBookTypeId);
		} else {
			isExistBookTypeFilter = true;
		}

		// A book type id of 0 selects the org's default book instead of a lookup by type.
		AccountBookInfo book = bookTypeId == 0
				? AccSysUtil.getDefaultBookFromAccSys(orgId)
				: AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		if (book == null) {
			// 未找到对应账簿时取默认账簿
			book = AccSysUtil.getDefaultBookFromAccSys(orgId);
			if (book != null) {
				// The book type id is replaced by the default book's own type so that the context
				// matches the book actually used.
				bookTypeId = book.getBookTypeId();
			}
		}
		if (book == null) {

			throw new KDBizException(ResManager.loadKDString("未找到相应账簿。", "MainDesignateEdit_10", "fi-gl-formplugin", new Object[0]));
		}
		context.setBookTypeId(bookTypeId);
		context.setBook(book);
		// Throws if the book has no base currency, which aborts the whole context build.
		setBaseCurrency(book);
		// A period filter sets the date range to that period's begin and end dates, overriding any
		// booked-date bounds already read.
		if (context.getPeriodId() != null) {
			DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
					new QFilter[] { new QFilter("id", "=", context.getPeriodId()) });
			if (period != null) {
				context.setStartDate(period.getDate("begindate"));
				context.setEndDate(period.getDate("enddate"));
			}

		}
		// Base voucher filter: the org, billstatus B or C, and sourcetype other than 1. The user's
		// conditions are ANDed onto it next.
		QFilter qfilter = new QFilter("org", "=", orgId)
				.and(new QFilter("billstatus", "in", Arrays.asList(new String[] { "B", "C" })))
				.and(new QFilter("sourcetype", "!=", "1"));
		// Same traversal as above, but setQfilter rewrites any book-type condition to use the
		// resolved book type id instead of the raw filter value.
		if (filters.size() > 1) {
			for (QFilter qFilter : filters) {
				setQfilter(qfilter, qFilter, context);
			}
		} else {
			QFilter qFilter = filters.get(0);
			setQfilter(qfilter, qFilter, context);
			List<QFilter.QFilterNest> nests = qFilter.getNests(true);
			for (QFilter.QFilterNest nest : nests) {
				setQfilter(qfilter, nest.getFilter(), context);
			}
		}

		// 添加账簿类型过滤
		if (!isExistBookTypeFilter) {
			// Without a book-type condition in the user filters, nothing would restrict vouchers
			// to the resolved book type, which came from the cache or the default book.
			qfilter.and(new QFilter(QFILTER_NAME_BOOKTYPE, "=", context.getBookTypeId()));
		}
		// getQueryEndData reads context.getBook(), so it must run after setBook. It also ANDs
		// period and local-set date conditions onto qfilter and sets the book's account table.
		context.setQueryEndData(getQueryEndData(context, qfilter));
		// When the book has no cash init period (id 0), the always-false "1!=1" condition makes
		// the voucher query match nothing.
		if (book.getCashinitPeriodId() == 0) {
			qfilter.and(QFilter.of("1!=1", new Object[0]));
			context.setCashinit(false);
		} else {
			// Only vouchers from the cash init period onward are included.
			qfilter.and(new QFilter(QFILTER_NAME_PERIOD, ">=", book.getCashinitPeriodId()));
			context.setInitPeriodId(book.getCashinitPeriodId());
		}
		context.setqFilter(qfilter);
		if (DebugTrace.enable()) {
			logger.info("AfterbuildFilterContextFilters:" + context.toString());
		}

		return context;
	}

	/**
	 * Without a period filter, it finds periods of the book's period type that overlap the dates
	 * (begindate < end and enddate >= start), limits the vouchers to them, and compares the span
	 * those periods cover with the searched dates. For example, with Jan 1–31 and Feb 1–28
	 * periods, a start of Jan 1 and an end of Mar 1 gives a covered span of Jan 1 to Mar 1 (the
	 * day after Feb 28), so the range is the same and the result is null. An end of Feb 15 gives a
	 * partial range, and the truncated Feb 15 is returned.
	 */
	private Date getQueryEndData(FilterContext context, QFilter qfilter) {
		boolean isSameRange = true;
		Long periodId = 0L;
		if (context.getPeriodId() == null) {
			QFBuilder periodFilterBuilder = new QFBuilder("periodtype", "=",
					context.getBook().getPeriodTypeId());
			periodFilterBuilder.add("begindate", "<", context.getEndDate());
			periodFilterBuilder.add("enddate", ">=", context.getStartDate());
			Date periodStartDate = context.getStartDate();
			Date periodEndDate = context.getEndDate();

			DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,begindate,enddate",
					periodFilterBuilder.toArray(), "id");
			// When no period matches, no period condition is added and periodId stays 0 for the
			// account table lookup.
			if (periods != null && !periods.isEmpty()) {
				Set<Long> periodIds = periods.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
				context.setPeriodIds(periodIds);

				qfilter.and(new QFilter("period", "in", periodIds));
				// The rows are ordered by id, so the first and last period are chosen by id order.
				periodStartDate = periods.get(0).getDate("begindate");
				periodEndDate = DateUtils.getNextDay(periods.get(periods.size() - 1).getDate("enddate"), 1);
				periodId = periods.get(periods.size() - 1).getLong("id");
			}
			isSameRange = DateUtils.isSameDay(periodStartDate, context.getStartDate())
					&& DateUtils.isSameDay(periodEndDate, context.getEndDate());
		} else {
			periodId = context.getPeriodId();
		}

		// The account table is taken for the last covered period, or for the filtered period, and
		// stored on the cached book for later account queries.
		long accountTableId = AccSysUtil.getCurPeriodAccountTableId(context.getOrgId(), context.getBookTypeId(),
				periodId);
		context.getBook().setAccounttable(accountTableId);
		// A local-set book excludes vouchers booked on or after its local-set date. That date
		// becomes the query end when it comes before the searched end date, and this check takes
		// precedence over the range comparison.
		if (context.getBook().isLocalSet()) {
			Date localSetDate = context.getBook().getLocalSetDate();
			qfilter.and(new QFilter(QFILTER_NAME_BOOKEDDATE, "<", localSetDate));
			if (localSetDate.compareTo(context.getEndDate()) < 0) {
				return localSetDate;
			}
		}

		if (!isSameRange) {
			return DateUtils.truncateDate(context.getEndDate());
		}
		return null;
	}

	/**
	 * Copies book type, period and booked-date bounds from one condition into the context;
	 * conditions on any other property are ignored.
	 */
	private void setFilter(QFilter qFilter, FilterContext context, boolean isOrQuery) {
		if (FILTER_VALUE_BOOKTYPE.equals(qFilter.getProperty())) {
			context.setBookTypeId((Long) qFilter.getValue());
		} else if (QFILTER_NAME_PERIOD.equals(qFilter.getProperty())) {
			Object value = qFilter.getValue();
			context.setFilterByPeriod(true);
			// A list value, such as from an "in" condition, contributes only its first period id.
			if (value instanceof List) {
				context.setPeriodId(((List<Long>) value).get(0));
			} else {
				context.setPeriodId((Long) value);
			}
		} else if (FILTER_VALUE_BOOKEDDATE.equals(qFilter.getProperty())) {
			// When isOrQuery is true, each booked-date condition carries one bound: an operator
			// starting with ">" gives the start, and any other gives the end. When it is false,
			// the condition holds the start and its first nest holds the end.
			if (isOrQuery) {
				if (qFilter.getCP().startsWith(">")) {
					context.setStartDate((Date) qFilter.getValue());
				} else {
					context.setEndDate((Date) qFilter.getValue());
				}
			} else {
				context.setStartDate((Date) qFilter.getValue());
				context.setEndDate((Date) qFilter.getNests(false).get(0).getFilter().getValue());
			}
		}
	}

	/**
	 * Each rejection shows a tip and returns false. A null context only logs, because
	 * buildFilterContext's permission path shows its own notification where it applies.
	 */
	protected boolean checkFilterContext(FilterContext filterContext) {
		if (filterContext == null) {
			logger.error("filterContext is null");
			return false;
		}

		// book
		if (filterContext.getBook() == null) {
			logger.warn("没有找到对应的账簿! filterContext={}", filterContext);
			getView().showTipNotification(
					ResManager.loadKDString("未找到相应账簿。", "MainDesignateEdit_10", "fi-gl-formplugin", new Object[0]));
			return false;
		}

		// startdate and enddate
		if (filterContext.getStartDate() == null && filterContext.getEndDate() == null) {
			logger.warn("开始日期与结束日期为null! filterContext={}", filterContext);
			getView().showTipNotification(ResManager.loadKDString("查询期间不存在，请检查账簿期间配置。",
					"MainDesignateEdit_11", "fi-gl-formplugin", new Object[0]));
			return false;
		}

		// acctver
		String period;
		// 如果筛选条件是查询期间就不去进行版本化的校验
		if (!filterContext.isFilterByPeriod() && null != (period = this.isOverAcctVer(filterContext.getStartDate(),
				filterContext.getEndDate(), filterContext.getBook().getPeriodTypeId(), filterContext.getOrgId(),
				filterContext.getBookTypeId()))) {
			logger.warn("期间跨版本化查询! filterContext={}", filterContext);
			getView()
					.showTipNotification(String.format(
							ResManager.loadKDString(
									"当前核算组织所查日期对应%s进行了科目表版本化操作，不支持跨版本化查询，请调整。",
									"CashFlowDesignatePlugin_10", "fi-gl-formplugin", new Object[0]),
							period));
			return false;
		}
		return true;
	}

	protected abstract void doQuery(FilterContext filterContext);

	/**
	 * Sets the hasPermOrg flag, fills the org column with a default org, and then either fills the
	 * book-type column or removes it. Every failure shows a tip and leaves the columns as they
	 * were from that point on.
	 */
	protected void filterContainerInit(FilterContainerInitEvent args) {
		List<Long> acctOrgPkList = AccSysUtil.getAcctOrgPkList("gl_voucher", true, PermissonType.VIEW);
		if(acctOrgPkList.isEmpty()) {
			getPageCache().put(CACHEKEY_HASPERMORG, "0");
			getView().showErrorNotification(ResManager.loadKDString("用户无“凭证”的“查询”权限或者没有可用的组织账簿。",
					"DesignateCommonPlugin_3", "fi-gl-formplugin", new Object[0]));
			return;
		}
		getPageCache().put(CACHEKEY_HASPERMORG, "1");
		List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
		CommonFilterColumn orgFilterColumn = null;
		CommonFilterColumn bookTypeFilterColumn = null;
		for (FilterColumn listFilter : listFilterColumns) {
			if (FILTER_NAME_ORG.equals(listFilter.getFieldName())) {
				orgFilterColumn = (CommonFilterColumn) listFilter;
			} else if (FILTER_NAME_BOOKTYPE.equals(listFilter.getFieldName())) {
				bookTypeFilterColumn = (CommonFilterColumn) listFilter;
			}
		}

		if (orgFilterColumn == null || bookTypeFilterColumn == null) {
			logger.error("控件异常!组织过滤控件存在?={},账簿类型过滤控件存在?={}", orgFilterColumn != null, bookTypeFilterColumn != null);
			getView().showTipNotification(
					ResManager.loadKDString("未找到相应账簿。", "MainDesignateEdit_10", "fi-gl-formplugin", new Object[0]));
			return;
		}

		Object orgIdValue = getFilterValue(FILTER_VALUE_ORGID);
		// With no cached org value, the default viewable org is used.
		long orgId = orgIdValue == null ? AccSysUtil.getDefaultOrgId("gl_voucher", false, PermissonType.VIEW)
				: (Long) orgIdValue;
		List<ComboItem> orgComboItems = AccSysUtil.getAcctOrgComboItem("gl_voucher", false, PermissonType.VIEW,
				Collections.singletonList(orgId));
		orgFilterColumn.setComboItems(orgComboItems);
		if (CollectionUtils.isEmpty(orgComboItems)) { // 不存在组织
			logger.error("没有找到任何组织!");
			getView().showTipNotification(
					ResManager.loadKDString("核算主体不能为空。", "MainDesignateEdit_16", "fi-gl-formplugin", new Object[0]));
			return;
		}
		orgFilterColumn.setDefaultValue(Long.toString(orgId));

		List<ComboItem> bookTypeComboItems = AccSysUtil.getBookTypeComboByOrg(orgId);
		if (CollectionUtils.isEmpty(bookTypeComboItems)) { // 不存在账簿类型
			logger.error("没有找到任何账簿类型!orgId={}", orgId);
			getView().showTipNotification(
					ResManager.loadKDString("账簿类型不能为空。", "MainDesignateEdit_21", "fi-gl-formplugin", new Object[0]));
			return;
		}

		// When the system has only one book type, the column is removed and its id cached under
		// CACHEKEY_BOOKTYPEID, so getFilterValue and buildFilterContext can still supply it.
		int bookTypeCount = AccSysUtil.getAllBookTypeCount();
		if (bookTypeCount == 1) { // 系统只有一种账簿类型
			logger.info("隐藏账簿类型!缓存value={}", bookTypeComboItems.get(0).getValue());
			getPageCache().put(CACHEKEY_BOOKTYPEID, bookTypeComboItems.get(0).getValue());
			listFilterColumns.remove(bookTypeFilterColumn);
		} else { // 多种账簿类型
			bookTypeFilterColumn.setComboItems(bookTypeComboItems);
			bookTypeFilterColumn.setDefaultValue(bookTypeComboItems.get(0).getValue());
		}

	}

	private List<ComboItem> buildOrgComboItems() {
		String cacheString = getPageCache().get(CACHEKEY_ORGCOMBOITEMS);
		if (StringUtils.isNotBlank(cacheString)) {
			return SerializationUtils.fromJsonStringToList(cacheString, ComboItem.class);
		}
		List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("gl_voucher", false, PermissonType.VIEW);
		cacheString = SerializationUtils.toJsonString(comboItems);
		getPageCache().put(CACHEKEY_ORGCOMBOITEMS, cacheString);
		return comboItems;
	}

	/**
	 * Returns the first value of the named filter as a Long, for example ["100"] becomes 100. For
	 * booktype.id it falls back to the page-cached book type id, and it returns null when neither
	 * source has a value.
	 */
	protected Long getFilterValue(String field) {
		Object filterValue = getFilterValueByFieldName(field);
		if (filterValue == null && FILTER_VALUE_BOOKTYPE.equals(field)) {
			filterValue = getPageCache().get(CACHEKEY_BOOKTYPEID);
		}
		if (filterValue == null) {
			return null;
		}
		if (filterValue instanceof List) {
			filterValue = ((List<?>) filterValue).get(0);
		}
		// Cached filter values are strings, so a value of any other type here fails the cast.
		return Long.parseLong((String) filterValue);
	}

	protected Object getBookedDateFilterValue() {
		return getFilterValueByFieldName(FILTER_VALUE_BOOKEDDATE);
	}

	/**
	 * key=科目id,value=TreeNode
	 */
	protected Map<Object, TreeNode> getAccountMap() {
		// Accounts are loaded for the account table of the cached context's book.
		FilterContext filterContext = getFilterContextFromPageCache();
		Map<Object, TreeNode> accIdMap = new HashMap<>();
		QFilter atFilter = new QFilter("accounttable", "=", filterContext.getBook().getAccountTableId());
		String sel = "id,parent,name,number,level,isleaf,masterid,longnumber";
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview",
				sel, new QFilter[] { atFilter }, null);) {
			for (Row row : ds) {
				Long id = row.getLong("id");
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
		// Parents are linked in a second pass because a parent row may come after its child. A
		// parent id that is not in the map leaves the node's parent null.
		for (TreeNode node : accIdMap.values()) {
			node.setParent(accIdMap.get(node.getParentId()));
		}
		return accIdMap;
	}

	/**
	 * Each collection in the cached other-filter values holds one filter's key/value pairs. The
	 * collection whose FieldName equals the argument is chosen, with a later match overriding an
	 * earlier one, and its whole non-empty Value list is returned rather than its first element.
	 */
	private Object getFilterValueByFieldName(String fieldName) {
		FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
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
			if ("Value".equals(fkv.getKey()) && !CollectionUtils.isEmpty(fkv.getValue())) {
				return fkv.getValue();
			}
		}
		return null;
	}

	/**
	 * A base currency id of 0 throws, so no query runs for a book without a base currency.
	 */
	public void setBaseCurrency(AccountBookInfo book) {
		if (book.getBaseCurrencyId() == 0l) {
			throw new KDBizException(
					ResManager.loadKDString("该组织未设置本位币。", "DesignateCommonPlugin_0", "fi-gl-formplugin", new Object[0]));
		} else {
			getModel().setValue("currency", book.getBaseCurrencyId());
		}
	}

	/**
	 * Turns a booked-date range into the ids of overlapping periods of the given type. A bound
	 * whose operator starts with ">" is compared with the period's enddate, and the other with its
	 * begindate. For example, bookeddate >= Jan 10 and < Feb 5 becomes enddate >= Jan 10 and
	 * begindate < Feb 5, which matches the January and February periods.
	 */
	protected Set<Long> getPeriodIdSet(QFilter dateFilter, long periodTypeId) {
		QFilter bF = dateFilter.copy();
		bF.__setProperty(bF.getCP().startsWith(">") ? "enddate" : "begindate");
		// eF is the bound nested inside bF, so passing bF to the query carries both bounds.
		QFilter eF = bF.getNests(false).get(0).getFilter();
		eF.__setProperty(eF.getCP().startsWith(">") ? "enddate" : "begindate");
		QFilter ftype = new QFilter("periodtype", "=", periodTypeId);
		DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id", new QFilter[] { bF, ftype });
		Set<Long> pdIdSet = new HashSet<>();
		for (DynamicObject pd : coll) {
			pdIdSet.add(pd.getLong("id"));
		}
		return pdIdSet;
	}

	/**
	 * Opens the voucher list in a new main tab, passing the serialized filter along with the
	 * cached context's org, book type and original booked-date value.
	 */
	public void hyperVoucher(QFilter fid) {
		Map<String, Object> map = new HashMap<>();
		map.put("filter", fid.toSerializedString());
		map.put("source", "CashFlowDesignate");
		FilterContext filterContext = getFilterContextFromPageCache();
		map.put("booktype", filterContext.getBookTypeId().toString());
		map.put("org", filterContext.getOrgId().toString());
		Object originBookedDate = filterContext.getOriginBookedDate();
		// A single booked-date value is wrapped in a one-element list so the parameter is always a
		// JSON array.
		List<Object> bookedDate = originBookedDate instanceof List ? (List<Object>) originBookedDate
				: Collections.singletonList(originBookedDate);
		map.put("bookeddate", new JSONArray(bookedDate));
		openView(map, "gl_voucher");

	}

	/**
	 * Opens the cash-flow list in a new main tab with the given number, ids and type, together
	 * with the cached context's org, book type and booked dates.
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

	private void openView(Map<String, Object> param, String key) {
		ListShowParameter show = new ListShowParameter();
		show.setBillFormId(key);
		show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		show.setCustomParams(param);
		getView().showForm(show);
	}

	/**
	 * When the org parameter mdifyhiscfitem is false (its default), the filter is narrowed to
	 * periods from the book's current period on.
	 */
	protected void checkParam(QFilter qFilter) {
		FilterContext filterContext = getFilterContextFromPageCache();
		long orgId = filterContext.getOrgId();
		boolean modifyHisCf = SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false);
		if (!modifyHisCf) {
			AccountBookInfo book = filterContext.getBook();
			qFilter.and(new QFilter(QFILTER_NAME_PERIOD, ">=", book.getCurPeriodId()));
		}
	}

	/**
	 * The org F7 lists only orgs with voucher view permission. The book-type F7 is narrowed only
	 * when the permission helper returns a non-null id list.
	 */
	protected void beforeF7Select(BeforeFilterF7SelectEvent arg0) {
		String field = arg0.getFieldName();
		if (field.startsWith("org.")) {
			List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
			arg0.getQfilters().add(new QFilter("id", "in", pkSet));
		} else if (field.startsWith("booktype")) {
			List<Long> ids = AccSysUtil.getBookTypeDataPermission(null);
			if (null != ids) {
				arg0.addCustomQFilter(new QFilter("id", "in", ids));
			}
		}
	}

	/**
	 * Returns true only when mdifyhiscfitem is false for the org and the earliest queried period
	 * comes before the book's current period. The earliest period is the filtered period if there
	 * is one, otherwise the smallest id in the context's period ids.
	 */
	protected boolean checkModifyHisCf() {
		long checkModifyHisCfStart = System.currentTimeMillis();
		boolean isexists = false;

		FilterContext filterContext = getFilterContextFromPageCache();
		long orgId = filterContext.getOrgId();
		boolean modifyHisCf = SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false);
		if (!modifyHisCf) {
			Long voucherPeriod = filterContext.getPeriodId();
			if (voucherPeriod == null) {
				List<Long> periodIds = new ArrayList<>(filterContext.getPeriodIds());
				Collections.sort(periodIds);
				voucherPeriod = periodIds.get(0);
			}
			AccountBookInfo book = filterContext.getBook();
			isexists = voucherPeriod < book.getCurPeriodId();
		}
		long checkModifyHisCfEnd = System.currentTimeMillis();
		logger.info("[T_preset]checkModifyHisCf_cost: {} ms, modifyHisCf: {}",
				checkModifyHisCfEnd - checkModifyHisCfStart, modifyHisCf);
		return isexists;
	}

	/**
	 * Returns a message that blocks designation, or null. Before cash-flow init has ended, the
	 * selected period must not come before the book's current period. After init has ended, it
	 * must not come before the cash init period.
	 */
	protected String checkPeriod(AccountBookInfo book) {

		FilterContext filterContext = getFilterContextFromPageCache();
		Long voucherPeriod = filterContext.getPeriodId();
		// Without a period filter, the smallest of the cached period ids is treated as the
		// earliest selected period.
		if (voucherPeriod == null) {
			List<Long> periodIds = new ArrayList<>(filterContext.getPeriodIds());
			Collections.sort(periodIds);
			voucherPeriod = periodIds.get(0);
		}

		if (!book.isIsendinitcashflow() && book.getCurPeriodId() > voucherPeriod) {
			return ResManager.loadKDString(
					"当前组织账簿未结束现金流量初始化，且当前所选期间早于会计账簿当前期间，不允许指定现金流量，"
							+ "请反结账至需要指定现金流量的最早期间进行指定。",
					"MainDesignateEdit_22", "fi-gl-formplugin", new Object[0]);
		}
		if (book.isIsendinitcashflow() && book.getCashinitPeriodId() > voucherPeriod) {
			return ResManager.loadKDString("所选期间早于现金流量初始化期间。",
					"MainDesignateEdit_23", "fi-gl-formplugin", new Object[0]);
		}

		return null;
	}

	protected PresetCashFlowItemParam buildPresetParam(PresetCashFlowDesignateNew cashFlowDesignate) {
		PresetCashFlowItemParam data = new PresetCashFlowItemParam();
		data.setAcctId(cashFlowDesignate.getAcctId());
		data.setDc(cashFlowDesignate.getDc());
		data.setAssgrp(cashFlowDesignate.getAssgrpId());
		data.setItemType(cashFlowDesignate.getItemType());
		data.setAcctLongnumber(cashFlowDesignate.getAcctLongNumber());
		return data;
	}

	/**
	 * Adds one preset parameter per map value to paramList; the string keys are not used. Returns
	 * a message when the map is empty, and null on success.
	 */
	protected String initPresetParamAndVoucherIds(Map<String, PresetCashFlowDesignateNew> subAcct,
			List<PresetCashFlowItemParam> paramList) {
		if (CollectionUtils.isEmpty(subAcct)) {
			return ResManager.loadKDString("没有需要预设的科目。", "CashFlowDesignatePlugin_5", "fi-gl-formplugin",
					new Object[0]);
		}
		for (Map.Entry<String, PresetCashFlowDesignateNew> entry : subAcct.entrySet()) {
			PresetCashFlowDesignateNew value = entry.getValue();
			paramList.add(buildPresetParam(value));
		}
		return null;
	}

	/**
	 * Same as above but grouped by period: each period key gets its own new list in paramListMap,
	 * replacing any list already stored under that key.
	 */
	protected String initPresetParamAndVoucherIdsByPeriod(Map<Long, Map<String, PresetCashFlowDesignateNew>> subAcct,
			Map<Long, List<PresetCashFlowItemParam>> paramListMap) {
		if (CollectionUtils.isEmpty(subAcct)) {
			return ResManager.loadKDString("没有需要预设的科目。", "CashFlowDesignatePlugin_5", "fi-gl-formplugin",
					new Object[0]);
		}
		for (Map.Entry<Long, Map<String, PresetCashFlowDesignateNew>> entry : subAcct.entrySet()) {
			long period = entry.getKey();
			List<PresetCashFlowItemParam> paramList = new ArrayList<>(10);
			for (Map.Entry<String, PresetCashFlowDesignateNew> preset : entry.getValue().entrySet()) {
				PresetCashFlowDesignateNew value = preset.getValue();
				paramList.add(buildPresetParam(value));
			}
			paramListMap.put(period, paramList);
		}
		return null;
	}

	protected long[] batchGenGlobalIds(int count) {
		return DB.genGlobalLongIds(count);
	}

	/**
	 * The map is stored per page id in a distributed cache. An empty map is returned when nothing
	 * is stored, so callers never get null here.
	 */
	protected Map<Long, Set<Long>> getCache() {
		long getCacheStart = System.currentTimeMillis();
		DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.GL_CASHFLOWSUM);
		String cacheStr = cache.get(getView().getPageId());
		Map<Long, Set<Long>> resMap;
		if (StringUtils.isNotBlank(cacheStr)) {
			resMap = (Map<Long, Set<Long>>) SerializationUtils.deSerializeFromBase64(cacheStr);
		} else {
			resMap = new HashMap<>(16);
		}
		long getCacheEnd = System.currentTimeMillis();
		logger.info("[T_preset]getCache_cost:{} ms ,CacheSumIdsSummary: {},", getCacheEnd - getCacheStart, resMap);
		return resMap;
	}

	/**
	 * Overwrites the whole stored map for this page; callers have to pass the full map, not just
	 * changed entries.
	 */
	protected void putCache(Map<Long, Set<Long>> sumIdsCache) {
		long putCacheStart = System.currentTimeMillis();
		DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.GL_CASHFLOWSUM);
		cache.put(getView().getPageId(), SerializationUtils.serializeToBase64(sumIdsCache));
		long putCacheEnd = System.currentTimeMillis();
		logger.info("[T_preset]putCache_cost: {} ms, CacheVoucherIdsSummary: {}", putCacheEnd - putCacheStart,
				sumIdsCache);
	}

	/**
	 * infoKey has to be a decimal number string; the result is null when that key has no entry.
	 */
	protected Set<Long> getCacheSumIds(String infoKey) {
		Map<Long, Set<Long>> key2SumIds = getCache();
		if (key2SumIds != null) {
			return key2SumIds.get(Long.valueOf(infoKey));
		} else {
			return new HashSet<>(16);
		}
	}

	private static void removeCache(String pageId) {
		DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.GL_CASHFLOWSUM);
		cache.remove(pageId);
	}

	/**
	 * The distributed cache entry for this page is dropped on close, so it does not outlive the
	 * page.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		removeCache(getView().getPageId());
	}

	/**
	 * When the org parameter mdifyauditcfitem is false (its default is true), the confirm box also
	 * shows tips2 as detail text. The answer comes back to the callbackId listener.
	 */
	public void showConfirmTip(String callbackId, String tips1, String tips2) {
		ConfirmCallBackListener designate = new ConfirmCallBackListener(callbackId);
		if (!SystemParamHelper.getBooleanParam("mdifyauditcfitem", getFilterValue("org.id"), true)) {
			this.getView().showConfirm(tips1, tips2,
					MessageBoxOptions.OKCancel, ConfirmTypes.Default, designate);
		} else {
			this.getView().showConfirm(tips1, MessageBoxOptions.OKCancel,
					designate);
		}
	}

	/**
	 * Same as showConfirmTip but with Yes/No/Cancel buttons.
	 */
	public void showConfirmTipForPreset(String callbackId, String tips1, String tips2) {
		ConfirmCallBackListener designate = new ConfirmCallBackListener(callbackId);
		if (!SystemParamHelper.getBooleanParam("mdifyauditcfitem", getFilterValue("org.id"), true)) {
			this.getView().showConfirm(tips1, tips2,
					MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, designate);
		} else {
			this.getView().showConfirm(tips1, MessageBoxOptions.YesNoCancel,
					designate);
		}
	}

	/**
	 * Finds the periods holding the begin and end dates and returns the name of the latest
	 * book-version enable period that lies between them for the org and book type. It returns null
	 * when there is none, or after showing a tip when either date has no period.
	 */
	private String isOverAcctVer(Date begin, Date end, long periodTypeId, long orgId, long bookTypeId) {
		QFilter fbegin = new QFilter("begindate", "<=", begin);
		QFilter fend = new QFilter("enddate", ">=", begin);
		QFilter ftype = new QFilter("periodtype", "=", periodTypeId);
		DynamicObject startP = QueryServiceHelper.queryOne("bd_period", "id,periodyear",
				new QFilter[] { fbegin, fend, ftype });
		if (startP == null) {
			this.getView().showTipNotification(ResManager.loadKDString("开始日期对应的会计期间不存在，请重新选择。",
					"DesignateCommonPlugin_1", "fi-gl-formplugin", new Object[0]));
			return null;
		}
		// Calendar fields 10, 5 and 11–14 are HOUR, DATE, HOUR_OF_DAY, MINUTE, SECOND and
		// MILLISECOND. When the 12-hour field is 0, the end moves back to 23:59:59 of the previous
		// day. For example, an end of Mar 1 00:00 resolves to the period holding Feb 28 or 29.
		Calendar c = Calendar.getInstance();
		c.setTime(end);
		if (c.get(10) == 0) {
			c.add(5, -1);
			c.set(11, 23);
			c.set(12, 59);
			c.set(13, 59);
			c.set(14, 0);
			end = c.getTime();
		}
		fbegin = new QFilter("begindate", "<=", end);
		fend = new QFilter("enddate", ">=", end);
		DynamicObjectCollection pCol = QueryServiceHelper.query("bd_period", "id,periodyear",
				new QFilter[] { fbegin, fend, ftype }, "id desc", 1);
		DynamicObject endP = null;
		if (pCol.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("结束日期对应的“会计期间”不存在，请重新选择。",
					"DesignateCommonPlugin_2", "fi-gl-formplugin", new Object[0]));
			return null;
		}
		endP = pCol.get(0);
		long endPId = endP.getLong("id");
		QFilter forg = new QFilter("org", "=", orgId);
		QFilter fbt = new QFilter("booktype", "=", bookTypeId);
		QFilter fs = null;
		QFilter fe = null;
		long startPId = startP.getLong("id");
		// When both dates fall in the same period P, the conditions enableperiod > P and < P
		// cannot both hold, so no version is found and null is returned. Across periods, any
		// version enabled from the start period to the end period inclusive is reported.
		if (startPId == endPId) {
			fs = new QFilter("enableperiod", ">", startPId);
			fe = new QFilter("enableperiod", "<", endPId);
		} else {
			fs = new QFilter("enableperiod", ">=", startPId);
			fe = new QFilter("enableperiod", "<=", endPId);
		}
		DynamicObjectCollection col = QueryServiceHelper.query("gl_book_version", "enableperiod.name",
				new QFilter[] { fs, fe, forg, fbt }, "enableperiod desc", 1);
		if (col != null && !col.isEmpty()) {
			return col.get(0).getString("enableperiod.name");
		}
		return null;
	}

	/**
	 * Queries account history rows with this number for the cached book's org and account table,
	 * within the context's dates.
	 */
	protected DataSet getDataSetByNumber(String acctNum) {
		FilterContext filterContext = getFilterContextFromPageCache();
		AccountBookInfo book = filterContext.getBook();
		long orgId = book.getOrgId();
		SqlBuilder sql = new SqlBuilder();
		sql.append(" and a.fnumber = ?", acctNum);
		DataSet acctDataSet = AccountUtils.queryHistoryAcct(orgId, book.getAccountTableId(),
				filterContext.getStartDate(), filterContext.getEndDate(), ACCT_SELECT, sql);
		return acctDataSet;
	}

	/**
	 * Queries account history rows whose parent id is in the set, with the same org, table and
	 * date scope as getDataSetByNumber.
	 */
	protected DataSet getDataSetByParentId(Set<Long> parentIds) {
		FilterContext filterContext = getFilterContextFromPageCache();
		AccountBookInfo book = filterContext.getBook();
		long orgId = book.getOrgId();
		SqlBuilder sql = new SqlBuilder();
		sql.appendIn(" and a.fparentid ", new ArrayList<>(parentIds));
		DataSet acctDataSet = AccountUtils.queryHistoryAcct(orgId, book.getAccountTableId(),
				filterContext.getStartDate(), filterContext.getEndDate(), ACCT_SELECT, sql);
		return acctDataSet;
	}

	/**
	 * Collects the given field from leaf rows into result. Each non-leaf row adds both its fid and
	 * fmasterid as parent ids for the next level's query, and the recursion stops at a level with
	 * no non-leaf rows. Rows must carry the ACCT_SELECT columns.
	 */
	protected void getLeafAccount(DataSet dyn, Set<String> result, String field) {
		Set<Long> parentIds = new HashSet<Long>();
		for (Row row : dyn) {
			if (row.getBoolean("fisleaf")) {
				result.add(row.getString(field));
			} else {
				parentIds.add(row.getLong("fmasterid"));
				parentIds.add(row.getLong("fid"));
			}
		}
		if (parentIds.size() != 0) {
			DataSet children = getDataSetByParentId(parentIds);
			getLeafAccount(children, result, field);
		}
	}

	/**
	 * Maps each account master id to the id of the account version valid at the context's end
	 * date. If two rows share a master id, the later row wins.
	 */
	protected Map<Long, Long> loadAccounts() {
		FilterContext filterContext = getFilterContextFromPageCache();
		List<QFilter> filters = new ArrayList<>(2);
		filters.add(new QFilter("startdate", "<=", filterContext.getEndDate()));
		filters.add(new QFilter("enddate", ">=", filterContext.getEndDate()));
		AccountBookInfo book = filterContext.getBook();
		Set<Long> ids = AccountUtils.queryAccountIds(filterContext.getOrgId(), book.getAccountTableId(), filters);
		QFilter fids = new QFilter("id", "in", ids);
		DynamicObjectCollection result = QueryServiceHelper.query("bd_accountview", "id,masterid",
				new QFilter[] { fids });
		Map<Long, Long> map = new HashMap<>();
		for (DynamicObject acct : result) {
			map.put(acct.getLong("masterid"), acct.getLong("id"));
		}
		return map;
	}

	/**
	 * A book-type condition is replaced by one on the resolved book type id; any other condition
	 * is ANDed in unchanged.
	 */
	private void setQfilter(QFilter qfilter, QFilter qFilter, FilterContext context) {
		if (FILTER_VALUE_BOOKTYPE.equals(qFilter.getProperty())) {
			qfilter.and(new QFilter(QFILTER_NAME_BOOKTYPE, "=", context.getBookTypeId()));
		} else {
			qfilter.and(qFilter);
		}
	}

	/**
	 * Polled by the progress bar. While the job runs, it shows the finished voucher count. Once
	 * IS_FINISH is "true", it stops the bar and either re-queries with the cached context or
	 * explains the failure. A total of 0 means there were no accounts to preset, a preset count of
	 * 0 means no account mapping was set, and anything else means no voucher was preset.
	 */
	@Override
	public void onProgress(ProgressEvent arg0) {
		boolean isFinish = Boolean.parseBoolean(getPageCache().get(IS_FINISH));
		boolean isSuccess = Boolean.parseBoolean(getPageCache().get(IS_SUCCESS));
		int finishCount = StringUtils.isEmpty(getPageCache().get(FINISH_COUNT)) ? 0
				: Integer.parseInt(getPageCache().get(FINISH_COUNT));

		if (isFinish) {
			ProgressBar bar = (ProgressBar) this.getControl("progressbarap");
			bar.stop();
			getModel().setDataChanged(false);
			this.getView().hideLoading();
			if (isSuccess) {
				getView().showSuccessNotification(ResManager.loadKDString("预设成功。", "MainDesignateEdit_9",
						"fi-gl-formplugin", new Object[0]), 2000);
				// Re-running doQuery with the cached context refreshes the page with the preset
				// results.
				doQuery(getFilterContextFromPageCache());
			} else {
				// 判定为什么没有预设任何
				int totalCount = StringUtils.isEmpty(getPageCache().get(TOTAL_COUNT)) ? 0
						: Integer.parseInt(getPageCache().get(TOTAL_COUNT));
				int presetCount = StringUtils.isEmpty(getPageCache().get(PRESET_COUNT)) ? 0
						: Integer.parseInt(getPageCache().get(PRESET_COUNT));
				if (totalCount == 0) {
					getView().showTipNotification(ResManager.loadKDString("没有需要预设的科目。",
							"CashFlowDesignatePlugin_5", "fi-gl-formplugin", new Object[0]), 2000);
				} else if (presetCount == 0) {
					getView().showTipNotification(ResManager.loadKDString("未设置科目映射关系。",
							"MainDesignateEdit_6", "fi-gl-formplugin", new Object[0]), 2000);
				} else {
					getView().showTipNotification(ResManager.loadKDString("本次操作没有凭证预设成功。",
							"MainDesignateEdit_32", "fi-gl-formplugin", new Object[0]), 2000);
				}

			}
			// Clearing the flags keeps later polls from repeating the finish handling for the same
			// job.
			cleanPageCache();
		} else {
			this.getView().showLoading(new LocaleString(
					String.format(ResManager.loadKDString("预设完成凭证数量：%1$s。", "MainDesignateEdit_33",
							"fi-gl-formplugin", new Object[0]), finishCount)));
		}
	}

	/**
	 * Every toolbar item except "return" throws while hasPermOrg is "0". A missing flag lets the
	 * click through.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		if("return".equals(itemKey)) {
			return;
		}
		String hasPermOrg = getPageCache().get(CACHEKEY_HASPERMORG);
		if(hasPermOrg != null && "0".equals(hasPermOrg)) {
			throw new KDBizException(ResManager.loadKDString("用户无“凭证”的“查询”权限或者没有可用的组织账簿。",
	    			"DesignateCommonPlugin_3", "fi-gl-formplugin", new Object[0]));
		}
	}

	/**
	 * Removes the finish and success flags and the total and finished counts written for the last
	 * preset run.
	 */
	private void cleanPageCache() {
		this.getPageCache().remove(IS_FINISH);
		this.getPageCache().remove(IS_SUCCESS);
		this.getPageCache().remove(TOTAL_COUNT);
		this.getPageCache().remove(FINISH_COUNT);
	}

}
