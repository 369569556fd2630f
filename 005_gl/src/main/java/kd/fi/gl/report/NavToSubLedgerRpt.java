/*
 * Builds the parameters for jumping from a report selection either to the subsidiary ledger report
 * or to the voucher list, then shows that form in the given view. SLBuilder gathers the source
 * report's query param, the view, account ids, org ids, currency, dates and voucher options, and
 * build copies them into an instance. initShowParameter turns the source filter into a new
 * FilterInfo for gl_rpt_subledger, and apply shows the result. openVoucher instead builds a
 * QFilter for gl_voucher. initShowParameter can add an org to orgIds and replace the account id,
 * and openVoucher later reads the same orgIds.
 */
package kd.fi.gl.report;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 从余额表-科目余额表 快速导航到 明细分类账
 * caution: 使用@SdkDeprecated标注的方法后期可能废弃，请谨慎使用。
 */
public class NavToSubLedgerRpt {

	private static final Log log = LogFactory.getLog(NavToSubLedgerRpt.class);
	private final ReportQueryParam param;
	private final IFormView view;
	/**
	 * Account ids passed on as the ledger's account filter; initShowParameter may overwrite
	 * element 0 in place.
	 */
	private final List<Long> accIds = new ArrayList<>(16);
	/**
	 * Org ids, de-duplicated by the set; filled from the filter's org when the builder supplied
	 * none.
	 */
	private final Set<Long> orgIds = new HashSet<>();
	private final Long orgView;
	/**
	 * 币别iD
	 */
	private final Long curId;
	/**
	 * 是否展示日结汇总
	 */
	private final boolean showSum;
	/**
	 * 跳转凭证时，是否按借方金额过滤（否则按贷方金额过滤）
	 */
	private final boolean isDebit;
	/**
	 * 跳转凭证时，凭证的科目编码
	 */
	private final String number;
	/**
	 * 跳转凭证时，凭证的过滤条件
	 */
	private final String filterList;
	/**
	 * Both dates set by SLBuilder.date; if both are null the ledger is queried by period,
	 * otherwise by this date range.
	 */
	private Date startDate = null;
	private Date endDate = null;

	@SdkDeprecated
	public void apply() {
		// Builds the same ReportShowParameter that initShowParameter returns and opens it in a new
		// main tab.
		ReportShowParameter report = initShowParameter();
		this.view.showForm(report);
	}

