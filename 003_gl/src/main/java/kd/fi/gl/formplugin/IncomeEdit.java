/*
 * Form plugin for a report-layout bill whose entry rows each pair a report item with two formula
 * cells, currentperiod and yearcount. It serves three report types chosen by the "type" custom
 * parameter: income, taxshow and cashflow. On new data it reloads the saved rows and formula
 * records for the given org, book type and account table, or seeds default rows, and for an empty
 * income layout it presets total-row formulas. The page cache carries state between handlers:
 * "rowid&1" and "rowid&2" hold each cell's formula record as JSON, "rowid&currentperiod" and
 * "rowid&yearcount" hold Base64 item-id sets of total-row cells, and preTotalRowCell remembers the
 * last highlighted cell. Editing a cell opens a modal formula editor whose close callback rewrites
 * the cell text and cache, and clicking a total row of an income layout highlights the rows it
 * sums. Saving replaces the stored layout and then rewrites the cached formula records of the
 * current rows inside one transaction.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.TaxReportFetchrule;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.ManageItemUtils;
import kd.fi.gl.util.ReportClearUtil;
import kd.fi.gl.util.TaxReportFormHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Registered as ClickListener for the two formula text-edit buttons and the save and add controls,
 * and as RowClickEventListener for entry-row clicks; toolbar items arrive through itemClick.
 */
public class IncomeEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener {

	/**
	 * Field of a formula record telling which cell it belongs to: 1 for currentperiod and 2 for
	 * yearcount, matching the cache keys "rowid&1" and "rowid&2".
	 */
	private static final String COLUMNKEY = "columnkey";
	/**
	 * Page cache key whose value is the cell key (rowid&field) of the last highlighted total-row
	 * cell, so the next click can reset those cells.
	 */
	private static final String PRETOTALROWCELL = "preTotalRowCell";
	private static final String RPTITEM = "rptitem";
	private static final String ISTOTALROW = "istotalrow";
	private static final String ORG = "org";
	private static final String orgView = "orgview";
	private static final String bookType = "booktype";
	private static final String accTable = "accounttable";
	private static final String save = "save";
	private static final String type = "type";
	private static final String label = "labelap";
	private static final String add = "add";
	private static final String delete = "delete";
	private static final String entryKey = "entryentity";
	private static final String index = "index";
	private static final String seq = "seq";
	private static final String balrowId = "balrowid";
	private static final String rowid = "rowid";
	/**
	 * rowid is the entry field holding each row's UUID; dbrowid is only the alias given to
	 * entryentity.rowid in the load query of afterCreateNewData and is read back by batchSetValue.
	 */
	private static final String dbRowid = "dbrowid";
	/**
	 * Field of a formula record holding the rowid of the entry row it belongs to; loaded records
	 * are matched to rows where dbrowid equals rowtag.
	 */
	private static final String rowtag = "rowtag";
	private static final String project = "project";
	private static final String currentPeriod = "currentperiod";
	private static final String yearCount = "yearcount";
	private static final String expressionFormId = "gl_incomeexpression";
	/**
	 * White is written over the cells of the previously highlighted total row; focusColor marks
	 * the cells of the clicked one.
	 */
	private static final String commonColor = "#ffffff";
	private static final String focusColor = "#FEF3D1";

	// 本期取数规则与本年累计取数规则的对应关系
	private static final List<Pair<String, String>> lstPair = new ArrayList<>();
	static {
		// closedCallBack looks up a fetch rule by left value and takes the right side of the first
		// match, e.g. "3" becomes "5" and "X" becomes "2"; a rule with no pair becomes an empty
		// string.
		lstPair.add(Pair.of("1", "2"));
		lstPair.add(Pair.of("2", "1"));
		lstPair.add(Pair.of("X", "2"));

		lstPair.add(Pair.of("3", "5"));
		lstPair.add(Pair.of("5", "3"));
		lstPair.add(Pair.of("4", "6"));
		lstPair.add(Pair.of("6", "4"));

		lstPair.add(Pair.of("7", "9"));
		lstPair.add(Pair.of("9", "7"));
		lstPair.add(Pair.of("8", "0"));
		lstPair.add(Pair.of("0", "8"));

		lstPair.add(Pair.of("A", "5"));
		lstPair.add(Pair.of("B", "5"));
		lstPair.add(Pair.of("C", "5"));
		lstPair.add(Pair.of("D", "5"));
		lstPair.add(Pair.of("Y", "5"));
		lstPair.add(Pair.of("Z", "5"));
	}

	// 现金流量表中不允许编辑公式的合计行行号
	private static final Set<Integer> set = new HashSet<>();

	static {
		// Compared in click with the focused row index plus one, so these are 1-based row
		// positions, e.g. focus row 9 checks 10; only cashflow layouts are checked.
		set.add(1);
		set.add(5);
		set.add(10);
		set.add(11);
		set.add(12);
		set.add(18);
		set.add(23);
		set.add(24);
		set.add(25);
		set.add(29);
		set.add(33);
		set.add(34);
		set.add(36);
		set.add(38);
		set.add(39);
		set.add(40);
		set.add(58);
		set.add(62);
	}

