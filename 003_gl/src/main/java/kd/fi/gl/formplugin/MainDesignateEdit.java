/*
 * Builds and edits a two-sided tree (debit grid and credit grid) that sums vouchers matched by the
 * page filter and lets the user expand rows by account, by main cash flow item or by assist group.
 * doQuery creates the top cash and non-cash rows. Each row's info field holds a generated key that
 * maps, through getCache/putCache, to the set of voucher ids behind that row, and later queries
 * are narrowed to that set. Expanding a row queries voucher entries and aggregates them into
 * CashFlowDesignate maps, which updateModel turns into child rows. Designating or cancelling
 * changes the vouchers, then reload rebuilds the affected branch. Row fields level, levelre,
 * count, cftype and type must stay consistent, because the index helpers locate parents, subtrees
 * and item rows by scanning them.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cashflow.fill.CfItemFilledContext;
import kd.fi.gl.cashflow.fill.CfItemFilledStrategyFactory;
import kd.fi.gl.cashflow.fill.CfItemFilledUtil;
import kd.fi.gl.cashflow.fill.CfItemUpdateResult;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.enums.CfItemFillingType;
import kd.fi.gl.formplugin.accoutdesignation.AccDesignateExportHelper;
import kd.fi.gl.util.CashFlowDesignateHelper;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.CashFlowItemHelperNew;
import kd.fi.gl.util.DesignateContext;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MutexRequireHelper;
import kd.fi.gl.util.cashflow.CashFlowDesignate;
import kd.fi.gl.util.cashflow.CashFlowPresetFactory;
import kd.fi.gl.util.cashflow.FilterContext;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 指定 现金流量编辑界面插件
 */
public class MainDesignateEdit extends DesignateCommonPlugin implements HyperLinkClickListener {

	private static final Log logger = LogFactory.getLog(MainDesignateEdit.class);
	/**
	 * Per-instance timing counters, reset at the start of preset and printed to the debug log; the
	 * instance initializer below creates the object before any plugin method runs.
	 */
	private LogFacts logFacts;

	{
		logFacts = new LogFacts();
	}

	/**
	 * Field suffixes; each one is joined to the grid prefix "debit" or "credit" to form a column
	 * key, e.g. "debit" + INFO gives "debitinfo".
	 */
	private static final String ENTRY_D = "debitentry";
	private static final String ENTRY_C = "creditentry";
	private static final String ACCT = "account";
	private static final String ACCTID = "accountid";
	private static final String AMT = "amount";
	private static final String INFO = "info";
	private static final String CFTYPE = "cftype";
	private static final String TYPE = "type";
	private static final String COUNT = "count";
	private static final String LEVEL = "level";
	private static final String LEVELRE = "levelre";

	/**
	 * 现金流量项目的id
	 */
	private static final String CFITEMID = "cfitemid";
	/**
	 * As cftype, "1" marks the cash-class branch and "2" the non-cash branch (see setModelValue).
	 * As type, "1" marks account rows and "2" marks cash flow item rows; assist-group rows use
	 * types beginning with "3".
	 */
	public static final String TYPE_ACC = "1";
	public static final String TYPE_CF = "2";
	/**
	 * cancelCFItem hands the pending vouchers to batchCalVoucherStatus once more than this many
	 * have been collected, then clears the batch.
	 */
	public static final int DEFAULT_VOUCHERBATCH_SIZE = 200;
	/**
	 * Page cache key under which closedCallBack stores the base64-serialized map from item version
	 * id to period ids, read back when the assist-group dialog closes.
	 */
	private static final String CFITEM_PERIOD_MAP = "cashFlowItemByPeriodMap";
	private static final String NUMBER = "fnumber";
	/**
	 * Map handed to CashFlowItemHelperNew.getCfItem by buildCFItem and buildUnCashAcctMap while
	 * they resolve item ids from voucher rows.
	 */
	private Map<Long, DynamicObject> cfItemMapCache = new HashMap<>(8);
	/**
	 * Label of the debit/credit top row for the cash class; rows are matched against this
	 * localized text, so the comparison depends on the current language resource.
	 */
	private static String getCash() {
		return ResManager.loadKDString("现金类","MainDesignateEdit_0",
				"fi-gl-formplugin");
	}

	/**
	 * Label of the non-cash top row; getUncashIndex finds that row by comparing each row's trimmed
	 * account text with this string.
	 */
	private static String getUncash() {
		return ResManager.loadKDString("非现金类","MainDesignateEdit_1",
				"fi-gl-formplugin");
	}
	
	/**
	 * Group key and display name used by buildAssgrpItem for entries whose assist-group id is 0.
	 */
	private static String getNonassgrp() {
		return ResManager.loadKDString("非核算项目","MainDesignateEdit_2",
			"fi-gl-formplugin");
	}
	
	/**
	 * Name of the bucket that holds non-cash entries with no main cash flow item (maincfitem 0);
	 * it is compared by full text in many places, so it must not contain "_".
	 */
	private static String getUnhandle() {
		return ResManager.loadKDString("未处理现金流量","MainDesignateEdit_3",
				"fi-gl-formplugin");
	}

	/**
	 * Attaches operation-column formatters to both grids, so that the six action buttons are shown
	 * or hidden for each row when the grid data is packaged.
	 */
	@Override
	public void initialize() {
		super.initialize();

		// The prefix passed here must match the grid, because makeOperationColItems reads fields
		// such as prefix + CFTYPE from the row.
		optionColumn(ENTRY_D, "debit", "operationcolumnd");
		optionColumn(ENTRY_C, "credit", "operationcolumnc");
	}

	/**
	 * 功能：1.此参数可以用于改变事件侦听器的状态 2.对已经存在并由本插件管理的事件的侦听器进行注册，防止界面重复加载时，事件监听器重复注册
	 *
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		// Hooks the toolbar and makes both grids send hyperlink clicks to hyperLinkClick, which
		// only reacts to the account column.
		super.registerListener(e);
		addItemClickListeners("toolbarap"); // 设置单据条的监听事件
		EntryGrid entryc = (EntryGrid) this.getControl(ENTRY_C);
		entryc.addHyperClickListener(this);
		EntryGrid entryd = (EntryGrid) this.getControl(ENTRY_D);
		entryd.addHyperClickListener(this);
	}

	/**
	 * Registers a package-data listener that acts only for the operation column named opCols, and
	 * copies the six visibility flags into the first six column items by position, so the column
	 * must define at least six items in the same order.
	 */
	private void optionColumn(String entryKey, String prefix, String opCols) {
		EntryGrid entryGridd = (EntryGrid) this.getControl(entryKey);
		entryGridd.addPackageDataListener(pkEvent -> {
			if (pkEvent.getSource() instanceof OperationColumn && opCols.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
				DynamicObject obj = pkEvent.getRowData();
				boolean[] ocim = makeOperationColItems(obj, prefix);
				List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
				operationColItems.get(0).setVisible(ocim[0]);
				operationColItems.get(1).setVisible(ocim[1]);
				operationColItems.get(2).setVisible(ocim[2]);
				operationColItems.get(3).setVisible(ocim[3]);
				operationColItems.get(4).setVisible(ocim[4]);
				operationColItems.get(5).setVisible(ocim[5]);
			}
		});
	}

	/**
	 * Computes visibility for the six operation items of one row; all start visible and are
	 * switched off by rules on cftype, type, level, levelre and count. Index i here always drives
	 * column item i.
	 */
	private boolean[] makeOperationColItems(DynamicObject obj, String prefix) {
		boolean[] oci = {true, true, true, true, true, true};
		String cftype = obj.getString(prefix + CFTYPE);
		String type = obj.getString(prefix + TYPE);
		String level = obj.getString(prefix + LEVEL);
		String levelre = obj.getString(prefix + LEVELRE);
		int count = obj.getInt(prefix + COUNT);
		String acctInfo = obj.getString(prefix + ACCT);
		String inforKey = obj.getString(prefix + INFO);
		// Account text has the form "number_name"; the part before the first "_" is the number
		// passed to isLastLevel.
		String acct = acctInfo.split("_")[0];
		// Only non-top account rows pay for the isLastLevel database check; parseInt needs a
		// numeric level value.
		if (Integer.parseInt(level) != 1 && "1".equals(type) && isLastLevel(inforKey, acct)) {
			oci[0] = false;
		}
		// Cash-class rows keep items 0 and 5 at most, and item 5 only while the row has expanded
		// children (count above 0).
		if ("1".equals(cftype)) {
			oci[1] = false;
			oci[2] = false;
			oci[3] = false;
			oci[4] = false;
			if (count == 0) {
				oci[5] = false;
			}
		}
		else if ("2".equals(cftype)) {
			// addNewEntryRow leaves the data of the row it just inserted under "newrowdatamap".
			// The entry is removed on the first read whether or not it matches, and when the
			// account text matches this row, its levelre, count and type replace the values read
			// from the row.
			String newrowdatamap = this.getPageCache().get("newrowdatamap");
			// 上一级是账户，第一条现金流量
			if (StringUtils.isNotEmpty(newrowdatamap)) {
				this.getPageCache().remove("newrowdatamap");
				Map<String, Object> rowData = (Map<String, Object>) SerializationUtils.fromJsonString(newrowdatamap, Map.class);
				String acctNew = (String) rowData.get(ACCT);
				 if(acctInfo.equals(acctNew)){
					levelre = rowData.get(LEVELRE) + "";
					count = (Integer) rowData.get(COUNT);
					type = (String) rowData.get(TYPE);
					oci[1] = false;
					
				} 
			}
			
			// A count of 0 means the row is not expanded, so item 5 is hidden.
			if (count == 0) {
				oci[5] = false;
			}
			if (StringUtils.isNotEmpty(type)) {
				if ("1".equals(type)) {
					if ("2".equals(levelre)) {
						oci[1] = true;
					}
				}
				else if ("2".equals(type)) {
					oci[1] = false;
				}
				else if (type.startsWith("3")) {
					// Assist-group rows (types "31_..." or "32_..." from buildAssgrpItem) keep
					// only items 3 and 4.
					oci[0] = false;
					oci[1] = false;
					oci[2] = false;
					oci[5] = false;
				}
			}
			// Third-tier relationship rows hide item 1, and item rows at that tier also hide item
			// 0.
			if ("3".equals(levelre)) {
				oci[1] = false;
				if ("2".equals(type)) {
					oci[0] = false;
				}
			}
			// The unhandled bucket hides item 2; the non-cash top row hides items 2, 3 and 4.
			if (acctInfo.equals(getUnhandle())) {
				oci[2] = false;
			}
			else if (acctInfo.equals(getUncash())) {
				oci[2] = false;
				oci[3] = false;
				oci[4] = false;
			}
		}
		return oci;
	}

	// 判断当前科目是否是最末级
	private boolean isLastLevel(String infoKey, String acctNum) {
		// Treats an account as last level when no voucher in scope posts to any leaf account
		// strictly below it. Scope is the page filter, narrowed to the row's cached voucher ids
		// when there are any. An account that cannot be found, or that is itself a leaf, yields an
		// empty set and so counts as last level without a query.
		long isLastLevelStart = System.currentTimeMillis();
		if (DebugTrace.enable()) {
			logger.info("[T_preset]isLastLevel_param, infoKey: {}, acctNum: {}", infoKey, acctNum);
		}
		boolean isLastLevel = true;
		// Example: for a non-leaf 1002 whose leaf children are 100201 and 100202, the set holds
		// those two ids, and the method returns false if any voucher in scope uses either of them.
		Set<Long> leafAccountIds = getLeafAccountExSelf(acctNum); // 若查不到科目，返回空集合
		if (DebugTrace.enable()) {
			logger.info("[T_preset]isLastLevel_param, infoKey: {}, acctNum: {}, leafAccountIds: {}", infoKey, acctNum, leafAccountIds);
		}
		if (leafAccountIds.size() > 0) {
			FilterContext filterContext = getFilterContextFromPageCache();
			QFilter qfilter = filterContext.getqFilter();
			Set<Long> cacheVoucherIds = getCacheVoucherIds(infoKey);
			//凭证id范围判断，有则缩小查询范围
			if (cacheVoucherIds != null && cacheVoucherIds.size() > 0) {
				// Narrowing by id is applied only when the cache holds ids; a null or empty set
				// leaves the whole filter range.
				qfilter.and(new QFilter("id", QCP.in, cacheVoucherIds));
			}
			qfilter.and(new QFilter("entries.account", QCP.in, leafAccountIds));
			long start = System.currentTimeMillis();
			// exists only checks for a matching voucher, so the result is a yes/no rather than a
			// count.
			isLastLevel = !QueryServiceHelper.exists("gl_voucher", qfilter.toArray());
			long end = System.currentTimeMillis();
			logger.info("[T_preset]isLastLevel_exists_cost: {} ms", (end - start));
		}
		long isLastLevelEnd = System.currentTimeMillis();
		logger.info("[T_preset]isLastLevel:{}, isLastLevel_cost: {} ms", isLastLevel,
				(isLastLevelEnd - isLastLevelStart));
		return isLastLevel;
	}

	/**
	 * Holds counters that are zeroed by init and shown by toString in the preset timing log.
	 */
	private static class LogFacts {

		private Long designateEntriesRows;
		private Long designateTotalCost;
		private Long cfItem1loadSingleFromCacheTotalCost;
		private Long cfItem1loadSingleFromCacheTotalTimes;
		private Long batchLoadTotal;
		private Long batchLoadTotalCost;
		private Long batchLoadCFTotal;
		private Long batchLoadCFTotalCost;

		public LogFacts() {
			init();
		}

		public final void init() {
			designateEntriesRows = 0L;
			designateTotalCost = 0L;
			cfItem1loadSingleFromCacheTotalCost = 0L;
			cfItem1loadSingleFromCacheTotalTimes = 0L;
			batchLoadTotal = 0L;
			batchLoadTotalCost = 0L;
			batchLoadCFTotal = 0L;
			batchLoadCFTotalCost = 0L;
		}

		@Override public String toString() {
			return "LogFacts{" + "designateEntriesRows=" + designateEntriesRows + ", designateTotalCost="
					+ designateTotalCost + ", cfItem1loadSingleFromCacheTotalCost="
					+ cfItem1loadSingleFromCacheTotalCost + ", cfItem1loadSingleFromCacheTotalTimes="
					+ cfItem1loadSingleFromCacheTotalTimes + ", batchLoadTotal=" + batchLoadTotal
					+ ", batchLoadTotalCost=" + batchLoadTotalCost + ", batchLoadCFTotal=" + batchLoadCFTotal
					+ ", batchLoadCFTotalCost=" + batchLoadCFTotalCost + '}';
		}
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		// Refresh rebuilds both grids from the filter saved in the page cache; preset first checks
		// permission and asks for confirmation.
		switch (evt.getItemKey()) {
			case "refresh":// 刷新
				FilterContext filterContext = this.getFilterContextFromPageCache();
				doQuery(filterContext);
				break;
			case "preset":// 应用预设
				showPreSetConfirmTip();
				break;
			default:
				break;
		}
	}

	private void showPreSetConfirmTip() {
		// Checks the current user's permission for the preset operation under the general-ledger
		// app before the confirmation is shown.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		String appId = AppMetadataCache.getAppInfo("gl").getId();
		HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId, "gl_accdesignate",
				"0YH1QK63ECUV");
		// Fails when no result comes back, or when the user has neither all-org permission nor any
		// permitted org.
		if (null == hasPermOrg || (!hasPermOrg.hasAllOrgPerm() && hasPermOrg.getHasPermOrgs().size() == 0)) {
			this.getView().showErrorNotification(ResManager.loadKDString("无[T型账户指定]的操作[应用预设]的功能权限，请联系管理员。","MainDesignateEdit_4",
					"fi-gl-formplugin"));
			return;
		}

