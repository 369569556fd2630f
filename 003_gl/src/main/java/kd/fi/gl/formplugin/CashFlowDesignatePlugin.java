/*
 * Builds a drill-down grid that totals the supplementary cash flow amounts of general ledger
 * vouchers and lets the user assign, clear or preset supplementary cash flow items for the
 * vouchers behind any grid row. Row 0 holds the grand total for the cached query filter. Child
 * rows are inserted under a chosen row, grouped either by account (rolled up to a chosen account
 * level) or by supplementary item. Each row stores a generated key in its voucherid column, and
 * the page cache maps that key to the row's voucher ids; every later action rebuilds its query
 * from that set. After designating or cancelling, treeLoad re-expands only the part of the grid
 * whose totals changed.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ListExporter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.util.CashFlowDesignateHelper;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.CashFlowItemHelperNew;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MutexRequireHelper;
import kd.fi.gl.util.cashflow.CashFlowDesignate;
import kd.fi.gl.util.cashflow.CashFlowPresetFactory;
import kd.fi.gl.util.cashflow.FilterContext;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Form plugin for the supplementary cash flow designation page; grid rows form a tree by their
 * level and count columns, with each parent's direct children stored contiguously right after it.
 */
public class CashFlowDesignatePlugin extends DesignateCommonPlugin implements HyperLinkClickListener {
	public static final String PC_ORG = "orgId";
	private static final String ENTRYKEY = "entry";
	private static final String ITEMNAME = "accountname";
	private static final String AMOUNT = "amount";
	private static final String VOUCHERIDS = "voucherid";

	private static final String COUNT = "count";
	private static final String TYPE = "type";
	private static final String LEVEL = "level";
	private static final String OPTIONCOLUMN = "operationcolumn";

	private static final String SUPPCALLBACK = "suppcallback";
	private static final String SUPERIOR = "superior";
	private static final String KEY_CURRENCY = "currency";

	/**
	 * Operation keys matched in afterDoOperation; the switch there uses the literal strings for
	 * "cancel" and "cancelappendixitem" rather than these constants.
	 */
	private static final String fold = "cancel";
	private static final String bysubacct = "bysubacct";
	private static final String cancelappendixitem = "cancelappendixitem";
	private static final String byappendixitem = "byappendixitem";
	/**
	 * Values of the grid's type column: TYPE_ACC marks a row grouped by account and TYPE_CF a row
	 * grouped by supplementary cash flow item.
	 */
	public static final String TYPE_ACC = "1";
	public static final String TYPE_CF = "2";
	/**
	 * Page cache key for the account level that setSuperAccount rolls account groups up to; it is
	 * written before each expansion by account.
	 */
	public static final String ACC_SHOW_LEVEL = "acc_show_level";

	/**
	 * Voucher count above which cancelSuppOp flushes its collected voucher-to-entry map, so a
	 * flush happens once 201 vouchers have been gathered and the next voucher starts.
	 */
	public static final int DEFAULT_VOUCHERBATCH_SIZE = 200;
	/**
	 * Result of the most recent deploy call, keyed by account id or item key; lineLoad reads it
	 * right after supLineDeploy to learn whether the re-expansion produced any rows.
	 */
	private Map<String, PresetCashFlowDesignate> map = null;

	/**
	 * Cash flow item cache handed to CashFlowDesignateHelper.designate on every designation, so it
	 * is shared by all designations made while this plugin instance lives.
	 */
	private Map<Long, DynamicObject> cfItemMapCache = new HashMap<>(8);

	public static final Log logger = LogFactory.getLog(CashFlowDesignatePlugin.class);
	/**
	 * Voucher and entry fields read by getAppendixAmt and the grouping rules; getSumAmt uses it as
	 * is and getAppendixItem appends the supplementary item number and name that buildSuppRow
	 * needs for its key.
	 */
	private static final String selectFields = "id,period, mainstatus, suppstatus, entries.id, entries.debitlocal, entries.creditlocal, entries.account.pltype, entries.account.longnumber," + "entries.account.number, entries.account.name, entries.account.iscash, entries.account.isbank, entries.account.iscashequivalent, entries.maincfitem.isdealactivity,"
			+ "entries.maincfitem.direction, entries.suppcfitem, entries.maincfamount, entries.suppcfamount," + "billstatus,entries.account,entries.entrydc,entries.assgrp,entries.account.accounttype.accounttype,entries.maincfitem";

	/**
	 * Label of the group of entries that have no supplementary item (item id 0); it is also
	 * compared against row names and superior values to recognise that group when building
	 * filters.
	 */
	private static String getDefsuppname() {
		return ResManager.loadKDString("未处理现金流量", "CashFlowDesignatePlugin_0", "fi-gl-formplugin");
	}

	/**
	 * Label of the total row; optionColumn uses it to recognise row 0 and hide actions that are
	 * not offered there.
	 */
	private static String getAllacct() {
		return ResManager.loadKDString("所有科目", "CashFlowDesignatePlugin_1", "fi-gl-formplugin");
	}

	@Override
	public void initialize() {
		super.initialize();
		optionColumn();
	}

	/**
	 * Adjusts the operation column of each grid row as it is packaged for display; the items are
	 * addressed by position 0 to 4, so reordering them in the form layout changes which action
	 * each index hides.
	 */
	private void optionColumn() {
		EntryGrid entryGrid = getControl(ENTRYKEY);
		entryGrid.addPackageDataListener(pkEvent -> {
			if (pkEvent.getSource() instanceof OperationColumn && OPTIONCOLUMN.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
				List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
				DynamicObject obj = pkEvent.getRowData();
				String type = obj.getString(TYPE);
				String level = obj.getString(LEVEL);
				int count = obj.getInt(COUNT);
				String itemName = obj.getString(ITEMNAME);
				// The total row is recognised by its label, or by an empty name.
				if (getAllacct().equals(itemName) || "".equals(itemName)) { // 合计行不能显示细分
					operationColItems.get(0).setVisible(false);
					operationColItems.get(3).setVisible(false);
				}
				// count holds the number of direct child rows deploy inserted under this row, so
				// item 4 appears only on expanded rows; foldCurrentRow resets count to 0, which
				// hides it again.
				if (count == 0) {
					operationColItems.get(4).setVisible(false);
				} else {
					operationColItems.get(4).setVisible(true);
				}
				if (type != null) {
					if (!type.equals(TYPE_ACC)) {
						if (type.equals(TYPE_CF)) { // 现金流量
							operationColItems.get(2).setVisible(false); // 现金流量项目不显示指定
						}
					}
				}
				if (level != null && level.equals("3")) {
				}
			}
		});
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar clicks arrive at itemClick and hyperlink clicks on the grid at hyperLinkClick.
		addItemClickListeners("toolbarap");
		EntryGrid entry = getControl(ENTRYKEY);
		entry.addHyperClickListener(this);
	}

