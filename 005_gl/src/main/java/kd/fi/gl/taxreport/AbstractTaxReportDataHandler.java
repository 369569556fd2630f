/*
 * Combines the tax report amounts of several child organizations into one set of rows for a parent
 * organization, with subclasses supplying the sheets, expression lines and per-organization
 * amounts. When isReCaculateTotalRow is true, handle gives each parent-sheet master id a zeroed
 * pair of amounts. It then runs collectChildOrgBal for every child in parallel and folds each
 * child's rows into that shared map on the calling thread. Finally it converts the map with
 * transToMap and recomputes the configured total-row cells from the expression lines. Otherwise
 * the child rows are simply added position by position.
 */
package kd.fi.gl.taxreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.common.ManageItemCell;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.TaxReportFormHelper;
import kd.fi.gl.util.TaxReportParam;

public abstract class AbstractTaxReportDataHandler implements ITaxReportDataHandler {

	private static final String dbRowid = "dbrowid";
	private static final String ISTOTALROW = "istotalrow";
	private static final String FETCHRULE = "fetchrule";
	private static final String ITEMID = "itemid";
	private static final String SIGN = "sign";
	private static final String COLUMNKEY = "columnkey";
	private static final String MASTERID = "masterid";
	private static final String assetEntryKey = "assetentryentity";//资产负债表处理不同的列名和循环顺序
	private static final String equityEntryKey = "equityentryentity";
	private static Log log = LogFactory.getLog(AbstractTaxReportDataHandler.class);

	@Override
	public List<List<BigDecimal>> handle(TaxReportParam param) {
		if (isReCaculateTotalRow()) {
			// 获取主组织的科目体系
			DynamicObjectCollection parentBalSheet = getParentBalSheet(param);
			// 构建主组织科目映射
			Map<Long, Tuple<String, BigDecimal[]>> itemAndAmtMap = new HashMap<>(
					parentBalSheet.size());
			// A HashMap keeps no order, so this list records master ids in parent-sheet order for
			// transToMap.
			List<Long> rowAndItemMap = new ArrayList<>(parentBalSheet.size());
			buildParentOrgSheetMap(parentBalSheet, rowAndItemMap, itemAndAmtMap, param);
			// 汇总子组织科目金额
			Map<String, List<BigDecimal>> resultMap = groupChildOrgSheetAmount(param, itemAndAmtMap,
					rowAndItemMap);
			return handleMultOrgTotalRows(param, resultMap, parentBalSheet, param.getEntityType());
		} else {
			return sumChildOrgSheetAmount(param);
		}
	}

	/**
	 * Returning false sends handle to sumChildOrgSheetAmount, which skips the master-id mapping
	 * and the total-row recalculation.
	 */
	protected boolean isReCaculateTotalRow() {
		return true;
	}

	/**
	 * 获取要取数的科目体系
	 *
	 * @param param
	 * @return
	 */
	protected abstract DynamicObjectCollection getParentBalSheet(TaxReportParam param);

	/**
	 * 获取要取数的科目体系
	 *
	 * @param param
	 * @return
	 */
	protected abstract DynamicObjectCollection getChildBalSheet(Long comId, TaxReportParam param);

	/**
	 * 获取要取的项目&科目在子组织中，并按照对应的要求求和
	 *
	 * @param param
	 * @return
	 */
	protected abstract List<List<BigDecimal>> collectChildOrgBal(Long comId, TaxReportParam param);