		// The callback id "preset" leads to confirmCallBack, where Yes runs preset(true) to
		// overwrite items already designated, and No runs preset(false).
		this.showConfirmTipForPreset("preset", ResManager.loadKDString("是否覆盖已指定的现金流量项目？","MainDesignateEdit_5",
				"fi-gl-formplugin"), ResManager.loadKDString("已关闭“修改已审核凭证现金流量”参数。已审核凭证和已过账凭证现金流量主表项目不会被替换。","MainDesignateEdit_26",
				"fi-gl-formplugin"));
	}

	// 应用预设
	private void preset(boolean coverDesigned) {
		// 测算响应时间
		long presetStart = System.currentTimeMillis();
		// Starts applying preset designations in the background. Validation failures return before
		// any page-cache flag is touched. Otherwise the flags isDesignFinish and isDesignSuccess
		// are set to "false" and presetCount to "0", the progress bar starts, and the worker
		// writes the two flags back when it finishes. This method does not wait, so presetEnd
		// measures only the scheduling time.
		CashFlowItemHelperNew.logFacts.init();
		logFacts.init();
		final FilterContext filterContext = this.getFilterContextFromPageCache();
		AccountBookInfo book = filterContext.getBook();
		// 若是选择了未来期间则不让查询
		String checkMsg = null;
		// checkPeriod returns a message when the selected period range cannot be processed; a null
		// message means the range is allowed.
		checkMsg = this.checkPeriod(book);
		if (checkMsg != null) {
			this.getView().showTipNotification(checkMsg, 2000);
			return;
		}

		// Stops when the range includes closed periods while changing cash flow in closed periods
		// is disabled.
		if (checkModifyHisCf()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("所选期间包含已结账期间凭证，如需修改现金流量，请打开“修改结账期间现金流量”参数。","MainDesignateEdit_8",
							"fi-gl-formplugin"),
					2000);
			return;
		}
		// The flags are reset before the task is scheduled, so nothing that reads them sees a
		// stale "true" from an earlier run.
		this.getPageCache().put("isDesignFinish", "false");
		this.getPageCache().put("isDesignSuccess", "false");
		this.getPageCache().put("presetCount", "0");
		ProgressBar progressbarap = this.getControl("progressbarap");
		progressbarap.start();
		// filterContext is final and captured by the lambda; the worker receives the same page
		// cache object so that it can report its progress and result.
		ThreadService.execute(() -> {
			boolean isDesignateSuccess = CashFlowPresetFactory.createMainPreset()
					.preset(filterContext, coverDesigned, this.getPageCache());
			this.getPageCache().put("isDesignFinish", "true");
			this.getPageCache().put("isDesignSuccess", String.valueOf(isDesignateSuccess));
		}, TaskType.GL_COMMON_ASYNC_TASK);
		long presetEnd = System.currentTimeMillis();
		if (DebugTrace.enable()) {
			logger.info("[T_preset]c_logFacts: {} ,logFacts:{} ", CashFlowItemHelper.logFacts, logFacts);
		}
		logger.info("[T_preset]preset_cost: {} ms", (presetEnd - presetStart));
	}

	private Set<Long> getLeafAccountExSelf(String acctNum) {
		// Returns the ids of all leaf accounts below the account with this number, excluding the
		// account itself; rows of a leaf account are recorded in self and removed at the end.
		DataSet dataSetByNumber = getDataSetByNumber(acctNum);
		Set<Long> result = new HashSet<>(8);
		Set<Long> self = new HashSet<>(8);
		Set<Long> parentIds = new HashSet<>(8);
		// Non-leaf rows add both their master id and their own id as parent keys, so children
		// linked by either id are found.
		for (Row row : dataSetByNumber) {
			if (row.getBoolean("fisleaf")) {
				result.add(row.getLong("fid"));
				self.add(row.getLong("fid"));
				continue;
			}
			parentIds.add(row.getLong("fmasterid"));
			parentIds.add(row.getLong("fid"));
		}
		// Descends only when at least one matched row was a non-leaf; getLeafAccountId keeps
		// recursing one level at a time.
		if (parentIds.size() != 0) {
			DataSet children = getDataSetByParentId(parentIds);
			Set<Long> childrenResult = getLeafAccountId(children);
			result.addAll(childrenResult);
		}
		// Removing self means an account that is already a leaf returns an empty set.
		if (self.size() > 0) {
			result.removeAll(self);
		}
		return result;
	}

	private Set<Long> getLeafAccountId(DataSet dyn) {
		// Collects leaf ids level by level; recursion stops at a level whose rows are all leaves.
		Set<Long> result = new HashSet<>(8);
		Set<Long> parentIds = new HashSet<>(8);
		for (Row row : dyn) {
			if (row.getBoolean("fisleaf")) {
				result.add(row.getLong("fid"));
				continue;
			}
			parentIds.add(row.getLong("fmasterid"));
			parentIds.add(row.getLong("fid"));
		}
		if (parentIds.size() != 0) {
			DataSet children = getDataSetByParentId(parentIds);
			Set<Long> childrenResult = getLeafAccountId(children);
			result.addAll(childrenResult);
		}
		return result;
	}

	private void printEntryInfos(String entry, String key) {
		// Runs only with debug tracing on and logs every row of the grid. Any exception is caught,
		// so a row with a missing numeric value cannot break the operation being traced.
		if (DebugTrace.enable()) {
			try {
				String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
				IDataModel model = getModel();
				// 当前选择行
				int curri = model.getEntryCurrentRowIndex(entry);
				int entryRowCount = model.getEntryRowCount(entry);
				logger.info("[T_preset]printEntryInfos, key: {},entry: {},curri: {},entryRowCount: {}", key, entry, curri,
						entryRowCount);
				for (int i = 0; i < entryRowCount; i++) {
					String info = (String) model.getValue(prefix + INFO, i);
					String cftype = (String) model.getValue(prefix + CFTYPE, i);
					String type = (String) model.getValue(prefix + TYPE, i);
					// The int casts require count, levelre and level to be non-null on every row.
					int count = (int) model.getValue(prefix + COUNT, i);
					int levelre = (int) model.getValue(prefix + LEVELRE, i);
					int level = (int) model.getValue(prefix + LEVEL, i);
					String accountid = (String) model.getValue(prefix + ACCTID, i);
					String account = (String) model.getValue(prefix + ACCT, i);
					BigDecimal amt = (BigDecimal) model.getValue(prefix + AMT, i);
					logger.info("[T_preset]printEntryInfos, i: {},info: {}, cftype: {}, type: {}, count: {}, levelre: {}, level: {}, accountid: {}, account: {}, amt: {}",
							i, info, cftype, type, count, levelre, level, accountid, account, amt);
				}
			}
			catch (Exception e) {
				logger.error("[T_preset]printEntryInfos error, entry: {}", entry, e);
			}
		}
	}

	private void showAssgrp(String entry) {
		// Expands the current row by assist group. Voucher entries in the row's cached ids and
		// page filter are grouped by the assist group of an account row, or by the cash-flow
		// assist group of an item row, and updateModel inserts the groups as children with cftype
		// "2".
		IDataModel model = this.getModel();
		int curIndex = this.getModel().getEntryCurrentRowIndex(entry);
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		String infoKey = (String) model.getValue(prefix + INFO, curIndex);
		Set<Long> ids = getCacheVoucherIds(infoKey);
		FilterContext filterContext = this.getFilterContextFromPageCache();
		QFilter qfilter = filterContext.getqFilter();
		// Combines the cached voucher ids with the page filter, so a voucher outside either set is
		// never included.
		QFilter idQFilter = new QFilter("id", QCP.in, ids);
		idQFilter.and(qfilter);
		DataSet ds = null;
		String assgrpField = null;
		String assgrptype = null;
		String selectedFields = "id,mainstatus,entries.id entryid,entries.account account,entries.account.number number,"
				+ "entries.debitlocal debitlocal,entries.creditlocal creditlocal,"
				+ "entries.maincfitem maincfitem,entries.maincfamount maincfamount,"
				+ "entries.assgrp assgrp,entries.maincfassgrp mcfassgrp";
		try {
			// The filter right after the query drops rows with mainstatus "3" whose main item is
			// 0, so the unhandled bucket does not show up among the assist groups.
			ds = this.getInitDataSet(idQFilter, selectedFields,false);
			// ds去掉[未处理现金流量]
			ds = ds.filter("mainstatus != '3' or maincfitem != 0L");

			String type = (String) model.getValue(prefix + TYPE, curIndex);
			String acct = (String) model.getValue(prefix + ACCT, curIndex);
			// Account rows keep only entries posted to exactly this account number (not its
			// sub-accounts). The amount is the opposite side minus this grid's side, e.g. in the
			// debit grid 300 credit and 100 debit give 200.
			if ("1".equals(type)) {
				String acctnumber = acct.split("_")[0];
				acctnumber = acctnumber.trim();
				// The number is inserted into the filter expression as a quoted literal.
				String exp = "number='" + acctnumber + "'";
				ds = ds.filter(exp);
				assgrpField = "assgrp";
				if (prefix.equals("debit")) {
					ds = ds.addField("creditlocal-debitlocal", "amt");
				}
				else {
					ds = ds.addField("debitlocal-creditlocal", "amt");
				}
				assgrptype = "31";
			}
			else if ("2".equals(type)) {
				// Item rows keep entries whose main item is any id that shares the row's item
				// number, and use maincfamount when an item is set.
				String maincfnumber = acct.split("_")[0];
				String maincfIdExp = createMaincfIdExp(maincfnumber);
				ds = ds.filter(maincfIdExp);
				assgrpField = "mcfassgrp";
				//添加金额字段
				if (prefix.equals("debit")) {
					ds = ds.addField("case when maincfitem!=0 then maincfamount else (creditlocal-debitlocal) end", "amt");
				}
				else {
					ds = ds.addField("case when maincfitem!=0 then maincfamount else (debitlocal-creditlocal) end", "amt");
				}
				assgrptype = "32";
			}
			// Types "31" and "32" become the prefix of each child's type, which later makes
			// type.startsWith("3") identify assist-group rows.
			Map<String, CashFlowDesignate> map = buildAssgrpItem(ds, assgrpField, assgrptype);
			updateModel(entry, prefix, model, curIndex, map, "2");//2表示是现金流量项目
		}
		finally {
			if (null != ds) {
				ds.close();
			}
		}
	}

	private void reloadCount(String entry) {
		// Recounts the level-2 rows that follow the non-cash top row and stores the result as that
		// row's count. Example: non-cash at row 3 and rows 4 to 8 with levels 2, 3, 3, 2, 2 give a
		// count of 3.
		IDataModel model = this.getModel();
		model.updateCache();
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		int uncashIndex = getUncashIndex(entry, prefix);
		int entryRowCount = model.getEntryRowCount(entry);
		int count = 0;
		// If the non-cash row is not found, getUncashIndex returns 0 and counting starts at row 1.
		for (int i = uncashIndex + 1; i < entryRowCount; i++) {
			int lever = (int) model.getValue(prefix + LEVEL, i);
			if (2 == lever) {
				count++;
			}
		}
		model.setValue(prefix + COUNT, count, uncashIndex);
		logger.info("reloadCount count : " + count);
		model.updateCache();
	}

	private void reload(String entry) {
		// Rebuilds the branch around the current row after a designation or cancellation. The
		// branch taken depends on the row's type and levelre, and on whether the non-cash row is
		// expanded by item or by account (the type of the row just below it). reloadCount then
		// fixes the non-cash count.
		IDataModel model = this.getModel();
		int curIndex = model.getEntryCurrentRowIndex(entry);
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		String type = (String) model.getValue(prefix + TYPE, curIndex);
		String acctInfo = (String) model.getValue(prefix + ACCT, curIndex);
		// 重新加载，若是[非现金类]，则折叠后按现金流量重新展开
		if (acctInfo.trim().equals(getUncash())) {
			// For the non-cash top row the whole branch is folded and re-expanded by cash flow
			// item.
			fold(entry, curIndex);
			showCashFlowItem(entry, curIndex);
		}
		else {
			//非现金类下一行的类型：科目或现金流量项目
			String typeAcctOrCfByUncashIndex = checkEntryTypeAcctOrCfByUncashIndex(entry);
			// Note that this branch does not finish with reloadCount.
			int levelre = (int) model.getValue(prefix + LEVELRE, curIndex);
			// Item or assist rows at tier 3 or deeper, under a non-cash row that is expanded by
			// item, are moved by relodaCaseAcctFunc.
			if (levelre >= 3 && (type.equals(TYPE_CF) || type.startsWith("3")) && TYPE_CF.equals(typeAcctOrCfByUncashIndex)) {
				reloadByTypeExpandCf(entry);
			}
			else if (levelre >= 3 && (type.equals(TYPE_CF) || type.startsWith("3"))) {
				// Walks upward to the nearest level-2 row, or to a row just above that is a
				// last-level account, and re-expands that row by item. Row 0 is never examined,
				// and if neither condition matches, curIndex stays on the starting row.
				for (int i = curIndex; i > 0; i--) {
					// The levelre variable is reused here to hold the row's level, not its
					// levelre.
					levelre = (int) model.getValue(prefix + LEVEL, i);
					if (levelre == 2) {
						curIndex = i;
						break;
					}
					// Reads the row above, so the last-level check looks at the parent candidate
					// before the loop moves on.
					String prefixtype = (String) model.getValue(prefix + TYPE, i - 1);
					String infoKey = (String) model.getValue(prefix + INFO, i - 1);
					String acct = (String) model.getValue(prefix + ACCT, i - 1);
					acct = acct.split("_")[0];
					if ("1".equals(prefixtype) && isLastLevel(infoKey, acct)) {
						curIndex = i - 1;
						break;
					}
				}
				// 将所在树最末级进行折叠
				fold(entry, curIndex);
				showCashFlowItem(entry, curIndex);
			}

			// 2节点类型 1-科目 levelre：2，level:2 直接加载最末一级
			else if (levelre == 2 && type.equals(TYPE_ACC)) {
				// A level-2 account row directly under a top row: its children are folded, the
				// amounts from it up to its top account are refreshed, and it is re-expanded by
				// item.
				fold(entry, curIndex);
				updateAccountAmt(entry, curIndex);
				showCashFlowItem(entry, curIndex);
			}
			else if (TYPE_ACC.equals(typeAcctOrCfByUncashIndex)) {
				//非现金类之后是科目，且当前为核算项目行时，按其上一行重新加载
				if(type.startsWith("3")){
					// When the non-cash row is expanded by accounts, only assist-group rows are
					// reloaded, through the row just above them; other rows on this path change
					// nothing before reloadCount.
					fold(entry, curIndex - 1);
					updateAccountAmt(entry, curIndex - 1);
					showCashFlowItem(entry, curIndex - 1);
				}
			}
			// 3节点类型 1-科目 levelre：3
			else if (levelre == 3 && type.equals(TYPE_ACC)) {
				// The remaining branches run only when the non-cash row's first child is not an
				// account row.
				relodaCaseAcctFunc(entry);
			}
			// 从非现金类重新加载
			else if (levelre <= 3) {
				// Finds the non-cash top row by label; if it is absent, curIndex keeps the value
				// it had.
				DynamicObjectCollection col = model.getEntryEntity(entry);
				int i = 0;
				for (DynamicObject obj : col) {
					if (obj.getString(prefix + ACCT).trim().equals(getUncash())) {
						curIndex = i;
						break;
					}
					i++;
				}
				showCashFlowItem(entry, curIndex);
			}
			else {
				relodaCaseAcctFunc(entry);
			}
			// Recounts so the non-cash row's count matches the level-2 rows after the tree has
			// changed.
			reloadCount(entry);
		}
	}

	private void reloadByTypeExpandCf(String entry) {
		// Re-reads the current row and repeats the tier and type test before delegating, so a call
		// made from another path still moves only item or assist rows.
		IDataModel model = this.getModel();
		int curIndex = model.getEntryCurrentRowIndex(entry);
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		String type = (String) model.getValue(prefix + TYPE, curIndex);
		int levelre = (int) model.getValue(prefix + LEVELRE, curIndex);
		if (levelre >= 3 && (type.equals(TYPE_CF) || type.startsWith("3"))) {
			relodaCaseAcctFunc(entry);
		}
	}

	private String checkEntryTypeAcctOrCfByUncashIndex(String entry) {
		// Returns the type of the row just below the non-cash row, "1" or "2" depending on how
		// that row is expanded.
		IDataModel model = this.getModel();
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		int uncashIndex = getUncashIndex(entry, prefix);
		int nextIndex = uncashIndex + 1;
		String type = (String) model.getValue(prefix + TYPE, nextIndex);
		return type;
	}

	private void relodaCaseAcctFunc(String entry) {
		// Moves the current row's vouchers to the target item after a designation, or to the
		// unhandled bucket after a cancellation. The target row is found or created, the amounts
		// and voucher sets of the target and of the previous item are recomputed, and the account
		// chain is added under the target and trimmed from its old place.
		IDataModel model = this.getModel();
		model.getDataEntity(true);
		int curIndex = model.getEntryCurrentRowIndex(entry);
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		String acctN = ((String) model.getValue(prefix + ACCT, curIndex)).trim();
		int targetIndex = 0;
		// 计算即将添加新的现金流量项目位置
		String cfitemName = "";
		// cancelCFItem stores the cancelled row's account text under "cancelcfitem"; the entry is
		// consumed only when it equals the current row, and then the target is the unhandled
		// bucket.
		String cancel = this.getPageCache().get("cancelcfitem");
		if (StringUtils.isNotEmpty(cancel) && acctN.equals(cancel)) {
			this.getPageCache().remove("cancelcfitem");
			cfitemName = getUnhandle();
			targetIndex = getUnhandleIndex(entry, prefix);
		}
		else {
			// getCfitemName consumes "addCFItem" written by setCfItemAssgrp; a 0 result from
			// getTargetCFIndex means the item has no row yet.
			cfitemName = getCfitemName();
			// 分录已存在此现金流量项目，targetIndex不为0
			targetIndex = getTargetCFIndex(entry, cfitemName);
		}
		int acctNumS = getAcctIndexS(entry, curIndex);
		boolean isTargetExpand = true;
		// 按科目加载，目标不存在，且触发按科目的分录行为[科目/现金流量项目]
		// 直接生成目标，在进行瘦身
		if (0 == targetIndex) {
			// When the target row is missing, it is inserted from the current row's item
			// breakdown; if the item is not in that breakdown, newCFItemRow refreshes the whole
			// view and nothing more is done here.
			Map<String, Object> newCFItemRowResult = newCFItemRow(entry, curIndex, cfitemName);
			Object success = newCFItemRowResult.get("success");
			if (false == (boolean) success) {
				return;
			}
			targetIndex = (int) newCFItemRowResult.get("targetIndex");
			isTargetExpand = false;
			// An insert at or above the current row pushes the row down. Example: current 7 and
			// target inserted at 5 make current 8.
			curIndex = curIndex >= targetIndex ? curIndex + 1 : curIndex;
			model.updateCache();
		}
		else {
			// An existing target with count above 0 is expanded; its count rises by one only when
			// none of its child accounts matches the current top account.
			int targetCount = (int) model.getValue(prefix + COUNT, targetIndex);
			String targetAcct = model.getValue(prefix + ACCT, targetIndex).toString();
			isTargetExpand = targetCount > 0;
			// 若未处理现金流量项目展开，则后面的现金流量项目分录不往其展开的科目以及未处理现金流量项目下填充现金流量项目
			if (isTargetExpand && !targetAcct.equals(getUnhandle())) {
				boolean containsAcct = false;
				String curAcct = ((String) model.getValue(prefix + ACCT, acctNumS)).trim();
				curAcct = curAcct.split("_")[0];
				LinkedHashMap<String, Map<String, Object>> acctCurMap = getAcctCurIndexMap(entry, targetIndex,
						curIndex);
				for (Map.Entry<String, Map<String, Object>> acctCurMapEntry : acctCurMap.entrySet()) {
					String acct = acctCurMapEntry.getKey().split("_")[0];
					// The match is a substring test on account numbers. Example: current "100201"
					// contains "1002", so the count is not raised.
					if (curAcct.split("_")[0].contains(acct)) {
						containsAcct = true;
						break;
					}
				}
				if (!containsAcct) {
					model.setValue(prefix + COUNT, targetCount + 1, targetIndex);
				}
			}
		}

		// 【生成目标现金流量项目并修改键值映射、当前按科目计算的树、以及当前指定现金流量项目下的父节点下生成未处理的现金流量项目】
		acctNumS = getAcctIndexS(entry, curIndex);
		// Item totals are rebuilt over the whole non-cash branch, so both the target and the item
		// row the vouchers came from get fresh amounts and voucher sets.
		int uncashIndex = getUncashIndex(entry, prefix);
		Map<String, CashFlowDesignate> cfitmMap = this.buildCFItemData(entry, uncashIndex);
		// 目标处理,生成/修改目标的键值和金额
		String targetCfitem = (String) model.getValue(prefix + ACCT, targetIndex);
		CashFlowDesignate targetCfitemInfo = cfitmMap.get(targetCfitem);
		Map<Long, Set<Long>> key2Voucherids = getCache();
		if (null != targetCfitemInfo) {
			// An info value of 0 means the row has no cache key yet, so a new global id is
			// generated before the voucher set is stored.
			long key = Long.parseLong(model.getValue(prefix + INFO, targetIndex).toString());
			if (key == 0) {
				key = batchGenGlobalIds(1)[0];
			}
			key2Voucherids.put(key, targetCfitemInfo.getVchIds());
			model.setValue(prefix + INFO, Long.toString(key), targetIndex);
			model.setValue(prefix + AMT, targetCfitemInfo.getAmt(), targetIndex);
		}
		// 原现金流量项目处理,生成/修改键值和金额
		int cfItemeIndex = getCFItemeIndex(entry, acctNumS);
		// getCFItemeIndex finds the item row that currently owns the top account, i.e. the item
		// the vouchers came from.
		String cfItemeCur = (String) model.getValue(prefix + ACCT, cfItemeIndex);
		CashFlowDesignate cfitemCurInfo = cfitmMap.get(cfItemeCur);
		if (null != cfitemCurInfo) {
			long key = Long.parseLong(model.getValue(prefix + INFO, cfItemeIndex).toString());
			if (key == 0) {
				key = batchGenGlobalIds(1)[0];
			}
			key2Voucherids.put(key, cfitemCurInfo.getVchIds());
			model.setValue(prefix + INFO, Long.toString(key), cfItemeIndex);
			model.setValue(prefix + AMT, cfitemCurInfo.getAmt(), cfItemeIndex);
		}
		putCache(key2Voucherids);
		// Three cases follow: the target was just created (not expanded), the target is an
		// expanded row above the current row, or the target is at or below the current row.
		int acctNumNew = getAcctIndexS(entry, curIndex);
		// A new target only needs the old branch trimmed, because newCFItemRow inserted it without
		// children.
		if (!isTargetExpand) {
			LinkedHashMap<String, Map<String, Object>> acctCurMap = getAcctCurIndexMap(entry, acctNumNew, curIndex);
			reloadEntryLastData(entry, curIndex, acctNumNew, acctCurMap);
		}
		else if (curIndex > targetIndex) {
			String targetAcct = model.getValue(prefix + ACCT, targetIndex).toString();
			if (!targetAcct.equals(getUnhandle())) {
				// reloadTopAcct inserts a copy of the top account under the target; that insert
				// sits above the current row, so it returns the shifted current index.
				curIndex = reloadTopAcct(entry, curIndex, targetIndex, acctNumS);
				acctNumNew = getAcctIndexS(entry, curIndex);
				LinkedHashMap<String, Map<String, Object>> acctCurMap = getAcctCurIndexMap(entry, acctNumNew, curIndex);
				// Adds the current row itself to the path map, so its expansion state is mirrored
				// under the target too.
				Map<String, Object> row = new HashMap<>();
				row.put("index", curIndex);
				row.put("count", model.getValue(prefix + COUNT, curIndex));
				String acct = ((String) model.getValue(prefix + ACCT, curIndex)).trim();
				acctCurMap.put(acct, row);
				reloadEntryLastData(entry, curIndex, acctNumNew, acctCurMap);
				int targetloopIndex = targetIndex;
				reloadEntryTargetData(entry, acctCurMap, targetloopIndex);
			}
		}
		else {
			// 此刻目标分录已生成[按现金流量分录]，加载其的最末级
			reloadTopAcct(entry, curIndex, targetIndex, acctNumS);
			// Here the target is at or below the current row, so the insert made by reloadTopAcct
			// does not shift curIndex and its return value is not needed; the target is expanded
			// first, then the path is re-read and trimmed.
			int targetloopIndex = targetIndex;
			LinkedHashMap<String, Map<String, Object>> acctCurMap = getAcctCurIndexMap(entry, acctNumS, curIndex);
			reloadEntryTargetData(entry, acctCurMap, targetloopIndex);
			acctCurMap = getAcctCurIndexMap(entry, acctNumS, curIndex);
			reloadEntryLastData(entry, curIndex, acctNumNew, acctCurMap);
		}
		// Selects the target row so the user sees where the vouchers moved.
		EntryGrid eg = (EntryGrid) this.getControl(entry);
		eg.selectRows(targetIndex);
		model.updateCache();
	}

	private LinkedHashMap<String, Map<String, Object>> getAcctCurIndexMap(String entry, int acctNumS, int curAcctIndex) {
		// Maps trimmed account text to {index, count} for the rows from acctNumS to the end of its
		// run (getAssIndex). Rows at the first child level whose number does not contain the
		// current top account's number are skipped; deeper rows are kept. Insertion order follows
		// row order, and a repeated account text overwrites the earlier index.
		IDataModel model = this.getModel();
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		// getAssIndex gives the last row of the non-decreasing level run that starts at acctNumS.
		int assIndex = getAssIndex(entry, acctNumS);
		LinkedHashMap<String, Map<String, Object>> acctCurMap = new LinkedHashMap<>(assIndex - acctNumS + 1);
		// The level used to drop sibling branches is that of the row just below acctNumS, or of
		// acctNumS itself when the run has one row.
		int level = (int) model.getValue(prefix + LEVEL, assIndex > acctNumS ? (acctNumS + 1) : acctNumS);
		int curAcctNumS = getAcctIndexS(entry, curAcctIndex);
		String curAcct = ((String) model.getValue(prefix + ACCT, curAcctNumS)).trim();
		curAcct = curAcct.split("_")[0];
		for (int i = acctNumS; i <= assIndex; i++) {
			String acct = ((String) model.getValue(prefix + ACCT, i)).trim();
			int levelLoop = (int) model.getValue(prefix + LEVEL, i);
			if (levelLoop == level && !acct.split("_")[0].contains(curAcct)) {
				continue;
			}
			Map<String, Object> row = new HashMap<>();
			row.put("index", i);
			row.put("count", model.getValue(prefix + COUNT, i));
			acctCurMap.put(acct, row);
		}
		return acctCurMap;
	}

	private void reloadEntryTargetData(String entry, LinkedHashMap<String, Map<String, Object>> acctCurMap,
									   int targetloopIndex) {
		// For each account on the source path, finds the same account text inside the target's run
		// and re-expands it by account if the source row was expanded; otherwise it mirrors the
		// target's own expanded accounts. Bounds are recomputed on each pass because showAcct
		// inserts rows.
		IDataModel model = this.getModel();
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		for (Map.Entry<String, Map<String, Object>> acctCurMapEntry : acctCurMap.entrySet()) {
			String acct = acctCurMapEntry.getKey();
			int assIndexTarget = getAssIndex(entry, targetloopIndex);
			int targetAcctIndex = getAcctIndexByNum(entry, prefix, acct, targetloopIndex, assIndexTarget);
			if (0 != targetAcctIndex) {
				// The "count" key equals COUNT, so this reads the count recorded by
				// getAcctCurIndexMap.
				int count = (int) acctCurMapEntry.getValue().get(COUNT);
				if (count > 0) {
					showAcct(entry, targetAcctIndex);
				}
				else {
					reloadEntryTargetDataShowAcct(entry, targetAcctIndex);
				}
			}
			model.updateCache();
		}
	}

	private void reloadEntryTargetDataShowAcct(String entry, int targetStartIndex) {
		// Re-expands by account each row in the target's own run whose recorded count is above 0,
		// leaving collapsed rows collapsed.
		IDataModel model = this.getModel();
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		LinkedHashMap<String, Map<String, Object>> acctTargetMap = getAcctCurIndexMap(entry, targetStartIndex,
				targetStartIndex);
		for (Map.Entry<String, Map<String, Object>> acctTargetMapEntry : acctTargetMap.entrySet()) {
			String acct = acctTargetMapEntry.getKey();
			int assIndexTarget = getAssIndex(entry, targetStartIndex);
			int targetAcctIndex = getAcctIndexByNum(entry, prefix, acct, targetStartIndex, assIndexTarget);
			if (0 != targetAcctIndex) {
				int count = (int) acctTargetMapEntry.getValue().get(COUNT);
				if (count > 0) {
					showAcct(entry, targetAcctIndex);
				}
			}
			model.updateCache();
		}
	}

	// 目标没有按科目生成时，比当前压缩对应的科目在后部分分录添加科目
	private int reloadTopAcct(String entry, int curIndex, int targetIndex, int acctNumS) {
		// Inserts the current top account right under the target when the target's run has no row
		// with that account text. The new row takes its amount from the current row, its level,
		// levelre, names, cftype and type from the top account row, and a new cache key pointing
		// to the current row's voucher set. It returns curIndex plus one in that case because the
		// insert sits above it.
		int tc = targetIndex + 1;
		IDataModel model = this.getModel();
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		String acctNew = (String) model.getValue(prefix + ACCT, acctNumS);
		int assIndexTarget = getAssIndex(entry, targetIndex);
		int targetAcctTopIndex = getAcctIndexByNum(entry, prefix, acctNew, targetIndex, assIndexTarget);
		// getAcctIndexByNum returns 0 for not found, and row 0 is never inside a target run.
		if (0 == targetAcctTopIndex) {
			Map<Long, Set<Long>> infoKey2Voucherids = getCache();
			long[] infoKeys = batchGenGlobalIds(1);
			Map<String, Object> rowData = new HashMap<>();
			rowData.put(AMT, model.getValue(prefix + AMT, curIndex));
			rowData.put(LEVEL, model.getValue(prefix + LEVEL, acctNumS));
			rowData.put(LEVELRE, model.getValue(prefix + LEVELRE, acctNumS));
			rowData.put(ACCT, model.getValue(prefix + ACCT, acctNumS));
			rowData.put(ACCTID, model.getValue(prefix + ACCTID, acctNumS));
			// The new key maps to the same voucher set object as the current row's key.
			infoKey2Voucherids.put(infoKeys[0], infoKey2Voucherids.get(Long.valueOf(model.getValue(prefix + INFO, curIndex).toString())));
			rowData.put(INFO, infoKeys[0]);
			rowData.put(CFTYPE, model.getValue(prefix + CFTYPE, acctNumS));
			rowData.put(TYPE, model.getValue(prefix + TYPE, acctNumS));
			rowData.put(COUNT, 0);
			addNewEntryRow(entry, prefix, tc, rowData);
			putCache(infoKey2Voucherids);
			// Only meaningful to callers whose current row is below the target.
			curIndex++;
		}
		model.updateCache();
		return curIndex;
	}

	private void reloadEntryLastData(String entry, int curIndex, int acctNumS,
			LinkedHashMap<String, Map<String, Object>> acctCurMap) {
		// Refreshes the path under the old item row, then trims rows that no longer have vouchers.
		// The trim walks the path from its deepest row upward, so deleting deeper rows never
		// shifts the indexes still to be visited.
		IDataModel model = this.getModel();
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		String acctN = (String) model.getValue(prefix + ACCT, acctNumS);
		// 拿到加载前所指定的现金流量项目数量
		int cfItemeIndex = getCFItemeIndex(entry, acctNumS);
		int oldCount = (int) model.getValue(prefix + COUNT, cfItemeIndex);
		int oldCFItemIndex = this.getCFItemeIndex(entry, curIndex);
		// 向上找到待指定的现金流量项目的按科目最新数据
		int curloopIndex = this.getCFItemeIndex(entry, acctNumS);
		// Walks the path top-down; each parent (curloopIndex) is rebuilt by account, and the child
		// with the same account text gets the new amount and voucher set. The child then becomes
		// the parent for the next step.
		Map<Long, Set<Long>> infoKey2Voucherids = this.getCache();
		// 增加金额
		for (Map.Entry<String, Map<String, Object>> acctCurMapEntry : acctCurMap.entrySet()) {
			String acct = acctCurMapEntry.getKey();
			Integer acctIndexOld = (Integer) acctCurMapEntry.getValue().get("index");
			Map<String, CashFlowDesignate> acctMap = buildAcctCFitemData(entry, curloopIndex);
			for (Map.Entry<String, CashFlowDesignate> e : acctMap.entrySet()) {
				CashFlowDesignate cfitemInfo = e.getValue();
				if (null != cfitemInfo) {
					if (acct.equals(cfitemInfo.getName())) {
						infoKey2Voucherids.put(Long.valueOf(model.getValue(prefix + INFO, acctIndexOld).toString()),
								cfitemInfo.getVchIds());
						model.setValue(prefix + AMT, cfitemInfo.getAmt(), acctIndexOld);
						break;
					}
				}
			}
			curloopIndex = acctIndexOld;
		}
		this.putCache(infoKey2Voucherids);

		// 删除省略的科目
		boolean isChangeCfIteme = false;
		// Each path row loses one from its count; the walk stops at the first row that still has
		// other children (old count above 1), and every row before that is deleted.
		ListIterator<Map.Entry<String, Map<String, Object>>> i = new ArrayList<>(acctCurMap.entrySet())
				.listIterator(acctCurMap.size());
		while (i.hasPrevious()) {
			Map.Entry<String, Map<String, Object>> acctCurMapEntry = i.previous();
			int loopIndex = (int) acctCurMapEntry.getValue().get("index");
			int oldAcctCount = (int) model.getValue(prefix + COUNT, loopIndex);
			// Example: item (count 2), then 1002 (count 1), then 100201 (count 0): 100201 and 1002
			// are deleted and the item row is examined.
			model.setValue(prefix + COUNT, oldAcctCount - 1, loopIndex);
			if (oldAcctCount > 1) {
				break;
			}
			// If the deleted row was the top account itself, the item row above may have lost its
			// last child, which the block below handles.
			int acctNumTopIndex = getAcctIndexS(entry, loopIndex);
			isChangeCfIteme = loopIndex == acctNumTopIndex;
			model.deleteEntryRow(entry, loopIndex);
			model.updateCache();
		}

		// 原本科目分录要删除，生成的现金流量项目是否与要删除科目的下的现金流量项目一致
		if (isChangeCfIteme) {
			// An item row with other children keeps its row and drops its count by one, unless one
			// of its remaining top accounts still matches by number.
			if (1 != oldCount) {
				boolean containsAcct = false;
				// 计算本科目的最顶级科目，与之前指定的现金流量项目下的科目匹配
				int assIndex = getAssIndex(entry, cfItemeIndex);
				LinkedHashMap<String, Map<String, Object>> acctCurMap2 = getAcctCurIndexMap(entry, cfItemeIndex,
						assIndex);
				for (Map.Entry<String, Map<String, Object>> acctCurMapEntry : acctCurMap2.entrySet()) {
					String acct = acctCurMapEntry.getKey().split("_")[0];

					if (acctN.split("_")[0].contains(acct)) {
						containsAcct = true;
						break;
					}
				}
				if (!containsAcct) {
					model.setValue(prefix + COUNT, oldCount - 1, oldCFItemIndex);
				}
			}
			else {
				// An item row whose only child was deleted is deleted as well.
				model.deleteEntryRow(entry, cfItemeIndex);
				model.updateCache();
			}
		}
		model.updateCache();
	}

	private String getCfitemName() {
		// Turns the item id left in "addCFItem" into "number_name" text; the key is removed on
		// read, so a second call returns an empty string.
		String cfitemName = "";
		String addCFItem = this.getPageCache().get("addCFItem");
		this.getPageCache().remove("addCFItem");
		logger.info("getCfitemName():addCFItem(指定的现金流量id) -> " + addCFItem);
		if (null != addCFItem) {
			// Loads the item from the database by id to get its current number and name.
			DynamicObject cashflowitem = BusinessDataServiceHelper
					.loadSingle(Long.valueOf(addCFItem), "gl_cashflowitem");
			String number = cashflowitem.getString("number");
			String name = cashflowitem.getString("name");
			cfitemName = number + "_" + name;
		}
		logger.info("getCfitemName():cfitemName(指定的现金流量名称) -> " + cfitemName);
		return cfitemName;
	}

	// 当前等级，选定的科目或科目的子科目，需要判断此刻等级下的现金流量项目属于哪个科目下的
	private int getAssIndex(String entry, int curIndex) {
		// Returns the last index of the run that starts at curIndex in which each row's level is
		// not lower than the previous row's. Example: levels 2, 3, 3, 2 starting at row 5 return
		// 7.
		IDataModel model = this.getModel();
		int entryRowCount = model.getEntryRowCount(entry);
		// The last row is its own run.
		if (curIndex == entryRowCount - 1) {
			return curIndex;
		}
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		int index = curIndex;
		int level = (int) model.getValue(prefix + LEVEL, index);
		for (int i = curIndex; i < entryRowCount; i++) {
			int levelN = (int) model.getValue(prefix + LEVEL, i);
			// The comparison is with the previous row's level, so the run stops at the first step
			// back up, not only below the starting level.
			if (levelN < level) {
				break;
			}
			index = i;
			level = levelN;
		}
		return index;
	}

	private int getAcctIndexS(String entry, int curIndex) {
		// Searches from curIndex up to row 1, with row 0 excluded.
		return getAcctIndexS(entry, curIndex, 0);
	}

	private int getAcctIndexS(String entry, int curIndex, int fromIndex) {
		// Returns the row of the top-level account above curIndex, 0 if none is found above
		// fromIndex, or curIndex itself when the resolved account row has an empty account id.
		int index = 0;
		IDataModel model = this.getModel();
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		// getRightAcctNumIndex skips assist rows, deep rows and item rows to reach a row whose
		// acctid is numeric.
		String acctId = (String) model.getValue(prefix + ACCTID, getRightAcctNumIndex(prefix, curIndex));
		if (StringUtils.isEmpty(acctId)) {
			return curIndex;
		}
		// getTopAcct climbs the account tree to its root and returns the root's number, which is
		// then compared with each row's number part.
		String topAcct = getTopAcct(Long.parseLong(acctId));
		for (int i = curIndex; i > fromIndex; i--) {
			String acctN = ((String) model.getValue(prefix + ACCT, i)).split("_")[0].trim();
			if (topAcct.equals(acctN)) {
				index = i;
				break;
			}
		}
		return index;
	}

	private int getRightAcctNumIndex(String prefix, int index) {
		// Walks upward from index until a row is neither an assist row, nor deeper than tier 3,
		// nor has a non-numeric acctid; walking below row 0 throws a business exception that asks
		// the user to refresh.
		if (index < 0) {
			logger.error("[T_preset]getRightAcctNumIndex_error, prefix: {}, index: {}", prefix, index);
			throw new KDBizException(ResManager.loadKDString("程序出现异常，请刷新页面后再尝试。","MainDesignateEdit_24",
					"fi-gl-formplugin"));
		}
		IDataModel model = this.getModel();
		String type = (String) model.getValue(prefix + TYPE, index);
		// Each rule recurses to the row above, and the later rules are applied again to the row
		// reached.
		if (type.startsWith("3")) {
			index = getRightAcctNumIndex(prefix, index - 1);
		}
		int levelre = (int) this.getModel().getValue(prefix + LEVELRE, index);
		if (levelre > 3) {
			index = getRightAcctNumIndex(prefix, index - 1);
		}
		String acctId = (String) this.getModel().getValue(prefix + ACCTID, index);
		// Item rows store "number_name" as acctid (newCFItemRow), so they fail this test and are
		// skipped.
		if (!isNumberMatches(acctId)) {
			index = getRightAcctNumIndex(prefix, index - 1);
		}
		return index;
	}

	private boolean isNumberMatches(String str) {
		// Accepts an optional sign followed by digits, e.g. "123" and "-5"; an empty string also
		// matches, because the digit part may be empty.
		Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
		return pattern.matcher(str).matches();
	}

	private int calculateCFItemIndex(String entry, String cfitemName) {
		// Chooses where a new item row goes under the non-cash row, keeping item rows in
		// item-number order. Example: existing 01 at row 5 and 03 at row 9; inserting 02 gives
		// order 01, 02, 03, and 02 goes to the next item row after row 5, which is 9.
		IDataModel model = this.getModel();
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		DynamicObjectCollection col = model.getEntryEntity(entry);
		int moveToIndex = getUncashIndex(entry, prefix);
		// The unhandled bucket goes directly below the non-cash row.
		if (getUnhandle().equals(cfitemName)) {
			//生成【未处理现金流量】分录行
			return moveToIndex + 1;
		}
		// Collects the existing item rows as number to row index; a repeated number keeps the last
		// index.
		Map<String, Integer> cfitemNumMap = new HashMap<>();
		for (int j = 0; j < col.size(); j++) {
			DynamicObject obj = col.get(j);
			String typeF = obj.getString(prefix + TYPE);
			String cftypeF = obj.getString(prefix + CFTYPE);
			if ("2".equals(cftypeF) && "2".equals(typeF)) {
				String acctF = obj.getString(prefix + ACCT);
				acctF = acctF.split("_")[0];
				cfitemNumMap.put(acctF, j);
			}
		}
		// 当前科目都没有被指定
		if (cfitemNumMap.size() == 0) {
			return moveToIndex + 1;
		}
		// When the only existing item row is the unhandled bucket, the new item is appended at the
		// end.
		if (cfitemNumMap.size() == 1) {
			String cfitemNameEntryOne = cfitemNumMap.keySet().iterator().next().split("_")[0];
			if (getUnhandle().equals(cfitemNameEntryOne)) {
				moveToIndex = col.size();
				return moveToIndex;
			}
		}
		// 现金流量项目置换名称
		cfitemNumMap.remove(getUnhandle());
		// The new item's number is added with a placeholder index; only its position in the sorted
		// load is used.
		cfitemNumMap.put(cfitemName.split("_")[0], 0);
		// Loads the numbers sorted by number, so position j is the new item's rank among the
		// existing items.
		QFilter itemNumberFilter = new QFilter("number", QCP.in, cfitemNumMap.keySet().toArray());
		DynamicObject[] cashflowitems = BusinessDataServiceHelper
				.load("gl_cashflowitem", "number", new QFilter[] { itemNumberFilter }, "number");
		for (int j = 0; j < cashflowitems.length; j++) {
			DynamicObject cashflowitem = cashflowitems[j];
			if (!cashflowitem.getString("number").equals(cfitemName.split("_")[0])) {
				continue;
			}
			// First in order: after the unhandled row's next item row, or the non-cash row's index
			// when there is no unhandled row.
			if (j == 0 || cashflowitems.length == 1) {
				int unhandleIndex = getUnhandleIndex(entry, prefix);
				if (0 == unhandleIndex) {
					moveToIndex = getUncashIndex(entry, prefix);
				}
				else {
					moveToIndex = getNextCFItemeIndex(entry, unhandleIndex);
				}
			}
			else if (j == cashflowitems.length - 1) {
				moveToIndex = col.size();
			}
			else {
				// Middle: at the next item row after the item that precedes it in number order.
				DynamicObject lastCashflowitem = cashflowitems[j - 1];
				int lastCFIndex = cfitemNumMap.get(lastCashflowitem.getString("number"));
				moveToIndex = getNextCFItemeIndex(entry, lastCFIndex);
			}
			break;
		}
		return moveToIndex;
	}

	/**
	 * 手动新增 现金流量
	 */
	private Map<String, Object> newCFItemRow(String entry, int curIndex, String cfitemName) {
		// Inserts a level-2 item row for cfitemName, taking its amount and voucher set from the
		// current row's breakdown by item. Returns a map whose "success" is false when the item is
		// not in that breakdown; otherwise "success" is true and "targetIndex" holds the insert
		// position.
		Map<String, Object> result = new HashMap<>(2);
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		Map<String, CashFlowDesignate> map = getCollCashFlowDesignate(entry, curIndex);
		CashFlowDesignate cashFlowDesignate = map.get(cfitemName);
		if (null == cashFlowDesignate) {
			// A missing item means the grid is out of date, so a refresh is started before failure
			// is reported.
			itemClick(
					new ItemClickEvent(this, "refresh", null)); // 刷新
			logger.error("newCFItemRow（）,新增现金流量时找不到现金流量项目，现金流量："+cfitemName);
			result.put("success", Boolean.FALSE);
			return result;
		}
		int level = 2;
		// The position is computed before the insert; relodaCaseAcctFunc uses it to shift its own
		// current index.
		int targetIndex = calculateCFItemIndex(entry, cfitemName);
		long[] infoKey = batchGenGlobalIds(1);
		Map<Long, Set<Long>> voucherIdCache = this.getCache();
		voucherIdCache.put(infoKey[0], cashFlowDesignate.getVchIds());
		putCache(voucherIdCache);
		Map<String, Object> rowData = new HashMap<>();
		rowData.put(AMT, cashFlowDesignate.getAmt());
		rowData.put(LEVEL, level);
		rowData.put(ACCT, cashFlowDesignate.getName());
		// The item text is also stored as acctid, which keeps the row from being taken as an
		// account by getRightAcctNumIndex.
		rowData.put(ACCTID, cashFlowDesignate.getName());
		rowData.put(INFO, infoKey[0]);
		rowData.put(CFTYPE, TYPE_CF);
		rowData.put(TYPE, cashFlowDesignate.getType());
		rowData.put(LEVELRE, level);
		rowData.put(COUNT, 0);
		addNewEntryRow(entry, prefix, targetIndex, rowData);
		result.put("success", Boolean.TRUE);
		result.put("targetIndex", targetIndex);
		return result;
	}

	private int getTargetCFIndex(String entry, String cfitemName) {
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		// Returns 0 when no row has this exact text.
		int index = getAcctIndexByNum(entry, prefix, cfitemName);
		return index;
	}

	// 获取当前指定的现金流量项目下的插入点
	private int getCFItemeIndex(String entry, int curIndex) {
		// Finds the nearest item row (cftype "2" and type "2") at or above curIndex, searching
		// down to row 1; 0 means none.
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		int index = 0;
		IDataModel model = this.getModel();
		for (int i = curIndex; i > 0; i--) {
			if (TYPE_CF.equals(model.getValue(prefix + CFTYPE, i)) && TYPE_CF.equals(model.getValue(prefix + TYPE, i))) {
				index = i;
				break;
			}
		}
		return index;
	}

	private int getNextCFItemeIndex(String entry, int curIndex) {
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		IDataModel model = this.getModel();
		// Finds the next item row after curIndex; if there is none, it returns the index of the
		// last row.
		DynamicObjectCollection col = model.getEntryEntity(entry);
		int index = col.size() - 1;
		for (int i = curIndex + 1; i < col.size(); i++) {
			if (TYPE_CF.equals((String) model.getValue(prefix + CFTYPE, i)) && TYPE_CF
					.equals((String) model.getValue(prefix + TYPE, i))) {
				index = i;
				break;
			}
		}
		return index;
	}

	private Set<String> getAcct(String acctNum) {
		// Collects the numbers of the leaf accounts under this account number, for the cancel
		// filter.
		Set<String> result = new HashSet<>();
		getLeafAccount(getDataSetByNumber(acctNum), result, NUMBER);
		return result;
	}

	private void addNewEntryRow(String entry, String prefix, int index, Map<String, Object> rowData) {
		// Builds the new row from rowData and inserts it at index. rowData is saved as JSON under
		// "newrowdatamap" before the insert so that makeOperationColItems can use it for the new
		// row's buttons. Each field is then also set through setValue at that index.
		DynamicObject rowObj = new DynamicObject(
				(DynamicObjectType) this.getModel().getDataEntityType().getAllEntities().get(entry));
		rowObj.set(prefix + ACCT, rowData.get(ACCT));
		rowObj.set(prefix + ACCTID, rowData.get(ACCTID));
		rowObj.set(prefix + AMT, rowData.get(AMT));
		rowObj.set(prefix + INFO, rowData.get(INFO));
		rowObj.set(prefix + LEVEL, rowData.get(LEVEL));
		rowObj.set(prefix + LEVELRE, rowData.get(LEVELRE));
		rowObj.set(prefix + CFTYPE, rowData.get(CFTYPE));
		rowObj.set(prefix + TYPE, rowData.get(TYPE));
		rowObj.set(prefix + COUNT, rowData.get(COUNT));
		this.getPageCache().put("newrowdatamap", SerializationUtils.toJsonString(rowData));
		this.getModel().createNewEntryRow(entry, index, rowObj);
		this.getModel().setValue(prefix + AMT, rowData.get(AMT), index);
		this.getModel().setValue(prefix + LEVEL, rowData.get(LEVEL), index);
		this.getModel().setValue(prefix + ACCT, rowData.get(ACCT), index);
		this.getModel().setValue(prefix + ACCTID, rowData.get(ACCTID), index);
		this.getModel().setValue(prefix + INFO, rowData.get(INFO), index);
		this.getModel().setValue(prefix + CFTYPE, rowData.get(CFTYPE), index);
		this.getModel().setValue(prefix + TYPE, rowData.get(TYPE), index);
		this.getModel().setValue(prefix + LEVELRE, rowData.get(LEVELRE), index);
		this.getModel().setValue(prefix + COUNT, rowData.get(COUNT), index);
		this.getModel().updateCache();
	}

	private int getUnhandleIndex(String entry, String prefix) {
		// Returns 0 when the unhandled bucket has no row.
		return getAcctIndexByNum(entry, prefix, getUnhandle());
	}

	private int getUncashIndex(String entry, String prefix) {
		// Returns 0 when there is no non-cash row.
		return getAcctIndexByNum(entry, prefix, getUncash());
	}

	private int getAcctIndexByNum(String entry, String prefix, String acctNo) {
		// Returns the first row whose trimmed account text equals acctNo, or 0; a real match on
		// row 0 looks the same as no match.
		DynamicObjectCollection col = this.getModel().getEntryEntity(entry);
		int index = 0;
		for (int i = 0; i <= col.size() - 1; i++) {
			DynamicObject obj = col.get(i);
			if (obj.getString(prefix + ACCT).trim().equals(acctNo)) {
				index = i;
				break;
			}
		}
		return index;
	}

	private int getAcctIndexByNum(String entry, String prefix, String acctNo, int from, int to) {
		DynamicObjectCollection col = this.getModel().getEntryEntity(entry);
		// A to of 0 means search to the last row; both bounds are inclusive.
		if (to == 0) {
			to = col.size() - 1;
		}
		int index = 0;
		for (int i = from; i <= to; i++) {
			DynamicObject obj = col.get(i);
			if (obj.getString(prefix + ACCT).trim().equals(acctNo)) {
				index = i;
				break;
			}
		}
		return index;
	}

	private Map<String, CashFlowDesignate> getCollCashFlowDesignate(String entry, int curIndex) {
		// Breaks down all of the current row's vouchers by main item, with no account filter,
		// keyed by "number_name" or by the unhandled label.
		Map<String, CashFlowDesignate> map = null;
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		IDataModel model = this.getModel();
		String infoKey = (String) model.getValue(prefix + INFO, curIndex);
		Set<Long> ids = getCacheVoucherIds(infoKey);
		FilterContext filterContext = this.getFilterContextFromPageCache();
		QFilter qfilter = filterContext.getqFilter();
		QFilter idQFilter = new QFilter("id", QCP.in, ids);
		idQFilter.and(qfilter);
		DataSet ds = null;
		String selectedFields = "id,mainstatus,entries.id entryid,entries.account account,"
				+ "entries.debitlocal debitlocal,entries.creditlocal creditlocal,"
				+ "entries.maincfitem maincfitem,entries.maincfamount maincfamount";
		try {
			// The false flag selects the non-cash account scope in getInitDataSet.
			ds = this.getInitDataSet(idQFilter, selectedFields,false);

			// ds去掉[未处理现金流量]
			ds = ds.filter("mainstatus != '3' or maincfitem != 0L");
			if (entry.equals(ENTRY_D)) {
				ds = ds.addField("case when maincfitem!=0 then maincfamount else (creditlocal-debitlocal) end", "amt");
			}
			else {
				ds = ds.addField("case when maincfitem!=0 then maincfamount else (debitlocal-creditlocal) end", "amt");
			}
			map = buildCFItem(ds, prefix);

		}
		finally {
			if (null != ds) {
				ds.close();
			}
		}
		return map;
	}

	private boolean cancelCFItem(String entry) {
		// Clears the main cash flow item on the vouchers behind the current row. It returns true
		// only when at least one voucher was passed on for update, and then confirmCallBack
		// reloads the grid.
		boolean isSucc = false;
		final String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		IDataModel model = this.getModel();
		int curIndex = model.getEntryCurrentRowIndex(entry);
		// Stored for relodaCaseAcctFunc, which then treats the unhandled bucket as the target.
		this.getPageCache().put("cancelcfitem", ((String) model.getValue(prefix + ACCT, curIndex)).trim());
		String infoKey = (String) model.getValue(prefix + INFO, curIndex);
		Set<Long> voucherIds = getCacheVoucherIds(infoKey);
		QFilter qfilter = this.cancelCFItemQFilter(entry, curIndex, voucherIds);

		Set<String> bookIds = new HashSet<>(10);
		Set<Long> vouIds = new HashSet<>(10);
		List<Object[]> paramList = new ArrayList<>(voucherIds.size());
		List<Object[]> vchParams = new ArrayList<>(voucherIds.size());
		List<Object[]> entryParams = new ArrayList<>(voucherIds.size());

		Map<Long, List<Long>> dataMap = new HashMap<>(16);
		checkParam(qfilter);
		boolean hasAuditVchs = false;
		// Org and book type come from the page filter and feed the per-voucher modify check.
		long orgId = getFilterValue("org.id");
		long bookTypeId = getFilterValue("booktype.id");
		String opertion = "cancelCFItem";
		//批量申请凭证锁
		Set<Long> lockIds = MutexRequireHelper.batchRequire("gl_voucher", voucherIds, opertion);
		// The lock is all or nothing: if any voucher is locked elsewhere, the locks just taken are
		// released and no change is made.
		if (voucherIds.size() != lockIds.size()) {
			MutexRequireHelper.batchRelease("gl_voucher", lockIds, opertion);
			this.getView()
					.showTipNotification(ResManager.loadKDString("部分凭证被锁定，请稍后再试。","MainDesignateEdit_31",
							"fi-gl-formplugin"));
			return false;
		}
		try {
			// Rows come back one per voucher entry; the grouping below assumes rows of the same
			// voucher arrive one after another.
			DataSet ds = QueryServiceHelper
					.queryDataSet("fi.gl.MainDesignate.cancelCF", "gl_voucher", "id, billstatus, entries.id, period",
							qfilter.toArray(), null);
			try {
				List<Long> entryIds = new ArrayList<>(10);
				long voucherId = 0;
				for (Row r : ds) {
					// Vouchers whose status or period does not allow changing cash flow are
					// skipped, and the user is told afterwards.
					if (!GLUtil.isCurrentVoucherAllowModifyCF(orgId, bookTypeId, r.getLong("period"),
							r.getString("billstatus"))) {
						hasAuditVchs = true;
						continue;
					}

					// A new voucher id starts a new entry list; the pending batch is flushed once
					// it holds more than 200 vouchers.
					if (voucherId != 0 && r.getLong("id") != voucherId) {
						entryIds = new ArrayList<>(10);
						if (dataMap.size() > DEFAULT_VOUCHERBATCH_SIZE) {
							CashFlowItemHelperNew.batchCalVoucherStatus(dataMap, "1", bookIds, paramList, vchParams, entryParams, vouIds);
							dataMap.clear();
							isSucc = true;
						}
					}
					voucherId = r.getLong("id");
					dataMap.put(voucherId, entryIds);
					// An entry id of 0 adds no entry, but the voucher is still registered in
					// dataMap.
					if (r.getLong("entries.id") != 0) {
						entryIds.add(r.getLong("entries.id"));
					}
				}
				// Flushes whatever is left; saveData then writes what batchCalVoucherStatus
				// collected in the parameter lists.
				if (dataMap.size() > 0) {
					CashFlowItemHelperNew.batchCalVoucherStatus(dataMap, "1", bookIds, paramList, vchParams, entryParams, vouIds);
					isSucc = true;
				}
				CashFlowItemHelperNew.saveData(paramList, vchParams, entryParams, vouIds);
			}
			finally {
				if (ds != null)
					ds.close();
			}
		}
		finally {
			// Locks are released in finally even if the update fails.
			MutexRequireHelper.batchRelease("gl_voucher", lockIds, opertion);
			//释放锁后再计算余额
			if (!bookIds.isEmpty()) {
				// Balances are recalculated after the locks are released, for each book collected
				// during the update.
				CashFlowItemHelper.calBal(bookIds);
			}
		}

		if (hasAuditVchs) {
			this.getView().showTipNotification(ResManager
					.loadKDString("已关闭“修改已审核凭证现金流量”参数。不可修改已审核和已过账凭证的现金流量项目。", "MainDesignateEdit_27",
							 "fi-gl-formplugin"));
		}
		return isSucc;
	}

	private int cancelCFItemLoopRightIndex(String entry, int index) {
		// Walks upward past assist-group rows to the account or item row that owns them.
		int rightIndex = index;
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		String type = (String) this.getModel().getValue(prefix + TYPE, index);
		if (type.startsWith("3")) {
			rightIndex = cancelCFItemLoopRightIndex(entry, index - 1);
		}
		return rightIndex;
	}

	private QFilter cancelCFItemQFilter(String entry, int index, Set<Long> ids) {
		// Builds the voucher filter for cancelling. The non-cash top row uses the whole page
		// filter, without the id set. Other rows combine the id set with an account or item
		// condition taken from the owning row.
		IDataModel model = this.getModel();
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		QFilter qfilter = null;
		String acctN = ((String) model.getValue(prefix + ACCT, index)).trim();
		if (acctN.equals(getUncash())) {
			// [非现金类 未处理现金流量项目,.......]
			FilterContext filterContext = this.getFilterContextFromPageCache();
			qfilter = filterContext.getqFilter();
		}
		else {
			index = cancelCFItemLoopRightIndex(entry, index);
			acctN = ((String) model.getValue(prefix + ACCT, index)).trim();
			String type = (String) model.getValue(prefix + TYPE, index);
			String item = null;
			// Account rows filter on the account number and item rows on the item number; the
			// field is chosen by the owner's type.
			if (type.equals(TYPE_ACC)) {
				item = "entries.account.number";
			}
			else if (type.equals(TYPE_CF)) {
				item = "entries.maincfitem.number";
			}
			QFilter facctNum = null;
			// The unhandled bucket selects entries whose main item is 0.
			if (acctN.equals(getUnhandle())) {
				facctNum = new QFilter("entries.maincfitem", QCP.equals, 0);
			}
			else {
				String acctNum = acctN.split("_")[0];
				String cftype = (String) model.getValue(prefix + CFTYPE, index);
				// A top-level item row matches its own number exactly; other rows match any leaf
				// account number under the row's number.
				if (TYPE_CF.equals(cftype) && TYPE_CF.equals(type)) {
					facctNum = new QFilter(item, QCP.equals, acctNum);
				}
				else {
					Set<String> acctCol = this.getAcct(acctNum);
					facctNum = new QFilter(item, QCP.in, acctCol);
				}
			}
			QFilter fid = new QFilter("id", QCP.in, ids);
			qfilter = fid.and(facctNum);
		}
		return qfilter;
	}

	private void fold(String entry, int curIndex) {
		// Deletes the row's displayed descendants and sets its count to 0. Example: row 3 (count
		// 2) followed by rows 4, 5, 6 at deeper levels with counts 1, 0, 0 gives 2 + 1 = 3, so
		// rows 6, 5 and 4 are deleted.
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		IDataModel model = this.getModel();
		int level = (int) model.getValue(prefix + LEVEL, curIndex);
		int count = (int) model.getValue(prefix + COUNT, curIndex);
		count += getDisplayCount(model, curIndex, entry, prefix, level);
		// Deleting from the bottom up keeps the remaining indexes valid.
		for (int i = count + curIndex; i > curIndex; i--) {
			model.deleteEntryRow(entry, i);
		}
		model.setValue(prefix + COUNT, 0, curIndex);
		model.updateCache();
	}

	private int getDisplayCount(IDataModel model, int curIndex, String entry, String prefix, int curLevel) {
		// Adds up the counts of the consecutive rows after curIndex that are deeper than curLevel,
		// i.e. the nested expansions below the row.
		int size = model.getEntryRowCount(entry);
		int num = 0;
		for (int i = curIndex + 1; i < size; i++) {
			if (curLevel < (int) model.getValue(prefix + LEVEL, i)) {
				num += (int) model.getValue(prefix + COUNT, i);
			}
			else {
				break;
			}
		}
		return num;
	}

	private void updateAccountAmt(String entry, int curIndex) {
		// Sets the amount of the row, and of each row above it back to its top account that has a
		// lower level, to the sum of the signed item amounts (dcAmt) of its vouchers.
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		IDataModel model = this.getModel();
		int curLevel = (int) model.getValue(prefix + LEVEL, curIndex);
		int acctIndexS = this.getAcctIndexS(entry, curIndex);
		// The top-account search can return 0, in which case the loop runs up to row 0.
		for (int i = curIndex; i >= acctIndexS; i--) {
			int level = (int) model.getValue(prefix + LEVEL, i);
			if (i == curIndex || level < curLevel) {
				BigDecimal amt = BigDecimal.ZERO;
				Map<String, CashFlowDesignate> stringCashFlowDesignateMap = this.buildCFItemData(entry, i);
				for (Map.Entry<String, CashFlowDesignate> stringCashFlowDesignateEntry : stringCashFlowDesignateMap
						.entrySet()) {
					CashFlowDesignate value = stringCashFlowDesignateEntry.getValue();
					amt = amt.add(value.getDcAmt());
				}
				model.setValue(prefix + AMT, amt, i);
			}
		}
	}

	// 按现金流量
	private void showCashFlowItem(String entry, int curIndex) {
		// Expands the row by main cash flow item with cftype "2", replacing any existing children.
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		IDataModel model = this.getModel();
		Map<String, CashFlowDesignate> map = this.buildCFItemData(entry, curIndex);
		this.updateModel(entry, prefix, model, curIndex, map, TYPE_CF);
	}

	// 科目/现金流量项目----》用现金流量项目
	private Map<String, CashFlowDesignate> buildCFItemData(String entry, int curIndex) {
		// Breaks down the row's vouchers by main item. Below a top row, the entries are limited to
		// the leaf accounts under the row's account number. If no leaf is found, no account filter
		// is applied.
		Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		IDataModel model = this.getModel();
		String infoKey = (String) model.getValue(prefix + INFO, curIndex);
		Set<Long> ids = getCacheVoucherIds(infoKey);
		FilterContext filterContext = this.getFilterContextFromPageCache();
		QFilter qfilter = filterContext.getqFilter();
		QFilter idQFilter = new QFilter("id", QCP.in, ids);
		idQFilter.and(qfilter);
		DataSet ds = null;
		String selectedFields = "id,mainstatus,entries.id entryid,entries.account account,entries.account.number number,"
				+ "entries.debitlocal debitlocal,entries.creditlocal creditlocal,"
				+ "entries.maincfitem maincfitem,entries.maincfamount maincfamount";
		try {
			ds = this.getInitDataSet(idQFilter, selectedFields,false);
			// ds去掉[未处理现金流量]
			ds = ds.filter("mainstatus != '3' or maincfitem != 0L");

			String acct = (String) model.getValue(prefix + ACCT, curIndex);
			// The comparison uses untrimmed text, so only the exact non-cash label skips the
			// account filter.
			if (!getUncash().equals(acct)) {
				String acctnumber = ((String) model.getValue(prefix + ACCT, curIndex)).split("_")[0];
				acctnumber = acctnumber.trim();

				DataSet dataSet = getDataSetByNumber(acctnumber);
				Set<String> result = new HashSet<>();
				getLeafAccount(dataSet, result, "fnumber");

				String exp = "number='" + acctnumber + "'";
				// The number-equals expression is replaced by the leaf list, and the filter is
				// applied only when that list is not empty.
				if (result.size() > 0) {
					exp = "number in ('" + String.join("','", result) + "')";
					ds = ds.filter(exp);
				}
			}

			// The amount is the item amount when an item is set, otherwise the opposite side minus
			// this grid's side.
			if (entry.equals(ENTRY_D)) {
				ds = ds.addField("case when maincfitem!=0 then maincfamount else (creditlocal-debitlocal) end", "amt");
			}
			else {
				ds = ds.addField("case when maincfitem!=0 then maincfamount else (debitlocal-creditlocal) end", "amt");
			}
			map = buildCFItem(ds, prefix);
		}
		finally {
			if (null != ds) {
				ds.close();
			}
		}
		return map;
	}

	// 科目/现金流量项目----》用核算项目
	private Map<String, CashFlowDesignate> buildAssgrpItem(DataSet ds, String assgrpField, String assgrptype) {
		// Groups the rows by the assist-group id in assgrpField (0 becomes the non-assist label),
		// summing amt and collecting voucher ids. Each group's assist values are then resolved to
		// readable names, so every group gets a display name and a type of assgrptype + "_" + key.
		Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
		//核算项目对应的ID
		List<Long> assgrpId = new ArrayList<>(16);
		for (Row row : ds) {
			// Group ids are kept as strings so they can be matched against gl_assist ids later.
			String key = row.getLong(assgrpField) != 0 ? row.getString(assgrpField) : getNonassgrp();
			CashFlowDesignate cf = null;
			if (map.get(key) == null) {
				if (!getNonassgrp().equals(key)) {
					assgrpId.add(Long.valueOf(key));
				}
				Set<Long> set = new HashSet<>(16);
				set.add(row.getLong("id"));
				cf = new CashFlowDesignate();
				map.put(key, cf);
				cf.setAmt(row.getBigDecimal("amt"));
				cf.setName(key);
				cf.setVchIds(set);
			}
			else {
				cf = map.get(key);
				cf.setAmt(cf.getAmt().add(row.getBigDecimal("amt")));
				cf.getVchIds().add(row.getLong("id"));
			}
		}
		// 核算项目组合的辅助值
		DynamicObjectCollection col = QueryServiceHelper
				.query("gl_assist", "id,assvals", new QFilter[] { new QFilter("id", QCP.in, assgrpId) });
		// flexfield--values
		Map<String, Set<Object>> flexfieldMap = new HashMap<>(16);
		// assvals is JSON that maps a flex field to a value; values are collected per flex field
		// so that each referenced form is queried once.
		for (DynamicObject obj : col) {
			JSONObject vauleJson = JSONObject.parseObject(obj.getString("assvals"));
			for (Map.Entry<String, Object> entry : vauleJson.entrySet()) {
				Set<Object> values = flexfieldMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>(10));
				values.add(entry.getValue());
			}
		}
		QFilter q = new QFilter("flexfield", QCP.in, flexfieldMap.keySet());
		DynamicObjectCollection asstacttypes = QueryServiceHelper.query("bd_asstacttype",
				"flexfield,number,name,valuetype,valuesource,assistanttype", new QFilter[] { q });
		// asstactType--values
		Map<String, Set<Object>> asstactVMap = new HashMap<>(16);
		Map<String, String> asstactNMap = new HashMap<>(16);
		Map<String, String> relationMap = new HashMap<>(16);

		for (DynamicObject asstacttype : asstacttypes) {
			String valuetype = asstacttype.getString("valuetype");
			String flexfield = asstacttype.getString("flexfield");
			String flexName = asstacttype.getString("name");
			String formid = "";
			// valuetype "1" or "3" reads names from the form in valuesource, and "2" from the
			// assistant data detail form; any other value type leaves the raw value shown.
			if ("1".equals(valuetype) || "3".equals(valuetype)) {
				formid = asstacttype.getString("valuesource");
			}
			else if ("2".equals(valuetype)) {
				formid = "bos_assistantdata_detail";
			}
			if (!StringUtils.isBlank(formid)) {
				Set<Object> list = asstactVMap.computeIfAbsent(formid, k -> new HashSet<>(10));
				Set<Object> values = flexfieldMap.get(flexfield);
				list.addAll(values);
				for (Object value : values) {
					// Links "flexfield-value" to "formid-value", which is the key format of
					// asstactDataNMap.
					relationMap.put(flexfield + "-" + value, formid + "-" + value);
				}
			}
			asstactNMap.put(flexfield, flexName);
		}
		// asstact's id - name
		Map<String, String> asstactDataNMap = new HashMap<>(16);
		// Each form is queried with its own name property, found through its base-data metadata.
		for (Map.Entry<String, Set<Object>> entry : asstactVMap.entrySet()) {
			String formId = entry.getKey();
			//基础资料的名称属性
			String nameProperty = ((BasedataEntityType) MetadataServiceHelper.getDataEntityType(formId))
					.getNameProperty();
			DynamicObjectCollection asstactDatas = QueryServiceHelper
					.query(formId, String.join(",", "id", nameProperty),
							new QFilter[] { new QFilter("id", QCP.in, entry.getValue()) });
			for (DynamicObject data : asstactDatas) {
				asstactDataNMap.put(formId + "-" + data.getString("id"), data.getString(nameProperty));
			}
		}
		// 算出新的名字
		Map<String, String> newName = new HashMap<>(col.size());
		// Builds one line per flex field in the form "flex name:value name" followed by " \n"; the
		// map keeps the full string once all fields are added.
		for (DynamicObject obj : col) {
			StringBuilder itemsStr = new StringBuilder();
			JSONObject vauleJson = JSONObject.parseObject(obj.getString("assvals"));
			for (Map.Entry<String, Object> entry : vauleJson.entrySet()) {
				String flexName = asstactNMap.get(entry.getKey());
				String relation = relationMap.get(entry.getKey() + "-" + entry.getValue());
				if (relation == null) {
					//无对应资料时直接显示原值
					itemsStr.append(flexName).append(':').append(entry.getValue()).append(" \n");
				}
				else {
					String asstactDataName = asstactDataNMap.get(relation);
					itemsStr.append(flexName).append(':').append(asstactDataName).append(" \n");
				}
				newName.put(obj.getString("id"), itemsStr.toString());
			}

		}
		// Groups without a resolved name, including the non-assist group, keep their key as the
		// name and get type assgrptype + "_0".
		for (Map.Entry<String, CashFlowDesignate> c : map.entrySet()) {
			String key = c.getKey();
			CashFlowDesignate value = c.getValue();
			if (newName.get(key) != null) {
				value.setName(newName.get(key));
				value.setType(assgrptype + "_" + key);
			}
			else {
				//若没有指定核算项目
				value.setType(assgrptype + "_" + 0);
			}
		}
		return map;
	}

	private Map<String, CashFlowDesignate> buildCFItem(DataSet ds, String prefix) {
		// Groups rows by main item as "number_name", or by the unhandled label when maincfitem is
		// 0. amt sums the raw amounts; dcAmt sums them multiplied by -1 for outflow items and by
		// -1 in the credit grid. Example: credit grid, outflow item, amt 100 gives dcAmt 100;
		// debit grid, same item, gives -100.
		BigDecimal dc = BigDecimal.ONE;
		if (prefix.equals("credit")) {
			dc = dc.negate();
		}
		Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
		for (Row row : ds) {
			Long maincfitemId = row.getLong("maincfitem");
			BigDecimal cfDc = BigDecimal.ONE;
			String key;
			// Throws when an item id on a voucher cannot be loaded, so the grid is not built with
			// a nameless group.
			if (maincfitemId != 0) {
				DynamicObject cfItem = CashFlowItemHelperNew.getCfItem(cfItemMapCache, maincfitemId);
				if (cfItem == null) {
					throw new KDBizException("cfItem is null , maincfitemId: " + maincfitemId);
				}
				if ("o".equals(cfItem.getString("direction"))) {
					cfDc = cfDc.negate();
				}
				String maincfnumber = cfItem.getString("number");
				String maincfname = cfItem.getString("name");
				key = maincfnumber + "_" + maincfname;
			}
			else {
				key = getUnhandle();
			}
			BigDecimal amt = row.getBigDecimal("amt");
			BigDecimal dcAmt = amt;
			// Unhandled rows keep their raw amount as dcAmt.
			if (maincfitemId != 0L) {
				dcAmt = amt.multiply(cfDc).multiply(dc);
			}
			CashFlowDesignate cf = null;
			if (map.get(key) == null) {
				Set<Long> set = new HashSet<>(16);
				set.add(row.getLong("id"));
				cf = new CashFlowDesignate();
				map.put(key, cf);
				cf.setAmt(amt);
				cf.setDcAmt(dcAmt);
				cf.setName(key);
				cf.setVchIds(set);
				cf.setType(TYPE_CF);
			}
			else {
				cf = map.get(key);
				cf.setAmt(cf.getAmt().add(amt));
				cf.setDcAmt(cf.getDcAmt().add(dcAmt));
				cf.getVchIds().add(row.getLong("id"));
			}
		}
		return map;
	}

	private void showAcct(String entry) {
		// Expands the currently selected row by account.
		IDataModel model = this.getModel();
		int index = model.getEntryCurrentRowIndex(entry);
		showAcct(entry, index);
	}

	// 按当前选中行进行按科目
	private void showAcct(String entry, int index) {
		// Children inherit the parent's cftype, so a cash-class branch stays cash-class when
		// expanded.
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		IDataModel model = this.getModel();
		String cftype = (String) model.getValue(prefix + CFTYPE, index);
		Map<String, CashFlowDesignate> map = this.buildAcctCFitemData(entry, index);
		if (DebugTrace.enable()) {
			logger.info("[T_preset]buildAcctCFitemData_map.size:{}, map:{}", map.size(), map);
		}
		this.updateModel(entry, prefix, model, index, map, cftype);
	}
	
	// 某个节点以下最底层有向数据
	private Map<String, CashFlowDesignate> buildAcctCFitemData(String entry, int index) {
		// Breaks down a row's vouchers by account and then rolls them up to the account level just
		// below the row. Cash-class rows use allocation per voucher (buildCashAcctMap). Non-cash
		// rows are filtered by the row's item or leaf accounts and summed per account.
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		IDataModel model = this.getModel();
		String infoKey = (String) model.getValue(prefix + INFO, index);
		String acct = (String) model.getValue(prefix + ACCT, index);
		Map<String, CashFlowDesignate> map = null;
		String cftype = (String) model.getValue(prefix + CFTYPE, index);
		int level = (int) model.getValue(prefix + LEVELRE, index);
		String type = (String) model.getValue(prefix + TYPE, index);
		FilterContext filterContext = this.getFilterContextFromPageCache();
		QFilter qfilter = filterContext.getqFilter();
		Set<Long> cacheVoucherIds = getCacheVoucherIds(infoKey);
		QFilter idQFilter = new QFilter("id", QCP.in, cacheVoucherIds);
		idQFilter.and(qfilter);
		logger.info("[T_preset]cacheVoucherIds.size: {}, buildAcctCFitemData_qfilter: {}", cacheVoucherIds.size(),
				CfItemFilledUtil.filterToString(idQFilter));
		String selectFields =
				"id,mainstatus,entries.id entryid,entries.account account,entries.entrydc entrydc,entries.account.number number,entries.account.name name,"
						+ "entries.account.masterid,entries.debitlocal debitlocal,entries.creditlocal creditlocal,"
						+ "entries.maincfitem maincfitem,entries.maincfamount maincfamount";
		// Selects the cash or non-cash account scope for the entry query.
		boolean isCashAccount = TYPE_ACC.equals(cftype.trim());
		DataSet ds = this.getInitDataSet(idQFilter, selectFields,isCashAccount);
		// 现金类
		if (TYPE_ACC.equals(cftype.trim())) {
			// Orders by voucher id, then by this side's local amount descending; buildCashAcctMap
			// needs the rows of each voucher to be adjacent.
			String amtfield = prefix + "local " + " desc";
			ds = ds.orderBy(new String[] { "id", amtfield });
			map = buildCashAcctMap(ds, prefix);

			if (level > 1 && TYPE_ACC.equals(type)) {
				Set<String> leafAccount = new HashSet<>(8);
				getLeafAccount(getDataSetByNumber(acct.split("_")[0]), leafAccount,"fid");
				map.entrySet().stream().filter(e ->leafAccount.contains(e));
			}
		}
		else {//非现金类
			if (!getUncash().equals(acct)) {
				acct = acct.trim();
				// The unhandled bucket keeps entries with no main item.
				if (acct.equals(getUnhandle())) {
					ds = ds.filter("maincfitem = 0");
				}
				else if (TYPE_ACC.equals(type)) {
					int levelre = (int) model.getValue(prefix + LEVELRE, index);
					// An account at tier 3 sits under an item row, so its entries are also limited
					// to that item, or to unhandled entries.
					if (3 == levelre) {
						int cfItemeIndex = getCFItemeIndex(entry, index);
						String cfIteme = (String) model.getValue(prefix + ACCT, cfItemeIndex);
						if (cfIteme.equals(getUnhandle())) {
							ds = ds.filter("maincfitem = 0");
						}
						else {
							String maincfnumber = cfIteme.split("_")[0];
							String maincfIdExp = createMaincfIdExp(maincfnumber);
							ds = ds.filter(maincfIdExp);
						}
					}
					//获取选中节点的下层最底层科目
					Set<String> result = new HashSet<>();
					// Limits the entries to the leaf accounts under the row's account number; with
					// no leaves found, no account filter is added.
					getLeafAccount(getDataSetByNumber(acct.split("_")[0]), result, NUMBER);
					if (result.size() > 0) {
						ds = ds.filter("number in ('" + String.join("','", result) + "')");
					}
				}
				else if (TYPE_CF.equals(type)) {
					String maincfnumber = acct.split("_")[0];
					String maincfIdExp = createMaincfIdExp(maincfnumber);
					ds = ds.filter(maincfIdExp);
				}
			}
			// Drops unhandled non-cash rows that have no item, as in the other breakdowns.
			ds = ds.filter("mainstatus != '3' or maincfitem != 0L");
			if (prefix.equals("debit")) {
				ds = ds.addField("case when maincfitem != 0 then maincfamount else creditlocal-debitlocal end", "amt");
			}
			else {
				ds = ds.addField("case when maincfitem != 0 then maincfamount else debitlocal-creditlocal end", "amt");
			}
			map = buildUnCashAcctMap(ds, prefix);
		}
		// Item rows pass a key with no "_", which makes computeCashFlowAccount roll up to level 1
		// (top accounts); account rows pass "number_name", which rolls up to one level below that
		// account.
		if (TYPE_CF.equals(type)) {
			map = computeCashFlowAccount("cftype", map);
		}
		else {
			map = computeCashFlowAccount(acct, map);
		}
		return map;
	}

	private String createMaincfIdExp(String maincfnumber) {
		// Turns an item number into a filter over every item id with that number, e.g. ids 11 and
		// 12 give " maincfitem in ( 11,12 ) "; the order of the ids may vary.
		Set<Long> cfItemIdSet = CashFlowItemHelperNew.getCFItemIdByNumber(maincfnumber);
		Set<String> cfItemIds = cfItemIdSet.stream().map(e -> String.valueOf(e)).collect(Collectors.toSet());
		if (DebugTrace.enable()) {
			logger.info("[T_preset]createMaincfIdExp, maincfnumber: {}, cfItemIds: {}", maincfnumber, cfItemIds);
		}
		// 若查询不到现金流量项目，不往下执行任何
		if (cfItemIds.size() == 0) {
			// No matching id stops the operation with an exception rather than running an empty
			// filter.
			throw new KDBizException("cfItemIds is empty, maincfnumber: " + maincfnumber);
		}
		String exp = " maincfitem in ( " + String.join(",", cfItemIds) + " ) ";
		if (DebugTrace.enable()) {
			logger.info("[T_preset]createMaincfIdExp, maincfnumber: {}, exp: {}", maincfnumber, exp);
		}
		return exp;
	}

	// 获取非一级科目、数据合并到上一级
	private Map<String, CashFlowDesignate> computeCashFlowAccount(String acct,
			Map<String, CashFlowDesignate> map) {
		// Merges the map, keyed by account id, into entries for the ancestor accounts at one
		// target level, keyed by the ancestor's master id, summing amount and voucher ids.
		long computeCashFlowAccountStart=System.currentTimeMillis();
		Map<Object, TreeNode> accIdMap = this.getAccountMap();
		Map<String, CashFlowDesignate> newMap = new LinkedHashMap<>();
		String[] s = acct.split("_");
		int level = 0;
		// With "number_name" text, the target level is one below the named account, taken from the
		// first entry whose ancestors include that number; otherwise it is level 1.
		if (s.length != 1) {
			for (Map.Entry<String, CashFlowDesignate> entry : map.entrySet()) {
				Long id = Long.valueOf(entry.getKey());
				TreeNode node = accIdMap.get(id);
				TreeNode nodeL = this.getNodeByLevel(node, s[0]);
				if (null == nodeL) {
					continue;
				}
				level = (int) nodeL.getPropValue("level") + 1;
				break;
			}
		} else {
			level = 1;
		}
		if (DebugTrace.enable()) {
			logger.info("[T_preset]print cashFlowDesignate map keySet: " + map.keySet());
		}
		for (Map.Entry<String, CashFlowDesignate> entry : map.entrySet()) {
			Long id = Long.valueOf(entry.getKey());
			TreeNode node = accIdMap.get(id);
			// Accounts with no ancestor at the target level are left out of the result; if no
			// level was found, level stays 0 and every entry is dropped.
			node = this.getNodeByLevel(node, level);
			if (node == null) {
				logger.info(String.format("getNodeByLevel() return null! node=%s,level=%s", node,level));
				continue;
			}

			CashFlowDesignate value = entry.getValue();
			String name = node.getPropValue("number") + "_" + node.getPropValue("name");
			value.setName(name);
			value.setLevel((int) node.getPropValue("level") + "");

			String idKey = String.valueOf(node.getMasterId());
			// When merged, the first entry object for an ancestor absorbs the others; only amt and
			// voucher ids are summed, not dcAmt.
			newMap.compute(idKey, (k, v) -> {
				if (v == null) {
					return value;
				}
				else {
					Set<Long> entryIds = v.getVchIds();
					entryIds.addAll(value.getVchIds());
					v.setAmt(v.getAmt().add(value.getAmt()));
					return v;
				}
			});
		}
		if (DebugTrace.enable()) {
			logger.info("[T_preset]print cashFlowDesignate newmap keySet: " + newMap.keySet());
		}
		long computeCashFlowAccountEnd=System.currentTimeMillis();
		logger.info("[T_preset]computeCashFlowAccount_cost: {} ms",(computeCashFlowAccountEnd-computeCashFlowAccountStart));
		return newMap;
	}

	private TreeNode getNodeByLevel(TreeNode node, String acct) {
		// Climbs from node through its parents until a node's number equals acct; returns null at
		// the root. node itself must not be null.
		String number = (String) node.getPropValue("number");
		if (number.equals(acct)) {
			return node;
		}
		if (null != node.getParent()) {
			return getNodeByLevel(node.getParent(), acct);
		}
		return null;
	}

	private TreeNode getNodeByLevel(TreeNode node, int level) {
		// Climbs while the node is deeper than level; returns null when a shallower node or the
		// root is passed.
		if (node == null) {
			return null;
		}
		int nodeLevel = (int) node.getPropValue("level");
		if (nodeLevel == level) {
			return node;
		}
		else if (nodeLevel > level) {
			return getNodeByLevel(node.getParent(), level);
		}
		return null;
	}

	private TreeNode getParentNode(TreeNode node) {
		// Returns the root of the account tree that holds node.
		if (null != node.getParent()) {
			return getParentNode(node.getParent());
		}
		return node;
	}

	private String getTopAcct(Long acctId) {
		// The id must exist in the account map; the root's number is compared with the number part
		// of the grid rows.
		Map<Object, TreeNode> accIdMap = this.getAccountMap();
		TreeNode nodeCur = accIdMap.get(acctId);
		TreeNode node = getParentNode(nodeCur);
		return (String) node.getPropValue("number");
	}

	private int calculateLevelre(String entry, String prefix, int index, String cftype, String type) {
		// Children of a top row get levelre 2; children of the same cftype and type as their
		// parent keep its levelre; otherwise it rises by one. Example: an account row at levelre 2
		// expanded by item becomes 3.
		IDataModel model = this.getModel();
		int preLevelre = (int) model.getValue(prefix + LEVELRE, index);
		if (preLevelre == 1) {
			// 1:1
			return 2;
		}
		String cftypeold = (String) model.getValue(prefix + CFTYPE, index);
		String typeold = (String) model.getValue(prefix + TYPE, index);
		if (cftypeold.equals(cftype) && typeold.equals(type)) {
			// 3:3 2:2
			return preLevelre;
		}
		return preLevelre + 1;
	}

	private void updateModel(String entry, String prefix, IDataModel model, int index,
			Map<String, CashFlowDesignate> map, String cftype) {
		// Replaces the children of row index with one row per map entry, sorted by name. When the
		// page-cache flag "issuperiorcf" is "true", the row itself is replaced one level up and
		// the flag is reset. An empty or null map changes no rows and only reselects index.
		int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entry);
		EntryGrid entryGrid = (EntryGrid) this.getControl(entry);
		int[] selectRows = entryGrid.getSelectRows();
		logger.info(
				"[T_preset]detected_indexOutOfBound: entry: {}, index: {}, entryCurrentRowIndex: {}, selectRows: {}",
				entry, index, entryCurrentRowIndex, selectRows == null ? "null" :
						Arrays.stream(selectRows).boxed().collect(Collectors.toList()));
		if (map != null && map.size() > 0) {
			int level = (int) model.getValue(prefix + LEVEL, index);
			model.getDataEntity(true);
			int count = (int) model.getValue(prefix + COUNT, index);
			// The number of rows to remove is the row's own count plus the nested counts below it.
			count += getDisplayCount(model, index, entry, prefix, level);
			// 此刻界面以下所有被折叠的分录全部删除，由其他行为动态添加(重新加载、重新指定)

			Map<Long, Set<Long>> keyToVoucherIds = this.getCache();
			String updatesuperiorcf = this.getPageCache().get("issuperiorcf");
			// 删除当前行下所有下级分录
			if (!StringUtils.isNotEmpty(updatesuperiorcf) || !Boolean.parseBoolean(updatesuperiorcf)) {
				// Deletes at index + 1 repeatedly, since rows shift up; it stops at the first row
				// not deeper than the parent, and drops each deleted row's cache key.
				int selectedLevel = (int) this.getModel().getValue(prefix + LEVEL, index);
				for (int i = 0; i < count; i++) {
					Integer deletedLevel = (Integer) this.getModel().getValue(prefix + LEVEL, index + 1);
					if (deletedLevel == null || deletedLevel <= selectedLevel) {
						break;
					}
					Object rowId = model.getValue(prefix + INFO, index + 1);
					keyToVoucherIds.remove(Long.valueOf(rowId.toString()));
					model.deleteEntryRow(entry, index + 1);
				}
			}
			// 替换当前行，层级回退一级
			else {
				// Replacing the parent removes the parent's key and row, and moves index and level
				// up one so that the children take its place.
				this.getPageCache().put("issuperiorcf", Boolean.FALSE.toString());
				keyToVoucherIds.remove(Long.valueOf(model.getValue(prefix + INFO, index).toString()));
				model.deleteEntryRow(entry, index);
				level--;
				index--;
			}

			model.setValue(prefix + COUNT, 0, index);
			model.setValue(prefix + COUNT, map.size(), index);
			level++;
			final int lastIndex = index;
			List<Map.Entry<String, CashFlowDesignate>> list = new ArrayList<>(map.entrySet());
			list.sort(Comparator.comparing(e -> e.getValue().getName()));
			// 迭代生成infokey
			long[] infoKey = batchGenGlobalIds(list.size());
			int keyIndex = 0;
			// One global id is generated for each child, and its voucher set is stored before the
			// rows exist.
			for (Map.Entry<String, CashFlowDesignate> entryMap : list) {
				CashFlowDesignate c = entryMap.getValue();
				keyToVoucherIds.put(infoKey[keyIndex], c.getVchIds());
				keyIndex++;
			}
			this.putCache(keyToVoucherIds);
			keyIndex = 0;
			// levelre for all children comes from the first sorted entry's type.
			int levelre = calculateLevelre(entry, prefix, lastIndex, cftype, list.get(0).getValue().getType());
			for (Map.Entry<String, CashFlowDesignate> entryMap : list) {
				CashFlowDesignate c = entryMap.getValue();
				Map<String, Object> rowData = new HashMap<>();
				rowData.put(AMT, c.getAmt());
				rowData.put(LEVEL, level);
				rowData.put(LEVELRE, levelre);
				rowData.put(ACCT, c.getName());
				rowData.put(ACCTID, entryMap.getKey());
				rowData.put(INFO, Long.toString(infoKey[keyIndex]));
				rowData.put(CFTYPE, cftype);
				rowData.put(TYPE, c.getType());
				rowData.put(COUNT, 0);
				// Rows are inserted one after another directly below the parent, in sorted order.
				index = index + 1;
				addNewEntryRow(entry, prefix, index, rowData);
				keyIndex++;
			}
			// 刷新父行的操作列
			this.flushLashtoptionColumn(entry, lastIndex);
		}
		// After a replacement the selection lands on the last inserted child.
		model.updateCache();
		EntryGrid eg = (EntryGrid) this.getControl(entry);
		eg.selectRows(index);
	}

	private void flushLashtoptionColumn(String entryKey, int lastIndex) {
		// Recomputes the six button states for the parent row and sends them straight to the
		// client as a "u" action. The action holds the entry key and the field state of that
		// column and row, so the parent's buttons match its new count.
		IDataModel model = this.getModel();
		String opCols = entryKey.equals(ENTRY_D) ? "operationcolumnd" : "operationcolumnc";
		String prefix = entryKey.equals(ENTRY_D) ? "debit" : "credit";
		OperationColumn operationColum = (OperationColumn) this.getControl(opCols);
		List<OperationColItem> operationColItems = operationColum.getOperationColItems();
		DynamicObject obj = model.getEntryRowEntity(entryKey, lastIndex);
		// Uses the same rules as the package listener, so both paths show the same visibility.
		boolean[] ocim = makeOperationColItems(obj, prefix);
		Set<Map<String, Object>> itemspropSet = new HashSet<>(operationColItems.size());
		itemspropSet.add(itemsprops(operationColItems.get(0).getOperationKey(), ocim[0]));
		itemspropSet.add(itemsprops(operationColItems.get(1).getOperationKey(), ocim[1]));
		itemspropSet.add(itemsprops(operationColItems.get(2).getOperationKey(), ocim[2]));
		itemspropSet.add(itemsprops(operationColItems.get(3).getOperationKey(), ocim[3]));
		itemspropSet.add(itemsprops(operationColItems.get(4).getOperationKey(), ocim[4]));
		itemspropSet.add(itemsprops(operationColItems.get(5).getOperationKey(), ocim[5]));
		Map<String, Object> columnp = new HashMap<>();
		//columntype
		columnp.put("k", opCols);
		//rownumber
		columnp.put("r", lastIndex);
		//items
		columnp.put("v", itemspropSet);
		List<Map<String, Object>> kList = new ArrayList<>(1);
		kList.add(columnp);
		//changeproperties
		Map<String, Object> dataMap = new HashMap<>();
		//entrykey
		dataMap.put("k", entryKey);
		//fieldstates
		dataMap.put("fieldstates", kList);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.addAction("u", dataMap);
	}

	private Map<String, Object> itemsprops(String opk, boolean visible) {
		// Client item state: operation key and visibility.
		Map<String, Object> map = new HashMap<>();
		map.put("opk", opk);
		map.put("visible", visible);
		return map;
	}

	// 现金类
	private Map<String, CashFlowDesignate> buildCashAcctMap(DataSet ds, String prefix) {
		// Splits each voucher's cash amount (this side's local amount summed over the entries in
		// the same direction) across its entries in the opposite direction, taken in query order.
		// The split is grouped by account id.
		Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
		List<CashFlowDesignate> list = new ArrayList<>();
		// 贷方非现(金额之和) sumdc
		CashFlowDesignate cf = null;
		// cdamt holds the cash amount of the voucher being read; voucherId 0 means no voucher yet.
		BigDecimal cdamt = BigDecimal.ZERO;
		long voucherId = 0;

		//借:1 贷:-1
		String DC = prefix.equals("debit") ? "1" : "-1";
		//非现
		String sumField = prefix.equals("debit") ? "creditlocal" : "debitlocal";
		for (Row row : ds) {
			if (voucherId != 0 && row.getLong("id") != voucherId) {
				// On a voucher change, the finished voucher is allocated only if it had a cash
				// amount; otherwise its candidate entries are discarded.
				if (cdamt.signum() != 0) {
					compute(list, cdamt, map);
					cdamt = BigDecimal.ZERO;
				}
				list.clear();
			}
			voucherId = row.getLong("id");
			// entrydc is compared with "1" in the debit grid and "-1" in the credit grid; entries
			// in the other direction become candidates with their opposite-side amount.
			if (!row.getString("entrydc").equals(DC)) {
				String key = String.valueOf(row.getLong("account"));
				cf = new CashFlowDesignate();
				// sumdc
				cf.setAmt(row.getBigDecimal(sumField));
				cf.setName(key);
				Set<Long> ids = new HashSet<>(16);
				ids.add(row.getLong("id"));
				cf.setVchIds(ids);
				list.add(cf);
				cf.setType(TYPE_ACC);
			}
			else {
				cdamt = cdamt.add(row.getBigDecimal(prefix + "local"));
			}
		}
		// The last voucher is allocated even if its cash amount is 0, in which case all of its
		// candidates are kept at full amount.
		compute(list, cdamt, map);
		return map;
	}

	// 循环计算
	private void compute(List<CashFlowDesignate> list, BigDecimal dcamt, Map<String, CashFlowDesignate> map) {
		// Hands out dcamt in list order: each candidate is merged in full until one can cover the
		// rest, which gets only the remainder, and any later candidates are dropped. Example: cash
		// 150 and candidates 100 and 80 give 100 and 50.
		for (CashFlowDesignate c : list) {
			// With a starting amount of zero, every candidate is merged at full amount.
			if (dcamt.compareTo(BigDecimal.ZERO) == 0) {
				mergeMap(map, c);
				continue;
			}
			if (c.getAmt().compareTo(dcamt) >= 0) {
				c.setAmt(dcamt);
				mergeMap(map, c);
				break;
			}
			mergeMap(map, c);
			dcamt = dcamt.subtract(c.getAmt());
		}
	}

	private void mergeMap(Map<String, CashFlowDesignate> map, CashFlowDesignate c) {
		// Merges by name (the account id string), adding voucher ids and amount to the existing
		// entry.
		if (map.get(c.getName()) == null) {
			map.put(c.getName(), c);
		}
		else {
			CashFlowDesignate cf = map.get(c.getName());
			cf.getVchIds().addAll(c.getVchIds());
			cf.setAmt(cf.getAmt().add(c.getAmt()));
		}
	}

	// 非现金类
	private Map<String, CashFlowDesignate> buildUnCashAcctMap(DataSet ds, String prefix) {
		// Sums non-cash entries per account id with display name "number_name"; amounts with an
		// item are signed as in buildCFItem, and unhandled amounts stay raw.
		Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
		for (Row row : ds) {
			// number_name
			String name = row.getString("number") + "_" + row.getString("name");
			String key = String.valueOf(row.getLong("account"));
			CashFlowDesignate cf = null;
			BigDecimal amt = row.getBigDecimal("amt");
			Long maincfitemId = row.getLong("maincfitem");
			BigDecimal realAmt;
			if (maincfitemId == 0L) {
				realAmt = amt;
			}
			else {
				BigDecimal dc = BigDecimal.ONE;
				if (prefix.equals("credit")) {
					dc = dc.negate();
				}
				DynamicObject cfItem = CashFlowItemHelperNew.getCfItem(cfItemMapCache, maincfitemId);
				if (cfItem == null) {
					throw new KDBizException("cfItem is null, maincfitemId: " + maincfitemId);
				}
				BigDecimal cfDc = BigDecimal.ONE;
				if ("o".equals(cfItem.getString("direction"))) {
					cfDc = cfDc.negate();
				}
				realAmt = amt.multiply(cfDc).multiply(dc);
			}

			// Rows for the same account add to the first entry and its voucher set.
			if (map.get(key) == null) {
				Set<Long> ids = new HashSet<>();
				ids.add(row.getLong("id"));
				cf = new CashFlowDesignate();
				map.put(key, cf);
				cf.setAmt(realAmt);
				cf.setName(name);
				cf.setVchIds(ids);
				cf.setType(TYPE_ACC);
			}
			else {
				cf = map.get(key);
				cf.setAmt(cf.getAmt().add(realAmt));
				cf.getVchIds().add(row.getLong("id"));
			}
		}
		if (DebugTrace.enable()) {
			logger.info("[T_preset]buildAcctMap map keyset: " + map.keySet());
		}
		return map;
	}

	@Override
	protected void doQuery(FilterContext filterContext) {
		// Rebuilds both grids from scratch. Each voucher's cash-scope debit and credit sums are
		// split into cash and non-cash parts, and up to four top rows are created with fresh cache
		// keys.
		long doqueryStart=System.currentTimeMillis();
		QFilter qFilter = filterContext.getqFilter();
		// Without a filter nothing is queried and the grids keep their rows.
		if (qFilter == null) {
			logger.error("filterContext.getqFilter() return null!");
			return;
		}
		logger.info("[T_preset]doQuery qFilter: {}", CfItemFilledUtil.filterToString(qFilter));
		String selectFields = "id, mainstatus, entries.debitlocal debitlocal,entries.creditlocal creditlocal";
		DataSet ds = this.getInitDataSet(qFilter, selectFields,true);
		
			// Sums per voucher (and mainstatus), so every row below stands for one voucher.
			ds = ds.groupBy(new String[] { "id", "mainstatus" }).sum("debitlocal").sum("creditlocal").finish();
			//分别 0:借现，1：贷现，2：借非，3：贷非
			BigDecimal[] cash = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
			// The index comments say 0 debit cash, 1 credit cash, 2 debit non-cash, 3 credit
			// non-cash.
			Set<Long> allCashVoucherIds = new HashSet<>(16);
			Set<Long> notCashDebitVoucherIds = new HashSet<>(16);
			Set<Long> notCashCreditVoucherIds = new HashSet<>(16);
			long time = System.currentTimeMillis();
			int i = 0;
			long groupEnd=0;
		boolean exisC2 = false, exisC3 = false;
			for (Row row : ds) {
				// The grouping time is logged when the first row arrives.
				if(i == 0) {
					 groupEnd =System.currentTimeMillis();
					logger.info("[T_preset]dataset group sum cost : {} ms", (groupEnd - time));
				}
				BigDecimal debit = row.getBigDecimal("debitlocal");
				BigDecimal credit = row.getBigDecimal("creditlocal");
				// A zero debit puts the whole credit into non-cash credit; a voucher with both
				// sums at zero also lands here.
				if (debit.signum() == 0) {
					cash[3] = cash[3].add(credit);
					exisC3 = true;
					notCashCreditVoucherIds.add(row.getLong("id"));
				}
				else if (credit.signum() == 0) {
					// A zero credit puts the whole debit into non-cash debit.
					cash[2] = cash[2].add(debit);
					exisC2 = true;
					notCashDebitVoucherIds.add(row.getLong("id"));
				}
				else if (debit.compareTo(credit) == 0) {
					// Equal sums count in full as cash on both sides; with mainstatus other than
					// "0", the voucher is also listed under non-cash debit.
					String mainStatus = row.getString("mainstatus");
					if (mainStatus.equals("0")) {
						cash[0] = cash[0].add(debit);//借方现金
						cash[1] = cash[1].add(credit);//贷方现金
						allCashVoucherIds.add(row.getLong("id"));
					}
					else {
						cash[0] = cash[0].add(credit);//借现金
						cash[1] = cash[1].add(credit);//贷现金
						allCashVoucherIds.add(row.getLong("id"));
						notCashDebitVoucherIds.add(row.getLong("id"));
					}
				}
				else if (debit.compareTo(credit) > 0) {
					// Example: debit 500 and credit 300 give 300 cash on each side and 200
					// non-cash debit.
					cash[0] = cash[0].add(credit);
					cash[1] = cash[1].add(credit);
					cash[2] = cash[2].add(debit.subtract(credit));
					exisC2 = true;
					allCashVoucherIds.add(row.getLong("id"));
					notCashDebitVoucherIds.add(row.getLong("id"));
				}
				else {
					// The mirror case: the debit amount is cash on both sides and the excess
					// credit is non-cash credit.
					cash[0] = cash[0].add(debit);
					cash[1] = cash[1].add(debit);
					cash[3] = cash[3].add(credit.subtract(debit));
					exisC3 = true;
					allCashVoucherIds.add(row.getLong("id"));
					notCashCreditVoucherIds.add(row.getLong("id"));
				}
				i++;
			}
			long foreachEnd=System.currentTimeMillis();
			logger.info("[T_preset]for each cost : {} ms, count: {}", (foreachEnd - groupEnd), i);

			// Three keys: cash vouchers (both sides), non-cash debit and non-cash credit.
			long[] genClobalids = batchGenGlobalIds(3);
			Map<Long, Set<Long>> voucherIdCache = this.getCache();
			if (voucherIdCache == null) {
				voucherIdCache = new HashMap<>(3);
			}
			// The old key map is cleared so that stale keys from the previous query cannot
			// resolve.
			voucherIdCache.clear();
			IDataModel model = this.getModel();
			model.deleteEntryData(ENTRY_D);
			model.deleteEntryData(ENTRY_C);
			// Cash rows appear only when the sum is nonzero; non-cash rows appear whenever a
			// voucher was classed there, even with a zero sum.
			if (cash[0].signum() != 0) {//借现
				voucherIdCache.put(genClobalids[0], allCashVoucherIds);
				this.setModelValue("1",cash[0],Long.toString(genClobalids[0]),ENTRY_D);
			}
			if (exisC2) {//借非
				voucherIdCache.put(genClobalids[1], notCashDebitVoucherIds);
				this.setModelValue("2",cash[2],Long.toString(genClobalids[1]),ENTRY_D);
			}
			if (cash[1].signum() != 0) {//贷现
				// Both cash rows share one key because they cover the same voucher set.
				voucherIdCache.put(genClobalids[0], allCashVoucherIds);
				this.setModelValue("1",cash[1],Long.toString(genClobalids[0]),ENTRY_C);
			}
			if (exisC3) {//贷非
				voucherIdCache.put(genClobalids[2], notCashCreditVoucherIds);
				this.setModelValue("2",cash[3],Long.toString(genClobalids[2]),ENTRY_C);
			}
			this.putCache(voucherIdCache);

			this.getView().updateView("creditentry");
			this.getView().updateView("debitentry");
		long doqueryEnd=System.currentTimeMillis();
		logger.info("[T_preset]doquery_cost: {} ms",(doqueryEnd-doqueryStart));
	}

	/**
	 * 刷新时，清空分录数据
	 */
	@Override
	protected void doUpdateView() {
		// Clears both grids.
		this.getModel().deleteEntryData(ENTRY_D);
		this.getModel().deleteEntryData(ENTRY_C);
	}

	private void setModelValue(String cftype, BigDecimal amt, String infoKey, String entry) {
		// Appends one top row: the label comes from cftype, with level and levelre 1; count stays
		// at its default and type is left unset.
		IDataModel model = this.getModel();
		model.beginInit();
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		int index = model.createNewEntryRow(entry);
		if (TYPE_ACC.equals(cftype)) {
			model.setValue(prefix + ACCT, getCash(), index);
		}
		else if (TYPE_CF.equals(cftype)) {
			model.setValue(prefix + ACCT, getUncash(), index);
		}
		model.setValue(prefix + CFTYPE, cftype, index);
		model.setValue(prefix + AMT, amt, index);
		model.setValue(prefix + INFO, infoKey, index);
		model.setValue(prefix + LEVEL, 1, index);
		model.setValue(prefix + LEVELRE, 1, index);
		model.endInit();
	}

	/**
	 * 基于选定期间/时间范围内的凭证分录数据，排除不支持项
	 *
	 * @param qFilter        过滤条件
	 * @param selectedFields 输出字段
	 * @return ds
	 */
	private DataSet getInitDataSet(QFilter qFilter, String selectedFields,boolean isCashAccount) {
		//现金类或非现金类科目范围
		Set<Long> filterAccIds = CashFlowDesignateHelper.getCashAccIds(isCashAccount,this.getFilterContextFromPageCache());
		// Restricts entries to the cash or non-cash account set from CashFlowDesignateHelper and
		// combines that with the given filter.
		List<QFilter> filters = new ArrayList<>(2);
		filters.add(qFilter);//左侧条件
		filters.add(new QFilter("entries.account", QCP.in, filterAccIds));
		return VoucherQueryUtils.queryDataSet(selectedFields, filters.toArray(new QFilter[0]), null, -1);
	}

	// 回调
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {

		// Routes message-box answers by callback id; for preset, Yes overwrites earlier
		// designations and No keeps them, and any other answer does nothing.
		String id = evt.getCallBackId();
		switch (id) {
			case "designate": // 指定
				if (evt.getResult().equals(MessageBoxResult.Yes)) {
					this.openCashFlowItem();
				}
				break;
			case "preset": // 预设
				if (evt.getResult().equals(MessageBoxResult.Yes)) {
					this.preset(true);
				}
				else if (evt.getResult().equals(MessageBoxResult.No)) {
					this.preset(false);
				}
				break;
			case "cancelcf":// 取消指定
				if (evt.getResult().equals(MessageBoxResult.Yes)) {
					// "entrykey" was stored by afterDoOperation before the confirmation was shown.
					String entry = this.getPageCache().get("entrykey");
					boolean isSucc = cancelCFItem(entry);
					// Reloads only when cancelCFItem actually passed vouchers on for update.
					if (isSucc) {
						reload(entry);
						this.getView().showSuccessNotification(ResManager.loadKDString("取消成功。","MainDesignateEdit_29",
								GLApp.instance.formpluginModule()));
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// After the item list closes, resolves the chosen item's version for each period in the
		// filter range and maps each version id to its periods. If any version has assist entries,
		// the assist-group dialog opens with the version that has the most. Otherwise the
		// designation runs at once with no assist group and no auto filling.
		if ("openCashFlowItem".equals(closedCallBackEvent.getActionId())) {
			// Marks the designation context as manual before either path runs.
			DesignateContext.getOrCreate().setManual(true);
			Object returnData = closedCallBackEvent.getReturnData();
			// A null return means the list was closed without a choice.
			if (returnData != null) {
				ListSelectedRowCollection row = (ListSelectedRowCollection) returnData;
				Long itemId = (Long) row.get(0).getPrimaryKeyValue();
				FilterContext filterContext = this.getFilterContextFromPageCache();
				Set<Long> periodIdSet = GLUtil
						.getPeriodIdSet(filterContext.buildLookupPeriodDateFilter(), filterContext.getBook()
								.getPeriodTypeId(), true);
				Map<Long, List<Long>> cashFlowItemByPeriodMap = new HashMap<>(periodIdSet.size());
				boolean isSetAssgrp = Boolean.FALSE;
				//以指定会计期内，对应现金流量含有核算项目分录最多的现金流量项目为指定核算项目弹框默认项
				int maxAssistSize = 0;
				Long maxAssgrpItemId = itemId;
				for (Long period : periodIdSet) {
					Optional<CashFlowItemVO> cashFlowItemVO = kd.fi.bd.helper.CashFlowItemHelper
							.loadSingleForVersion(itemId, filterContext.getOrgId(), period,
									CashFlowItemVO::getLeaf);
					// Periods in which the item has no matching version are left out of the map.
					if (cashFlowItemVO.isPresent()) {
						CashFlowItemVO cashFlowItem = cashFlowItemVO.get();
						cashFlowItemByPeriodMap.compute(cashFlowItem.getId(),(k,v) -> {
							if (v == null) {
								v = new ArrayList<>();
							}
							v.add(period);
							return v;
						});
						if (cashFlowItem.getAssistEntryVOS().isEmpty()) {
							continue;
						}
						isSetAssgrp = Boolean.TRUE;
						// The strict comparison keeps the first version with the largest number of
						// assist entries.
						if (maxAssistSize == 0 || maxAssistSize < cashFlowItem.getAssistEntryVOS().size()) {
							maxAssgrpItemId = cashFlowItem.getId();
							maxAssistSize = cashFlowItem.getAssistEntryVOS().size();
						}
					}
				}
				if (isSetAssgrp) {
					FormShowParameter show = new FormShowParameter();
					show.setFormId("gl_accdesignate_assgrp");
					show.setCloseCallBack(new CloseCallBack(this, "openassgrpview"));
					show.setCustomParam("cfid", maxAssgrpItemId);
					show.setCustomParam("org", filterContext.getOrgId()
							.toString());
					show.setCustomParam("booktype", filterContext.getBookTypeId()
							.toString());
					String entry = this.getPageCache().get("entrykey");
					String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
					int entryCurrentRowIndex = this.getModel()
							.getEntryCurrentRowIndex(entry);
					show.setCustomParam("voucherid", getCacheVoucherIds(
							(String) this.getModel().getValue(prefix + INFO, entryCurrentRowIndex)));
					String type = (String) this.getModel().getValue(prefix + TYPE, entryCurrentRowIndex);
					// For rows that are not accounts, the account row above is used to pass the
					// account id.
					if (!TYPE_ACC.equals(type)) {
						entryCurrentRowIndex = getRightAcctNumIndex(prefix, entryCurrentRowIndex);
					}
					// The account id is sent only when the resolved row index is above 1.
					if(entryCurrentRowIndex > 1) {
						show.setCustomParam("acctid", this.getModel().getValue(prefix + ACCTID, entryCurrentRowIndex));
					}
					show.getOpenStyle()
							.setShowType(ShowType.Modal);
					this.getView()
							.showForm(show);
					// Both values are stored for the "openassgrpview" callback, which reads them
					// after the dialog closes.
					this.getPageCache().put(CFITEM_PERIOD_MAP, SerializationUtils.serializeToBase64(cashFlowItemByPeriodMap));
					this.getPageCache().put(CFITEMID, String.valueOf(itemId));
				}
				else {
					this.getPageCache().put(CFITEMID, String.valueOf(itemId));
					Map<String, Object> valueMap = new HashMap<>(2);
					valueMap.put("assgrpId", 0L);
					valueMap.put("fillingstrategy", CfItemFillingType.NO_AUTO_FILLED.getCode());
					this.setCfItemAssgrp(cashFlowItemByPeriodMap, valueMap, closedCallBackEvent.getActionId());
				}
			}
		}
		else if ("openassgrpview".equals(closedCallBackEvent.getActionId())) {
			// 根据指定凭证、借贷的属性设置现金流量项目
			Map<String, Object> valueMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
			// The dialog's return map goes to setCfItemAssgrp, which returns at once when it is
			// null or empty (dialog cancelled).
			Map<Long,List<Long>> cashFlowItemByPeriodMap = (Map<Long, List<Long>>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CFITEM_PERIOD_MAP));
			this.setCfItemAssgrp(cashFlowItemByPeriodMap, valueMap, closedCallBackEvent.getActionId());
		}
	}

	/**
	 * 根据各期间指定情况对选中的现金流量项目进行核算项目赋值等操作
	 *
	 * @param cashFlowItemByPeriodMap 按会计期间和对应的现金流量项目
	 * @param valueMap                指定结果
	 */
	protected void setCfItemAssgrp(Map<Long, List<Long>> cashFlowItemByPeriodMap, Map<String, Object> valueMap,
								   String opKey) {
		// Applies the chosen item and assist group to the current row's vouchers through the
		// filling strategy selected by "fillingstrategy". On success it reloads the grid; a batch
		// log entry is written whether or not it succeeded.
		DebugTrace.action(() -> logger.info("MainDesignateEdit.setCfItemAssgrp:{}", valueMap));
		if (Objects.isNull(valueMap) || valueMap.size() == 0) {
			return;
		}

		// CFITEMID must have been stored by closedCallBack before this runs; assgrpId must be a
		// Long in the map.
		long cfItemId = Long.parseLong(this.getPageCache().get(CFITEMID));
		long assgrpId = (long) valueMap.get("assgrpId");
		String fillingStrategy = (String) valueMap.get("fillingstrategy");
		CfItemFillingType filledType = CfItemFillingType.getFilledType(fillingStrategy);

		final String entry = this.getPageCache().get("entrykey");
		String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
		IDataModel model = this.getModel();
		int curIndex = model.getEntryCurrentRowIndex(entry);
		String acctN = ((String) model.getValue(prefix + ACCT, curIndex)).trim();
		// A description of the current row is added to valueMap, which later goes to the batch
		// log.
		valueMap.put("curDescribe", CfItemFilledUtil.getOpDesc(model, prefix, curIndex));
		//拿到全部指定科目的凭证
		String infoKey = (String) model.getValue(prefix + INFO, curIndex);
		Set<Long> cacheVoucherIds = getCacheVoucherIds(infoKey);
		FilterContext filterCtx = this.getFilterContextFromPageCache();

		//初始化现金流量项目填充上下文
		CfItemUpdateResult result = new CfItemUpdateResult();
		// The context carries the row position, the filter, the cached voucher ids, the
		// item-to-assist pair and the per-period versions; the strategy reports back through
		// result.
		CfItemFilledContext filledCtx = CfItemFilledContext.build()
				.setPageId(this.getView().getPageId())
				.setPageCache(this.getPageCache())
				.setModel(model)
				.setPrefix(prefix)
				.setCurIndex(curIndex)
				.setAcctN(acctN)
				.setFilterContext(filterCtx)
				.setCfItemIdToAssgrpId(Pair.of(Long.parseLong(this.getPageCache().get(CFITEMID)), assgrpId))
				.setCashFlowItemByPeriodMap(cashFlowItemByPeriodMap)
				.setNewDesignate(false)
				.setVoucherIds(cacheVoucherIds)
				.setResult(result);

		// The thread's designation context is given the same filled context, so code run by the
		// strategy can reach it.
		DesignateContext designateCtx = DesignateContext.getOrCreate();
		designateCtx.setManual(true);
		designateCtx.setFillingType(filledType);
		designateCtx.setFilledContext(filledCtx);
		//根据不同类型调用填充策略
		CfItemFilledStrategyFactory.getFilledStrategy(filledType, filledCtx)
				.processCfItemAssgrp();

		if (result.isSuccess()) {
			if (result.isHasAuditVchs()) {
				this.getView().showTipNotification(ResManager
						.loadKDString("已关闭“修改已审核凭证现金流量”参数。不可修改已审核和已过账凭证的现金流量项目。", "MainDesignateEdit_27",
								 "fi-gl-formplugin"));
			}
			// On success the chosen item id is stored as "addCFItem", which getCfitemName reads
			// during the reload that follows.
			result.setResult(true, ResManager.loadKDString("设置成功。","MainDesignateEdit_28",
					GLApp.instance.formpluginModule()));
			//记录已指定的现金流量项目，供重新加载使用
			this.getPageCache().put("addCFItem", String.valueOf(cfItemId));
			//重新加载界面
			this.reload(this.getPageCache().get("entrykey"));
			this.getView().showSuccessNotification(result.getMsg());
		}
		else {
			this.getView().showTipNotification(result.getMsg());
		}
		//批量指定日志
		CfItemFilledUtil.addBatchLog(filledCtx, opKey, valueMap);
	}

	// 打开指定 界面
	private void openCashFlowItem() {
		// Opens the cash flow item list for the filter's org, limited to enabled leaf items of
		// type "1" that are not prefit, with direction not "b", and valid at the filter's end
		// date.
		FilterContext filterContext = this.getFilterContextFromPageCache();
		ListShowParameter bsp = ShowFormHelper.createShowListForm("gl_cashflowitem", false);
		CloseCallBack callBack = new CloseCallBack(this, "openCashFlowItem");
		bsp.setCloseCallBack(callBack);
		// 过滤
		QFilter filter1 = new QFilter("type", QCP.equals, "1");
		// The end date must be after the item's start date and not after its end date.
		QFilter filter2 = new QFilter("isleaf", QCP.equals, "1").and(new QFilter("isprefit", QCP.equals, Boolean.FALSE))
				.and(new QFilter("direction", "!=", "b"));
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", filterContext.getOrgId());
		QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

		List<QFilter> qFilters = bsp.getListFilterParameter()
				.getQFilters();
		qFilters.add(filter1);
		qFilters.add(filter2);
		qFilters.add(enableFilter);
		qFilters.add(orgFilter);
		//筛选出指定截至时间点对应的现金流量项目
		qFilters.add(new QFilter("startdate", "<", filterContext.getEndDate()));
		qFilters.add(new QFilter("enddate", ">=", filterContext.getEndDate()));
		bsp.setUseOrgId(filterContext.getOrgId());
		this.getView()
				.showForm(bsp);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// Only the account column acts. Account rows open the vouchers behind the row; item rows
		// open the cash flow list for the item number, or with an empty number for the unhandled
		// bucket.
		String fieldName = evt.getFieldName();
		String prefix = fieldName.startsWith("credit") ? "credit" : "debit";
		if (fieldName.endsWith("account")) {
			// 科目--首部
			int index = evt.getRowIndex();
			// Top rows have no type and assist rows have "3..." types, so both are only logged.
			String type = (String) this.getModel().getValue(prefix + TYPE, index);
			if (TYPE_ACC.equals(type)) {
				String infoKey = (String) this.getModel().getValue(prefix + INFO, index);
				Set<Long> ids = getCacheVoucherIds(infoKey);
				QFilter fid = new QFilter("id", QCP.in, ids);
				this.hyperVoucher(fid);
			}
			else if (TYPE_CF.equals(type)) {
				String itemName = (String) this.getModel().getValue(prefix + ACCT, index);
				itemName = itemName.trim();
				String num = itemName.split("_")[0];
				String infoKey = (String) this.getModel().getValue(prefix + INFO, index);
				Set<Long> ids = getCacheVoucherIds(infoKey);
				if (getUnhandle().equals(itemName)) {
					this.hyperCashFlowList("", ids, "main");
				}
				else {
					this.hyperCashFlowList(num, ids, "main");
				}
			}
			else {
				logger.info(String.format("未知的跳转类型,type=%s", type));
			}
		}
	}

	// 监听按钮栏的操作事件
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate eo = (FormOperate) args.getSource();
		String key = eo.getOperateKey();

		// Keys ending in "_d" act on the debit grid and all others on the credit grid; export uses
		// the grid only for the debug print.
		String entry = key.endsWith("_d") ? ENTRY_D : ENTRY_C;
		printEntryInfos(entry, key);
		switch (key) {
			case "byacct_d": // 展开科目
			case "byacct_c":
				// Each expand operation works on the current row of the grid the operation came
				// from.
				showAcct(entry);
				break;
			case "bycf_d":// 展开现金流量项目
			case "bycf_c":
				int curIndex = this.getModel().getEntryCurrentRowIndex(entry);
				showCashFlowItem(entry, curIndex);
				break;
			case "byassgrp_d":// 展开核算项目
			case "byassgrp_c":
				showAssgrp(entry);
				break;
			case "designatecf_d":// 指定
			case "designatecf_c":
				FilterContext filterContext = this.getFilterContextFromPageCache();
				AccountBookInfo book = filterContext.getBook();
				// Designating requires an enabled book, an allowed period range and permission to
				// modify closed periods, in that order.
				if ("0".equals(book.getEnable())) {
					this.getView().showTipNotification(
							ResManager.loadKDString("账簿已禁用，无法进行此操作。","MainDesignateEdit_12",
									"fi-gl-formplugin"));
					return;
				}
				String checkMsg = this.checkPeriod(book);
				if (checkMsg != null) {
					this.getView().showTipNotification(checkMsg, 2000);
					return;
				}
				if (checkModifyHisCf()) {
					this.getView().showTipNotification(
							ResManager.loadKDString("所选期间包含已结账期间凭证，如需修改现金流量，请打开“修改结账期间现金流量”参数。",
									"MainDesignateEdit_8", "fi-gl-formplugin"),
							2000);
					return;
				}
				// "entrykey" tells the later callbacks which grid the operation came from.
				this.getPageCache().put("entrykey", entry);
				this.showConfirmTip("designate", ResManager
						.loadKDString("此操作将会用选择的现金流量主表项目替换已选行的现金流量主表项目，是否继续？","MainDesignateEdit_13",
								"fi-gl-formplugin"), ResManager
						.loadKDString("已关闭“修改已审核凭证现金流量”参数。已审核凭证和已过账凭证现金流量主表项目不会被替换。","MainDesignateEdit_26",
								"fi-gl-formplugin"));
				break;
			case "cancelcf_d":// 取消指定
			case "cancelcf_c":
				FilterContext filterContext1 = this.getFilterContextFromPageCache();
				AccountBookInfo book1 = filterContext1.getBook();
				// Cancelling checks the book and closed periods but does not call checkPeriod.
				if ("0".equals(book1.getEnable())) {
					this.getView().showTipNotification(
							ResManager.loadKDString("账簿已禁用，无法进行此操作。","MainDesignateEdit_12",
									"fi-gl-formplugin"));
					return;
				}
				if (checkModifyHisCf()) {
					this.getView().showTipNotification(
							ResManager.loadKDString("所选期间包含已结账期间凭证，如需修改现金流量，请打开“修改结账期间现金流量”参数。",
									"MainDesignateEdit_8", "fi-gl-formplugin"),
							2000);
					return;
				}

				this.getPageCache().put("entrykey", entry);
				this.showConfirmTip("cancelcf", ResManager
						.loadKDString("此操作将会取消已选行的现金流量主表项目，是否继续？","MainDesignateEdit_30",
								"fi-gl-formplugin"), ResManager
						.loadKDString("已关闭“修改已审核凭证现金流量”参数。已审核凭证和已过账凭证现金流量主表项目不会被替换。",
								"MainDesignateEdit_26", "fi-gl-formplugin"));
				break;
			case "fold_d":// 折叠
			case "fold_c":
				// The view is refreshed after folding so that the deleted rows disappear.
				this.fold(entry, this.getModel().getEntryCurrentRowIndex(entry));
				this.getView().updateView(entry);
				break;
			case "exportexcel":// 导出Excel
				// Export is handed to AccDesignateExportHelper with the permission item of the
				// operation.
				AccDesignateExportHelper accDesignateExportHelper = new AccDesignateExportHelper(getView());
				accDesignateExportHelper.exportEntry(((FormOperate) args.getSource()).getPermissionItemId());
				break;
			default:
				break;
		}
	}
}
