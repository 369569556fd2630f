/*
 * Form plugin for a balance sheet with two side-by-side entry grids, one for asset items and one
 * for equity items. A change to the organisation or period fields, a refresh click, or new data
 * restarts a run: setValue clears both grids and collects opening and closing balances on a
 * background thread. That thread reports through a distributed cache under page-scoped keys.
 * onProgress polls those keys while a progress bar is running, then fills the grids and opens a
 * follow-up form. Export pairs the two grids row by row into an Excel sheet and registers the
 * temporary file under its permission item.
 */
package kd.fi.gl.formplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatObject;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.report.GLRptTemplatePlugin;
import kd.fi.gl.util.AnalysisRptUtils;
import kd.fi.gl.util.FormExportUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.TaxReportFormHelper;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * Acts as click listener for toolbar buttons and grid hyperlinks, and as progress listener so
 * onProgress is polled while a balance collection runs in the background.
 */
public class BalancesheetPlugin extends AbstractFormPlugin implements ClickListener, ProgresssListener {
	private static final Log LOGGER = LogFactory.getLog(BalancesheetPlugin.class);

	/**
	 * Control and field keys; the "_id" suffix is appended to the basedata keys when reading their
	 * ids from the model.
	 */
	private static final String refresh = "refresh";
	private static final String reportEdit = "reportedit";
	private static final String export = "export";
	private static final String formEdit = "gl_balancesheetedit";
	private static final String period = "period";
	private static final String orgView = "orgview";
	private static final String bookType = "booktype";
	private static final String accTable = "accounttable";
	private static final String periodType = "periodtype";

	private static final String assetEntryKey = "assetentryentity";
	private static final String equityEntryKey = "equityentryentity";

	private static final String assetRow = "assetrow";
	private static final String equityRow = "equityrow";
	private static final String asset = "asset";
	private static final String equity = "equity";

	private static final String balrowId = "balrowid";

	private static final String assetBegin = "assetbegin";
	private static final String assetClose = "assetclose";
	private static final String equityBegin = "equitybegin";
	private static final String equityClose = "equityclose";

	/**
	 * Select lists used when loading a balance-sheet edit formula; each picks the entry seq and
	 * the item for one side, aliased to seq and asset or equity.
	 */
	private static final String Default_BalSheet_Asset_Query_Fields = "assetentryentity.seq seq, assetentryentity.asset asset";
	private static final String Default_BalSheet_Equity_Query_Fields = "equityentryentity.seq seq, equityentryentity.equity equity";