	/**
	 * Refresh reruns the total query with the filter cached in the page; preset checks the user's
	 * permission and, if granted, asks whether already designated items should be overwritten,
	 * with the answer handled in confirmCallBack under the "preset" callback id.
	 */
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "refresh": {
				FilterContext filterContext = getFilterContextFromPageCache();
				doQuery(filterContext);
				break;
			}
			case "preset": {
				Long userId = Long.valueOf(RequestContext.get().getUserId());
				String appId = AppMetadataCache.getAppInfo("gl").getId();
				HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId.longValue(), "10", appId, "gl_cashflowdesignate", "0YH1QK63ECUV");
				// Permission is missing when no result is returned, or when the user has neither
				// all-org permission nor any permitted org.
				if (null == hasPermOrg || !hasPermOrg.hasAllOrgPerm() && hasPermOrg.getHasPermOrgs().size() == 0) {
					getView().showErrorNotification(ResManager.loadKDString("无[补充资料指定]的操作[应用预设]的功能权限，请联系管理员。", "CashFlowDesignatePlugin_2", "fi-gl-formplugin"));
				} else {
					showConfirmTipForPreset("preset", ResManager.loadKDString("是否覆盖已指定的现金流量项目？", "CashFlowDesignatePlugin_3", "fi-gl-formplugin"),
							ResManager.loadKDString("已关闭“修改已审核凭证现金流量”参数。不可修改已审核和已过账凭证的补充资料。", "CashFlowDesignatePlugin_18", "fi-gl-formplugin"));
				}
			}
			default:
				break;
		}
	}

	/**
	 * 当前查询条件下全部指定/指定未指定项目
	 * 
	 * @param coverDesigned
	 */
	private void preset(boolean coverDesigned) {
		FilterContext filterContext = getFilterContextFromPageCache();
		AccountBookInfo book = filterContext.getBook();
		// The period check and the closed-period parameter check both stop the preset before any
		// page cache state is touched.
		String checkMsg = checkPeriod(book);
		if (checkMsg != null) {
			getView().showTipNotification(checkMsg, Integer.valueOf(2000));
			return;
		}
		if (checkModifyHisCf()) {
			getView().showTipNotification(ResManager.loadKDString("所选期间包含已结账期间凭证，如需修改现金流量，请打开“修改结账期间现金流量”参数。", "MainDesignateEdit_8", "fi-gl-formplugin"), Integer.valueOf(2000));
			return;
		}
		// These page cache entries are reset before the task starts; the background task writes
		// the finish flag and success result back into the same keys, and the preset routine also
		// receives the page cache itself.
		getPageCache().put("isDesignFinish", "false");
		getPageCache().put("isDesignSuccess", "false");
		getPageCache().put("presetCount", "0");
		ProgressBar progress = getControl("progressbarap");
		progress.start();
		ThreadService.execute(() -> {
			boolean isDesignateSuccess = CashFlowPresetFactory.createCashflowPreset().preset(filterContext, coverDesigned, getPageCache());
			getPageCache().put("isDesignFinish", "true");
			getPageCache().put("isDesignSuccess", String.valueOf(isDesignateSuccess));
			return;
		}, TaskType.GL_COMMON_ASYNC_TASK);
	}

	@Override
	protected void doQuery(FilterContext filterContext) {
		QFilter qFilter = filterContext.getqFilter();
		if (qFilter == null) {
			logger.error("filterContext.getqFilter() return null!");
			return;
		}
		BigDecimal amt = getSumAmt(qFilter);
		IDataModel model = getModel();
		model.deleteEntryData(ENTRYKEY);
		if (amt != null) {
			// The total row is created at index 0 with level "1", so every deploy below derives
			// child levels starting at "2".
			int index = model.createNewEntryRow(ENTRYKEY);
			model.setValue(ITEMNAME, getAllacct(), index);
			model.setValue(AMOUNT, amt, index);
			model.setValue(LEVEL, "1", index);
		}
	}

	@Override
	protected void doUpdateView() {
		getModel().deleteEntryData(ENTRYKEY);
	}

	/**
	 * Groups entries by supplementary item, keyed as "number_name"; the first row of a key creates
	 * the group and later rows add their amount and voucher id. For example, rows of item key K
	 * with amounts 100 and -30 from the same voucher 5 give one group with amount 70 and voucher
	 * ids {5}.
	 */
	private void buildSuppRow(BigDecimal amt, Row row, Map<String, PresetCashFlowDesignate> map, String newL, String superior) {
		String key = row.getString("entries.suppcfitem.number") + "_" + row.getString("entries.suppcfitem.name");
		PresetCashFlowDesignate cf = null;
		if (map.get(key) == null) {
			Set<Long> set = new HashSet<>(16);
			set.add(row.getLong("id"));
			cf = new PresetCashFlowDesignate();
			map.put(key, cf);
			cf.setAmt(amt);
			// Entries without a supplementary item (id 0) are shown under the default label
			// instead of their number and name.
			if (row.getLong("entries.suppcfitem").longValue() == 0L) {
				cf.setName(getDefsuppname());
			} else {
				cf.setName(key);
			}
			cf.setVchIds(set);
			cf.setType(TYPE_CF);
			cf.setSuperior(superior);
			cf.setLevel(newL);
		} else {
			cf = map.get(key);
			cf.setAmt(cf.getAmt().add(amt));
			cf.getVchIds().add(row.getLong("id"));
		}
	}

	/**
	 * 按照科目汇总数据
	 * 
	 * @param row
	 * @param map
	 * @param newL
	 * @param superior
	 */
	private void buildAcctRow(BigDecimal amt, Row row, Map<String, PresetCashFlowDesignate> map, String newL, String superior) {
		String name = row.getString("entries.account.number") + "_" + row.getString("entries.account.name");
		String idKey = String.valueOf(row.getLong("entries.account"));
		if (map.get(idKey) == null) {
			Set<Long> ids = new HashSet<>(16);
			ids.add(row.getLong("id"));
			PresetCashFlowDesignate cf = new PresetCashFlowDesignate();
			map.put(idKey, cf);
			cf.setAmt(amt);
			cf.setName(name);
			cf.setVchIds(ids);
			cf.setType("1");
			cf.setLevel(newL);
			cf.setSuperior(superior);
			List<Long> entryIds = new ArrayList<>(16);
			entryIds.add(row.getLong("entries.id"));
			cf.setVoucherEntryIds(entryIds);
			cf.setAcctId(row.getLong("entries.account"));
			cf.setAcctLongNumber(row.getString("entries.account.longnumber"));
			cf.setItemType("3");
			cf.setAssgrpId(row.getLong("entries.assgrp"));
			cf.setDc(row.getString("entries.entrydc"));
		} else {
			PresetCashFlowDesignate cf = map.get(idKey);
			cf.setAmt(cf.getAmt().add(amt));
			cf.getVchIds().add(row.getLong("id"));
			cf.getVoucherEntryIds().add(row.getLong("entries.id"));
		}
	}

	/**
	 * Groups the entries matching the filter by account, in account-number order kept by the
	 * LinkedHashMap, applying the same status rules as getAppendixAmt to decide which entries
	 * count and with what amount; the data set is closed in the finally block even if grouping
	 * fails.
	 */
	private Map<String, PresetCashFlowDesignate> getSubAcct(QFilter filters, String newL, String superior) {
		Map<String, PresetCashFlowDesignate> map = new LinkedHashMap<>();
		DataSet ds = VoucherQueryUtils.queryDataSet("id,period, mainstatus, suppstatus, entries.id, entries.debitlocal, entries.creditlocal, entries.account.pltype, entries.account.longnumber," + "entries.account.number, entries.account.name, entries.account.iscash, entries.account.isbank, entries.account.iscashequivalent, entries.maincfitem.isdealactivity,"
				+ "entries.maincfitem.direction, entries.suppcfitem, entries.maincfamount, entries.suppcfamount," + "billstatus,entries.account,entries.entrydc,entries.assgrp,entries.account.accounttype.accounttype,entries.maincfitem", filters.toArray(), "entries.account.number", -1);
		try {
			for (Row row : ds) {
				// Entries on budget accounts are never counted.
				if (isBudgetAcct(row)) {
					continue;
				}
				String mainStatus = row.getString("mainstatus");
				String suppstatus = row.getString("suppstatus");
				// Under main status 0 or 1, only supplementary status 1, 2 or 3 on non
				// profit-and-loss accounts counts, with amount credit minus debit; for example
				// credit 500 and debit 200 gives 300. Status 3 entries count only when they carry
				// a supplementary item.
				if (mainStatus.equals("0") || mainStatus.equals("1")) { // 主体状态为:无需处理、已指定主项目
					if (suppstatus.equals("1") || suppstatus.equals("3") || suppstatus.equals("2")) { // 补充资料状态为:未指定、手动指定、自动指定
						// 损益类不统计
						if (!isPLAcct(row)) {
							if (row.getString("suppstatus").equals("3")) { // 被重分类
								if (row.getLong("entries.suppcfitem").longValue() != 0L) {
									buildAcctRow(row.getBigDecimal("entries.creditlocal").subtract(row.getBigDecimal("entries.debitlocal")), row, map, newL, superior);
								}
							} else { // 其他状态
								buildAcctRow(row.getBigDecimal("entries.creditlocal").subtract(row.getBigDecimal("entries.debitlocal")), row, map, newL, superior);
							}
						}
					}
				} else { // 主体状态不为无需处理、已指定主项目
					// Otherwise only non-cash entries with a main item count: profit-and-loss
					// accounts that are not operating use debit minus credit, operating non
					// profit-and-loss accounts use the main cash flow amount, and both use the
					// supplementary amount when status is 3 with an item. Other combinations are
					// skipped.
					if (!isCashAcct(row) && row.getLong("entries.maincfitem").longValue() != 0L) { // 现金类科目和分录上无指定现金流量项目的也不要
						boolean isPL = isPLAcct(row); // 损益类
						boolean isDealactivity = isDealactivity(row); // 是否经营性损益
						if (isPL && !isDealactivity) { // 损益类且非经营性损益
							if (row.getString("suppstatus").equals("3")) { // 被重分类
								if (row.getLong("entries.suppcfitem").longValue() != 0L) {
									buildAcctRow(row.getBigDecimal("entries.suppcfamount"), row, map, newL, superior);
								}
							} else { // 其他状态
								buildAcctRow(row.getBigDecimal("entries.debitlocal").subtract(row.getBigDecimal("entries.creditlocal")), row, map, newL, superior);
							}
						} else if (!isPL && isDealactivity) { // 非损益类
							if (row.getString("suppstatus").equals("3")) { // 补充资料为被重分类
								if (row.getLong("entries.suppcfitem").longValue() != 0L) {
									buildAcctRow(row.getBigDecimal("entries.suppcfamount"), row, map, newL, superior);
								}
							} else { // 补充资料为其他状态
								// Main amount sign flips when the main item direction is "o", so
								// an amount of 80 becomes -80.
								BigDecimal amt = "o".equals(row.getString("entries.maincfitem.direction")) ? row.getBigDecimal("entries.maincfamount").negate() : row.getBigDecimal("entries.maincfamount");
								buildAcctRow(amt, row, map, newL, superior);
							}
						}
					}
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return map;
	}

	/**
	 * 需要科目的上级科目汇总，科目最多汇总为1级科目
	 * 
	 * @param map
	 * @return
	 */
	private Map<String, PresetCashFlowDesignate> setSuperAccount(Map<String, PresetCashFlowDesignate> map) {
		String levelStr = getPageCache().get("acc_show_level");
		int level = levelStr == null ? 1 : Integer.parseInt(levelStr);

		Map<Object, TreeNode> accIdMap = getAccountMap();
		Map<String, PresetCashFlowDesignate> newMap = new LinkedHashMap<>();

		for (Map.Entry<String, PresetCashFlowDesignate> entry : map.entrySet()) {
			Long id = Long.valueOf(entry.getKey());
			TreeNode node = accIdMap.get(id);
			if (node == null) {
				// 上级科目不是末级的有可能没有在accIdMap里面
				continue;
			}
			node = getNodeByLevel(node, level);

			if (node == null) {
				continue;
			}
			PresetCashFlowDesignate value = entry.getValue();
			String name = node.getPropValue("number") + "_" + node.getPropValue("name"); // 上级科目的名字
			// The group object is renamed in place, so the returned map reuses the objects of the
			// input map.
			value.setName(name);
			String idKey = String.valueOf(node.getId());
			// compute keeps the first group for an ancestor and folds later ones into it.
			newMap.compute(idKey, (k, v) -> {
				if (v == null) {
					return value;
				} else {
					Set<Long> entryIds = v.getVchIds();
					entryIds.addAll(value.getVchIds()); // 合并凭证id集合
					v.setAmt(v.getAmt().add(value.getAmt())); // 合并金额
					return v;
				}
			});
		}
		return newMap;
	}

	/**
	 * 递归获取指定的层级科目
	 * 
	 * @param node
	 * @param level
	 * @return
	 */
	private TreeNode getNodeByLevel(TreeNode node, int level) {
		// Walks up one parent per call until the node's level equals the target; a node already
		// shallower than the target yields null. Every node deeper than the target must therefore
		// have a parent.
		int nodeLevel = ((Integer) node.getPropValue("level")).intValue();
		if (nodeLevel == level) {
			return node;
		} else if (nodeLevel > level) {
			return getNodeByLevel(node.getParent(), level);
		}
		return null;
	}

	/**
	 * Deletes every descendant row of the current row and sets its count to 0 so it shows as
	 * collapsed.
	 */
	private void foldCurrentRow(IDataModel model, int curIndex) {
		List<Integer> rmvIndexes = getRvmRows(model, curIndex);
		int[] indexes = rmvIndexes.stream().mapToInt(Integer::intValue).toArray();
		model.deleteEntryRows(ENTRYKEY, indexes);
		model.setValue(COUNT, Integer.valueOf(0), curIndex);
	}

	/**
	 * Returns the indexes of all descendant rows of curIndex in ascending order.
	 */
	private List<Integer> getRvmRows(IDataModel model, int curIndex) {
		int count = ((Integer) model.getValue(COUNT, curIndex)).intValue();
		List<Integer> rmvIndexes = new ArrayList<>();
		setRvmIndexes(curIndex, count, rmvIndexes, model);
		return rmvIndexes;
	}

	/**
	 * Relies on each row's count being its number of direct children and on children following
	 * their parent contiguously. For each child it records the child's index, recurses into the
	 * child's own children, then resumes after the last recorded index. Example: row 3 with count
	 * 2, row 4 with count 1, rows 5 and 6 with count 0 gives [4, 5, 6].
	 */
	private void setRvmIndexes(int curIndex, int count, List<Integer> rmvIndexes, IDataModel model) {
		for (int i = 0; i < count; i++) { // 递归删除所有下级科目,包括子级的子级
			++curIndex;
			rmvIndexes.add(Integer.valueOf(curIndex));
			int cnt = ((Integer) model.getValue(COUNT, curIndex)).intValue();
			setRvmIndexes(curIndex, cnt, rmvIndexes, model);
			curIndex = rmvIndexes.get(rmvIndexes.size() - 1).intValue();
		}
	}

	/**
	 * Returns the number part before "_" of the nearest account row at or above the current row,
	 * or null when none is found (index 0); names are built as "number_name" by the grouping
	 * methods.
	 */
	private String getSupAccountNumber() {
		int index = getSupAccountIndex();
		if (index != 0) {
			String name = ((String) getModel().getValue(ITEMNAME, index)).trim();
			return name.split("_")[0];
		}
		return null;
	}

	/**
	 * 获取最近的科目
	 * 
	 * @return
	 */
	private int getSupAccountIndex() {
		IDataModel model = getModel();
		int curIndex = model.getEntryCurrentRowIndex(ENTRYKEY);
		return getSupAccountIndex(curIndex);
	}

	/**
	 * An account row returns itself. Otherwise it scans upward for an ancestor, expecting each
	 * ancestor exactly one level shallower; a supplementary-item ancestor lowers the expected
	 * level and the scan goes on, while reaching a level-2 row that is not an account returns 0.
	 * Row 0 is never examined. Example: levels 1, 2 (item), 3 (account), 4 (item) with current row
	 * 3 returns row 2.
	 */
	private int getSupAccountIndex(int curIndex) {
		IDataModel model = getModel();
		int curLevel = Integer.parseInt((String) model.getValue(LEVEL, curIndex));
		String curType = (String) model.getValue(TYPE, curIndex);
		if (TYPE_ACC.equals(curType)) {
			return curIndex;
		}
		for (int i = curIndex; i > 0; i--) { // 取最近一级科目
			int level = Integer.parseInt((String) model.getValue(LEVEL, i));
			if (level < curLevel) {
				String type = (String) model.getValue(TYPE, i);
				if (type.equals(TYPE_ACC)) {
					return i;
				}
				if (level == 2) { // 已到达最后一级
					return 0;
				}
				--curLevel;
			}
		}
		return 0;
	}

	/**
	 * Handles the confirmation dialogs opened from this page; answers other than those checked
	 * below leave everything unchanged.
	 */
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		String id = evt.getCallBackId();
		switch (id) {
			case "designate": // 指定按钮的事件
				if (evt.getResult().equals(MessageBoxResult.Yes)) {
					openSuppItemF7Page();
				}
				break;
			case "preset": // 预设按钮的事件
				// Yes overwrites already designated items, No presets only undesignated ones.
				if (evt.getResult().equals(MessageBoxResult.Yes)) {// 覆盖已指定的现金流量项目
					preset(true);
				} else if (evt.getResult().equals(MessageBoxResult.No)) {// 不覆盖已指定的现金流量项目
					preset(false);
				}
				break;
			case "cancelcf": // 取消按钮的事件
				if (evt.getResult().equals(MessageBoxResult.Yes)) {
					// Uses the row index saved when the cancel tip was shown, and refreshes the
					// grid only when at least one voucher batch was actually cancelled.
					String curIndex = getPageCache().get("curindex");
					if (StringUtils.isNotEmpty(curIndex)) {
						boolean hasCancel = cancelSuppOp(getModel(), Integer.parseInt(curIndex));
						if (hasCancel) {
							treeLoad(true, 0L);
							getView().showSuccessNotification(ResManager.loadKDString("“取消”成功。", "CashFlowDesignatePlugin_21", GLApp.instance.formpluginModule()));
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Designates the chosen item for the vouchers behind the current row. Row 0 uses the whole
	 * cached query filter; other rows combine their cached voucher ids with a filter on account or
	 * item so that only the entries the row summarises change. The affected part of the grid is
	 * reloaded only when designation succeeded.
	 */
	private boolean designItemOp(long itemId) {
		IDataModel model = getModel();
		int curIndex = model.getEntryCurrentRowIndex(ENTRYKEY);
		String infoKey = (String) model.getValue(VOUCHERIDS, curIndex);
		Set<Long> ids = getCacheVoucherIds(infoKey);
		QFilter qfilter;
		if (curIndex == 0) {
			FilterContext filterContext = getFilterContextFromPageCache();
			qfilter = filterContext.getqFilter();

		} else {
			String type = (String) model.getValue(TYPE, curIndex);
			QFilter facctNum = null;
			String itemName = ((String) model.getValue(ITEMNAME, curIndex)).trim();
			String acctNum = itemName.split("_")[0]; // 含有科目编码的补充资料项目和科目
			// An account row covers its own account and all sub-accounts; when it lies under an
			// item row, the filter also keeps only that item, or only entries without an item when
			// the ancestor is the default group.
			if (type.equals("1")) { // 科目
				// 查询当前科目所有子级科目
				facctNum = new QFilter("entries.account.number", "in", getSubAccNumber(acctNum));
				int superCashFlowExcludeSelf = getSuperCashFlowExcludeSelf(curIndex, model);
				if (superCashFlowExcludeSelf != -1) { // 有上级补充资料项目
					String cfName = ((String) model.getValue(ITEMNAME, superCashFlowExcludeSelf)).trim();
					String cfNumber = cfName.split("_")[0];
					if (getDefsuppname().equals(cfNumber)) {
						facctNum.and(new QFilter("entries.suppcfitem", "=", Integer.valueOf(0)));
					} else {
						facctNum.and(new QFilter("entries.suppcfitem.number", "=", cfNumber));
					}
				}
			} else if (type.equals("2")) { // 按补充资料行
				// An item row covers entries of that item, or entries without an item for the
				// default group, further restricted to the sub-accounts of the nearest ancestor
				// account when one exists.
				if (itemName.equals(getDefsuppname())) {
					facctNum = new QFilter("entries.suppcfitem", "=", Integer.valueOf(0));
				} else {
					facctNum = new QFilter("entries.suppcfitem.number", "=", acctNum);
				}
				// 过滤条件中有科目,要考虑科目
				Set<String> subAccts = getAcctNum();
				if (!subAccts.isEmpty()) {
					QFilter facct = new QFilter("entries.account.number", "in", subAccts);
					facctNum = facctNum.and(facct);
				}
			}
			QFilter fid = new QFilter("id", "in", ids);
			qfilter = fid.and(facctNum);
		}
		boolean hasDesignate = designateV1Single(qfilter, itemId, ids);
		if (hasDesignate) {
			treeLoad(false, itemId);
		}
		return hasDesignate;
	}

	/**
	 * Designates in batches of at most 999 voucher ids per "in" filter; 2500 ids run as 999, 999
	 * and 502. The result is true if any batch succeeded.
	 */
	private boolean designateV1Single(QFilter qfilter, long itemId, Set<Long> vids) { // in条件 分批指定
		boolean result = false;
		Set<Long> subVids = new HashSet<>(999);
		for (Long vid : vids) {
			subVids.add(vid);
			if (subVids.size() >= 999) {
				QFilter fidQF = new QFilter("id", "in", subVids);
				fidQF.and(qfilter);
				boolean hasDesignate = designate(fidQF, itemId, subVids, null);
				if (!result) {
					result = hasDesignate;
				}
				subVids.clear();
			}
		}
		// 最后再处理一次
		if (subVids.size() > 0) {
			QFilter fidQF = new QFilter("id", "in", subVids);
			fidQF.and(qfilter);
			boolean hasDesignate = designate(fidQF, itemId, subVids, null);
			if (!result) {
				result = hasDesignate;
			}
		}
		return result;
	}

	/**
	 * 获取上级科目的下级科目编码
	 * 
	 * @return
	 */
	private Set<String> getAcctNum() {
		String supAccountNumber = getSupAccountNumber();
		if (supAccountNumber == null) {
			return new HashSet<>();
		}
		return getSubAccNumber(supAccountNumber);
	}

	/**
	 * 
	 * @param qfilter:过滤条件
	 * @param itemId:指定到的现金流量项目
	 * @param voucherIds:凭证id集合
	 * @param entryidItemIdMap:分录id对应到指定的补充资料项目的映射关系.
	 *            非补充资料分录维度的指定请传null
	 * @return
	 */
	private boolean designate(QFilter qfilter, Long itemId, Set<Long> voucherIds, Map<Long, Long> entryidItemIdMap) {
		Pair<Boolean, Boolean> designateResult = CashFlowDesignateHelper.designate(qfilter, itemId, voucherIds, entryidItemIdMap, getFilterContextFromPageCache(), cfItemMapCache);
		logger.info("[T_preset]designateV1_resut: left:{} right:{}", designateResult.getLeft(), designateResult.getRight());
		if (!designateResult.getLeft().booleanValue()) {
			getView().showTipNotification(ResManager.loadKDString("部分凭证被锁定，请稍后再试。", "MainDesignateEdit_31", "fi-gl-formplugin"));
		}
		if (designateResult.getRight().booleanValue()) {
			getView().showTipNotification(ResManager.loadKDString("已关闭“修改已审核凭证现金流量”参数。不可修改已审核和已过账凭证的补充资料。", "CashFlowDesignatePlugin_19", "fi-gl-formplugin"));
		}
		return designateResult.getLeft().booleanValue();
	}

	/**
	 * Rebuilds the part of the grid whose totals changed after a designate or cancel. Row 0
	 * rebuilds all rows by item; other rows re-expand the nearest ancestor account by item, or
	 * rebuild from the top when no ancestor account exists.
	 */
	private void treeLoad(boolean isCancel, long itemId) { // 树形重新加载
		IDataModel model = getModel();
		int curIndex = model.getEntryCurrentRowIndex(ENTRYKEY);
		if (curIndex == 0) {
			firstLineDeploy(curIndex); // 查询条件重新再查
		} else {
			String type = (String) model.getValue(TYPE, curIndex);
			DynamicObject dyn;
			switch (type) {
				case TYPE_ACC: // 选中的行为科目
					int cfIndex = getSuperCashFlowExcludeSelf(curIndex, model);
					// An account row under an item row that has no account above it goes to
					// lineLoad, which moves its vouchers to the item group they now belong to: the
					// default group after a cancel, or the newly designated item's number.
					if (cfIndex != -1) { // 有上级补充资料项目
						int supAccountIndex = getSupAccountIndex(cfIndex);
						if (supAccountIndex == 0) { // 没有上级科目
							if (isCancel) { // 取消操作
								lineLoad(model, curIndex, cfIndex, getDefsuppname());
							} else { // 指定操作
								dyn = QueryServiceHelper.queryOne("gl_cashflowitem", "number", new QFilter("id", "=", Long.valueOf(itemId)).toArray());
								String number = dyn.getString("number");
								lineLoad(model, curIndex, cfIndex, number);
							}
						} else { // 有上级科目
							callDeploy(model, supAccountIndex, true);
						}
					} else { // 没有上级补充资料项目
						callDeploy(model, curIndex, true);
					}
					break;
				case TYPE_CF: // 如果选中的行是补充资料行
					cfIndex = getSuperCashFlowExcludeSelf(curIndex, model);
					if (cfIndex != -1) { // 有上级补充资料项目
						int supAccountIndex = getSupAccountIndex(cfIndex);
						if (supAccountIndex == 0) {// 没有上级科目
							firstLineDeploy(0); // 重新查询
						} else { // 有上级科目
							callDeploy(model, supAccountIndex, true);
						}
					} else { // 没有上级补充资料项目
						int supAccountIndex = getSupAccountIndex();
						if (supAccountIndex == 0) { // 没有上级科目
							firstLineDeploy(0); // 重新查询
						} else { // 有上级科目
							callDeploy(model, supAccountIndex, true);
						}
					}
					break;
				default:
					callDeploy(model, curIndex, true);
			}
		}
	}

	/**
	 * 存在上级补充资料项目
	 * 
	 * @param model
	 * @param curIndex:当前序列
	 * @param cfIndex：有上级补充资料项目行序号
	 */
	private void lineLoad(IDataModel model, int curIndex, int cfIndex, String itemName) {
		// Re-expands item row cfIndex by account, then moves the current row's vouchers into the
		// target item row or creates item rows for them. The voucher ids are read before the
		// re-expansion, while curIndex still points at the original row.
		model.getDataEntity(true);
		DynamicObjectCollection col = model.getEntryEntity(ENTRYKEY);
		String infoKey = (String) model.getValue(VOUCHERIDS, curIndex);
		Set<Long> ids = getCacheVoucherIds(infoKey);
		supLineDeploy(model, cfIndex); // 加载此项目中所属的所有科目
		// When the re-expansion yields no account groups, the item row and the row after it are
		// removed and the item row's cache key is dropped.
		if (map == null || map.size() == 0) {
			model.getDataEntity(true);
			DynamicObjectCollection col1 = model.getEntryEntity(ENTRYKEY);
			infoKey = (String) model.getValue(VOUCHERIDS, cfIndex);
			Map<Long, Set<Long>> key2VoucherIds = getCache();
			key2VoucherIds.remove(Long.valueOf(Long.parseLong(infoKey)));
			putCache(key2VoucherIds);
			col1.remove(cfIndex);
			col1.remove(cfIndex);
			getView().updateView(ENTRYKEY);
		}
		int defSupIndex = 0;
		Map<String, Integer> cashFlowIndexs = new LinkedHashMap<>(col.size());
		// An item row matches when its name contains itemName, for example "A01" matches
		// "A01_name"; the last matching row wins. The number of each item row is also recorded for
		// ordered insertion.
		for (int i = 0; i < col.size(); i++) {
			if (TYPE_CF.equals(col.get(i).getString(TYPE))) {
				if (col.get(i).getString(ITEMNAME).contains(itemName)) {
					defSupIndex = i;
				}
				cashFlowIndexs.put(col.get(i).getString(ITEMNAME).split("_")[0], i);
			}
		}
		// An existing target row gets the moved voucher ids added to its cached set and is then
		// re-expanded by account.
		if (defSupIndex > 0) {
			infoKey = (String) model.getValue(VOUCHERIDS, defSupIndex);
			Map<Long, Set<Long>> key2VoucherIds = getCache();
			Set<Long> defSupIds = key2VoucherIds.get(Long.valueOf(infoKey));
			defSupIds.addAll(ids);
			putCache(key2VoucherIds);
			supLineDeploy(model, defSupIndex);
		} else {
			QFilter fid = new QFilter("id", "in", ids);
			Map<String, PresetCashFlowDesignate> nullItemMap = getAppendixItem(fid, "2", "");
			if ((nullItemMap == null || nullItemMap.size() <= 0)) {

			} else { // 重新生成补充资料行
				Map<Long, Set<Long>> infoKey2VoucherIds = getCache();
				long[] infoKeys = batchGenGlobalIds(nullItemMap.size());
				int keyIndex = 0;
				for (CashFlowDesignate cf : nullItemMap.values()) {
					String number = cf.getName();
					// Items that already have a row are skipped so no item appears twice.
					if (cashFlowIndexs.containsKey(number.split("_")[0])) { // 判断是否存在
						continue;
					}
					DynamicObject obj = col.getDynamicObjectType().createInstance();
					obj.set(ITEMNAME, cf.getName());
					obj.set(AMOUNT, cf.getAmt());
					obj.set(TYPE, cf.getType());
					obj.set(LEVEL, cf.getLevel());
					infoKey2VoucherIds.put(Long.valueOf(infoKeys[keyIndex]), cf.getVchIds());
					obj.set(VOUCHERIDS, Long.toString(infoKeys[keyIndex]));
					obj.set(SUPERIOR, cf.getSuperior());
					int index = getInsertCfIndex(cashFlowIndexs, cf.getName());
					if (index < 0) {
						index = col.size();
					}
					col.add(index, obj);
					keyIndex++;
				}
				putCache(infoKey2VoucherIds);
				getView().updateView(ENTRYKEY);
			}
		}
	}

	/**
	 * Returns the grid index of the first existing item row, in grid order, whose number sorts
	 * after the new row's full name, or -1 to append. Example: existing A01 at 4 and A03 at 7 with
	 * new name "A02_x" returns 7.
	 */
	private int getInsertCfIndex(Map<String, Integer> cashFlowIndexs, String itemName) { // 获取新增补充资料行的插入序列
		for (Map.Entry<String, Integer> entry : cashFlowIndexs.entrySet()) {
			if (itemName.compareTo(entry.getKey()) < 0) {
				return entry.getValue().intValue();
			}
		}
		return -1;
	}

	/**
	 * 取消补充资料行，刷新情况
	 * 
	 * @param model
	 * @param cfIndex
	 */
	private void supLineDeploy(IDataModel model, int cfIndex) {
		String itemName = ((String) model.getValue(ITEMNAME, cfIndex)).trim(); // 含有科目编码的补充资料项目和科目
		String acctNum = itemName.split("_")[0];
		String superior = "";
		int level = Integer.parseInt((String) model.getValue(LEVEL, cfIndex));
		if (level > 2) {
			return;
		}
		QFilter fsupp = null;
		if (itemName.equals(getDefsuppname())) {
			fsupp = new QFilter("entries.suppcfitem", "=", Integer.valueOf(0));
			superior = getDefsuppname();
		} else { // 其他分级,按照选择项目继续细分
			fsupp = new QFilter("entries.suppcfitem.number", "=", acctNum);
			superior = acctNum;
		}
		String supAcctNum = null;
		int index = getSupAccountIndex(cfIndex);
		if (index != 0) {
			String name = ((String) getModel().getValue(ITEMNAME, index)).trim();
			supAcctNum = name.split("_")[0];
		}
		if (supAcctNum != null) {
			fsupp = fsupp.and(new QFilter("entries.account.number", "in", getSubAccNumber(supAcctNum)));
		}
		// The roll-up level is one below the ancestor account's level, taken from the last row of
		// the data set, or 1 when the data set has no rows; it is stored in the page cache for
		// setSuperAccount.
		DataSet ds = getDataSetByNumber(supAcctNum);
		level = 1;
		for (Row row : ds) {
			level = row.getInteger("flevel").intValue() + 1;
		}
		getPageCache().put("acc_show_level", String.valueOf(level));
		String infoKey = (String) model.getValue(VOUCHERIDS, cfIndex);
		Set<Long> ids = getCacheVoucherIds(infoKey);
		QFilter fid = new QFilter("id", "in", ids);
		deploy(fid.and(fsupp), false, 1, cfIndex, superior);
	}

	/**
	 * 获取上级补充资料项目,不含自己
	 * 
	 * @return
	 */
	private int getSuperCashFlowExcludeSelf(int curIndex, IDataModel model) {
		int level = Integer.parseInt((String) model.getValue(LEVEL, curIndex));
		boolean isSupContainCashFlow = false;
		for (int i = curIndex - 1; i > 0; i--) { // 向上至第一行
			int lv = Integer.parseInt((String) model.getValue(LEVEL, i));
			if (lv < level) {
				String t = (String) model.getValue(TYPE, i);
				if (t.equals(TYPE_CF)) { // 补充资料项目
					curIndex = i; // 用作赋值
					isSupContainCashFlow = true;
				}
				if (lv == 2) { // 已到达最后一级
					break;
				}
			}
		}
		return isSupContainCashFlow ? curIndex : -1;
	}

	/**
	 * 已到达首行折叠标签
	 * 
	 * @param curIndex
	 */
	private void firstLineDeploy(int curIndex) { // 重新计算查询条件
		FilterContext filterContext = getFilterContextFromPageCache();
		QFilter filters = filterContext.getqFilter();
		deploy(filters, true, 2, curIndex, "");
	}

	/**
	 * 当前存在现行资料项目，继续看其上级科目
	 * 
	 * @param model
	 * @param curIndex
	 */
	private void callDeploy(IDataModel model, int curIndex, boolean isByAccount) {
		String itemName = ((String) model.getValue(ITEMNAME, curIndex)).trim(); // 含有科目编码的补充资料项目和科目
		String acctNum = itemName.split("_")[0];
		// 查询条件id集合
		String infoKey = (String) model.getValue(VOUCHERIDS, curIndex);
		Set<Long> ids = getCacheVoucherIds(infoKey);
		QFilter fid = new QFilter("id", "in", ids);
		if (isByAccount) {
			// 查看上级科目汇总
			Set<String> accNumbers = getSubAccNumber(acctNum);
			QFilter facctNum = new QFilter("entries.account.number", "in", accNumbers);
			deploy(fid.and(facctNum), false, 2, curIndex, "");
		}
		// 查看上级补充资料项目汇总
		else {
			QFilter facctNum = new QFilter("entries.suppcfitem.number", "=", acctNum);
			deploy(fid.and(facctNum), false, 1, curIndex, "");
		}
	}

	/**
	 * 取子级科目编码,包含它自己
	 * 
	 * @param acctNum
	 * @return
	 */
	private Set<String> getSubAccNumber(String acctNum) {
		Set<String> result = new HashSet<>();
		DataSet ds = getDataSetByNumber(acctNum);
		getLeafAccount(ds, result, "fnumber");
		return result;
	}

	/**
	 * 取消补充资料项目
	 * 
	 * @param model
	 * @param curIndex
	 * @return
	 */
	private boolean cancelSuppOp(IDataModel model, int curIndex) {
		String infoKey = (String) model.getValue(VOUCHERIDS, curIndex);
		Set<Long> voucherIds = getCacheVoucherIds(infoKey);
		QFilter qfilter;// 不包含序时簿的过滤条件

		if (curIndex == 0) {
			FilterContext filterContext = getFilterContextFromPageCache();
			qfilter = filterContext.getqFilter();
		} else {
			String type = (String) model.getValue(TYPE, curIndex);
			String item = null;
			String itemName = ((String) model.getValue(ITEMNAME, curIndex)).trim(); // 含有科目编码的补充资料项目和科目
			String acctNum = itemName.split("_")[0];
			QFilter fid = new QFilter("id", "in", voucherIds);
			QFilter facctNum = null;
			// An account row uses its superior column to restrict to its parent item; the default
			// group adds no item restriction here.
			if (type.equals(TYPE_ACC)) { // 按科目
				item = "entries.account.number";
				Set<String> acctNums = getSubAccNumber(acctNum);
				facctNum = new QFilter(item, "in", acctNums);
				String sup = (String) model.getValue(SUPERIOR, curIndex);
				if (StringUtils.isNotEmpty(sup) && !getDefsuppname().equals(sup)) { // 包含上级
					facctNum = facctNum.and(new QFilter("entries.suppcfitem.number", "=", sup));
				}
			} else if (type.equals(TYPE_CF)) { // 选中的行是补充资料行
				item = "entries.suppcfitem.number";
				facctNum = new QFilter(item, "in", acctNum);
				// 过滤条件中有科目,要考虑科目
				Set<String> subAccts = getAcctNum();
				if (!subAccts.isEmpty()) {
					QFilter facct = new QFilter("entries.account.number", "in", subAccts);
					facctNum = facctNum.and(facct);
				}
			}
			qfilter = fid.and(facctNum);

		}
		Set<String> bookIds = new HashSet<>();
		Set<Long> vouIds = new HashSet<>(16);
		List<Object[]> paramList = new ArrayList<>(16);
		List<Object[]> vchParams = new ArrayList<>(16);
		List<Object[]> entryParams = new ArrayList<>(16);
		Map<Long, List<Long>> dataMap = new HashMap<>(16);
		checkParam(qfilter);
		boolean hasAuditVchs = false;
		boolean hasCancel = false;
		long orgId = getFilterValue("org.id").longValue();
		long bookTypeId = getFilterValue("booktype.id").longValue();
		String opertion = "cancelSuppOp";
		Set<Long> lockIds = MutexRequireHelper.batchRequire("gl_voucher", voucherIds, opertion);
		// On a partial lock only the locks actually acquired are released before returning.
		if (voucherIds.size() != lockIds.size()) {
			MutexRequireHelper.batchRelease("gl_voucher", lockIds, opertion);
			getView().showTipNotification(ResManager.loadKDString("部分凭证被锁定，请稍后再试。", "MainDesignateEdit_31", "fi-gl-formplugin"));
			return false;
		}

		try {
			try (DataSet ds = VoucherQueryUtils.queryDataSet("id, period,billstatus, entries.id", qfilter.toArray(), null, -1)) {
				// 按凭证进行取消(大数据量优化)
				List<Long> entryIds = new ArrayList<>();
				long voucherId = 0L;
				for (Row r : ds) {
					// Vouchers whose cash flow may not be modified are skipped, and a tip is shown
					// afterwards.
					if (!GLUtil.isCurrentVoucherAllowModifyCF(orgId, bookTypeId, r.getLong("period"), r.getString("billstatus"))) {
						hasAuditVchs = true;
						continue;
					}
					// Entry ids are collected per voucher, and a new list starts whenever the
					// voucher id changes; a voucher's list is still filled after being put in the
					// map because the same list object is stored.
					if (voucherId != 0L && r.getLong("id").longValue() != voucherId) {
						entryIds = new ArrayList<>(10);
						if (dataMap.size() > DEFAULT_VOUCHERBATCH_SIZE) {
							CashFlowItemHelperNew.batchCalVoucherStatus(dataMap, "2", bookIds, paramList, vchParams, entryParams, vouIds);
							dataMap.clear();
							hasCancel = true;
						}
					}
					voucherId = r.getLong("id").longValue();
					dataMap.put(Long.valueOf(voucherId), entryIds);
					// An entry id of 0 is not added, so a voucher without a matching entry still
					// enters the map with an empty list.
					if (r.getLong("entries.id").longValue() != 0L) {
						entryIds.add(r.getLong("entries.id"));
					}
				}
				if (dataMap.size() > 0) {
					CashFlowItemHelperNew.batchCalVoucherStatus(dataMap, "2", bookIds, paramList, vchParams, entryParams, vouIds);
					hasCancel = true;
				}
				// Saves the parameters gathered by every batch together, after all batches have
				// been computed.
				CashFlowItemHelperNew.saveData(paramList, vchParams, entryParams, vouIds);
			}
		} finally {
			// Locks are released and balances are recalculated for the touched account books even
			// when the query or save throws.
			MutexRequireHelper.batchRelease("gl_voucher", lockIds, opertion);
			if (!bookIds.isEmpty()) {
				CashFlowItemHelper.calBal(bookIds);
			}
		}
		if (hasAuditVchs) {
			getView().showTipNotification(ResManager.loadKDString("已关闭“修改已审核凭证现金流量”参数。不可修改已审核和已过账凭证的补充资料。", "CashFlowDesignatePlugin_19", "fi-gl-formplugin"));
		}
		return hasCancel;
	}

	/**
	 * type:1,科目,type:2,为补充资料类型
	 */
	private void deploy(QFilter filter, boolean firstLine, int type, int curIndex, String superior) {
		String level = (String) getModel().getValue(LEVEL, curIndex);
		String newL = String.valueOf(Integer.parseInt(level) + 1);
		if (type == 1) {
			map = getSubAcct(filter, newL, superior); // 科目
			map = setSuperAccount(map);
		} else if (type == 2) { // 现金流量附表项目
			map = getAppendixItem(filter, newL, superior);
		}
		if (map == null || map.size() <= 0) {

		} else {
			IDataModel model = getModel();
			model.getDataEntity(true);
			DynamicObjectCollection col = model.getEntryEntity(ENTRYKEY);
			Map<Long, Set<Long>> infoKey2VoucherIds = getCache();
			long[] infoKey = batchGenGlobalIds(map.size());
			int keyIndex = 0;
			// With firstLine, every row after row 0 is removed together with its cache key before
			// the new rows are appended.
			if (firstLine) {
				int size = col.size();
				for (int i = size - 1; i > 0; --i) {
					infoKey2VoucherIds.remove(Long.valueOf(col.get(i).getString(VOUCHERIDS)));
					col.remove(i);
				}
				for (CashFlowDesignate cf : map.values()) {
					DynamicObject obj = col.addNew();
					String tabs = getTabs(cf.getLevel());
					obj.set(ITEMNAME, tabs + cf.getName());
					obj.set(AMOUNT, cf.getAmt());
					obj.set(TYPE, cf.getType());
					obj.set(LEVEL, cf.getLevel());
					infoKey2VoucherIds.put(Long.valueOf(infoKey[keyIndex]), cf.getVchIds());
					obj.set(VOUCHERIDS, Long.toString(infoKey[keyIndex]));
					obj.set(SUPERIOR, cf.getSuperior());
					++keyIndex;
				}
			} else {
				List<Integer> rvmRows = getRvmRows(model, curIndex);
				// Descendant rows are removed highest index first; ascending removal of [4, 5, 6]
				// would shift the rows still to be removed.
				rvmRows.sort(Comparator.reverseOrder());
				for (Iterator<Integer> iterator = rvmRows.iterator(); iterator.hasNext();) {
					int rvmRow = iterator.next().intValue();
					infoKey2VoucherIds.remove(Long.valueOf(col.get(rvmRow).getString(VOUCHERIDS)));
					col.remove(rvmRow);
				}
				int index = curIndex;
				for (CashFlowDesignate cf : map.values()) {
					DynamicObject obj = new DynamicObject((DynamicObjectType) model.getDataEntityType().getAllEntities().get(ENTRYKEY));
					// New rows are inserted directly after curIndex in map order, keeping children
					// contiguous as setRvmIndexes expects.
					col.add(++index, obj);
					String tabs = getTabs(cf.getLevel());
					obj.set(ITEMNAME, tabs + cf.getName());
					obj.set(AMOUNT, cf.getAmt());
					obj.set(TYPE, cf.getType());
					obj.set(LEVEL, cf.getLevel());
					// Each row gets a freshly generated key, and the page cache maps it to the
					// group's voucher ids.
					infoKey2VoucherIds.put(Long.valueOf(infoKey[keyIndex]), cf.getVchIds());
					obj.set(VOUCHERIDS, Long.toString(infoKey[keyIndex]));
					obj.set(SUPERIOR, cf.getSuperior());
					++keyIndex;
				}
			}
			putCache(infoKey2VoucherIds);
			// count is set to the number of direct child rows, which folding and the operation
			// column rely on.
			model.setValue(COUNT, Integer.valueOf(map.size()), curIndex);
			getView().updateView(ENTRYKEY);
		}
	}

	/**
	 * Always returns an empty string, so row names stay exactly "number_name" and the splits on
	 * "_" elsewhere read the number correctly.
	 */
	private String getTabs(String level) { // tips:参考现金流量的树形布局
		return "";
	}

	// 按照补充资料项目合计
	private Map<String, PresetCashFlowDesignate> getAppendixItem(QFilter filter, String newL, String superior) {
		Map<String, PresetCashFlowDesignate> map = new LinkedHashMap<>();
		String selField = selectFields + ", entries.suppcfitem.number, entries.suppcfitem.name";
		DataSet ds = VoucherQueryUtils.queryDataSet(selField, filter.toArray(), "entries.suppcfitem.number", -1);
		try {
			if (ds.hasNext()) {
				for (Row row : ds) {
					BigDecimal amt = getAppendixAmt(row);
					if (amt.signum() != 0) {
						buildSuppRow(amt, row, map, newL, superior);
					}
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return map;
	}

	/**
	 * 计算分录的补充资料金额
	 * 
	 * @param row
	 * @return
	 *
	 */
	private BigDecimal getAppendixAmt(Row row) {
		if (isBudgetAcct(row)) {
			return BigDecimal.ZERO;
		}
		BigDecimal amt = new BigDecimal("0");
		String mainStatus = row.getString("mainstatus");
		String suppStatus = row.getString("suppstatus");
		if (mainStatus.equals("0") || mainStatus.equals("1")) { // 主体状态为:无需处理、已指定主项目
			if (suppStatus.equals("1") || suppStatus.equals("3") || suppStatus.equals("2")) { // 补充资料状态为:未指定、手动指定、自动指定
				if (suppStatus.equals("3")) {
					if (row.getLong("entries.suppcfitem").longValue() != 0L) {
						amt = row.getBigDecimal("entries.suppcfamount");
					}
				} else if (!isPLAcct(row)) { // 非损益类
					amt = row.getBigDecimal("entries.creditlocal").subtract(row.getBigDecimal("entries.debitlocal"));
				}
			}
		} else { // 主体状态不为无需处理、已指定主项目
			// 非现金和有指定的
			if (!isCashAcct(row) && row.getLong("entries.maincfitem").longValue() != 0L) {
				boolean isPL = isPLAcct(row);
				boolean isDealactivity = isDealactivity(row);
				if (isPL && !isDealactivity) { // 损益类且非经营性损益
					amt = row.getBigDecimal("entries.debitlocal").subtract(row.getBigDecimal("entries.creditlocal"));
				} else if (!isPL && isDealactivity) { // 非损益类
					amt = row.getBigDecimal("entries.maincfamount");
					if ("o".equals(row.getString("entries.maincfitem.direction"))) {
						amt = amt.negate();
					}
				}
			}
		}
		return amt;
	}

	/**
	 * Returns null only when the query finds no rows; a non-empty result can still total zero. The
	 * loop time is logged.
	 */
	private BigDecimal getSumAmt(QFilter filter) {
		DataSet dataset = VoucherQueryUtils.queryDataSet(selectFields, filter.toArray(), null, -1);
		try {
			if (dataset.hasNext()) {
				BigDecimal sumAmt = new BigDecimal("0");
				long time = System.currentTimeMillis();
				for (Row row : dataset) {
					sumAmt = sumAmt.add(getAppendixAmt(row));
				}
				logger.info("for each cost : " + (System.currentTimeMillis() - time) + " ms");
				return sumAmt;
			}
			return null;
		} finally {
			if (dataset != null) {
				dataset.close();
			}
		}
	}

	/**
	 * Handles the item list closing: only the first selected item is designated, and nothing
	 * happens when the list was closed without a selection.
	 */
	public void closedCallBack(ClosedCallBackEvent evt) {
		String id = evt.getActionId();
		switch (id) {
			case SUPPCALLBACK: // 手动设置现金流量项目返回结果
				ListSelectedRowCollection col = (ListSelectedRowCollection) evt.getReturnData();
				if (col != null && col.size() > 0) { // 现金流量进行指定
					long itemId = Long.parseLong(col.get(0).getPrimaryKeyValue().toString());
					boolean result = designItemOp(itemId);
					if (result) {
						getView().showSuccessNotification(ResManager.loadKDString("“指定”成功。", "CashFlowDesignatePlugin_20", GLApp.instance.formpluginModule()));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Opens the cash flow item list for the book's org, showing only enabled leaf items of type 3
	 * that are not preset items; its close is routed to closedCallBack with SUPPCALLBACK.
	 */
	private void openSuppItemF7Page() {
		ListShowParameter bsp = ShowFormHelper.createShowListForm("gl_cashflowitem", false);
		CloseCallBack callBack = new CloseCallBack(this, SUPPCALLBACK);
		bsp.setCloseCallBack(callBack);
		FilterContext filterContext = getFilterContextFromPageCache();

		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", filterContext.getOrgId()); // 按组织
		QFilter filter = new QFilter("type", "=", "3");
		QFilter filter2 = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", false));

		QFilter enableFilter = new QFilter("enable", "=", "1");
		List<QFilter> qFilters = bsp.getListFilterParameter().getQFilters();
		qFilters.add(filter);
		qFilters.add(filter2);
		qFilters.add(enableFilter);
		qFilters.add(orgFilter);
		getView().showForm(bsp);
	}

	/**
	 * 是否经营性损益
	 * 
	 * @param row
	 * @return
	 */
	private boolean isDealactivity(Row row) {
		return row.getBoolean("entries.maincfitem.isdealactivity");
	}

	/**
	 * 是否损益类科目
	 * 
	 * @param row
	 * @return
	 */
	private boolean isPLAcct(Row row) {
		return !"0".equals(row.getString("entries.account.pltype"));
	}

	/**
	 * 是否现金类科目
	 * 
	 * @param row
	 * @return
	 */
	private boolean isCashAcct(Row row) {
		return row.getBoolean("entries.account.iscash") || row.getBoolean("entries.account.isbank") || row.getBoolean("entries.account.iscashequivalent");
	}

	/**
	 * 是否预算类科目
	 * 
	 * @param row
	 * @return
	 */
	private boolean isBudgetAcct(Row row) {
		return AccountType.isBudgetProp(row.getString("entries.account.accounttype.accounttype"));
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// 返回穿透标识
		String fieldName = evt.getFieldName();
		if (fieldName.equals(ITEMNAME)) {
			int index = evt.getRowIndex();
			String type = (String) getModel().getValue(TYPE, index);
			if (TYPE_ACC.equals(type)) {
				String infoKey = (String) getModel().getValue(VOUCHERIDS, index);
				Set<Long> ids = getCacheVoucherIds(infoKey);
				QFilter fid = new QFilter("id", "in", ids);
				hyperVoucher(fid);
			} else if (TYPE_CF.equals(type)) {
				String itemName = (String) getModel().getValue(ITEMNAME, index);
				String num = itemName.split("_")[0];
				String infoKey = (String) getModel().getValue(VOUCHERIDS, index);
				Set<Long> ids = getCacheVoucherIds(infoKey);
				if (getDefsuppname().equals(itemName)) {
					hyperCashFlowList("", ids, "supp");
				} else {
					hyperCashFlowList(num, ids, "supp");
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate eo = (FormOperate) args.getSource();
		String key = eo.getOperateKey();
		IDataModel model = getModel();
		int curIndex = getModel().getEntryCurrentRowIndex(ENTRYKEY);
		switch (key) {
			case bysubacct: // 按科目细分
				// Expanding row 0 by account resets the roll-up level to 1 and rebuilds every
				// child row from the full filter.
				if (curIndex == 0) {
					getPageCache().put(ACC_SHOW_LEVEL, "1");
					FilterContext filterContext = getFilterContextFromPageCache();
					QFilter filters = filterContext.getqFilter();
					deploy(filters, true, 1, curIndex, "");
					break;
				}
				String itemName = ((String) model.getValue(ITEMNAME, curIndex)).trim();
				String acctNum = itemName.split("_")[0];
				String itemType = ((String) model.getValue(TYPE, curIndex)).trim();

				QFilter fsupp = null;
				String superior = "";
				String supAcctNum;
				// An account row expands its own sub-accounts, kept within its parent item, or
				// within entries without an item when the parent is the default group.
				if (TYPE_ACC.equals(itemType)) { // 在同级科目细分
					String sup = (String) model.getValue(SUPERIOR, curIndex);
					supAcctNum = acctNum;
					fsupp = new QFilter("entries.account.number", "in", getSubAccNumber(acctNum));
					superior = (String) model.getValue(SUPERIOR, curIndex);
					if (StringUtils.isNotEmpty(sup)) { // 存在上级,过滤
						if (sup.equals(getDefsuppname())) {
							fsupp = fsupp.and(new QFilter("entries.suppcfitem", "=", 0));
						} else {
							fsupp = fsupp.and(new QFilter("entries.suppcfitem.number", "=", sup));
						}
					}
				} else { // 选中的行是补充资料项目
					int level = Integer.parseInt((String) model.getValue(LEVEL, curIndex));
					if (level > 2) {
						return;
					}
					if (itemName.equals(getDefsuppname())) {
						fsupp = new QFilter("entries.suppcfitem", "=", Integer.valueOf(0));
						superior = getDefsuppname();
					} else { // 其他分级,按照选择项目继续细分
						fsupp = new QFilter("entries.suppcfitem.number", "=", acctNum);
						superior = acctNum;
					}
					supAcctNum = getSupAccountNumber();
					if (supAcctNum != null) {
						fsupp = fsupp.and(new QFilter("entries.account.number", "in", getSubAccNumber(supAcctNum)));
					}
				}
				// The roll-up level is one below the selected account, so expanding a level-1
				// account shows its level-2 accounts.
				DataSet ds = getDataSetByNumber(supAcctNum);
				int level = 1;
				for (Row row : ds) {
					level = row.getInteger("flevel").intValue() + 1;
				}
				getPageCache().put(ACC_SHOW_LEVEL, String.valueOf(level));
				String infoKey = (String) model.getValue(VOUCHERIDS, curIndex);
				Set<Long> ids = getCacheVoucherIds(infoKey);
				QFilter fid = new QFilter("id", "in", ids);
				deploy(fid.and(fsupp), false, 1, curIndex, superior);
				break;
			case byappendixitem: // 按补充资料项目细分
				// Expanding by item is not allowed below an item row, since items do not nest.
				int cfIndex = getSuperCashFlowExcludeSelf(curIndex, model);
				if (cfIndex != -1) { // 有上级补充资料行，跳出。
					return;
				}
				if (curIndex == 0) { // 首行，没有上级
					firstLineDeploy(curIndex);
					break;
				}
				callDeploy(model, curIndex, true);
				break;
			case "cancel": // 折叠是将新展开的下几级科目删除
				if (curIndex == 0) {
					int count = model.getEntryRowCount(ENTRYKEY);
					// Folding row 0 deletes rows from the end toward row 1 so indexes still to be
					// deleted do not shift.
					for (int i = count - 1; i > 0; i--) {
						model.deleteEntryRow(ENTRYKEY, i);
					}
					model.setValue(COUNT, Integer.valueOf(0), 0);
				} else {
					foldCurrentRow(model, curIndex);
				}
				break;
			case "designitem": // 指定现金流量项目
				FilterContext filterContext = getFilterContextFromPageCache();
				AccountBookInfo book = filterContext.getBook();
				// Designation is blocked for a disabled book, an invalid period, or closed periods
				// when their cash flow may not be changed; otherwise a confirmation is shown and
				// its answer arrives in confirmCallBack.
				if ("0".equals(book.getEnable())) {
					getView().showTipNotification(ResManager.loadKDString("账簿已禁用，不能进行该操作。", "CashFlowDesignatePlugin_12", "fi-gl-formplugin"));
					return;
				}
				String checkMsg = checkPeriod(book);
				if (checkMsg != null) {
					getView().showTipNotification(checkMsg, Integer.valueOf(2000));
					return;
				}
				if (checkModifyHisCf()) {
					getView().showTipNotification(ResManager.loadKDString("所选期间包含已结账期间凭证，如需修改现金流量，请打开“修改结账期间现金流量”参数。", "MainDesignateEdit_8", "fi-gl-formplugin"), Integer.valueOf(2000));
					return;
				}
				showConfirmTip("designate", ResManager.loadKDString("此操作将会用选择的补充资料项目替换已选行的补充资料项目，是否继续？", "CashFlowDesignatePlugin_13", "fi-gl-formplugin"),
						ResManager.loadKDString("提示：“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证不允许修改现金流量项目。", "CashFlowDesignatePlugin_23", "fi-gl-formplugin"));
				break;
			case "cancelappendixitem": // 取消
				filterContext = getFilterContextFromPageCache();
				book = filterContext.getBook();
				if ("0".equals(book.getEnable())) {
					getView().showTipNotification(ResManager.loadKDString("账簿已禁用，不能进行该操作。", "CashFlowDesignatePlugin_12", "fi-gl-formplugin"));
					return;
				}
				if (checkModifyHisCf()) {
					getView().showTipNotification(ResManager.loadKDString("所选期间包含已结账期间凭证，如需修改现金流量，请打开“修改结账期间现金流量”参数。", "MainDesignateEdit_8", "fi-gl-formplugin"), Integer.valueOf(2000));
					return;
				}
				// The row index is saved because the cancel itself runs only after the user
				// confirms, in confirmCallBack.
				getPageCache().put("curindex", curIndex + "");
				showConfirmTip("cancelcf", ResManager.loadKDString("此操作将会取消已选行的补充资料项目，是否继续？", "CashFlowDesignatePlugin_22", "fi-gl-formplugin"),
						ResManager.loadKDString("提示：“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证不允许修改现金流量项目。", "CashFlowDesignatePlugin_23", "fi-gl-formplugin"));
				break;
			case "exportexcel":
				List<String> columnNames = new ArrayList<>(2);
				columnNames.add(ITEMNAME);
				columnNames.add(AMOUNT);
				exportEntry(columnNames);
				break;
			default:
				break;
		}
	}

	/**
	 * 导出Excel
	 * 
	 * @param columnNames
	 *            列名
	 */
	public OperationResult exportEntry(List<String> columnNames) {
		IDataModel model = getModel();
		int entryRowCount = getModel().getEntryRowCount(ENTRYKEY);
		if (entryRowCount == 0) {
			getView().showTipNotification(ResManager.loadKDString("没有需要导出的数据。", "CashFlowDesignatePlugin_15", "fi-gl-formplugin"), Integer.valueOf(2000));
			return null;
		}
		DynamicObjectCollection dynColl = model.getEntryEntity(ENTRYKEY);
		EntityType entryType = (EntityType) dynColl.getDynamicObjectType();

		List<KeyValue> captions = prepareCaptions(entryType, columnNames);
		ListExporter exporter = new ListExporter(ENTRYKEY, captions);
		int i = 1;
		List<Object> rowdata = new ArrayList<>();
		for (DynamicObject row : dynColl) {
			for (IDataEntityProperty prop : entryType.getFields().values()) {
				// Fields are taken in the entry type's field order, matching the captions built by
				// prepareCaptions.
				if (prop instanceof EntryProp || !columnNames.contains(prop.getName())) {
					continue;
				}

				Object val = row.get(prop);
				if (!kd.bos.dataentity.utils.StringUtils.isBlank(val)) {
					if (prop instanceof FlexProp) { // 辅助资料字段
						// Flex field values are shown as their non-blank aliases joined by "; ".
						List<Map<String, Object>> flexValues = (List) FlexValueFormatUtils.getListDisplayValue(row, (FlexProp) prop, ((FlexProp) prop).getBasePropertyKey());
						List<String> displayValues = new ArrayList<>();
						for (Map<String, Object> item : flexValues) {
							String alias = (String) item.get("alias");
							if (kd.bos.dataentity.utils.StringUtils.isNotBlank(alias)) {
								displayValues.add(alias);
							}
						}
						val = String.join("; ", displayValues);
					} else if (prop instanceof DecimalProp) { // 数字类型字段
						if (prop instanceof AmountProp) {
							if (val.getClass().isArray()) {
								// An amount value given as an array uses its first element, the
								// local-currency amount.
								if (((Object[]) val).length >= 2) { // 金额返回[金额本位币,税本位币]的数组
									val = ((Object[]) val)[0];
								}
							}
							// Amounts are formatted with the precision and sign of the model's
							// currency field.
							DynamicObject currency = (DynamicObject) model.getValue(KEY_CURRENCY);
							NumberPrecision number = new NumberPrecision(currency.getInt("amtprecision"), currency.getString("sign"), false, new BigDecimal(val.toString()));
							val = number;
						} else {
							NumberPrecision number = new NumberPrecision(((DecimalProp) prop).getScale(), (String) null, false, new BigDecimal(val.toString()));
							val = number.toString();
						}
						// Thousands separators are removed before the zero test, so a formatted
						// "0.00" becomes blank when the field is set not to show zeros.
						if (!((DecimalProp) prop).isZeroShow() && BigDecimal.ZERO.compareTo(new BigDecimal(val.toString().replace(",", ""))) == 0) { // 不显示零值
							val = null;
						}
					}
				}
				rowdata.add(val);
			}
			exporter.writeLine(rowdata, i++);
			rowdata.clear();
		}
		LocalDate now = LocalDate.now();
		String url = exporter.flush(model.getDataEntityType(), ResManager.loadKDString("导出补充资料指定分录数据_%1$s%2$s", "CashFlowDesignatePlugin_16", "fi-gl-formplugin", new Object[] { Integer.valueOf(now.getMonthValue()), Integer.valueOf(now.getDayOfMonth()) }));
		getView().download(UrlService.getAttachmentFullUrl(url));
		return null;
	}

	/**
	 * 准备标题
	 * 
	 * @param entryType
	 * 
	 * @param columnNames
	 *            列名
	 * @return
	 */
	private List<KeyValue> prepareCaptions(EntityType entryType, List<String> columnNames) {
		List<KeyValue> captions = new ArrayList<>(columnNames.size());
		for (IDataEntityProperty prop : entryType.getFields().values()) {
			if (prop instanceof EntryProp || !columnNames.contains(prop.getName())) {
				continue;
			}
			if (prop instanceof AmountProp) { // 金额类型
				captions.add(new KeyValue(prop.getName(), prop.getDisplayName().toString(), new Object[] { Integer.valueOf(1), Integer.valueOf(100), "right" }));
			} else {
				captions.add(new KeyValue(prop.getName(), new KeyValue(prop.getDisplayName().toString(), new ArrayList<>())));
			}
		}
		return captions;
	}

}