	public ReportShowParameter initShowParameter() {
		ReportShowParameter report = new ReportShowParameter();
		report.setFormId("gl_rpt_subledger");
		report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// 设置过滤参数
		FilterInfo info = param.getFilter();//总账筛选条件
		//当科目汇总表为汇总数据时，目前只支持一个组织（汇总组织）进行快速导航
		if (orgIds.isEmpty()) {
			// A zero org is skipped, so orgIds can stay empty when the filter has no org.
			long org = info.getLong("org");
			if (org != 0) {
				orgIds.add(org);
			}
		}
		// 1.条件过滤 &校验条件
		long periodType = info.getLong("periodtype");
		Long bookType = info.getLong("booktype");
		long startPeriod = info.getLong("startperiod");
		long endPeriod = info.getLong("endperiod");
		Date dateBegin = info.getDate("datebegin");
		Date dateEnd = info.getDate("dateend");
		long currencyRpt = info.getLong("currencyrpt");
		boolean show_currencyRpt = info.getBoolean("showrpt"); // 是否展示本位币汇总
		// Period narrowing and account re-mapping run only for exactly one org and one account;
		// with several of either the ids pass through unchanged.
		if (orgIds.size() == 1 && accIds.size() == 1) {//组织只有一个的时候才进行快速导航至明细分类账的核算维度问题
			Long org = orgIds.iterator().next();
			Long accId = accIds.get(0);
			// 根据组织和账簿类型，取核算账簿的“是否启用业务单元核算”
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgView == null ? 0 : orgView, org, bookType);
			if (book != null && book.isIsbizunit()) {
				// 如需切换到*按日期区间*
				if (dateBegin != null && dateEnd != null) {
					//同样根据筛选日期查询出开始期间和结束期间
					// 找到筛选:期间类型为 periodType 且开始日期包含 dateBegin 的会计期间
					DynamicObject sp = GLUtil.getPeriodByDate(dateBegin, periodType);
					// 找到筛选:期间类型为 periodType 且结束日期包含 dateEnd 的会计期间
					DynamicObject ep = GLUtil.getPeriodByDate(dateEnd, periodType);
					// The filter's own periods are kept unless both dates resolve to a period.
					if (sp != null && ep != null) {
						startPeriod = sp.getLong("id");
						endPeriod = ep.getLong("id");
					}
				}

				// 开始期间不早于账簿的启用期间，结束期间不早于开始期间
				long startPeriodOnBook = book.getStartPeriodId();
				// Compares period ids as numbers; e.g. book start 5, filter 3 to 4 gives start 5
				// and, since 5 > 4, end 5.
				if (startPeriodOnBook > startPeriod) {
					startPeriod = startPeriodOnBook;
					if (startPeriod > endPeriod) {
						endPeriod = startPeriod;
					}
				}
				// Without a filter end date, the end date of the chosen end period is loaded from
				// the bd_period cache and used as the lookup date below.
				if (dateEnd == null) {
					DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(endPeriod, "bd_period");
					dateEnd = period.getDate("enddate");
				}
				//通过masterID找到当前启用的
				DynamicObject acctOri = GLUtil.getAccIdByMasterId(org, accId, dateEnd);
				log.info("余额表联查--:accOriId:" + (acctOri != null ? acctOri.getLong("id") : 0L) + "  accId:" + accId);
				// When GLUtil.getAccIdByMasterId finds nothing, the original account id stays in
				// accIds.
				if (acctOri != null) {
					accIds.set(0, acctOri.getLong("id"));
				}
			}
		}

		String curStr = "";
		// A null or zero builder currency falls back to the filter's currency string; otherwise
		// the id is turned into text.
		if (curId == null || curId == 0) {
			curStr = info.getString("currency");
		} else {
			curStr = String.valueOf(curId);
		}
		// 2.创建报表过滤条件仓库
		FilterInfo filter = new FilterInfo();
		filter.addFilterItem("orgview", orgView);
		// The single org item is cleared, and the org set goes under "orgs" instead.
		filter.addFilterItem("org", null);
		// 组织过滤条件
		filter.addFilterItem("orgs", new ArrayList<>(this.orgIds));
		// 账簿类型
		filter.addFilterItem("booktype", bookType);
		// 期间类型
		filter.addFilterItem("periodtype", periodType);