	/**
	 * Suffixes appended to the page id to form distributed-cache keys shared between the
	 * background task and onProgress.
	 */
	public static final String IS_FINISH = "isFinish";
	public static final String IS_SUCCESS = "isSuccess";
	public static final String QUERY_DATA = "queryData";
	public static final String PROGRESSBARAP = "progressbarap";
	/**
	 * Poll counter used by showLoading to derive the percentage; reset to 1 whenever a run starts
	 * or finishes.
	 */
	private static int processTime = 1;
	/**
	 * Cache written by the background thread and read by onProgress; getPageCacheKey scopes each
	 * entry to this page.
	 */
	DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.report);

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { refresh, reportEdit, export, period });
		addItemClickListeners(new String[] { "toolbarap" });
		EntryGrid control = this.getControl(assetEntryKey);
		control.addHyperClickListener(evt -> {
			showAccountBalanceRpt(evt, asset);
		});
		EntryGrid control1 = this.getControl(equityEntryKey);
		control1.addHyperClickListener(evt -> {
			showAccountBalanceRpt(evt, equity);
		});
		ProgressBar bar = (ProgressBar) getView().getControl(PROGRESSBARAP);
		bar.addProgressListener(this);
	}

	/**
	 * Maps the clicked cell to the report's 1-based row and a column code: asset begin 1, asset
	 * close 2, equity begin 3, equity close 4. For example, a click on the equity close cell in
	 * grid row 0 gives rowIndex 1 and colIndex 4.
	 */
	private void showAccountBalanceRpt(HyperLinkClickEvent evt, String type) {
		int rowIndex = evt.getRowIndex() + 1;
		int colIndex = 0;
		String field = "";
		String fieldName = evt.getFieldName();
		if (asset.equals(type)) {
			switch (fieldName) {
			case assetBegin:
				colIndex = 1;
				field = asset;
				break;
			case assetClose:
				colIndex = 2;
				field = asset;
				break;
			default:
				break;
			}
		} else {
			switch (fieldName) {
			case equityBegin:
				colIndex = 3;
				field = equity;
				break;
			case equityClose:
				colIndex = 4;
				field = equity;
				break;
			default:
				break;
			}
		}
		// The item is read from the clicked grid row of the matched side and passed to the report
		// together with the column code.
		DynamicObject item = (DynamicObject) this.getModel().getValue(field, evt.getRowIndex());
		AnalysisRptUtils.showAccountBalanceRpt(this, item, rowIndex, colIndex, "balancesheet");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Without a cached child-org set, no data is loaded when the form opens.
		String childOrgSetStr = this.getPageCache().get("childOrgSet");
		if (childOrgSetStr == null) {
			return;
		}
		Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
		this.setValue(childOrgSet);
		setCellBackColor();
	}

	/**
	 * Paints a fixed set of row indexes in every column of each grid with the same background
	 * colour; the asset and equity grids use different index lists.
	 */
	public void setCellBackColor() {
		kd.bos.form.control.EntryGrid assetGrid = getControl(assetEntryKey);
		kd.bos.form.control.EntryGrid equityGrid = getControl(equityEntryKey);
		int[] assetIndexes = { 11, 29, 38 };
		assetGrid.setCellBackcolor(asset, "#fff8e1", assetIndexes);
		assetGrid.setCellBackcolor(assetRow, "#fff8e1", assetIndexes);
		assetGrid.setCellBackcolor(assetBegin, "#fff8e1", assetIndexes);
		assetGrid.setCellBackcolor(assetClose, "#fff8e1", assetIndexes);
		int[] equityIndexes = { 12, 25, 26, 37, 38 };
		equityGrid.setCellBackcolor(equity, "#fff8e1", equityIndexes);
		equityGrid.setCellBackcolor(equityRow, "#fff8e1", equityIndexes);
		equityGrid.setCellBackcolor(equityBegin, "#fff8e1", equityIndexes);
		equityGrid.setCellBackcolor(equityClose, "#fff8e1", equityIndexes);
	}

	/**
	 * The refresh button reruns the collection with the cached child-org set, and the report-edit
	 * button opens the edit form after checking the selection and permission.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		if (reportEdit.equals(key)) {
			showBalancesheetEdit();
		} else if (refresh.equals(key)) {
			String childOrgSetStr = this.getPageCache().get("childOrgSet");
			if (childOrgSetStr == null) {
				return;
			}
			Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
			this.setValue(childOrgSet);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate) args.getSource();
		if (op.getOperateKey().equals(export)) {
			export(op.getPermissionItemId());
		}
	}

	/**
	 * Builds the export from the head info and a list of row pairs taken from both grids, writes
	 * the workbook, then opens the resulting download URL in the view.
	 */
	public void export(String permissionItemId) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		FormExportUtil export = new FormExportUtil();
		List<String> headInfo = AnalysisRptUtils.buildReportHeadInfo(this);
		List<String> fieldList = new ArrayList<>();
		fieldList.add("seq");
		fieldList.add("asset");
		fieldList.add("assetbegin");
		fieldList.add("assetclose");
		fieldList.add("equity");
		fieldList.add("equitybegin");
		fieldList.add("equityclose");
		DynamicObjectCollection assetColl = model.getEntryEntity(assetEntryKey);
		DynamicObjectCollection equityColl = model.getEntryEntity(equityEntryKey);
		// The longer grid drives the row count and fills slot 0 of each pair. When both grids have
		// the same size, the equity grid is treated as the longer one. For example, 40 asset rows
		// and 39 equity rows give 40 pairs, and the last pair holds null in slot 1.
		DynamicObjectCollection maxColl = assetColl.size() > equityColl.size() ? assetColl : equityColl;
		DynamicObjectCollection minColl = assetColl.size() > equityColl.size() ? equityColl : assetColl;
		List<DynamicObject[]> list = new ArrayList<>(maxColl.size());
		for (int i = 0; i < maxColl.size(); i++) {
			DynamicObject maxDyn = maxColl.get(i);
			DynamicObject minDyn = i > minColl.size() - 1 ? null : minColl.get(i);
			list.add(new DynamicObject[] { maxDyn, minDyn });
		}
		String url = export(headInfo, list, fieldList, view, (DynamicObject) model.getValue("basecurrency"),
				permissionItemId);
		export.openUrl(url, view);
	}

	/**
	 * Checks run in order and only the first failure is shown: no organisation, more than one
	 * organisation, missing org view, missing book type, missing account table, then missing "new"
	 * permission for the organisation.
	 */
	private void showBalancesheetEdit() {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		List<Long> orgIds = getOrgValue();
		long orgViewId = (Long) model.getValue(orgView + "_id");
		long bookTypeId = (Long) model.getValue(bookType + "_id");
		long accTableId = (Long) model.getValue(accTable + "_id");
		String infoTip = "";
		if (orgIds.isEmpty()) {
			infoTip = ResManager.loadKDString("请先选择核算组织。", "BalancesheetPlugin_0", "fi-gl-formplugin", new Object[0]);
		} else if (orgIds.size() > 1) {
			infoTip = ResManager.loadKDString("请选择单个核算组织进行编辑。", "BalancesheetPlugin_1", "fi-gl-formplugin",
					new Object[0]);
		} else if (orgViewId == 0) {
			infoTip = ResManager.loadKDString("请先选择组织视图。", "BalancesheetPlugin_2", "fi-gl-formplugin",
					new Object[0]);
		} else if (bookTypeId == 0) {
			infoTip = ResManager.loadKDString("请先选择账簿类型。", "BalancesheetPlugin_3", "fi-gl-formplugin",
					new Object[0]);
		} else if (accTableId == 0) {
			infoTip = ResManager.loadKDString("请先选择科目表。", "BalancesheetPlugin_4", "fi-gl-formplugin",
					new Object[0]);
		} else {
			// These are the accounting organisations on which the current user holds the "new"
			// permission for this form's entity.
			List<Long> listId = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), true, PermissonType.NEW);
			
			Long orgId = orgIds.get(0);
			if (!listId.contains(orgId)) {
				infoTip = ResManager.loadKDString("无“资产负债表”的“新增”权限，请联系管理员。", "BalancesheetPlugin_5",
						"fi-gl-formplugin", new Object[0]);
			}
		}
		if (!infoTip.isEmpty()) {
			view.showTipNotification(infoTip);
			return;
		}
		// Opens the edit form in a new main tab. The single organisation, the view, book type and
		// account table ids, and the cached leaf-org flag are passed as custom parameters.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formEdit);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getOpenStyle().setTargetKey("_submaintab_");
		Long orgId = orgIds.get(0);
		showParameter.setCustomParam("orgId", orgId);
		showParameter.setCustomParam("orgViewId", orgViewId);
		showParameter.setCustomParam("bookTypeId", bookTypeId);
		showParameter.setCustomParam("accTableId", accTableId);
		showParameter.setCustomParam("type", "balancesheet");
		String isLeafOrg = this.getPageCache().get("isLeafOrg");
		showParameter.setCustomParam("isLeafOrg", isLeafOrg);

		// The edit form takes over this form's parent page id, not this page's id.
		FormShowParameter parent = view.getFormShowParameter();
		showParameter.setParentPageId(parent.getParentPageId());
		view.showForm(showParameter);
	}

	/**
	 * Starts a collection run. Nothing happens when no organisation is selected. Otherwise both
	 * grids are cleared first, so a multi-org selection that fails checkParent leaves them empty.
	 */
	private void setValue(Set<Long> childOrgSet) {
		IDataModel model = this.getModel();
		List<Long> orgIds = getOrgValue();
		if (orgIds.isEmpty()) {
			return;
		}
		model.deleteEntryData(assetEntryKey);
		model.deleteEntryData(equityEntryKey);

		long orgViewId = (Long) model.getValue(orgView + "_id");
		long bookTypeId = (Long) model.getValue(bookType + "_id");
		long accTableId = (Long) model.getValue(accTable + "_id");
		long periodTypeId = (Long) model.getValue(periodType + "_id");
		long periodId = (Long) model.getValue(period + "_id");
		int amtprecision = 2;
		// 多选核算组织时需要先判断单据上是否维护公式，没有维护要提示没有维护
		if (orgIds.size() > 1 && !checkParent(orgIds, accTableId, bookTypeId)) {
			// checkParent has already shown the reason for the failure, so this only stops the run
			// before the progress bar starts.
			return;
		}
		((ProgressBar) getControl(PROGRESSBARAP)).start();
		// Only captured ids and the distributed cache are used on the worker thread. Balances are
		// collected once per grid key, and the map is stored as JSON. IS_FINISH is written in
		// finally, so onProgress stops polling even when collection throws.
		ThreadService.execute(() -> {
			try {
				List<String> entityTypes = Arrays.asList(assetEntryKey, equityEntryKey);
				Map<String, List<List<BigDecimal>>> balancesheet = new HashMap<>(entityTypes.size());
				for (String entityType : entityTypes) {
					balancesheet.put(entityType, TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId,
							bookTypeId, accTableId, periodTypeId, periodId, "balancesheet", entityType, 4, true));
				}
				distributeCache.put(getPageCacheKey(QUERY_DATA), SerializationUtils.toJsonString(balancesheet));
				distributeCache.put(getPageCacheKey(IS_SUCCESS), "true");
			} catch (Exception e) {
				distributeCache.put(getPageCacheKey(IS_SUCCESS), "false");
				LOGGER.error(e.getMessage(), e);
			} finally {
				distributeCache.put(getPageCacheKey(IS_FINISH), "true");
			}
		},TaskType.GL_BALANCE_SHEET_COLLECT_BAL);
		// The counter is reset and the first loading message shows 3%. Later messages come from
		// onProgress each time it polls and the run is not finished.
		processTime = 1;
		showLoading();
	}

	/**
	 * 多核算组织
	 */
	private boolean multOrgBatchSetValue(Set<Long> childOrgSet, List<Long> orgIds, long orgViewId, long bookTypeId,
			long accTableId, long periodTypeId, long periodId, int amtprecision,
			Map<String, List<List<BigDecimal>>> balancesheet) {
		// 获取所选组织的共同上级组织
		long parentOrg = GLRptTemplatePlugin.getParentOrgByChildre(orgIds);
		// 需要注入资产类科目、数据
		boolean result = multOrgBatchSetValueByType(parentOrg, childOrgSet, orgIds, orgViewId, bookTypeId, accTableId,
				periodTypeId, periodId, amtprecision, assetEntryKey, balancesheet.get(assetEntryKey));
		// 上面没有维护公式的时候直接返回
		if (result) {
			// 需要注入权益类科目、数据
			result = multOrgBatchSetValueByType(parentOrg, childOrgSet, orgIds, orgViewId, bookTypeId, accTableId,
					periodTypeId, periodId, amtprecision, equityEntryKey, balancesheet.get(equityEntryKey));

		}
		// Equity is filled only when the asset side found a formula on the common parent. A false
		// result makes onProgress return without opening the follow-up form.
		return result;
	}

	/**
	 * Loads the common parent's formula entries for one side, ordered by seq, and hands them to
	 * buildParentSheet. When the parent has none, a tip names the parent org, or leaves the name
	 * blank if it cannot be loaded, and the method returns false.
	 */
	private boolean multOrgBatchSetValueByType(long parentOrg, Set<Long> childOrgSet, List<Long> orgIds, long orgViewId,
			long bookTypeId, long accTableId, long periodTypeId, long periodId, int amtprecision, String entityType,
			List<List<BigDecimal>> assetResultList) {

		String selectFiled = assetEntryKey.equals(entityType) ? Default_BalSheet_Asset_Query_Fields
				: Default_BalSheet_Equity_Query_Fields;
		String orderby = assetEntryKey.equals(entityType) ? "assetentryentity.seq asc" : "equityentryentity.seq asc";
		DynamicObjectCollection parentAssetBalSheet = TaxReportFormHelper.getBalSheetsByEntityType(
				Collections.singleton(parentOrg), accTableId,
				new QFilter("booktype", QCP.equals, bookTypeId).toArray(), selectFiled, orderby);
		if (parentAssetBalSheet == null || parentAssetBalSheet.isEmpty()) {
			DynamicObject pOrg = BusinessDataServiceHelper.loadSingleFromCache(parentOrg, "bos_org");
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("组织的共同上级%s未设置对应的报表编辑公式，请先设置。", "BalancesheetPlugin_7",
							"fi-gl-formplugin", new Object[0]),
					pOrg != null ? pOrg.getString("name") : ""));
			return false;
		}
		buildParentSheet(parentAssetBalSheet, assetResultList, entityType);
		return true;
	}

	/**
	 * Pairs formula row i with result row i. The seq and item come from the formula, and the begin
	 * and close amounts are elements 0 and 1 of the result. When the two lists differ in length
	 * the grid is left as it is, which after setValue means empty.
	 */
	private void buildParentSheet(DynamicObjectCollection parentBalSheet, List<List<BigDecimal>> resultList,
			String entityType) {
		if (parentBalSheet.size() != resultList.size()) {
			return;
		}
		// Rows are created in one batch between beginInit and endInit. updateView then refreshes
		// only the grid that was filled.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		if (assetEntryKey.equals(entityType)) {
			TableValueSetter vs = new TableValueSetter(new String[0]);
			vs.addField("seq");
			vs.addField("asset");
			vs.addField(assetBegin);
			vs.addField(assetClose);
			for (int i = 0; i < resultList.size(); i++) {
				DynamicObject row = parentBalSheet.get(i);
				List<BigDecimal> balVal = resultList.get(i);
				Long assetId = row.getLong(asset);
				vs.addRow(new Object[] { row.get("seq"), assetId, balVal.get(0), balVal.get(1) });
			}
			model.batchCreateNewEntryRow(assetEntryKey, vs);
		} else if (equityEntryKey.equals(entityType)) {
			TableValueSetter vs = new TableValueSetter(new String[0]);
			vs.addField("seq");
			vs.addField(equity);
			vs.addField(equityBegin);
			vs.addField(equityClose);
			for (int i = 0; i < resultList.size(); i++) {
				DynamicObject row = parentBalSheet.get(i);
				List<BigDecimal> balVal = resultList.get(i);
				Long equityId = row.getLong(equity);
				vs.addRow(new Object[] { row.get("seq"), equityId, balVal.get(0), balVal.get(1) });
			}
			model.batchCreateNewEntryRow(equityEntryKey, vs);
		}
		model.endInit();
		this.getView().updateView(entityType);
	}

	/**
	 * Returns the selected orgs that appear on an account book with isbizunit set, with duplicates
	 * collapsed by the set. The org list is queried in batches, and try-with-resources closes the
	 * merged DataSet.
	 */
	private Set<Long> getEntityOrg(List<Long> filterOrg) {
		Set<Long> result = new HashSet<>();
		try (DataSet dataSet = BatchProcessUtil.batchQueryDataSet(filterOrg,
				batchData -> QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook",
						"org",
						new QFilter[] {
							new QFilter("org", QCP.in, batchData),
							new QFilter("isbizunit", QCP.equals, true) }, null))) {
			for (Row row : dataSet) {
				result.add(row.getLong("org"));
			}
		}
		return result;
	}

	/**
	 * Single-org fill. Item ids come from the org's formula, or from preset id ranges when no
	 * formula exists. Begin and close amounts are then added from the result lists in list order,
	 * so result row i must line up with item i.
	 */
	private void batchSetValue(List<Long> orgIds, long bookTypeId, long accTableId,
			Map<String, List<List<BigDecimal>>> balancesheet) {
		if (CollectionUtils.isEmpty(orgIds)) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();

		TableValueSetter assetVs = new TableValueSetter(new String[0]);
		TableValueSetter equityVs = new TableValueSetter(new String[0]);

		DynamicObjectCollection assetCollection = TaxReportFormHelper.getBalSheetsByEntityType(new HashSet<>(orgIds),
				accTableId, new QFilter("booktype", QCP.equals, bookTypeId).toArray(),
				Default_BalSheet_Asset_Query_Fields, "assetentryentity.seq asc");
		// With a formula, one row per formula entry is added in seq order, holding only the item
		// id.
		if (!assetCollection.isEmpty()) {
			assetVs.addField(asset);
			for (DynamicObject row : assetCollection) {
				assetVs.addRow(new Object[] { row.get(asset) });
			}
		}else {
			 // 未维护报表编辑公式时使用预置的资产项目
			 List<Long> projects_asset = new ArrayList<>();
			 // 39 ids, 100001 to 100039 inclusive, are added to the asset column in ascending
			 // order.
			 for(long i=100001L; i<=100039L; i++){
				 projects_asset.add(i);
			  } 		
			 Iterator<Long> it = projects_asset.iterator();
			 while(it.hasNext()) {
				 Long eee = it.next();
				 assetVs.addField(asset, eee);
			 }
			 
		}
		DynamicObjectCollection equityCollection = TaxReportFormHelper.getBalSheetsByEntityType(new HashSet<>(orgIds),
				accTableId, new QFilter("booktype", QCP.equals, bookTypeId).toArray(),
				Default_BalSheet_Equity_Query_Fields, "equityentryentity.seq asc");
		if (!equityCollection.isEmpty()) {
			equityVs.addField(equity);
			for (DynamicObject row : equityCollection) {
				equityVs.addRow(new Object[] { row.get(equity) });
			}
		}else {
			 // 未维护报表编辑公式时使用预置的权益项目
			 List<Long> projects_equity = new ArrayList<>();
			 // 39 ids, 100040 to 100078 inclusive, are added to the equity column in ascending
			 // order.
			 for(long i=100040L; i<=100078L; i++){
				 projects_equity.add((i));
			  } 		
			 Iterator<Long> it = projects_equity.iterator();
			 while(it.hasNext()) {
				 Long eee = it.next();
				 equityVs.addField(equity, eee);
			 }
		}

		// Each result row holds the begin amount at index 0 and the close amount at index 1.
		List<List<BigDecimal>> assetResultList = balancesheet.get(assetEntryKey);
		for (List<BigDecimal> row : assetResultList) {
			assetVs.addField(assetBegin, row.get(0));
			assetVs.addField(assetClose, row.get(1));
		}

		List<List<BigDecimal>> equityResultList = balancesheet.get(equityEntryKey);
		for (List<BigDecimal> row : equityResultList) {
			equityVs.addField(equityBegin, row.get(0));
			equityVs.addField(equityClose, row.get(1));
		}
		// Both grids are created inside the same init block and then refreshed separately.
		model.batchCreateNewEntryRow(assetEntryKey, assetVs);
		model.batchCreateNewEntryRow(equityEntryKey, equityVs);
		model.endInit();
		this.getView().updateView(assetEntryKey);
		this.getView().updateView(equityEntryKey);
	}

	/**
	 * After the grids are filled, opens the form built by TaxReportFormHelper.FinMainIndexFormShow
	 * with the "balancesheet" tag, the current selection and an empty map.
	 */
	private void setProgressBar(Set<Long> childOrgSet, List<Long> orgIds, Long orgViewId, Long bookTypeId,
			Long accTableId, Long periodTypeId, Long periodId, int amtprecision) {
		Map<String, List<String>> map = new HashMap<>();
		String tag = "balancesheet";
		FormShowParameter parameter = TaxReportFormHelper.FinMainIndexFormShow(tag, childOrgSet, orgIds,
				orgViewId, bookTypeId, accTableId, periodTypeId, periodId, map, amtprecision);
		this.getView().showForm(parameter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String propertyName = args.getProperty().getName();
		Object newObj = args.getChangeSet()[0].getNewValue();
		if (newObj == null) {
			return;
		}
		// Any of the listed header fields reloads the report, but only when a child-org set is
		// cached on the page.
		switch (propertyName) {
		case "orgs":
		case "orgview":
		case "booktype":
		case "accounttable":
		case "periodtype":
		case "period":
			String childOrgSetStr = this.getPageCache().get("childOrgSet");
			if (childOrgSetStr == null) {
				return;
			}
			Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
			this.setValue(childOrgSet);
			break;
		}
	}

	/**
	 * Reads the multi-select "orgs" collection and returns each entry's fbasedataid_id in
	 * collection order; an empty selection gives an empty list.
	 */
	protected List<Long> getOrgValue() {
		DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");
		return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
	}

	/**
	 * Creates an .xls workbook with one sheet and fills it. The URL from writeFile is then
	 * registered in a sessionless cache under the part after its first "id=", with the form id,
	 * app id and permission item, for 7200. An IOException is rethrown wrapped in BOSException.
	 */
	private String export(List<String> headInfos, List<DynamicObject[]> list, List<String> fieldList, IFormView view,
			DynamicObject currency, String permissionItemId) {
		FormExportUtil export = new FormExportUtil();
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("sheet1");
		// 初始化格式
		initFormat(currency);
		setTable(wb, sheet, headInfos, list, fieldList, currency);
		try {
			FormShowParameter showParameter = view.getFormShowParameter();
			String caption = showParameter.getCaption();
			String url = export.writeFile(wb, caption);
			DistributeSessionlessCache distributeCache = CacheFactory.getCommonCacheFactory()
					.getDistributeSessionlessCache();
			Map<String, Object> refEntiryMap = new HashMap<>(2);
			String tempFileId = url.split("id=")[1];
			refEntiryMap.put("entityNum", showParameter.getFormId());
			refEntiryMap.put("appId", showParameter.getServiceAppId());
			refEntiryMap.put("permissionItemId", permissionItemId);
			distributeCache.put("ReportTempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntiryMap),
					7200);
			return url;
		} catch (IOException e) {
			throw new BOSException(e);
		}
	}

	/**
	 * Reads amount precision and currency sign from the base currency, defaulting to 2 and an
	 * empty sign. These are applied to the current user's format object from InteServiceHelper.
	 */
	private void initFormat(DynamicObject currency) {
		int amt = 2;
		String sign = "";
		if (currency != null) {
			amt = currency.getInt("amtprecision");
			sign = currency.getString("sign");
		}
		// 初始化金额显示
		FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
		fobj.getCurrencyFormat().setCurrencySymbols(sign);
		fobj.getCurrencyFormat().setMinimumFractionDigits(amt);
	}

	/**
	 * Writes the title block first. When there are row pairs, the column headers follow, then a
	 * number format derived from the currency is set on the shared style, and then the detail rows
	 * are written.
	 */
	public void setTable(HSSFWorkbook wb, HSSFSheet sheet, List<String> headInfos, List<DynamicObject[]> list,
			List<String> fieldList, DynamicObject currency) {
		// Filled by createHeadCell with each column's field number and property type, which
		// createDetailRowCell then uses per cell.
		List<Map<String, String>> typeList = new ArrayList<>();
		HSSFCellStyle style = wb.createCellStyle();
		// 1.1设置表头样式：水平居中
		style.setAlignment(HorizontalAlignment.CENTER);
		int rowIndex = 0;
		// 创建表头信息
		rowIndex = FormExportUtil.createTitleCell(sheet, headInfos, fieldList.size(), style, rowIndex);
		// With no pairs the sheet holds only the title block.
		if (CollectionUtils.isNotEmpty(list)) {
			rowIndex = createHeadCell(sheet, list, fieldList, typeList, style, rowIndex);
			HSSFDataFormat format = wb.createDataFormat();
			// 裂差显示：_(1,234,234_);_(1,234,234_)
			style.setDataFormat(format.getFormat(buildFormatString(currency)));
			createDetailRowCell(sheet, list, typeList, style, rowIndex);
		}
	}

	/**
	 * Header names come from the first pair only. Each field is looked up in the longer side's
	 * properties, and the shorter side's properties are used when the field is absent there.
	 */
	private int createHeadCell(HSSFSheet sheet, List<DynamicObject[]> list, List<String> fieldList,
			List<Map<String, String>> typeList, HSSFCellStyle style, int rowIndex) {
		HSSFRow row = sheet.createRow(rowIndex);
		DynamicObject[] dynamicObjects = list.get(0);
		DynamicObject maxDyn = dynamicObjects[0];
		DynamicObject minDyn = dynamicObjects[1];
		// Reads properties from the first pair only; when the shorter side has no rows, its
		// properties come from its empty entry collection.
		DataEntityPropertyCollection maxDynProperties = maxDyn.getDynamicObjectType().getProperties();
		DataEntityPropertyCollection minDynProperties = minDyn != null
				? minDyn.getDynamicObjectType().getProperties()
				: getShorterSideProperties(maxDyn);
		for (int i = 0; i < fieldList.size(); i++) {
			String number = fieldList.get(i);
			DynamicProperty property = (DynamicProperty) maxDynProperties.get(number);
			// 此处有个坑点：只是获取字段的名称，因为右侧的entry属性会没有资产、权益字段，不得已判断下
			if (property == null) {
				// 获取字段的显示名称
				FormExportUtil.createSingleCell(typeList, style, row, minDynProperties, i, number);
			} else {
				FormExportUtil.createSingleCell(typeList, style, row, maxDynProperties, i, number);
			}
		}
		rowIndex++;
		return rowIndex;
	}

	/**
	 * Picks the grid opposite to the one maxDyn belongs to: a row that has the asset begin field
	 * is an asset row, so the equity grid's properties are returned, and otherwise the asset
	 * grid's.
	 */
	private DataEntityPropertyCollection getShorterSideProperties(DynamicObject maxDyn) {
		IDataModel model = this.getModel();
		String minKey = maxDyn.containsProperty(assetBegin) ? equityEntryKey : assetEntryKey;
		DynamicObjectCollection minColl = model.getEntryEntity(minKey);
		return minColl.getDynamicObjectType().getProperties();
	}

	// 创建表体信息，属性区分资产和权益
	private void createDetailRowCell(HSSFSheet sheet, List<DynamicObject[]> list, List<Map<String, String>> typeList,
			HSSFCellStyle style, int rowIndex) {
		// Amounts are rounded to the base currency's precision, or to 2 when there is no base
		// currency.
		int amtprecision = 2;
		DynamicObject basecurrency = (DynamicObject) this.getModel().getValue("basecurrency");
		if (basecurrency != null) {
			amtprecision = basecurrency.getInt("amtprecision");
		}
		for (int h = 0; h < list.size(); h++) {
			// Detail rows start directly below the header row, one sheet row per pair.
			HSSFRow createRow = sheet.createRow(h + rowIndex);
			DynamicObject[] dynamicObjects = list.get(h);
			DynamicObject maxDyn = dynamicObjects[0];
			DynamicObject minDyn = dynamicObjects[1];
			for (int i = 0; i < typeList.size(); i++) {
				String number = typeList.get(i).get("number");
				String type = typeList.get(i).get("type");
				String value = "";
				// Column numbers assetseq and equityseq are both read through the row's own seq
				// property.
				if (number.equals("assetseq") || number.equals("equityseq")) {
					number = "seq";
				}
				HSSFCell cell = createRow.createCell(i);
				// Each value is taken from the longer side when its row has the field, otherwise
				// from the shorter side. A missing shorter row gives an empty string, a null item
				// or zero.
				if (type.equals("FieldProp")) {
					// 此处处理两侧数据不一致bug
					value = maxDyn.containsProperty(number) ? maxDyn.getString(number)
							: minDyn != null ? minDyn.getString(number) : "";
				} else if (type.equals("BasedataProp")) {
					DynamicObject dynamicObject = maxDyn.containsProperty(number) ? maxDyn.getDynamicObject(number)
							: minDyn != null ? minDyn.getDynamicObject(number) : null;
					value = dynamicObject == null ? "" : dynamicObject.getString("name");
				} else if (type.equals("AmountProp")) {
					BigDecimal amountValue = maxDyn.containsProperty(number) ? maxDyn.getBigDecimal(number)
							: minDyn != null ? minDyn.getBigDecimal(number) : BigDecimal.ZERO;
					// HALF_UP rounding; for example 1234.565 at precision 2 becomes 1234.57 before
					// being written as a double.
					amountValue = amountValue.setScale(amtprecision, RoundingMode.HALF_UP);
					cell.setCellValue(amountValue.doubleValue());
					cell.setCellStyle(style);
					continue;
				}
				cell.setCellValue(value);
				cell.setCellStyle(style);
			}
		}
	}

	/**
	 * Each poll reads the page-scoped flags. Boolean.parseBoolean treats a missing entry as false,
	 * so polling continues until the worker writes IS_FINISH.
	 */
	public void onProgress(ProgressEvent progressEvent) {
		boolean isFinish = Boolean.parseBoolean(distributeCache.get(getPageCacheKey(IS_FINISH)));
		boolean isSuccess = Boolean.parseBoolean(distributeCache.get(getPageCacheKey(IS_SUCCESS)));
		ProgressBar bar = (ProgressBar) getControl(PROGRESSBARAP);
		// On finish the bar is stopped, the counter reset and the loading mask hidden. The flags
		// are removed whether the run succeeded or not; on failure nothing more happens.
		if (isFinish) {
			bar.stop();
			processTime = 1;
			this.getView().hideLoading();
			// IS_FINISH and IS_SUCCESS are removed on every completion so the next run starts
			// clean; QUERY_DATA is removed once it has been read on success.
			distributeCache.remove(getPageCacheKey(IS_FINISH));
			distributeCache.remove(getPageCacheKey(IS_SUCCESS));
			if (isSuccess) {
				final String queryData = distributeCache.get(getPageCacheKey(QUERY_DATA));
				distributeCache.remove(getPageCacheKey(QUERY_DATA));
				List<Long> orgIds = getOrgValue();
				IDataModel model = this.getModel();

				String childOrgSetStr = this.getPageCache().get("childOrgSet");
				Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
				long orgViewId = (Long) model.getValue(orgView + "_id");
				long bookTypeId = (Long) model.getValue(bookType + "_id");
				long accTableId = (Long) model.getValue(accTable + "_id");
				long periodTypeId = (Long) model.getValue(periodType + "_id");
				long periodId = (Long) model.getValue(period + "_id");
				int amtprecision = 2;
				DynamicObject basecurrency = (DynamicObject) model.getValue("basecurrency");
				if (basecurrency != null) {
					amtprecision = basecurrency.getInt("amtprecision");
				}
				// Deserialises the JSON map written by the worker, keyed by grid entry key.
				Map<String, List<List<BigDecimal>>> balancesheet = (Map<String, List<List<BigDecimal>>>) SerializationUtils
						.fromJsonString(queryData, Map.class);
				// One organisation uses its own formula or the preset items. Several organisations
				// need the cached child-org set and the common parent's formula.
				if (orgIds.size() == 1) {
					batchSetValue(orgIds, bookTypeId, accTableId, balancesheet);
				} else if (StringUtils.isNotEmpty(childOrgSetStr)) {
					if (!multOrgBatchSetValue(childOrgSet, orgIds, orgViewId, bookTypeId, accTableId, periodTypeId,
							periodId, amtprecision, balancesheet)) {
						return;
					}
				}
				// Reached for a single organisation, for a multi-org fill that succeeded, and for
				// several organisations with an empty child-org set.
				setProgressBar(childOrgSet, orgIds, orgViewId, bookTypeId, accTableId, periodTypeId, periodId,
						amtprecision);
			}
		} else {
			// Still running: shows the next loading percentage.
			showLoading();
		}
	}

	private void showLoading() {
		// Progress is 3% per poll, capped at 99. For example, the 5th message shows 15%, and from
		// the 33rd message onwards it stays at 99%.
		int percent = processTime * 3 > 99 ? 99 : processTime * 3;
		this.getView().showLoading(new LocaleString(String.format(ResManager.loadKDString("数据查询中，进度：%1$s%%。",
				"BalancesheetPlugin_13", "fi-gl-formplugin", new Object[0]), percent)));
		processTime++;
	}

	/**
	 * Multi-org precondition. At least one selected org must have an account book flagged as a
	 * business unit, and their common parent must have an edit formula for this account table and
	 * book type. Each failure shows its own tip.
	 */
	private boolean checkParent(List<Long> orgIds, long accTableId, long bookTypeId) {
		Set<Long> mulSelectedEntityOrg = getEntityOrg(orgIds);
		if (mulSelectedEntityOrg.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("多选组织必须包含一个实体组织",
					"BalancesheetPlugin_6", "fi-gl-formplugin", new Object[0]));
			return false;
		}
		long parentOrg = GLRptTemplatePlugin.getParentOrgByChildre(orgIds);
		DynamicObjectCollection parentAssetBalSheet = TaxReportFormHelper.getBalSheetsByEntityType(
				Collections.singleton(parentOrg), accTableId,
				new QFilter("booktype", QCP.equals, bookTypeId).toArray(), "", null);
		if (parentAssetBalSheet == null || parentAssetBalSheet.isEmpty()) {
			DynamicObject pOrg = BusinessDataServiceHelper.loadSingleFromCache(parentOrg, "bos_org");
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("组织的共同上级%s未设置对应的报表编辑公式，请先设置。", "BalancesheetPlugin_7",
							"fi-gl-formplugin", new Object[0]),
					pOrg != null ? pOrg.getString("name") : ""));
			return false;
		}
		return true;
	}

	/**
	 * Prefixes the key with the page id, so each open page keeps its own flags and data in the
	 * shared cache.
	 */
	private String getPageCacheKey(String key) {
		String pageId = this.getView().getPageId();
		return pageId + key;
	}

	/**
	 * Builds an Excel number format with the currency's decimal places. Precision 2 gives
	 * "_(#,##0.00_);_(-#,##0.00_)", and precision 0 or less gives the integer form. A null
	 * currency uses 2.
	 */
	private static String buildFormatString(DynamicObject currency) {
		int precision = 2;
		if (currency != null) {
			precision = currency.getInt("amtprecision");
		}
		if (precision <= 0) {
			return "_(#,##0_);_(-#,##0_)";
		}
		StringBuilder format = new StringBuilder("0.");
		for (int i = 0; i < precision; i++) {
			format.append("0");
		}
		String formatString = format.toString();
		return "_(#,##" + formatString + "_);_(-#,##" + formatString + "_)";
	}

}