	/**
	 * 根据不同的表单构建map，key：行 index
	 *
	 * @param parentBalSheet      主组织科目体系
	 * @param rowAndAmtMap        用来构建，行和数值的映射,key：item/pro id，init:0,0
	 * @param param
	 */
	private void buildParentOrgSheetMap(DynamicObjectCollection parentBalSheet,
										List<Long> rowAndItemMap, Map<Long, Tuple<String, BigDecimal[]>> rowAndAmtMap,
										TaxReportParam param) {

		for (DynamicObject row : parentBalSheet) {
			// The master id column depends on the entry type: assetmasterid, equitymasterid, or
			// projectmasterid for any other type.
			Long masterId = null;
			if (assetEntryKey.equals(param.getEntityType())) {
				masterId = row.getLong("assetmasterid");
			} else if (equityEntryKey.equals(param.getEntityType())) {
				masterId = row.getLong("equitymasterid");
			} else {
				masterId = row.getLong("projectmasterid");
			}
			String rowId = row.getString("dbrowid");
			// Each entry starts with the row's dbrowid and two zero amounts; a repeated master id
			// replaces the earlier tuple but is added to the list again.
			rowAndAmtMap.put(masterId, new Tuple<>(rowId, new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO}));
			rowAndItemMap.add(masterId);
		}
	}

	/**
	 * 获取单据组织的 expressline 行
	 *
	 * @param param
	 * @return
	 */
	protected abstract DynamicObjectCollection getSheetExps(TaxReportParam param);

	/**
	 * 处理子组织的科目数值，在这个方法中子表需要进行一次聚合
	 *
	 * @param rowAndAmtMap        行下的金额
	 * @param childBalSheet 子组织的科目体系
	 * @param resultList    子组织下的各科目对应的金额
	 * @param param
	 */
	protected abstract void handleSingleOrgRowAmt(Map<Long, Tuple<String, BigDecimal[]>> rowAndAmtMap,
												  DynamicObjectCollection childBalSheet, List<List<BigDecimal>> resultList, TaxReportParam param);

	// 将数据结构转为子组件需要的数据结构
	protected abstract Map<String, List<BigDecimal>> transToMap(
			Map<Long, Tuple<String, BigDecimal[]>> rowAndAmtMap, List<Long> rowAndItemMap,
            TaxReportParam param);

	/**
	 * 根据公式配置遍历总计行
	 *
	 * @param param
	 * @param resultList
	 * @param collection
	 * @param entityType
	 *
	 * @return
	 */
	private List<List<BigDecimal>> handleMultOrgTotalRows(TaxReportParam param,
														  Map<String, List<BigDecimal>> resultList, DynamicObjectCollection collection,
														  String entityType) {

		String type = param.getType();
		// 用单元格坐标来存储配置，由行key+","+列key构成
		Map<String, ManageItemCell> cellAndItemMap = new HashMap<>();
		// 用单元格坐标来存储配置，由行key+","+列key构成
		Map<String, List<String>> expKeyMap = new HashMap<>();
		// 获取配置的expressLine
		DynamicObjectCollection expCollection = getSheetExps(param);
		// 初始化所有要配置的cell
		buildCellMapping(expCollection, cellAndItemMap, expKeyMap);
		// 将对应的行与对应的科目项目做映射
		Map<Long, String> itemIdAndRowIndexMap = new HashMap<>();
		for (DynamicObject dyn : collection) {
			// The column range depends on the entry type: asset rows check columns 1 and 2, equity
			// rows check 3 and 4, and other rows check 1 to 4. For the income type, size becomes
			// 3, so an equity row (index 3, size 3) checks no column at all.
			int index = 1, size = 5;
			String balRowId;
			if (assetEntryKey.equals(entityType) || equityEntryKey.equals(entityType)) {
				balRowId = dyn.getString(dbRowid);
				index = assetEntryKey.equals(entityType) ? 1 : 3;
				size = assetEntryKey.equals(entityType) ? 3 : 5;
			} else {
				balRowId = dyn.getString(dbRowid);
			}
			// 利润表特殊处理，循环两个科目即可
			if ("income".equals(type)) {
				size = 3;
			}
			for (int i = index; i < size; i++) {
				String key = balRowId + "," + i;
				ManageItemCell cell = cellAndItemMap.get(key);
				// Only coordinates that buildCellMapping created as total-row cells exist, so any
				// other column is skipped.
				if (cell != null) {
					Long itemId = getItemId(type, dyn, i);
					cell.setItemId(itemId);
					// The item id is mapped back to its row so detail items can be located; if two
					// rows carry the same item id, the later row id wins.
					itemIdAndRowIndexMap.put(itemId, balRowId);
				}
			}
		}
		// 加载明细view的行和列索引，用来减少遍历查询时间
		loadDetailCellRowAndColIdx(cellAndItemMap, itemIdAndRowIndexMap);
		// Only the parent organization is passed, as a one-element set, together with the summed
		// rows and the cell configuration.
		TaxReportFormHelper.handleTotalRows(type, param.getEntityType(), Collections.singleton(param.getParentOrg()), param.getAccTableId(), resultList,
				expKeyMap, cellAndItemMap);
		// The row order follows the iteration order of the map that transToMap returned.
		return new ArrayList<>(resultList.values());
	}

	// 加载明细view的行和列索引，用来减少遍历查询时间
	private void loadDetailCellRowAndColIdx(Map<String, ManageItemCell> cellAndItemMap,
											Map<Long, String> itemIdAndRowIndexMap) {
		// Each detail item id of a total cell that belongs to some parent row becomes a coordinate
		// in the cell's own column; for example, item 42 on row r7 with column 2 gives r7,2. Ids
		// with no row are skipped.
		for (ManageItemCell cell : cellAndItemMap.values()) {
			Set<Long> detailItemIds = cell.getDetailItemIds();
			String colIndex = cell.getColIdx();
			for (Long detailItemId : detailItemIds) {
				String rowIndex = itemIdAndRowIndexMap.get(detailItemId);
				if (!StringUtils.isEmpty(rowIndex)) {
					cell.addDetailCell(rowIndex + "," + colIndex);
				}
			}
		}
	}

	/**
	 * The income type always reads project, whatever the column. The balancesheet type reads asset
	 * for columns 1 and 2 and equity for the others. Any other type yields 0.
	 */
	private static Long getItemId(String type, DynamicObject dyn, int colKey) {
		Long itemId = 0L;
		if ("income".equals(type)) {
			itemId = dyn.getLong("project");
		} else if ("balancesheet".equals(type)) {
			if (colKey >= 1 && colKey <= 2) {
				itemId = dyn.getLong("asset");
			} else {
				itemId = dyn.getLong("equity");
			}
		}
		return itemId;
	}

	// 初始化所有要配置的cell
	private void buildCellMapping(DynamicObjectCollection expCollection,
								  Map<String, ManageItemCell> cellAndItemMap, Map<String, List<String>> expKeyMap) {
		// A null collection leaves both maps empty.
		if (expCollection != null) {
			for (DynamicObject dyn : expCollection) {
				// Lines without a fetch rule, including the literal text null, take no part in any
				// cell.
				if (dyn.getString(FETCHRULE) == null
						|| "null".equals(dyn.getString(FETCHRULE))) {
					continue;
				}
				String key = dyn.getString("rowtag") + "," + dyn.getString(COLUMNKEY);
				Boolean isTotalRow = dyn.getBoolean(ISTOTALROW);
				String val = "";
				// A total-row line stores itemId,sign and registers its item as a detail of the
				// cell. Other lines store masterId,sign,fetchrule and create no cell.
				if (isTotalRow) {
					val = dyn.get(ITEMID) + "," + dyn.get(SIGN);
					ManageItemCell cell = cellAndItemMap.computeIfAbsent(key,
							p -> new ManageItemCell(dyn.getString("rowtag"), dyn.getString(COLUMNKEY)));
					cell.addDetailItemId(dyn.getLong(ITEMID));
				} else {
					val = dyn.getLong(MASTERID) + "," + dyn.getString(SIGN) + "," + dyn.getString(FETCHRULE);
				}
				// Lines for the same coordinate are appended in collection order.
				if (expKeyMap.containsKey(key)) {
					List<String> list = expKeyMap.get(key);
					list.add(val);
					expKeyMap.put(key, list);
				} else {
					List<String> expList = new ArrayList<>();
					expList.add(val);
					expKeyMap.put(key, expList);
				}
			}
		}
	}

	/**
	 * 根据子组织汇总科目余额
	 *
	 * @param param
	 */
	private Map<String, List<BigDecimal>> groupChildOrgSheetAmount(TaxReportParam param,
																   Map<Long, Tuple<String, BigDecimal[]>> itemAndAmtMap, List<Long> rowAndItemMap) {
		Map<Long,Future<List<List<BigDecimal>>>> futures = new HashMap<>(param.getChildOrgSet().size());
		for (Long childOrgId : param.getChildOrgSet()) {
			// Every child's task is submitted before any result is awaited. The tasks only collect
			// amounts; the shared itemAndAmtMap is changed afterwards, on this thread, one child
			// at a time.
			Future<List<List<BigDecimal>>> future = ThreadService.submit(new Callable<List<List<BigDecimal>>>() {
				public List<List<BigDecimal>> call() throws Exception{
					return collectChildOrgBal(childOrgId,param);
				}
			},TaskType.GL_TAX_REPORT_DATA_HANDLER);
			futures.put(childOrgId,future);
		}
		for(Map.Entry<Long,Future<List<List<BigDecimal>>>> entry : futures.entrySet()) {
			try {
				// Results are awaited in HashMap order, not submission order, and get blocks until
				// that child's task finishes.
				List<List<BigDecimal>> resultList = entry.getValue().get();
				Long childOrgId = entry.getKey();
				DynamicObjectCollection childBalSheet = getChildBalSheet(childOrgId, param);
				// A child with an empty sheet, or with a row count different from its sheet, is
				// logged and adds nothing to the totals.
				if (childBalSheet.isEmpty() || resultList.size() != childBalSheet.size()) {
					logInfo(String.format("org:%1$s,express_line:%2$s,project_line%3$s,sum failed.", childOrgId, resultList.size(), childBalSheet.size()));
				} else {
					handleSingleOrgRowAmt(itemAndAmtMap, childBalSheet, resultList, param);
				}
			}catch (Exception e){
				// Any failure in a task or while folding stops the whole run, and the remaining
				// futures are not awaited.
				throw new KDBizException(GLUtil.printError(e));
			}
		}
		return transToMap(itemAndAmtMap, rowAndItemMap, param);
	}

	/**
	 * 汇总 无映射情况下的处理
	 */
	private List<List<BigDecimal>> sumChildOrgSheetAmount(TaxReportParam param) {
		List<List<BigDecimal>> resultList = new ArrayList<>(1024);
		for (Long childOrgId : param.getChildOrgSet()) {
			List<List<BigDecimal>> childBal = collectChildOrgBal(childOrgId, param);
			if (childBal.isEmpty()) {
				continue;
			}
			if (resultList.isEmpty()) {
				// The first non-empty child list becomes the result itself, and later children are
				// added into it in place.
				resultList = childBal;
			} else if(childBal.size() != resultList.size()){
				logInfo(String.format("org:%1$s,express_line:%2$s，is diff with resultset line %3$s,sum failed.", childOrgId, childBal.size(), resultList.size()));
			}else {
				commonSumEachRow(resultList, childBal);
			}
		}
		return resultList;
	}

	private void commonSumEachRow(List<List<BigDecimal>> resultList,
								  List<List<BigDecimal>> childBal) {
		// 汇总每行的结果,
		for (int i = 0; i < childBal.size(); i++) {
			List<BigDecimal> childRow = childBal.get(i);
			List<BigDecimal> resultRow = resultList.get(i);
			for (int j = 0; j < resultRow.size(); j++) {
				// Adds cell by cell, so [1,2] plus [3,4] gives [4,6]. Each child row must be at
				// least as long as its result row.
				resultRow.set(j, resultRow.get(j).add(childRow.get(j)));
			}
		}
	}

	private void logInfo(String msg) {
		log.error(msg);
	}

}