		// 查询方式
		if (startDate == null && endDate == null) {
			// Period mode carries the source balancezero flag; date mode below always sets it to
			// false, and setting only one date still selects date mode.
			filter.addFilterItem("searchtype", "1");
			filter.addFilterItem("balancezero", Boolean.valueOf(info.getBoolean("balancezero")));
		} else {
			filter.addFilterItem("searchtype", "2");
			//如果以日期查询则按照开始日期和结束日期进行过滤显示
			filter.addFilterItem("datebegin", startDate);
			filter.addFilterItem("dateend", endDate);
			filter.addFilterItem("balancezero", Boolean.valueOf(false));
		}
		// 开始期间
		filter.addFilterItem("startperiod", startPeriod);
		// 结束期间
		filter.addFilterItem("endperiod", endPeriod);
		// 科目表ID
		filter.addFilterItem("accounttable", info.getLong("accounttable"));
		// 科目ID
		filter.addFilterItem("account", this.accIds);
		// 科目级次
		filter.addFilterItem("accountlevel", info.getString("accountlevel"));
		// 币别
		filter.addFilterItem("currency", curStr);
		// 本位币汇总ID
		filter.addFilterItem("currencyrpt", currencyRpt);
		// 内币、原币判断都是根据这个参数。
		filter.addFilterItem("mulcur", info.getString("mulcur"));
		// issubstractpl is copied only when the source filter defines it, so the ledger filter
		// otherwise lacks the item.
		if (info.containProp("issubstractpl")) {
			// 是否剔除本年利润
			filter.addFilterItem("issubstractpl", info.getBoolean("issubstractpl"));
		}
		// 本年零余额不显示
		filter.addFilterItem("yearbalzero", info.getBoolean("yearbalzero"));
		// 日结汇总数据
		filter.addFilterItem("showdailysum", Boolean.valueOf(showSum));
		// 是否展示本位币汇总
		filter.addFilterItem("showrpt", Boolean.valueOf(show_currencyRpt));
		// 展示数量金额
		filter.addFilterItem("showqty", Boolean.valueOf(info.getBoolean("showqty")));
		// 展示末级科目
		filter.addFilterItem("showleafaccount", Boolean.valueOf(info.getBoolean("showleafaccount")));
		// 无发生额不显示
		filter.addFilterItem("nodisplayforzero", Boolean.valueOf(info.getBoolean("nodisplayforzero")));
		// 3.追加公共辅助核算的联查参数
		CommonAssistUtil.addComassitHyperParam(param, filter);
		//4.科目表同时放入自定义参数中一份
		report.setCustomParam("accounttable", String.valueOf(info.getLong("accounttable")));
		// 把过滤条件仓库设置给报表构造器
		ReportQueryParam queryParam = new ReportQueryParam();
		// The new ReportQueryParam carries only this filter; the source custom params are not
		// passed on, apart from accounttable set above.
		queryParam.setFilter(filter);
		report.setQueryParam(queryParam);
		return report;
	}

	public void openVoucher() {
		//创建显示参数是凭证列表
		ListShowParameter showParameter = new ListShowParameter();
		// 设置单据标识
		showParameter.setBillFormId("gl_voucher");
		// 设置打开样式
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// 不显示列表过滤条件与快速过滤条件
		showParameter.setShowFilter(false);
		showParameter.setShowQuickFilter(false);
		FilterInfo info = param.getFilter();//总账筛选条件
		//当科目汇总表为汇总数据时，目前只支持一个组织（汇总组织）进行快速导航
		String org1 = ((orgIds.size() > 0) ? orgIds.iterator().next() : info.getLong("org")) + "";
		String curStr = info.getString("currency");
		// 1.条件过滤 &校验条件
		Long bookType = info.getLong("booktype");
		long startPeriod = info.getLong("startperiod");
		long endPeriod = info.getLong("endperiod");
		String subjectNumber = this.number;
		// 组织
		showParameter.getCustomParams().put("org", org1);
		// 账簿类型
		showParameter.getCustomParams().put("booktype", bookType.toString());
		//4.账簿类型与期间过滤
		QFilter allFilter = new QFilter("booktype", "=", bookType);
		allFilter.and(new QFilter("period", ">=", startPeriod));
		allFilter.and(new QFilter("period", "<=", endPeriod));
		// 5.跳转到凭证时，使用点击的科目过滤
		// 科目编码
		showParameter.getCustomParams().put("subjectNumber", subjectNumber);
		// Prefix match on account number, so number "1001" also matches "100101".
		allFilter.and(new QFilter("entries.account.number", "like", subjectNumber + "%"));
		//凭证状态
		allFilter.and(new QFilter("billstatus", "!=", "A"));
		// isDebit chooses whether entries must have non-zero local debit or non-zero local credit.
		if (this.isDebit) {
			allFilter.and(new QFilter("entries.debitlocal", "!=", 0));
		} else {
			allFilter.and(new QFilter("entries.creditlocal", "!=", 0));
		}
		// 6.追加页面传入的过滤条件
		if (StringUtils.isNotEmpty(filterList)) {
			// A serialized QFilter from the calling page is ANDed on when the string is non-empty.
			allFilter.and(QFilter.fromSerializedString(this.filterList));
		}
		// Any currency value other than the two summary keywords is parsed as a currency id and
		// restricts entries to it.
		if (!curStr.equals("allcurrency") && !curStr.equals("basecurrency")) {
			allFilter.and(new QFilter("entries.currency", "=", Long.valueOf(curStr)));
		}
		showParameter.getCustomParams().put("filter", allFilter.toSerializedString());
		showParameter.getCustomParams().put("source", "VoucherSummaryFormRpt");
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The booked-date range runs from the start period's begindate to the end period's
		// enddate, formatted yyyy-MM-dd.
		showParameter.setCustomParam("bookeddate", new Object[]{sdf.format(info.getDynamicObject("startperiod").get("begindate")), sdf.format(info.getDynamicObject("endperiod").get("enddate"))});
		this.view.showForm(showParameter);
	}

	/**
	 * Copies the builder's ids into this instance's own collections, so later calls on the builder
	 * do not change a built instance.
	 */
	private NavToSubLedgerRpt(SLBuilder builder) {
		this.param = builder.param;
		this.view = builder.view;
		this.accIds.addAll(builder.accIds);
		this.orgIds.addAll(builder.orgIds);
		this.curId = builder.curId;
		this.showSum = builder.showSum;
		this.isDebit = builder.isDebit;
		this.number = builder.number;
		this.filterList = builder.filterList;
		this.orgView = builder.orgView;
		this.startDate = builder.startDate;
		this.endDate = builder.endDate;
	}

	/**
	 * Fluent builder; account and org setters add to the collected ids instead of replacing them,
	 * and every setter returns the builder for chaining.
	 */
	public static class SLBuilder {
		private ReportQueryParam param;
		private IFormView view;
		private List<Long> accIds = new ArrayList<>(16);
		private Set<Long> orgIds = new HashSet<>();
		private Long curId;
		private boolean showSum;
		private boolean isDebit;
		private String number;
		private String filterList;
		private Long orgView = null;
		private Date startDate = null;
		private Date endDate = null;

		@SdkDeprecated
		public SLBuilder(ReportQueryParam param, IFormView view) {
			this.param = param;
			this.view = view;
		}

		@SdkDeprecated
		public SLBuilder accountId(Long accId) {
			// Appends; repeated calls collect several accounts, duplicates included.
			this.accIds.add(accId);
			return this;
		}

		public SLBuilder accountIds(Collection<Long> toAddAccIds) {
			this.accIds.addAll(toAddAccIds);
			return this;
		}

		public SLBuilder currencyId(Long curId) {
			this.curId = curId;
			return this;
		}

		@SdkDeprecated
		public SLBuilder orgId(Long orgId) {
			// Adds to a set, so the same org given twice is kept once.
			this.orgIds.add(orgId);
			return this;
		}

		public SLBuilder orgIds(List<Long> orgIds) {
			this.orgIds.addAll(orgIds);
			return this;
		}

		public SLBuilder orgView(Long orgView) {
			this.orgView = orgView;
			return this;
		}

		public SLBuilder showSum(boolean showSum) {
			this.showSum = showSum;
			return this;
		}

		public SLBuilder number(String number) {
			this.number = number;
			return this;
		}

		public SLBuilder isDebit(boolean isDebit) {
			this.isDebit = isDebit;
			return this;
		}

		public SLBuilder filterList(String filterList) {
			this.filterList = filterList;
			return this;
		}

		/**
		 * Sets both bounds together; pass nulls for both to keep period mode.
		 */
		public SLBuilder date(Date startDate, Date endDate) {
			this.startDate = startDate;
			this.endDate = endDate;
			return this;
		}

		@SdkDeprecated
		public NavToSubLedgerRpt build() {
			return new NavToSubLedgerRpt(this);
		}
	}
}