	/**
	 * Wires the button clicks of the two formula text edits and the save and add controls to
	 * click, row clicks to entryRowClick and toolbar items to itemClick; for taxshow it turns off
	 * the entry grid's operate icons through a metadata update.
	 */
	@Override
	public void initialize() {
		// 父类初始化
		super.initialize();

		// 绑定按钮点击事件
		TextEdit currentperiod = this.getControl(currentPeriod);
		currentperiod.addButtonClickListener(this);

		TextEdit yearcount = this.getControl(yearCount);
		yearcount.addButtonClickListener(this);

		EntryGrid entryGrid = this.getControl(entryKey);
		entryGrid.addRowClickListener(this);

		addItemClickListeners("toolbarap", "advcontoolbarap");
		addClickListeners(new String[]{save, add});

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String type = (String) formShowParameter.getCustomParam("type");
		if ("taxshow".equals(type)) {
			Map<String, Object> operateIconMap = new HashMap<>(1);
			operateIconMap.put("hasOperateIcon", false);
			this.getView().updateControlMetadata(entryKey, operateIconMap);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 报表项目F7过滤
		BasedataEdit equityEdit = getControl(project);
		// The report item picker is filtered by the org and report type current when the picker
		// opens, so a later org change takes effect on the next open.
		equityEdit.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			String taxType = (String) formShowParameter.getCustomParam("type");
			Long orgId = (Long) this.getModel().getValue("org_id");
			TaxReportFormHelper.filterTaxProject(orgId,param,taxType);
		});
	}

	// 属性改变事件
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		// 按属性变化清除公式缓存
		new ReportClearUtil(getModel().getDataEntityType().getName()).expressionCacheClear(args, this, "rowid");
		// 如果不是利润表则返回
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String rptType = (String) formShowParameter.getCustomParam("type");
		if(!"income".equals(rptType)){
			return;
		}
		Object oldVal, newVal;
		// Only the first ChangeData in the set is read, and the target row is the entry's current
		// row index.
		ChangeData data = args.getChangeSet()[0];
		oldVal = data.getOldValue();
		newVal = data.getNewValue();

		int rowIdx = this.getModel().getEntryCurrentRowIndex(entryKey);
		String rowId = (String) this.getModel().getValue(rowid, rowIdx);
		switch (args.getProperty().getName()) {
			case project:
				updatePeriodExpressionInfo(oldVal, newVal, rowIdx, rowId);
				break;
			default:
				break;
		}
	}

	// 对表达式进行更新
	private void updatePeriodExpressionInfo(Object oldVal, Object newVal, int rowIdx, String rowId) {
		// Clears both formula cells of the row when the item is removed or when the old or new
		// item is a total row. Each cell is replaced in the cache by a formula record with no
		// entry rows, which saveExpre turns into a delete without a new save, and the cached item
		// ids of both cells are dropped so the next highlight looks them up again. Example:
		// changing a row from a detail item to a total row empties currentperiod and yearcount and
		// caches two empty records with istotalrow true.
		DynamicObject oldItem = (DynamicObject) oldVal;
		DynamicObject newItem = (DynamicObject) newVal;
		// 不管是oldVal还是newVal为true都要把两个字段值都清空，因为期间的值就没法计算了
		Boolean isChanged = Boolean.FALSE;
		if (newItem == null) {
			isChanged = Boolean.TRUE;
		} else {
			Boolean oldTotalRow = oldItem == null ? Boolean.FALSE : oldItem.getBoolean(ISTOTALROW);
			Boolean newTotalRow = newItem.getBoolean(ISTOTALROW);
			// True when either item is a total row, as a total row's formula sums the items of
			// the total it shows; a change between two detail items keeps the existing formulas.
			if (oldTotalRow || newTotalRow) {
				isChanged = Boolean.TRUE;
			}
		}
		if (isChanged) {
			Long orgId = (Long) this.getModel().getValue(ORG + "_id");
			Long acctTableId = (Long) this.getModel().getValue(accTable + "_id");
			Boolean isTotalRow = newItem == null ? Boolean.FALSE : newItem.getBoolean(ISTOTALROW);
			this.getModel().setValue(currentPeriod, null, rowIdx);
			DynamicObject nullExpObj = newNullExpDyn(orgId, acctTableId, rowId, 1, isTotalRow);
			this.getPageCache().put(rowId + "&" + 1, GlFormUtil.toDynamicObjectJson(nullExpObj));
			// 合计行的公式变更，则清除缓存的明细项数据
			removeTotalRowDetailItemId(rowId, currentPeriod);

			this.getModel().setValue(yearCount, null, rowIdx);
			nullExpObj = newNullExpDyn(orgId, acctTableId, rowId, 2, isTotalRow);
			this.getPageCache().put(rowId + "&" + 2, GlFormUtil.toDynamicObjectJson(nullExpObj));
			removeTotalRowDetailItemId(rowId, yearCount);
		}
	}

	/**
	 * Builds the layout from custom parameters; a blank type defaults to income and is also kept
	 * in the page cache under "type" for click and batchSetValue. orgId, orgViewId, bookTypeId and
	 * accTableId are required in that order, and the first missing one shows a tip and stops,
	 * leaving the entry empty.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();

		String typeValue = (String) formShowParameter.getCustomParam(type);
		if (StringUtils.isBlank(typeValue)) {
			typeValue = "income";
		}
		IDataModel model = this.getModel();
		model.setValue(type, typeValue);
		this.getPageCache().put(type, typeValue);
		Label labelCotrol = this.getView().getControl(label);
		String labelName = ResManager.loadKDString("利润表", "IncomeEdit_0", "fi-gl-formplugin", new Object[0]);
		if (typeValue.equals("taxshow")) {
			labelName = ResManager.loadKDString("企业纳税表", "IncomeEdit_1", "fi-gl-formplugin", new Object[0]);
		} else if (typeValue.equals("cashflow")) {
			labelName = ResManager.loadKDString("现金流量表", "IncomeEdit_2", "fi-gl-formplugin", new Object[0]);
		}
		labelCotrol.setText(labelName);
		Long orgId = 0L;
		if (formShowParameter.getCustomParam("orgId") == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("核算组织不能为空。", "IncomeEdit_3", "fi-gl-formplugin", new Object[0]),
					Integer.valueOf(5000));
			return;
		} else {
			orgId = Long.valueOf(formShowParameter.getCustomParam("orgId").toString());
		}
		model.setValue(ORG, orgId);

		Long orgViewId = 0L;
		if (formShowParameter.getCustomParam("orgViewId") == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("组织视图不能为空。", "IncomeEdit_4", "fi-gl-formplugin", new Object[0]),
					Integer.valueOf(5000));
			return;
		} else {
			orgViewId = Long.valueOf(formShowParameter.getCustomParam("orgViewId").toString());
		}
		model.setValue(orgView, orgViewId);

		Long bookTypeId = 0L;
		if (formShowParameter.getCustomParam("bookTypeId") == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("账簿类型不能为空。", "IncomeEdit_5", "fi-gl-formplugin", new Object[0]),
					Integer.valueOf(5000));
			return;
		} else {
			bookTypeId = Long.valueOf(formShowParameter.getCustomParam("bookTypeId").toString());
		}
		model.setValue(bookType, bookTypeId);

		Long accTableId = 0L;
		if (formShowParameter.getCustomParam("accTableId") == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("科目表不能为空。", "IncomeEdit_6", "fi-gl-formplugin", new Object[0]),
					Integer.valueOf(5000));
			return;
		} else {
			accTableId = Long.valueOf(formShowParameter.getCustomParam("accTableId").toString());
		}
		model.setValue(accTable, accTableId);

		// Saved layout rows for this org, account table, book type and type, ordered by seq;
		// formula records are loaded only when at least one saved row exists, so a fresh layout
		// gets none.
		String selectFields = "entryentity.project project, entryentity.balrowid balrowid, entryentity.seq seq, entryentity.project.istotalrow projecttype,entryentity.rowid dbrowid";
		QFilter orgFilter = new QFilter(ORG, QCP.equals, orgId);
		QFilter accTableFilter = new QFilter(accTable, QCP.equals, accTableId);
		QFilter bookTypeFilter = new QFilter(bookType, QCP.equals, bookTypeId);
		QFilter typeFilter = new QFilter(type, QCP.equals, typeValue);
		QFilter[] filters = new QFilter[] {orgFilter, accTableFilter, bookTypeFilter, typeFilter};
		String formId = this.getView().getFormShowParameter().getFormId();
		DynamicObjectCollection collection =
				QueryServiceHelper.query(formId, selectFields, filters, "entryentity.seq asc");
		DynamicObject[] expCollection = null;
		if (collection != null && collection.size() > 0) {
			orgFilter = new QFilter(ORG, QCP.equals, orgId);
			filters = new QFilter[] {orgFilter, accTableFilter, bookTypeFilter, typeFilter};
			String expSelectField =
					"org,booktype,accounttable,balrowid, columnkey,rowtag, entryentity.project, entryentity.sign, entryentity.fetchrule, entryentity.rptitem, istotalrow,type";
			expCollection = BusinessDataServiceHelper.load(expressionFormId, expSelectField,
					filters);
		}

		// With no saved rows batchSetValue seeds default rows first, and presetTotalExpression
		// then acts on them only for income layouts.
		batchSetValue(collection, expCollection);
		if ("income".equals(typeValue)) {
			presetTotalExpression(orgId, bookTypeId, accTableId, collection);
		}
	}

	/**
	 * 预置合计项目列表及其公式
	 */
	private void presetTotalExpression(Long orgId, Long bookTypeId, Long accTableId, DynamicObjectCollection collection) {
		// 数据库中是否存在数据 如果存在数据则直接退出
		if (null != collection && !collection.isEmpty()) {
			// Presets apply only to a layout that has no saved rows; once any row is stored, the
			// stored formulas are used instead.
			return;
		}
		// 获取预设的合计项目公式
		Map<Long, List<String>> totalRowExpMap = ManageItemUtils.getIncomePresetExpressions();
		// 获取单据体中的项目
		DynamicObjectCollection entryCollection = this.getModel().getEntryEntity(entryKey);
		// Preset formulas map a report item id to strings of the form id,sign; item names from the
		// report items of the income unit only feed the display text.
		DynamicObjectType expressionType =
				EntityMetadataCache.getDataEntityType(expressionFormId);
		// 获取项目id与项目名称映射关系
		Map<Object, DynamicObject> itemIdAndNameMap = BusinessDataServiceHelper.loadFromCache("gl_manage_rptitem",
				new QFilter[]{new QFilter("rptunit", QCP.equals, "gl_showincome")});
		// idx follows the entry row index so the display text lands on the same row whose rowid
		// keys the cached record.
		int idx = 0;
		for (DynamicObject entry : entryCollection) {
			String rowId = entry.getString(rowid);
			Long projectId = entry.getLong("project_id");
			// 每一行都对本年和累计金额都需要获取到
			batchLoadExpObjsToCache(orgId, bookTypeId, accTableId, totalRowExpMap, itemIdAndNameMap, expressionType,
					projectId, rowId, 1, 2, idx);
			idx++;
		}

	}

	/**
	 * 生成公式对象并缓存
	 */
	private void batchLoadExpObjsToCache(Long orgId, Long bookTypeId, Long accTableId, Map<Long, List<String>> totalRowExpMap, Map<Object, DynamicObject> itemIdAndNameMap, DynamicObjectType expressionType, Long assetId, String rowId, int startCol, int endCol, int idx) {
		// Rows whose item has no preset formula are left untouched; otherwise one record is built
		// and cached per column from startCol to endCol, here 1 and 2, under rowid&1 and rowid&2.
		List<String> expressions = totalRowExpMap.get(assetId);
		if (null == expressions || expressions.isEmpty()) {
			return;
		}
		// 每一行都对本年和累计金额都需要获取到
		for (int colKey = startCol; colKey <= endCol; colKey++) {
			DynamicObject expObject = createExpObject(orgId, bookTypeId, accTableId, expressionType, rowId, colKey,
					expressions, itemIdAndNameMap,idx);
			this.getPageCache().put(rowId + "&" + colKey, GlFormUtil.toDynamicObjectJson(expObject));
		}
	}

	/**
	 * 生成公式对象
	 */
	private DynamicObject createExpObject(Long orgId, Long bookTypeId, Long accTableId,
										  DynamicObjectType expressionType, String rowId,
										  Integer colKey, List<String> expressions,
										  Map<Object, DynamicObject> itemIdAndNameMap,
										  int idx) {
		// Builds an unsaved total-row formula record and, as side effects, writes its display text
		// into row idx and caches the used item ids under rowid&field. Each preset string must
		// split on commas into exactly two parts, item id then sign; other shapes are skipped and
		// a non-numeric id throws NumberFormatException. Ids are recorded even when the item is
		// missing from the name map, but only found items add to the text. colKey 1 writes
		// currentperiod, 2 writes yearcount; any other value writes no text and caches under
		// "rowid&".
		DynamicObject expObject = new DynamicObject(expressionType);
		expObject.set(ORG, orgId);
		expObject.set(bookType + "_id", bookTypeId);
		expObject.set(accTable + "_id", accTableId);
		expObject.set(type, "income");
		expObject.set(rowtag, rowId);
		expObject.set(COLUMNKEY, colKey);
		// 标记为合计行
		expObject.set(ISTOTALROW, Boolean.TRUE);
		DynamicObjectCollection entries = expObject.getDynamicObjectCollection(entryKey);
		String cellExpression = "";
		Set<Long> itemIds = new HashSet<>(expressions.size());
		for (String expression : expressions) {
			DynamicObject expEntryObject = new DynamicObject(entries.getDynamicObjectType());
			String[] split = expression.split(",");
			if (split.length != 2) {
				continue;
			}
			Long itemId = Long.valueOf(split[0]);
			itemIds.add(itemId);
			String sign = split[1];
			expEntryObject.set("rptitem_id", itemId);
			expEntryObject.set("sign", sign);
			entries.add(expEntryObject);
			DynamicObject item = itemIdAndNameMap.get(itemId);
			if (null != item) {
				cellExpression =
						TaxReportFormHelper.parseExpTotalRow(cellExpression, item.getString("name"), sign);
			}
		}
		// 设置页面数据值
		String itemFieldName = "";
		if (colKey.equals(1)) {
			itemFieldName = currentPeriod;
		} else if (colKey.equals(2)) {
			itemFieldName = yearCount;
		}
		if (!StringUtils.isEmpty(itemFieldName)) {
			this.getModel().setValue(itemFieldName, cellExpression, idx);
		}
		// 单元格中使用的项目缓存起来，用于控制是否高亮显示
		cacheTotalRowDetailItemIds(rowId, itemFieldName, itemIds);
		return expObject;
	}

	/**
	 * Each added row gets a fresh UUID as rowid; this id keys the row's page cache entries and
	 * becomes the rowtag of its formula records, so it must stay unique and unchanged for the
	 * row's life.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs args) {
		RowDataEntity currentRow = args.getRowDataEntities()[0];
		IDataModel model = this.getModel();
		int curIndex = currentRow.getRowIndex();

		// 为新增行生成行唯一标识
		model.setValue("rowid", this.getRowId(), curIndex);
	}

	/**
	 * Drops the row's two cached formula records so saveExpre no longer finds them; only the first
	 * of the deleted row indexes is read.
	 */
	public void beforeDeleteRow(BeforeDeleteRowEventArgs args) {
		int rowIndex = args.getRowIndexs()[0];
		String rowId = (String) getModel().getValue(rowid, rowIndex);
		this.getPageCache().remove(getCellKey(rowId, "1"));
		this.getPageCache().remove(getCellKey(rowId, "2"));
	}

	/**
	 * UUID text contains no "&", so keys built as rowid&field split back into exactly two parts.
	 */
	private String getRowId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Highlighting runs only for income layouts; row clicks in taxshow and cashflow layouts do
	 * nothing more here.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String taxType = (String) formShowParameter.getCustomParam("type");
		if ("income".equals(taxType)) {
			int rowIdx = evt.getRow();
			setCellBGColor(rowIdx);
		}
	}

	/**
	 * 设置合计行的前一个合计行的所有项目对应列的背景色
	 * 以及当前被点击合计行里面的所有项目对应的单元格背景色
	 *
	 * @param rowIdx 当前被点击的合计行
	 */
	private void setCellBGColor(int rowIdx) {
		// The focused field decides the column: currentperiod is 1, yearcount is 2, and any other
		// field leaves 0. Previous highlights are reset before new ones are added and the styles
		// go to the grid in one call, so clicking a non-total row only clears the old highlight.
		EntryGrid entryGrid = getControl(entryKey);
		String key = entryGrid.getEntryState().getFocusField();
		int colIdx = 0;
		// 确定是哪一列
		if (currentPeriod.equals(key)) {
			colIdx = 1;
		} else if (yearCount.equals(key)) {
			colIdx = 2;
		}
		DynamicObject item = (DynamicObject) this.getModel().getValue(project, rowIdx);
		String rowId = (String) this.getModel().getValue(rowid, rowIdx);
		Boolean isTotalRow = item == null ? Boolean.FALSE : item.getBoolean(ISTOTALROW);
		List<CellStyle> cellStyles = new ArrayList<>();
		// 设置上一次设置背景色的合计行单元格的背景色为无
		setPreTotalRowCellColor(cellStyles);
		// 设置当前合计行的单元格背景色
		if (isTotalRow) {
			setTotalRowCellColor(rowId, key, colIdx, cellStyles);
		}
		if (!cellStyles.isEmpty()) {
			entryGrid.setCellStyle(cellStyles);
		}
	}

	/**
	 * 设置当前被点击的合计行某一列的所有项目的单元格背景色
	 *
	 * @param rowId    当前合计行的唯一id
	 * @param key      当前列的id
	 * @param colIdx   当前列的列号
	 * @param cellStyles 当前背景单元格样式列表
	 */
	private void setTotalRowCellColor(String rowId, String key, int colIdx, List<CellStyle> cellStyles) {
		//先获取该合计项对应前面的在前面所有合计项对应的明细项
		String cell = getCellKey(rowId, key);
		// Key format is "<rowid>&<field key>", e.g. "<rowid>&currentperiod";
		// setPreTotalRowCellColor splits on "&" to recover the field key.
		Set<Long> itemIds = getTotalRowItems(rowId, colIdx, cell);
		// 设置包含明细项的单元格背景色
		addCellStyle(key, itemIds, cellStyles, focusColor);
		// 将当前单元格标记为“前一个合计行”单元格
		this.getPageCache().put(PRETOTALROWCELL, cell);
	}

	/**
	 * Scans every entry row and styles the key column of each row whose project id is in the set,
	 * e.g. ids {5, 8} with rows holding 8, 3 and 5 styles rows 0 and 2.
	 */
	private void addCellStyle(String key, Set<Long> preItemIds, List<CellStyle> cellStyles,String color) {
		int rowCount = this.getModel().getEntryRowCount(entryKey);
		for (int i = 0; i < rowCount; i++) {
			Long itemId = (Long) this.getModel().getValue(project + "_id", i);
			if (preItemIds.contains(itemId)) {
				addRowCellStyle(i, key, color, cellStyles);
			}
		}
	}

	/**
	 * 从缓存或者查询表达式获取当前合计行的单元格中包含的项目
	 *
	 * @param rowId  当前的合计行id
	 * @param colIdx 当前列的列号
	 * @param cell   当前的合计行和列号的唯一键值，格式为   合计行id&列投影
	 * @return 当前合计项中的所有项目id
	 */
	private Set<Long> getTotalRowItems(String rowId, int colIdx, String cell) {
		// 先从缓存中获取当前合计行的当前列用到的合计项目列表
		Set<Long> itemIds = loadDetailItemIdsFromCache(cell);
		// 如果不存在就重新查找一次
		if (null == itemIds || itemIds.isEmpty()) {
			// 查询表达式，获取当前列对应的合计行中的所有合计项的id
			itemIds = queryTotalRowItems(rowId, colIdx);
			// An empty cached set counts as a miss, so a total row with no items queries the store
			// on every click; the query result, even when empty, is cached under the cell key.
			cacheTotalRowDetailItemIds(cell, itemIds);
		}
		return itemIds;
	}

	/**
	 * 设置之前已经设置过的合计项轮廓 设置为无
	 *
	 * @param cellStyles 当前背景单元格样式列表
	 */
	private void setPreTotalRowCellColor(List<CellStyle> cellStyles) {
		// preCell holds a key such as rowid&yearcount; its cached item set is recoloured white in
		// the field after the "&". The marker is removed even when nothing could be reset, so an
		// old highlight is undone only once.
		String preCell = this.getPageCache().get(PRETOTALROWCELL);
		String preItemString = this.getPageCache().get(preCell);
		if (!StringUtils.isEmpty(preCell) && !StringUtils.isEmpty(preItemString)) {
			// 先把之前合计行的单元格颜色去除
			Set<Long> preItemIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(preItemString);
			String[] split = preCell.split("&");
			if (null != preItemIds && split.length == 2) {
				String preKey = split[1];
				// 使用白色覆盖原来的颜色
				addCellStyle(preKey, preItemIds, cellStyles, commonColor);
			}
		}
		this.getPageCache().remove(PRETOTALROWCELL);
	}

	/**
	 * 查询表达式，获取当前列对应的合计行中的所有合计项的id
	 *
	 * @param rowId  合计行id
	 * @param colIdx 当前列id
	 * @return 合计项id列表
	 */
	private Set<Long> queryTotalRowItems(String rowId, int colIdx) {
		// Reads the rptitem id of each entry of the stored formula records for this org, book
		// type, account table, row and column, so edits not yet saved are not seen; the column
		// number is compared as text, e.g. 2 becomes "2". The DataSet is closed by
		// try-with-resources.
		QFilter orgFilter = new QFilter(ORG, QCP.equals, this.getModel().getValue(ORG + "_id"));
		QFilter bookTypeFilter =
				new QFilter(bookType, QCP.equals, this.getModel().getValue(bookType + "_id"));
		QFilter accTableFilter = new QFilter(accTable, QCP.equals,
				this.getModel().getValue(accTable + "_id"));
		QFilter rowTagFilter = new QFilter(rowtag, QCP.equals, rowId);
		QFilter columnKeyFilter = new QFilter("columnKey", QCP.equals, colIdx+"");
		QFilter[] filters = new QFilter[]{orgFilter, bookTypeFilter, accTableFilter, rowTagFilter, columnKeyFilter};
		String selectFields = "entryentity.rptitem rptitem";
		Set<Long> rptItems = new HashSet<>();
		try (DataSet dSet = QueryServiceHelper.queryDataSet(
				this.getClass().getName() + "queryTotalRowItems",
				expressionFormId, selectFields, filters, null)) {
			while (dSet.hasNext()) {
				Row row = dSet.next();
				rptItems.add(row.getLong(RPTITEM));
			}
		}
		return rptItems;
	}

	/**
	 * 设置某一行，某一列对应单元格的背景色
	 *
	 * @param row     行号
	 * @param colKey  列投影
	 * @param color   背景色 十六进制颜色 如 #FF0000
	 * @param cellStyles    背景单元格样式列表
	 * @return 行列对应的单元格
	 */
	private CellStyle addRowCellStyle(int row, String colKey, String color, List<CellStyle> cellStyles) {
		// Builds one background style for the cell at the given 0-based row and field key and
		// appends it to the list.
		CellStyle cellStyle = new CellStyle();
		cellStyle.setBackColor(color);
		cellStyle.setRow(row);
		cellStyle.setFieldKey(colKey);
		cellStyles.add(cellStyle);
		return cellStyle;
	}

	/**
	 * 批量设置值
	 */
	private void batchSetValue(DynamicObjectCollection collection, DynamicObject[] expCollection) {
		// 设置行项目
		// 获取要设置值的数据模型
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// 开始准备设置值
		model.beginInit();
		// 构造一个TableValueSetter对象，该对象提供批量设置值操作（减少服务端和客户端的交互次数）
		TableValueSetter valueSetter = new TableValueSetter(new String[0]);
		// Fields are listed in the order of each addRow array: seq, project, balrowid, rowid.
		valueSetter.addField(seq);
		valueSetter.addField(project);
		valueSetter.addField(balrowId);
		valueSetter.addField(rowid);
		// Saved rows keep their stored seq, project, balrowid and row id, and each row's two cell
		// texts are rebuilt from the loaded formula records whose rowtag equals that row id.
		if (collection != null && collection.size() > 0) {
			// 遍历集合，每一行的表达式重新拼接
			for (int i = 0; i < collection.size(); i++) {
				// 将源集合中的每个对象赋值给目标集合
				DynamicObject rowDyn = collection.get(i);
				valueSetter.addRow(new Object[] {rowDyn.get(seq), rowDyn.get(project),
						rowDyn.get(balrowId), rowDyn.get(dbRowid)});
				String expCurrencyPeriod = "";
				String expYearCount = "";
				// 初始化公式缓存
				if (expCollection != null && expCollection.length > 0) {
					// Each formula record is compared with each row, so the work grows with rows
					// times records.
					for (DynamicObject expDyn : expCollection) {
						// 如果dbrowid==rowtag，就将行id与表达式关联
						if (String.valueOf(rowDyn.get(dbRowid)).equals(expDyn.get(rowtag))) {
							// 判断该行是否是合计行（合计行合计项目带出报表项目字段，非合计行带出会计科目字段）
							Boolean isTotalRow = expDyn.getBoolean(ISTOTALROW);
							// Total-row records name report items through rptitem; detail records
							// name them through project.
							String itemFieldName = isTotalRow ? RPTITEM : project;
							// 明细公式
							DynamicObjectCollection expDynColl =
									expDyn.getDynamicObjectCollection("entryentity");
							for (DynamicObject expRowDyn : expDynColl) {
								String name = expRowDyn.get(itemFieldName + ".name") == null ? ""
										: expRowDyn.get(itemFieldName + ".name").toString();
								String number =
										expRowDyn.get(itemFieldName + ".number") == null ? ""
												: expRowDyn.get(
														itemFieldName + ".number").toString();
								String sign = expRowDyn.get("sign") == null ? ""
										: expRowDyn.get("sign").toString();
								String fetchVal = (String) expRowDyn.get("fetchrule");
								String fetchName = TaxReportFetchrule.getName(fetchVal);
								// columnkey 1 feeds the currentperiod text and 2 the yearcount
								// text; a record with another key is cached but shown in neither.
								if ("1".equals(expDyn.get(COLUMNKEY))) {
									expCurrencyPeriod = setRowExpression(expCurrencyPeriod, isTotalRow,
											name, number, sign, fetchName);
								} else if ("2".equals(expDyn.get(COLUMNKEY))) {
									expYearCount = setRowExpression(expYearCount, isTotalRow,
											name, number, sign, fetchName);
								}
								// 将表达式存储到缓存
								this.getPageCache().put(rowDyn.get(dbRowid) + "&" + expDyn.get(COLUMNKEY),
										GlFormUtil.toDynamicObjectJson(expDyn));
							}
						}
					}
					// Drops the final character of each joined text, e.g. a 12-character string
					// keeps its first 11; empty texts stay empty.
					if (StringUtils.isNotBlank(expCurrencyPeriod)) {
						expCurrencyPeriod =
								expCurrencyPeriod.substring(0, expCurrencyPeriod.length() - 1);
					}
					if (StringUtils.isNotBlank(expYearCount)) {
						expYearCount = expYearCount.substring(0, expYearCount.length() - 1);
					}
					valueSetter.addField(currentPeriod, new Object[] {expCurrencyPeriod});
					valueSetter.addField(yearCount, new Object[] {expYearCount});
				}
			}
		} else {
			// No saved rows: income layouts take the item list from the helper, others take the
			// "projects" custom parameter; row i gets seq i+1, balrowid i and a new UUID.
			List<Long> projects;
			String type = this.getPageCache().get("type");
			if ("income".equals(type)) {
				projects = TaxReportFormHelper.getProjects("income");
			} else {
				projects = (List<Long>) this.getView().getFormShowParameter().getCustomParam(
						"projects");
			}
			for (int i = 0; i < projects.size(); i++) {
				valueSetter.addRow(new Object[] {i + 1,  projects.get(i), i, this.getRowId()});
			}
		}
		// index runs from 1 to the row count, the same numbering freshIndex applies later.
		for (int i = 0; i < valueSetter.getCount(); i++) {
			valueSetter.addField(index, new Object[] {i + 1});
		}
		// 将这些值批量设置到单据体中去
		model.batchCreateNewEntryRow(entryKey, valueSetter);
		// 完成设置
		model.endInit();
		// 获取当前视图，刷新单据体
		this.getView().updateView(entryKey);
	}

	/**
	 * 得到表达式
	 *
	 * @param expression 表达式
	 * @param number 编码
	 * @param fetchName 取数规则名称
	 * @return 拼接后的表达式
	 */
	private String setRowExpression(String expression, Boolean isTotalRow, String name, String number,
			String sign, String fetchName) {
		// Total rows extend the text with name and sign through parseExpTotalRow; other rows add
		// number, name, fetch rule name and sign through parseExpRow. Each helper receives the
		// text built so far and returns the extended text.
		if (isTotalRow) {
			expression = TaxReportFormHelper.parseExpTotalRow(expression, name, sign);
		} else {
			expression =
					TaxReportFormHelper.parseExpRow(expression, number, name, fetchName, sign);
		}
		return expression;
	}

	/**
	 * 根据取值逻辑值获取取值逻辑。
	 *
	 * @param dyn 集合
	 * @param fieldKey 列字段名
	 * @return 返回值
	 */
	public String getNameByVal(DynamicObject dyn, String fieldKey) {
		// Reads the combo value of fieldKey as text and returns its display name from the field's
		// ComboProp; a null value throws on toString.
		String fetchrule = dyn.get(fieldKey).toString();
		// 获取枚举对象属性
		ComboProp fetchCombo =
				(ComboProp) dyn.getDataEntityType().getProperties().get(fieldKey);
		// 根据枚举值去枚举类型里面进行获取对应的枚举名称
		String fetchName = fetchCombo.getItemByName(fetchrule);
		return fetchName;
	}

	/*************************************
	 * 事件
	 ***********************************************/
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		if (save.equals(key)) {
			// 保存明细
			saveIncome();
		} else if (add.equals(key)) {
			// 新增明细分录
			int i = this.getModel().createNewEntryRow(entryKey);
			// createNewEntryRow returns the 0-based index of the new row, stored as its balrowid,
			// e.g. the fifth row gets 4; afterAddRow has given it a rowid, and index is then
			// renumbered across all rows.
			this.getModel().setValue(balrowId, Integer.valueOf(i), i);
			freshIndex();
		} else if (delete.equals(key)) {
			// 删除明细分录
			freshIndex();
		} else if ("refresh".equals(key)) {
			ReportClearUtil.clearAllExpressionCache(getPageCache());
		}
	}

	// 保存

	/**
	 * 保存报表明细
	 */
	private void saveIncome() {
		// Saving is a full replace: a repeated report item stops the save with a tip; otherwise
		// the stored layout for this org, account table, book type and type is deleted, the
		// current entity saved and saveExpre run, all in one transaction.
		IFormView view = this.getView();
		IDataModel model = this.getModel();

		DynamicObjectCollection assetCollection = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(entryKey);
		// 单据体行校验
		Set<Long> itemIds = new HashSet<>(assetCollection.size());
		for (DynamicObject assetColl : assetCollection) {
			long itemMasterId = assetColl.getLong(GLField.id_(project));
			// HashSet.add returns false on a repeat, so the first row whose item id was already
			// seen stops the save, e.g. item ids 7, 9, 7 stop at the third row.
			if (!itemIds.add(itemMasterId)) {
				String rptItemName = assetColl.getString("project.name");
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("报表项目（编码：%s）重复，请重新编辑。", "BalanceSheetEdit_7", "fi-gl-formplugin",
								new Object[0]), rptItemName));
				return;
			}
		}

		// 表单ID
		String formId = view.getFormShowParameter().getFormId();
		QFilter orgFilter = new QFilter(ORG, QCP.equals, this.getModel().getValue(ORG + "_id"));
		QFilter accTableFilter = new QFilter(accTable, QCP.equals,
				(Long) model.getValue(accTable + "_id"));
		QFilter bookTypeFilter = new QFilter(bookType, QCP.equals,
				this.getModel().getValue(GLField.id_(bookType)));
		QFilter typeFilter = new QFilter(type, QCP.equals, model.getValue(type));
		QFilter[] filters = new QFilter[] {orgFilter, accTableFilter, bookTypeFilter, typeFilter};

		// 添加事务
		TXHandle txHandle = TX.required();
		try {
			// 删除数据
			DeleteServiceHelper.delete(formId, filters);
			// 保存数据
			Object[] results = SaveServiceHelper.save(new DynamicObject[] {getModel().getDataEntity(true)});
			// An empty save result or a failed saveExpre shows a tip and leaves the form open;
			// only a thrown error marks the transaction for rollback.
			if (results.length > 0) {
				if (saveExpre()) {
					view.showSuccessNotification(ResManager.loadKDString("“保存”成功。",
							"IncomeEdit_7", "fi-gl-formplugin", new Object[0]),
							Integer.valueOf(3000));
					// 关闭现有界面
					view.close();
				} else {
					view.showTipNotification(ResManager.loadKDString("表达式保存失败。",
							"IncomeEdit_8", "fi-gl-formplugin", new Object[0]));
				}
			} else {
				view.showTipNotification(ResManager.loadKDString("保存失败。", "IncomeEdit_9",
						"fi-gl-formplugin", new Object[0]));
			}
		} catch (Throwable e) {
			// Any error, including one from saveExpre, marks the transaction for rollback and is
			// rethrown; close in finally ends the transaction either way.
			txHandle.markRollback();
			throw e;
		} finally {
			if (txHandle != null) {
				txHandle.close();
			}
		}

	}

	/**
	 * 保存公式
	 */
	private boolean saveExpre() {
		// Collects the cached formula records of the current rows in row order and stamps each
		// with balrowid set to its 1-based row position, e.g. the third row gets 3.
		int count = this.getModel().getEntryRowCount(entryKey);
		MainEntityType entityType =
				EntityMetadataCache.getDataEntityType(expressionFormId);
		List<DynamicObject> dataEntities = new ArrayList<>();
		IDataModel model = this.getModel();
		for (int i = 0; i < count; i++) {
			String rowId = (String) model.getValue(rowid, i);
			if (StringUtils.isNotBlank(this.getPageCache().get(rowId + "&" + 1))) {
				DynamicObject periodDyn =
						GlFormUtil.fromDynamicString(this.getPageCache().get(rowId + "&" + 1),
								entityType);
				periodDyn.getDataEntityState().setBizChanged(true);
				periodDyn.set(balrowId, Integer.valueOf(i + 1));
				dataEntities.add(periodDyn);
			}
			if (StringUtils.isNotBlank(this.getPageCache().get(rowId + "&" + 2))) {
				DynamicObject yearDyn =
						GlFormUtil.fromDynamicString(this.getPageCache().get(rowId + "&" + 2),
								entityType);
				yearDyn.set(balrowId, Integer.valueOf(i + 1));
				dataEntities.add(yearDyn);
			}
		}
		List<DynamicObject> listDyn = new ArrayList<>();
		if (dataEntities != null && dataEntities.size() > 0) {
			DynamicObject[] dynamicObjects = dataEntities.toArray(new DynamicObject[0]);
			for (DynamicObject dynamicObject : dynamicObjects) {
				// For each record the stored record with the same org, account table, book type,
				// rowtag, columnkey and type is deleted; a copy is saved only when the record has
				// entry rows, so an emptied cell removes its stored formula.
				DynamicObject newExpDyn = newExpDyn(dynamicObject);
				if (newExpDyn != null) {
					listDyn.add(newExpDyn);
				}
				QFilter orgIdFilter =
						new QFilter(ORG, QCP.equals, dynamicObject.get(ORG));
				QFilter accTableFilter = new QFilter(accTable, QCP.equals,
						dynamicObject.get(accTable + "_id"));
				QFilter bookTypeFilter = new QFilter(bookType, QCP.equals,
						dynamicObject.getLong(GLField.id_(bookType)));
				QFilter rowTagFilter = new QFilter(rowtag, QCP.equals, dynamicObject.get(rowtag));
				QFilter columnKeyFilter =
						new QFilter(COLUMNKEY, QCP.equals, dynamicObject.get(COLUMNKEY));
				QFilter typeFilter = new QFilter(type, QCP.equals, dynamicObject.get(type));
				QFilter[] filters = new QFilter[] {orgIdFilter, accTableFilter, bookTypeFilter,
						rowTagFilter, columnKeyFilter, typeFilter};
				DeleteServiceHelper.delete(expressionFormId, filters);
			}
			// All deletes run before the single save; with nothing left to save the call counts as
			// success.
			if (listDyn.isEmpty()) {
				return true;
			}
			Object[] objects = SaveServiceHelper.save(entityType, listDyn.toArray(new DynamicObject[0]));
			// An empty result from the batch save reports failure to saveIncome, which shows a
			// tip.
			if (objects.length == 0) {
				return false;
			}
		}
		return true;
	}

	// 新建公式
	private DynamicObject newNullExpDyn(Long orgId, Long acctTableId, String rowId, int columnKey, Boolean isTotalRow) {
		// Book type is taken from the model; saveExpre filters deletes by book type taken from this
		// object.
		DynamicObject newExpDyn = BusinessDataServiceHelper.newDynamicObject(expressionFormId);
		newExpDyn.set(ORG, orgId);
		newExpDyn.set(bookType + "_id", this.getModel().getValue(GLField.id_(bookType)));
		newExpDyn.set(rowtag, rowId);
		newExpDyn.set(COLUMNKEY, Integer.valueOf(columnKey));
		newExpDyn.set(accTable + "_id", acctTableId);
		newExpDyn.set(type, "income");
		newExpDyn.set(ISTOTALROW, isTotalRow);
		return newExpDyn;

	}

	/**
	 * Copies a cached record into a freshly created expression object, header fields by id and
	 * each entry row's project, sign, fetch rule and report item, and it is this copy that gets
	 * saved rather than the cached object itself. Returns null when the source has no entry rows.
	 */
	private DynamicObject newExpDyn(DynamicObject expDyn) {
		DynamicObject newExpDyn = BusinessDataServiceHelper.newDynamicObject(expressionFormId);
		newExpDyn.set(ORG, Long.valueOf(expDyn.getLong(ORG)));
		newExpDyn.set(balrowId, expDyn.getString(balrowId));
		newExpDyn.set(rowtag, expDyn.getString(rowtag));
		newExpDyn.set(COLUMNKEY, expDyn.getString(COLUMNKEY));
		newExpDyn.set(accTable, Long.valueOf(expDyn.getLong(accTable + "_id")));
		newExpDyn.set(bookType, Long.valueOf(expDyn.getLong(GLField.id_(bookType))));
		newExpDyn.set(ISTOTALROW, expDyn.get(ISTOTALROW));
		newExpDyn.set(type, expDyn.getString(type));

		// 明细公式
		DynamicObjectCollection newColl = newExpDyn.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection coll = expDyn.getDynamicObjectCollection("entryentity");
		newColl.clear();
		if (coll.isEmpty()) {
			return null;
		}
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject row = coll.get(i);
			DynamicObject newRow = new DynamicObject(coll.getDynamicObjectType());
			newRow.set(project, row.get("project_id"));
			newRow.set("sign", row.get("sign"));
			newRow.set("fetchrule", row.get("fetchrule"));
			newRow.set(RPTITEM, row.get("rptitem_id"));
			newColl.add(newRow);
		}

		return newExpDyn;
	}

	// 刷新index
	private void freshIndex() {
		// Sets index to each row's 1-based position.
		int count = this.getModel().getEntryRowCount(entryKey);
		for (int i = 0; i < count; i++) {
			this.getModel().setValue(index, Integer.valueOf(i + 1), i);
		}
	}

	@Override
	public void click(EventObject evt) {
		// Runs for the formula field buttons and for the save and add controls registered in
		// initialize; only currentperiod and yearcount open the editor.
		String type = this.getPageCache().get("type");
		if ("cashflow".equals(type)) {
			AbstractGrid entryGrid = this.getView().getControl("entryentity");
			int entrySelRow = entryGrid.getEntryState().getFocusRow();
			// Cashflow layouts block editing on the listed row positions; the focused row is
			// 0-based, so focus 0 checks position 1.
			if (set.contains(entrySelRow + 1)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("合计行不允许编辑公式。", "IncomeEdit_13",
								"fi-gl-formplugin", new Object[0]));
				return;
			}
		}
		String key = ((Control) evt.getSource()).getKey();
		if ("currentperiod".equals(key) || "yearcount".equals(key)) {
			showExpressionEdit(key);
		}
	}

	private void showExpressionEdit(String style) {
		// Opens the formula editor modally for the focused row. periodType is 1 for currentperiod
		// and 2 for yearcount, and also selects the cached record passed as "value", which is null
		// when the cell has none.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		AbstractGrid entryGrid = this.getView().getControl(entryKey);
		int entrySelRow = entryGrid.getEntryState().getFocusRow();

		Map<String, Object> para = new HashMap<>();
		para.put("formId", expressionFormId);

		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		Map<String, Object> value = new HashMap<>();
		if (currentPeriod.equals(style)) {
			value.put("periodType", "1");
		} else if (yearCount.equals(style)) {
			value.put("periodType", "2");
		}
		// 获取单据模型对象
		IDataModel model = this.getModel();
		// The balrowid sent to the editor is the row's seq as text, not its stored balrowid field.
		String balrowIdValue =
				model.getDataEntity(true).getDynamicObjectCollection(entryKey).get(
						entrySelRow).getString(seq);
		String rowId = (String) model.getValue(rowid, entrySelRow);
		value.put("balrowid", balrowIdValue);
		value.put("rowtag", rowId);
		value.put("orgId", model.getValue(ORG + "_id"));
		value.put("accTableId", model.getValue(accTable + "_id"));
		value.put(bookType, model.getValue(GLField.id_(bookType)));
		String typeValue = (String) formShowParameter.getCustomParam(type);
		value.put(type, typeValue);

		Boolean isTotalRow = Boolean.FALSE;

		DynamicObject rptItem = (DynamicObject) this.getModel().getValue(project, entrySelRow);
		// Only income layouts pass the report item id and its total-row flag; the other types
		// always send istotalrow false.
		if ("income".equals(typeValue)
				&& rptItem != null) {
			isTotalRow = rptItem.getBoolean(ISTOTALROW);
			value.put("project", rptItem.get("id"));
		}
		value.put(ISTOTALROW, isTotalRow);
		value.put("value", this.getPageCache().get(rowId + "&" + value.get("periodType")));
		showParameter.setCustomParams(value);
		// The action id lets closedCallBack find the target cell again, e.g. "yearcount&3" for the
		// fourth row.
		showParameter.setCloseCallBack(new CloseCallBack(this, style + "&" + entrySelRow));
		String labelName = ResManager.loadKDString("利润表公式编辑器", "IncomeEdit_12",
				"fi-gl-formplugin", new Object[0]);
		if ("taxshow".equals(typeValue)) {
			labelName = ResManager.loadKDString("企业纳税表公式编辑器", "IncomeEdit_11",
					"fi-gl-formplugin", new Object[0]);
		} else if ("cashflow".equals(typeValue)) {
			labelName = ResManager.loadKDString("现金流量表公式编辑器", "IncomeEdit_10",
					"fi-gl-formplugin", new Object[0]);
		}
		showParameter.setCaption(labelName);
		this.getView().showForm(showParameter);
	}

	// 回调
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Nothing changes when the editor returns no data or no "value".
		if (evt.getReturnData() == null) {
			return;
		}
		Map<String, Object> resultMap = (Map<String, Object>) evt.getReturnData();
		String value = (String) resultMap.get("value");
		if (value == null) {
			return;
		}
		// 处理公式表达式
		IDataModel model = this.getModel();
		// Splits the action id built in showExpressionEdit into field name and row index.
		String[] strs = evt.getActionId().split("&");
		Integer rowIdx = Integer.valueOf(strs[1]);
		String colName = strs[0];
		// The returned record is applied to the edited cell first.
		analysisExp(rowIdx, colName, value, null);
		String columnKey = null;
		if (currentPeriod.equals(colName) || yearCount.equals(colName)) {
			MainEntityType entityType =
					EntityMetadataCache.getDataEntityType(expressionFormId);
			DynamicObject dynamicObject = GlFormUtil.fromDynamicString(value, entityType);
			DynamicObjectCollection entryCollection =
					(DynamicObjectCollection) dynamicObject.get(entryKey);
			// An empty formula stops here, so clearing currentperiod does not clear yearcount.
			if (entryCollection.size() < 1) {
				return;
			}
			// 本期公式同步生成本年累计公式，取数规则按对应关系转换
			if (currentPeriod.equals(colName)) {
				// A currentperiod edit is copied into yearcount: the copy's columnkey becomes 2
				// and each fetch rule is mapped through lstPair, e.g. "4" becomes "6". A yearcount
				// edit is applied a second time unchanged.
				dynamicObject.set(COLUMNKEY, "2");
				colName = yearCount;
				columnKey = "2";
				entryCollection.forEach(
						dyObj -> dyObj.set("fetchrule", lstPair.stream().filter(
                                v -> v.getLeft().equals(dyObj.get("fetchrule"))).map(
                                Pair::getRight).findFirst().orElse("")));
			}
			// columnKey stays null for a yearcount edit, so analysisExp takes it from the record.
			value = GlFormUtil.toDynamicObjectJson(dynamicObject);
			analysisExp(rowIdx, colName, value, columnKey);
		}
	}

	private void analysisExp(int rowIdx, String colName, String strObj, String columnKey) {
		// Turns a formula record in JSON into the cell text, writes it to the row, and caches the
		// JSON under rowid&columnkey, replacing any old entry.
		String expression = "";
		MainEntityType entityType =
				EntityMetadataCache.getDataEntityType(expressionFormId);
		DynamicObject dynamicObject = GlFormUtil.fromDynamicString(strObj, entityType);
		DynamicObjectCollection entryCollection =
				(DynamicObjectCollection) dynamicObject.get(entryKey);
		Boolean isTotalRow = dynamicObject.getBoolean(ISTOTALROW);
		Set<Long> itemIds = new HashSet<>();
		for (int i = 0; i < entryCollection.size(); i++) {
			// 获取对象的某个字段值
			String sign = (String) entryCollection.get(i).get("sign");
			String itemFieldName = isTotalRow ? RPTITEM : project;
			DynamicObject item = (DynamicObject) entryCollection.get(i).get(itemFieldName);
			// Entry rows without an item are skipped in both the text and the id set.
			if (item != null) {
				itemIds.add(item.getLong("id"));
				String number = item.getString("number");
				String name = item.getString("name");

				// 非合计行
				String fetchName = "";
				// Fetch rule names appear only in detail formulas.
				if (!isTotalRow) {
					String fetchVal = (String) entryCollection.get(i).get("fetchrule");
					fetchName = TaxReportFetchrule.getName(fetchVal);
				}
				expression = setRowExpression(expression, isTotalRow, name, number, sign, fetchName);
			}
		}
		// 在数据模型里面设置单据体某一行的某一字段的值
		IDataModel model = this.getModel();
		model.setValue(colName, expression, rowIdx);
		String rowId = (String) model.getValue(rowid, rowIdx);
		// For total rows the used item ids are cached for the cell and the highlight is redrawn,
		// which also resets the previously highlighted cell.
		if(isTotalRow) {
			// 保存合计行的所有项目id
			cacheTotalRowDetailItemIds(rowId, colName, itemIds);
			setCellBGColor(rowIdx);
		}

		// An explicit columnKey wins; otherwise the record's own columnkey picks rowid&1 or
		// rowid&2.
		columnKey = (columnKey == null) ? dynamicObject.getString(COLUMNKEY) : columnKey;
		this.getPageCache().remove(rowId + "&" + columnKey);
		this.getPageCache().put(rowId + "&" + columnKey, strObj);
	}

	/**
	 * Stores the set under a ready-made cell key; the overload below builds the key from row id
	 * and field.
	 */
	private void cacheTotalRowDetailItemIds(String cell, Set<Long> itemIds) {
		// 缓存当前合计行中所有的项目id
		this.getPageCache().put(cell, SerializationUtils.serializeToBase64(itemIds));
	}

	private void cacheTotalRowDetailItemIds(String rowId, String colField, Set<Long> itemIds) {
		// 缓存当前合计行中所有的项目id
		String cell = getCellKey(rowId, colField);
		this.getPageCache().put(cell, SerializationUtils.serializeToBase64(itemIds));
	}

	/**
	 * After removal the next highlight of this cell queries the stored formula again.
	 */
	private void removeTotalRowDetailItemId(String rowId, String colField) {
		// 清除当前合计行单元格缓存的项目id
		String cell = getCellKey(rowId, colField);
		this.getPageCache().remove(cell);
	}

	/**
	 * 从缓存中获取某合计行对应列的所有明细项id列表
	 * @param cell 合计行和列的唯一标记值
	 * @return 明细项id集合
	 */
	private Set<Long> loadDetailItemIdsFromCache(String cell) {
		// Returns null when the cell has nothing cached; getTotalRowItems treats that like an
		// empty set.
		String cacheString = this.getPageCache().get(cell);
		if (StringUtils.isEmpty(cacheString)) {
			return null;
		}
		return (Set<Long>) SerializationUtils.deSerializeFromBase64(cacheString);
	}

	/**
	 * Joins with "&", the separator setPreTotalRowCellColor and closedCallBack split on;
	 * getCellKey(rowId, "1") is the same key as the rowid&1 formula cache.
	 */
	private String getCellKey(String rowId, String key) {
		return rowId + "&" + key;
	}

}
