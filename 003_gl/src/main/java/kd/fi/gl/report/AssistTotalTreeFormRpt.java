/*
 * Drives an accounting-dimension total report whose left tree entry lists the value combinations
 * of the dimensions picked in the dimension entry. Clicking a tree row submits a report query
 * filtered by that row's values. verifyQuery rebuilds the tree columns and rows through
 * createTreeEntryField, createData and refreshEntryValue, and stores keyMap, paramMap and treename
 * in the page cache. It then submits the first row. Row clicks, export, print and the ledger
 * drill-downs all read keyMap back through getRowEntityMap, while processRowData and
 * afterCreateColumn adjust balance direction, prices and column visibility of the result rows.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.ShowBosPrintingProgress;
import kd.fi.gl.report.subsidiary.SubsidiaryLeftQuery;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.LeftTreeUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * The class declares only static constants, so all state shared between events lives in the page
 * cache under keys such as keyMap, paramMap, treename, rowindex and firstQuery. Every handler that
 * reads one of these depends on verifyQuery having written it first.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
@SdkDeprecated
public class AssistTotalTreeFormRpt extends AbstractReportFormPlugin
		implements RowClickEventListener, ItemClickListener, CellClickListener {

	// Builds a new localized caption on each call; setColumnVisible uses it to rename the
	// local-amount columns when the query runs in base currency.
	private static LocaleString getTxtAmount() {
		return new LocaleString(ResManager.loadKDString("金额", "AssistTotalTreeFormRpt_0", "fi-gl-formplugin"));
	}

	private static final Log logger = LogFactory.getLog(AssistTotalTreeFormRpt.class);
	// Left tree entry whose rows are the dimension value combinations; group nodes carry id, pid,
	// isGroupNode and level.
	private static final String treeEntryKey = "treeentryentity";
	// Dimension entry where the user picks dimensions, each row with its own fieldname, showtype,
	// groupstandard and asstlevel values.
	private static final String ENTRY_KEY = "entryentity";
	private static final String FLEXFIELD = "flexfield";
	private static final String valueSource = "valuesource";
	private static final String showType = "showtype";
	private static final String groupStandard = "groupstandard";
	// Id form of the group standard field; checkGroupStandard reads it as a Long, and
	// createTreeEntryField passes it on as standardId.
	private static final String groupValue = "groupstandard_id";
	private static final String FIELD_NAME = "fieldname";
	private static final String TREE_NAME = "treename";
	// Prefixes of the preset tree entry columns, with a running index appended (basedata0,
	// basedata1, ...); getRowEntityMap picks its conversion from the prefix.
	private static final String BASEDATA = "basedata";
	private static final String PREFIX_AD = "assistantdata";
	private static final String PREFIX_TXT = "textfield";
    private static final String REPORT="reportlistap";
	private static final String CUSTOMSORTENTRY = "customsortentry";// 自定义排序

	@Override
	public void registerListener(EventObject event) {
		addItemClickListeners("toolbarap");
		EntryGrid eGrid = getControl("entryentity");
		eGrid.addCellClickListener(this);
		EntryGrid entryGrid = this.getControl("treeentryentity");
		entryGrid.addRowClickListener(this);
		ReportList list=this.getControl(REPORT);
		list.addHyperClickListener(evt->{
			// Takes the row from the list's current row index in the model rather than from the
			// event.
			int rowIndex=this.getModel().getEntryCurrentRowIndex(REPORT);
			DynamicObject rowData=list.getReportModel().getRowData(rowIndex);
			if("accountnumber".equals(evt.getFieldName())) {
				DynamicObject account=rowData.getDynamicObject("accountid");
				viewAsstledger(account.getLong("id"));
			}else if("currencyid".equals(evt.getFieldName())) {
				DynamicObject account=rowData.getDynamicObject("accountid");
				DynamicObject currency=rowData.getDynamicObject("currencyid");
				viewAsstledgerByCurrency(account.getLong("id"),currency.getLong("id"));
			}
		});
	}

	// Clicking a group standard cell reruns setComboVal, which rebinds that field to the
	// dimension's group standard entity and resets it to the default.
	@Override
	public void cellClick(CellClickEvent evt) {
		if (evt.getFieldKey().equals(groupStandard)) {
			setComboVal(evt.getRow());
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {

	}

	// Maps each toolbar key to a handler; printview prints with the "single" flag and printall
	// with "all", and unknown keys are ignored.
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "syncexportall":
			syncExportAll("all");
			break;
		case "printview":
			printOperation("single");
			break;
		case "printall":
			printOperation("all");
			break;
		case "refresh":
			refresh();
			break;
		default:
			break;
		}
	}

	// Prints only when all checks pass, in order: permission, a submitted query from
	// getExportAllView, a default template for gl_assisttotal, and at least one result row. Each
	// failing check shows a tip and stops.
	private void printOperation(String flag) {
		// 打印权限控制
		if (!AccSysUtil.isPerm(this.getView().getEntityId(), "4730fc9e000000ac")) {
			getView().showTipNotification(ResManager.loadKDString("请分配打印权限。",
					"SubsiDiaryTreeFormRpt_3", "fi-gl-formplugin"));
			return;
		}
		// getExportAllView returns null when the tree has no rows, and it has already shown its
		// own tip in that case.
		ReportView rptFormView = (ReportView) getExportAllView(flag);
		if (rptFormView == null) {
			return;
		}
		String formId = "gl_assisttotal";
		Object defaultTemplateId = ReportPrintHelper.getDefaultTemplateId(formId);
		if (ObjectUtils.isEmpty(defaultTemplateId)) {
			getView().showTipNotification(
					ResManager.loadKDString("请设置打印模板。", "SubsiDiaryTreeFormRpt_4", "fi-gl-formplugin"));
			return;
		}
		ReportListModel listModel = (ReportListModel) rptFormView.getReportList().getReportModel();
		int rowCount = listModel.getRowCount();
		if (rowCount == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("没有需要打印的数据。", "SubsiDiaryTreeFormRpt_6", "fi-gl-formplugin"));
			return;
		}
		String pageId = rptFormView.getPageId();
		// Passes the list model's page id to the progress form, which is separate from the report
		// view's page id passed beside it.
		JSONObject extParam = JsonObjectAdapter.getEmpty().registerContext("pageID", listModel.getPageId())
				.getSource();
		ShowBosPrintingProgress.showProgressFormV2(rowCount, formId, pageId, defaultTemplateId, "", this.getView(),
				extParam, null);
	}

	// Tags the query with an exportexcel item carrying flag, then resubmits it for the focused
	// tree row, or for row 0 when nothing has focus but rows exist. The query param is stored in
	// the report cache under this view's page id, that id is set on the report model, and the task
	// runs asynchronously. The list's view is returned, and null only when the tree is empty.
	public IFormView getExportAllView(String flag) {
		ReportQueryParam queryParam = this.getQueryParam();
		FilterInfo filter = queryParam.getFilter();
		List<FilterItemInfo> filterItems = filter.getFilterItems("exportexcel");// 生成excel标志
		if (Objects.isNull(filterItems)) {
			filter.addFilterItem("exportexcel", flag, "=");
		} else {
			// Clears the returned list and also removes every exportexcel item from the filter's
			// full item list, so the add below is the only exportexcel item left.
			filterItems.clear();
			queryParam.getFilter().getFilterItems()
					.removeIf(filterItemInfo -> "exportexcel".equals(filterItemInfo.getPropName()));
			filter.addFilterItem("exportexcel", flag, "=");
		}
		IDataModel model = this.getModel();
		TreeEntryGrid leftList = (TreeEntryGrid) this.getControl(treeEntryKey);
		int leftIndex = leftList.getEntryState().getFocusRow();
		int count = model.getEntryRowCount(treeEntryKey);
		// A focus row of -1 means nothing is focused; falling back to row 0 keeps export working
		// right after a query.
		if (leftIndex == -1 && count > 0) {
			leftIndex = 0;
		}
		DynamicObject obj = null;
		if (leftIndex > -1) {
			obj = model.getEntryRowEntity(treeEntryKey, leftIndex);
			Map<String, Object> param = getRowEntityMap(obj);
			ReportList list = (ReportList) this.getControl("reportlistap");
			IReportCache reportCache = ReportCacheManager.getInstance().getCache();
			reportCache.setReportQueryParam(this.getView().getPageId(), queryParam);
			AbstractReportModel reportModel = (AbstractReportModel) list.getReportModel();
			reportModel.setPageId(this.getView().getPageId());
			list.setAsynQuery(true);
			list.submitTask(queryParam, param);
			return list.getView();
		}
		this.getView().showTipNotification(
				ResManager.loadKDString("没有需要打印的数据。", "SubsiDiaryTreeFormRpt_6", "fi-gl-formplugin"));
		return null;
	}

	// Removing rowindex is required because entryRowClick ignores a click on the row it last
	// handled; without it, refresh would not resubmit. It then re-clicks the first selected row,
	// or row 0.
	private void refresh() {
		this.getPageCache().remove("rowindex");
		if (this.getModel().getEntryRowCount(treeEntryKey) > 0) {
			EntryGrid entryGrid = this.getControl(treeEntryKey);
			int[] rows = entryGrid.getSelectRows();
			int row = rows.length > 0 ? rows[0] : 0;
			entryGrid.entryRowClick(row);
			entryGrid.selectRows(row);
		}
	}

	// Opens the gl_reportexportall modal instead of querying here. The selected tree row's
	// dimension values and the full query param, both tagged with the exportexcel flag, are passed
	// as base64-serialized custom params.
	private void syncExportAll(String flagKey) {
		// 导出权限控制
		if (!AccSysUtil.isPerm(this.getView().getEntityId(), "0YH1MN9OTQ4J")) {
			getView().showTipNotification(
					ResManager.loadKDString("请分配导出权限。", "SubsiDiaryTreeFormRpt_1", "fi-gl-formplugin"));
			return;
		}
		ReportQueryParam queryParam = this.getQueryParam();
		List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems("exportexcel");// 生成excel标志
		if (Objects.isNull(filterItems)) {
			queryParam.getFilter().addFilterItem("exportexcel", flagKey, "=");
		} else {
			// Here the new exportexcel item goes into the list returned by getFilterItems, instead
			// of being removed and re-added on the filter as getExportAllView does.
			filterItems.clear();
			filterItems.add(new FilterItemInfo("exportexcel", flagKey, "="));
		}
		TreeEntryGrid leftList = (TreeEntryGrid) this.getControl(treeEntryKey);
		int leftIndex = leftList.getEntryState().getFocusRow();
		IDataModel model = this.getModel();
		int count = model.getEntryRowCount(treeEntryKey);
		if (leftIndex == -1 && count > 0) {
			leftIndex = 0;
		}
		DynamicObject obj = null;
		if (leftIndex > -1) {
			obj = model.getEntryRowEntity(treeEntryKey, leftIndex);
		}
		if (obj == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("数据为空，不能导出。", "SubsiDiaryTreeFormRpt_2", "fi-gl-formplugin"));
			return;
		}
		Map<String, Object> param = getRowEntityMap(obj);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("gl_reportexportall");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getCustomParams().put("entitynumber", this.getView().getEntityId());
		showParameter.getCustomParams().put("entityname",
				this.getView().getFormShowParameter().getFormConfig().getCaption().toString());
		showParameter.getCustomParams().put("selectobj", SerializationUtils.serializeToBase64(param));
		showParameter.getCustomParams().put("queryparam", SerializationUtils.serializeToBase64(queryParam));
		this.getView().showForm(showParameter);
	}

	// Only clicks on the tree entry matter. rowindex in the page cache holds the last handled
	// index as a string, so a repeated click on the same row returns early. The index is cached
	// before it is clamped, so a click with row -1 stores "-1" and then queries row 0. The
	// isgroupnode filter item is replaced with the clicked row's flag before the list is
	// resubmitted with that row's dimension values.
	public void entryRowClick(RowClickEvent evt) {
		IPageCache cache = this.getPageCache();
		Control ce = (Control) evt.getSource();
		String entryname = ce.getKey();
		if (treeEntryKey.equals(entryname)) {
			int index = evt.getRow();
			String s = index + "";
			if (s.equals(cache.get("rowindex"))) {
				return;
			} else {
				cache.put("rowindex", s);
			}
			if (index < 0) {
				index = 0;
			}
			DynamicObject dyo = this.getModel().getEntryRowEntity(treeEntryKey, index);
			Map<String, Object> param = getRowEntityMap(dyo);
			ReportList list = this.getControl(REPORT);
			ReportQueryParam queryParam = this.getQueryParam();
			List<FilterItemInfo> groupnodeFilterItems = queryParam.getFilter().getFilterItems("isgroupnode");
			if (CollectionUtils.isNotEmpty(groupnodeFilterItems)) {
				groupnodeFilterItems.clear();
				groupnodeFilterItems.add(new FilterItemInfo("isgroupnode", dyo.getBoolean("isgroupnode"), "="));
			} else {
				queryParam.getFilter().addFilterItem("isgroupnode", dyo.getBoolean("isgroupnode"));
			}
			FilterItemInfo filterItem = queryParam.getFilter().getFilterItem("exportexcel");
            // Any exportexcel item left from an export or print has its value set to the string
            // "null" before the on-screen query.
            Optional.ofNullable(filterItem).ifPresent(filter->filter.setValue("null"));
			list.submitTask(queryParam, param);
		}

	}

	/**
	 * 根据分录行从keyMap获得相应字段的字段名和值
	 */
	private Map<String, Object> getRowEntityMap(DynamicObject dyo) {
		// Returns a map keyed by flex field name, built from keyMap (tree column key to flex
		// field) and one tree row. The treename column and the column holding the cached treename
		// field give a list of leaf ids for group nodes and a single id for leaves, converted to
		// masterid where the property stores masterid. basedata columns give a masterid, textfield
		// columns a string and assistantdata columns a long id. Keys matching no branch are
		// skipped. Example: keyMap {basedata0:f1, textfield0:f2} with masterid 7 and "A" gives
		// {f1:7, f2:"A"}.
		Map<String, String> keyMap = (Map<String, String>) SerializationUtils
				.fromJsonString(this.getPageCache().get("keyMap"), Map.class);
		Map<String, Object> param = new HashMap<>(keyMap.size());
		Object value;
		String treefield = this.getPageCache().get("treename");
		// getAllSons removes leaf rows from the collection it walks, so it receives the result of
		// clone() instead of the model's entry collection.
		DynamicObjectCollection treeEntryEntities = (DynamicObjectCollection) this.getModel()
				.getEntryEntity(treeEntryKey).clone();
		for (Map.Entry<String, String> keyentry : keyMap.entrySet()) {
			String key = keyentry.getValue();
			if (keyentry.getKey().equals(TREE_NAME)) {
				if (dyo.getBoolean("isGroupNode")) {
					List<Long> pids = new ArrayList<>();
					pids.add(dyo.getLong("id"));
					// Tree entry ids are entity ids, so when the property stores masterid the leaf
					// ids are requeried against the value source and replaced in place by their
					// masterid values.
					if (FlexUtils.isBaseDataAndMasteridProperty(key)) {
						List<Long> sons = getAllSons(treeEntryEntities, pids, "id");
						QFilter idFilter = new QFilter("id", "in", sons);
						FlexProperty flexProperty = FlexUtils.getFlexProperty(key);
						DataSet valuesourceObjs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
								flexProperty.getValueSource(), "masterid", idFilter.toArray(), null);
						sons.clear();
						for (Row row : valuesourceObjs) {
							sons.add(row.getLong("masterid"));
						}
						value = sons;
					} else {
						value = getAllSons(treeEntryEntities, pids, "id");
					}
				} else {
					// Leaf rows carry the value in id; ids of 0 or less skip the masterid lookup
					// and are passed unchanged.
					Long masterid = dyo.getLong("id");
					if (masterid > 0 && FlexUtils.isBaseDataAndMasteridProperty(key)) {
						FlexProperty flexProperty = FlexUtils.getFlexProperty(key);
						DynamicObject assitObj = BusinessDataServiceHelper.loadSingle(masterid,
								flexProperty.getValueSource(), "masterid");
						masterid = assitObj.getLong("masterid");
					}
					value = masterid;
				}
			} else if (treefield != null && key.equals(treefield)) {
				if (dyo.getBoolean("isGroupNode")) {
					List<Long> pids = new ArrayList<>();
					pids.add(dyo.getLong("id"));
					if (FlexUtils.isBaseDataAndMasteridProperty(key)) {
						List<Long> sons = getAllSons(treeEntryEntities, pids, keyentry.getKey() + "_id");
						QFilter idFilter = new QFilter("id", "in", sons);
						FlexProperty flexProperty = FlexUtils.getFlexProperty(key);
						DataSet valuesourceObjs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
								flexProperty.getValueSource(), "masterid", idFilter.toArray(), null);
						sons.clear();
						for (Row row : valuesourceObjs) {
							sons.add(row.getLong("masterid"));
						}
						value = sons;
					} else {
						value = getAllSons(treeEntryEntities, pids, keyentry.getKey() + "_id");
					}
				} else {
					long masterid = dyo.getLong(keyentry.getKey() + "_id");
					if (masterid > 0 && FlexUtils.isBaseDataAndMasteridProperty(key)) {
						FlexProperty flexProperty = FlexUtils.getFlexProperty(key);
						DynamicObject assitObj = BusinessDataServiceHelper.loadSingle(masterid,
								flexProperty.getValueSource(), "masterid");
						masterid = assitObj.getLong("masterid");
					}
					value = masterid;
				}
			} else {
				if (keyentry.getKey().startsWith(BASEDATA)) {
					DynamicObject badataObj = dyo.getDynamicObject(keyentry.getKey());
					// When the loaded object already has a masterid property it is used directly;
					// otherwise the raw id is converted with a cached single load.
					if (badataObj != null && badataObj.containsProperty("masterid")) {
						value = badataObj.getLong("masterid");
					} else {
						long baseDataId = dyo.getLong(keyentry.getKey() + "_id");
						if (baseDataId > 0 && FlexUtils.isBaseDataAndMasteridProperty(key)) {
							FlexProperty flexProperty = FlexUtils.getFlexProperty(key);
							DynamicObject assitObj = BusinessDataServiceHelper.loadSingleFromCache(baseDataId,
									flexProperty.getValueSource(), "masterid");
							baseDataId = assitObj.getLong("masterid");
						}
						value = baseDataId;
					}
				} else if (keyentry.getKey().startsWith(PREFIX_TXT)) {
					value = dyo.getString(keyentry.getKey());
				} else if (keyentry.getKey().startsWith(PREFIX_AD)) {
					value = dyo.getLong(keyentry.getKey() + "_id");
				} else {
					continue;
				}
			}
			param.put(key, value);
		}
		return param;
	}

	/**
	 * 获取分录行中所有父节点对应明细数据的核算项id
	 */
	private List<Long> getAllSons(DynamicObjectCollection entries, List<Long> pids, String idKey) {
		List<Long> sons = new ArrayList<>();
		List<Long> parents = new ArrayList<>();
		for (Iterator<DynamicObject> iterator = entries.iterator(); iterator.hasNext();) {
			DynamicObject dyo = iterator.next();
			if (pids.contains(dyo.getLong("pid"))) {
				if (dyo.getBoolean("isGroupNode")) {
					parents.add(dyo.getLong("id"));// 获取该分录的id
				} else {
					sons.add(dyo.getLong(idKey));// 获取核算项id，并把该核算项保存到子集
					iterator.remove();
				}
			}
		}
		// 存在分组节点时递归获取其下级明细
		if (!parents.isEmpty()) {
			sons.addAll(getAllSons(entries, parents, idKey));
			return sons;
		}
		return sons;
	}

	// Guards the show type and group standard in the dimension entry. A change of showtype to "2"
	// or "3" is reverted to "1" if another row already uses one of them, or if the group standard
	// is still missing. It is also reverted to "1", with showtype locked, when
	// checkIsParentOrGroup reports true. A change of dimension clears the group standard and lets
	// setComboVal pick a default, then enables or locks showtype.
	public void propertyChanged(PropertyChangedArgs args) {
		IDataModel model = getModel();
		ChangeData data = args.getChangeSet()[0];
		Object newVal = data.getNewValue();
		String propName = args.getProperty().getName();
		if (showType.equals(propName)) {
			if ("2".equals(newVal) || "3".equals(newVal)) {
				int seq = data.getRowIndex();
				if (checkShowType(seq)) {
					this.getView().showTipNotification(ResManager.loadKDString("只能选择一个核算维度为逐级或者指定显示方式。",
							"AssistTotalTreeFormRpt_1", "fi-gl-formplugin"));
					model.setValue(showType, "1", seq);
					return;
				}
				if (checkGroupStandard(seq)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择分类标准。", "AssistTotalTreeFormRpt_2", "fi-gl-formplugin"));
					model.setValue(showType, "1", seq);
					return;
				}
				if (checkIsParentOrGroup(seq)) {
					model.setValue(showType, "1", seq);
					this.getView().setEnable(false, seq, new String[] { showType });
					return;
				}
			}
		} else if (FIELD_NAME.equals(propName)) {
			int seq = data.getRowIndex();
			model.setValue(groupStandard, null, seq);
			setComboVal(seq);
			if (checkIsParentOrGroup(seq)) {
				model.setValue(showType, "1", seq);
				this.getView().setEnable(false, seq, new String[] { showType });
				return;
			} else {
				this.getView().setEnable(true, seq, new String[] { showType });
			}
		}
	}

	// Returns true when any row other than seq already has showtype "2" or "3", which enforces the
	// single-row rule in the tip message.
	private Boolean checkShowType(int seq) {
		IDataModel model = getModel();
		int count = model.getEntryRowCount(ENTRY_KEY);
		for (int i = 0; i < count; i++) {
			if (i != seq) {
				String showtype = (String) model.getValue(showType, i);
				if ("2".equals(showtype) || "3".equals(showtype)) {
					return true;
				}
			}
		}
		return false;
	}

	// True only for a base-data dimension (valuetype "1") whose value source is one of
	// getGroupAssistKey's entities and whose group standard id is 0 or less. Any other dimension
	// never needs a group standard.
	private boolean checkGroupStandard(int i) {
		IDataModel model = getModel();
		DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, i);
		if (assisType == null) {
			return false;
		}
		DynamicObject valuesource = null;
		String entityId = null;
		String valuetype = assisType.getString("valuetype");
		if ("1".equals(valuetype)) {
			valuesource = assisType.getDynamicObject(valueSource);
			if (valuesource == null) {
				return false;
			}
			entityId = valuesource.getString("id");
			if (getGroupAssistKey().contains(entityId) && (Long) model.getValue(groupValue, i) <= 0) {
				return true;
			}
		}
		return false;
	}

	// Returns true when the dimension offers none of the hierarchies accepted here, which makes
	// callers force showtype "1" and lock it. False comes from group-standard entities, bos_org
	// and bos_adminorg, entities passing hasParent, and valuetype "2". Anything else is true,
	// including a missing value source, a missing dimension aside.
	private boolean checkIsParentOrGroup(int i) {
		IDataModel model = getModel();
		DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, i);
		if (assisType == null) {
			return false;
		}
		DynamicObject valuesource = null;
		String entityId = null;
		String valuetype = assisType.getString("valuetype");
		if ("1".equals(valuetype)) {
			valuesource = assisType.getDynamicObject(valueSource);
			if (valuesource == null) {
				return true;
			}
			entityId = valuesource.getString("id");
			if (getGroupAssistKey().contains(entityId)) {
				return false;
			}
			List<String> specialGroupTree = specialGroupTree();
			if (specialGroupTree.contains(entityId)) {
				return false;
			}
			if (hasParent(entityId)) {
				return false;
			}
		} else if ("2".equals(valuetype)) {
			return false;
		}
		return true;
	}

	private List<String> specialGroupTree() {
		List<String> list = new ArrayList<String>(1);
		list.add("bos_org");
		list.add("bos_adminorg");
		return list;
	}

	// True only when the entity type has all three of parent, isleaf and level, each with a
	// non-blank alias.
	private boolean hasParent(String entityId) {
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
		DynamicProperty parent = mainEntityType.getProperty("parent");
		DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
		DynamicProperty level = mainEntityType.getProperty("level");
		if (parent != null && !StringUtils.isBlank(parent.getAlias()) && isleaf != null
				&& !StringUtils.isBlank(isleaf.getAlias()) && level != null && !StringUtils.isBlank(level.getAlias())) {
			return true;
		}
		return false;
	}

	// For base-data dimensions listed in getGroupAssistKey, rebinds the entry's groupstandard
	// property to the entity id plus "groupstandard" (bd_customer becomes
	// bd_customergroupstandard). It then sets the row's value to the first record with ispreset
	// '1' and status 'C', or to 0 when there is none.
	private void setComboVal(int selIndex) {
		MainEntityType type = getModel().getDataEntityType();
		EntryProp entry = (EntryProp) type.getProperty(ENTRY_KEY);
		IDataModel model = this.getModel();
		DynamicObject fieldNameDyn = (DynamicObject) model.getValue(FIELD_NAME, selIndex);
		if (fieldNameDyn == null) {
			return;
		}
		String valuetype = fieldNameDyn.getString("valuetype");
		String entityNumber = "";
		if ("1".equals(valuetype)) {
			DynamicObject valuesource = fieldNameDyn.getDynamicObject(valueSource);
			// Assumes a valuetype "1" dimension always has a value source here.
			entityNumber = valuesource.getString("id");
			if (getGroupAssistKey().contains(entityNumber)) {
				String formId = entityNumber + "groupstandard";
				BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType()
						.getProperty("groupstandard");
				prop.setBaseEntityId(formId);
				prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
				QFilter fispreset = new QFilter("ispreset", "=", '1');
				QFilter fstatus = new QFilter("status", "=", 'C');
				DataSet defaultSet = queryDataSet(formId, "id", new QFilter[] { fispreset, fstatus });
				long defaultId = 0;
				if (defaultSet.hasNext()) {
					Row row = defaultSet.next();
					defaultId = row.getLong("id");
				}
				model.setValue(groupStandard, defaultId, selIndex);
			}
		}
	}

	// Queries with this class's name as the data set key and no order by.
	public DataSet queryDataSet(String formId, String sel, QFilter[] filters) {
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), formId, sel, filters, null);
	}

	/**
	 * 获取需要分组标准字段的核算维度的ID
	 * @return 核算维度ID
	 */
	private List<String> getGroupAssistKey() {
		return Arrays.asList("bd_customer", "bd_supplier", "bd_material");
	}

	// Opens the subsidiary ledger in a new tab, filtered by this report's filter items, the
	// clicked account and currency, and the selected tree row's dimension values. Each of this
	// query's flex filter items is added to the new filter with a value set drawn from
	// getRowEntityMap. A Long becomes one element, a List all of its elements, and anything else
	// becomes a single element, null included. Example: {f1:[3,4]} gives {3,4}.
	private void viewAsstledgerByCurrency(long accountid,long currencyid) {
		ReportShowParameter report = new ReportShowParameter();
		report.setFormId("gl_rpt_subsidiaryledger");
		report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		FilterInfo filter = new FilterInfo();
		for (FilterItemInfo item : this.getQueryParam().getFilter().getFilterItems()) {
			filter.addFilterItem(item.getPropName(), item.getValue(), item.getCompareType());
		}
		EntryGrid entryGrid = this.getControl("treeentryentity");
		int[] currRow = entryGrid.getSelectRows();
		int selectRow = 0;
		if (currRow.length != 0) {
			selectRow = currRow[0];
		}
		List<FilterItemInfo> flexFilter = filter.getFlexFilterItems();
		DynamicObject bd = entryGrid.getModel().getEntryRowEntity(treeEntryKey, selectRow);
		// No row at the selected index means the tree no longer matches the filter, so the user is
		// asked to query again.
		if(Objects.isNull(bd)) {
			this.getView().showTipNotification(ResManager.loadKDString("过滤条件发生变化，请重新查询。",
				 "AssistTotalTreeFormRpt_7","fi-gl-formplugin"));
			return;
		}
		Map<String, Object> param = getRowEntityMap(bd);
		for (FilterItemInfo item : this.getQueryParam().getFilter().getFlexFilterItems()) {
			String propName = item.getPropName();
			HashSet<Object> vals = new HashSet<>();  
			if (param.get(propName) instanceof Long) {
				Long id = (Long) param.get(propName);
				vals.add(id);
            }else if (param.get(propName) instanceof List) {
            	List<Long> ids = (List<Long>) param.get(propName);
            	vals.addAll(ids);
            }else {
            	vals.add(param.get(propName));
            }
			FilterItemInfo flexItemInfo = new FilterItemInfo();
			flexItemInfo.setCompareType(item.getCompareType());
			flexItemInfo.setPropName(item.getPropName());
			flexItemInfo.setValue(vals);
			flexFilter.add(flexItemInfo);
		}
		filter.addFilterItem("account", Long.valueOf(accountid));
		filter.addFilterItem("currency", Long.valueOf(currencyid));
		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(filter);
		report.setQueryParam(queryParam);
		this.getView().showForm(report);
	}
	
	// Subtotal rows get "<nolink>" prepended to their account number so the hyperlink is not
	// rendered. The value is compared with the same localized text that processRowData writes, and
	// only the first element is checked when the value is an array.
	@Override
	public void packageData(PackageDataEvent packageDataEvent) {
		super.packageData(packageDataEvent);
		ReportColumn col = (ReportColumn) packageDataEvent.getSource();
		String key = col.getFieldKey();
		if ("accountnumber".equals(key)) {
			Object formatValue = packageDataEvent.getFormatValue();
			if (formatValue != null) {
				if (formatValue instanceof Object[]) {
					Object[] arr = (Object[]) formatValue;
					formatValue = arr[0];
				}
				// 小计行不显示超链接
				if (formatValue.equals(ResManager.loadKDString("小计", "AssistTotalTreeFormRpt_3", "fi-gl-formplugin"))) {
					packageDataEvent.setFormatValue("<nolink>" + formatValue);
				}
			}
		}
	}


	// Same drill-down as viewAsstledgerByCurrency but filtered by account only.
	private void viewAsstledger(long account) {
		ReportShowParameter report = new ReportShowParameter();
		report.setFormId("gl_rpt_subsidiaryledger");
		report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		FilterInfo filter = new FilterInfo();
		for (FilterItemInfo item : this.getQueryParam().getFilter().getFilterItems()) {
			filter.addFilterItem(item.getPropName(), item.getValue(), item.getCompareType());
		}
		EntryGrid entryGrid = this.getControl("treeentryentity");
		int[] currRow = entryGrid.getSelectRows();
		int selectRow = 0;
		if (currRow.length != 0) {
			selectRow = currRow[0];
		}
		List<FilterItemInfo> flexFilter = filter.getFlexFilterItems();
		DynamicObject bd = this.getModel().getEntryRowEntity(treeEntryKey, selectRow);
		if(Objects.isNull(bd)) {
			this.getView().showTipNotification(ResManager.loadKDString("过滤条件发生变化，请重新查询。",
				 "AssistTotalTreeFormRpt_7","fi-gl-formplugin"));
			return;
		}
		Map<String, Object> param = getRowEntityMap(bd);
		for (FilterItemInfo item : this.getQueryParam().getFilter().getFlexFilterItems()) {
			String propName = item.getPropName();
			Set<Object> vals = new HashSet<>();
			if (param.get(propName) instanceof Long) {
				Long id = (Long) param.get(propName);
				vals.add(id);
            }else if (param.get(propName) instanceof List) {
            	List<Long> ids = (List<Long>) param.get(propName);
            	vals.addAll(ids);
            }else {
            	vals.add(param.get(propName));
            }
			// vals can only be empty when the row value is an empty list, such as a group node
			// with no leaf rows below it; the inputs are then logged for diagnosis.
			if(vals.isEmpty()) {
				Map<String, String> keyMap = (Map<String, String>) SerializationUtils
				.fromJsonString(this.getPageCache().get("keyMap"), Map.class);
				logger.error("param: "+param+"; propName: "+propName);
				logger.error("keyMap: "+keyMap);
				logger.error("dyn: "+bd);
			}
			FilterItemInfo flexItemInfo = new FilterItemInfo();
			flexItemInfo.setCompareType(item.getCompareType());
			flexItemInfo.setPropName(item.getPropName());
			flexItemInfo.setValue(vals);
			flexFilter.add(flexItemInfo);
		}
		filter.addFilterItem("account", Long.valueOf(account));
		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(filter);
		report.setQueryParam(queryParam);
		this.getView().showForm(report);
	}

	// The currency column shows when the currency filter is missing or "allcurrency".
	// Base-currency mode applies when the filter equals the book's base currency id or the literal
	// "basecurrency".
	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		FilterInfo filter = event.getQueryParam().getFilter();
		String currencyId = filter.getString("currency");
		AccountBookInfo book = AccSysUtil.getBookFromAccSys(filter.getLong("org"), filter.getLong("booktype"));
		Long baseCurrency = book.getBaseCurrencyId();
		boolean isBaseCurrency = (currencyId != null
				&& (currencyId.equals(baseCurrency.toString()) || currencyId.equals("basecurrency")));
		this.setColumnVisible(event.getColumns(), currencyId == null || currencyId.equals("allcurrency"),
				isBaseCurrency, filter.getBoolean("showqty"));
	}

	/**
	 * 设置列是否显示
	 * @param columns 列
	 * @param showCurrencyColumn 是否展示币别
	 * @param isBaseCurrency 是否是本位币
	 * @param showQty 是否展示数量
	 */
	private void setColumnVisible(List<AbstractReportColumn> columns, boolean showCurrencyColumn,
			boolean isBaseCurrency, boolean showQty) {
		// Checks are ordered and each match ends processing of that column. currencyid follows
		// showCurrencyColumn. In base currency, columns ending in "for" are hidden and those
		// ending in "local" get the amount caption. Without quantities, columns ending in "qty" or
		// "price" and measureunitid are hidden. Column groups recurse with the same flags.
		for (AbstractReportColumn column : columns) {
			if (column instanceof ReportColumn) {
				ReportColumn col = (ReportColumn) column;
				String key = col.getFieldKey();
				if ("currencyid".equals(key)) {
					col.setHide(!showCurrencyColumn);
					continue;
				}
				if (isBaseCurrency && key.endsWith("for")) {
					col.setHide(isBaseCurrency);
					continue;
				}
				if (isBaseCurrency && key.endsWith("local")) {
					col.setCaption(getTxtAmount());
					continue;
				}
				if (!showQty && (key.endsWith("qty") || "measureunitid".equals(key) || key.endsWith("price"))) {
					col.setHide(true);
					continue;
				}
			} else if (column instanceof ReportColumnGroup) {
				ReportColumnGroup colGroup = (ReportColumnGroup) column;
				this.setColumnVisible(colGroup.getChildren(), showCurrencyColumn, isBaseCurrency, showQty);
			}
		}
	}

	/**
	 * 设置其他分录的过滤条件
	 * @param filterInfo 
	 */
	@Override
	public void setOtherEntryFilter(FilterInfo filterInfo) {
		super.setOtherEntryFilter(filterInfo);
		Map<String, List<Object>> otherEntryFilter = new HashMap<>();
		otherEntryFilter.put(CUSTOMSORTENTRY, null);
		filterInfo.setOtherEntryFilter(otherEntryFilter);
	}
	/**
	 * 校验查询条件是否有效
	 * @param queryParam 过滤条件
	 * @return true：有效 false：无效
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		if (queryParam == null || queryParam.getFilter() == null) {
			return false;
		}
		FilterInfo filterInfo = queryParam.getFilter();
		if (filterInfo.getFlexFilterItems() == null || filterInfo.getFlexFilterItems().size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请输入核算维度。", "AssistTotalTreeFormRpt_4", "fi-gl-formplugin"));
			return false;
		} else {
			IPageCache cache = this.getPageCache();
			cache.remove("treename");
			cache.remove("paramMap");
			cache.remove("keyMap");
			cache.remove("rowindex");
			createTreeEntryField(cache);
			// 缓存显示方式
			getFlexHandler().cacheShowType();
			if (filterInfo.getOtherEntryFilter().containsKey(CUSTOMSORTENTRY)) {
				return true;
			}
			IDataModel model = getModel();
			int count = model.getEntryRowCount(treeEntryKey);
			if (count > 0) {
				DynamicObject dyo = model.getEntryRowEntity(treeEntryKey, 0);
				if (dyo != null) {
					Map<String, Object> rowEntityMap = getRowEntityMap(dyo);// 获取每一个标准字段对应的值
					if (!rowEntityMap.isEmpty()) {
						IReportCache reportCache = ReportCacheManager.getInstance().getCache();
						List<FilterItemInfo> groupnodeFilterItems = queryParam.getFilter()
								.getFilterItems("isgroupnode");
						if (CollectionUtils.isNotEmpty(groupnodeFilterItems)) {
							groupnodeFilterItems.clear();
							groupnodeFilterItems
									.add(new FilterItemInfo("isgroupnode", dyo.getBoolean("isgroupnode"), "="));
						} else {
							queryParam.getFilter().addFilterItem("isgroupnode", dyo.getBoolean("isgroupnode"));
						}
						// Stores the query param in the report cache under this page id before
						// submitting.
						reportCache.setReportQueryParam(this.getView().getPageId(), this.getQueryParam());
						// 查询时将标准字段对应的值传过去
						ReportList list = this.getControl(REPORT);
						list.submitTask(queryParam, rowEntityMap);
						ReportFilter filter = this.getControl("reportfilterap");
						filter.setCollapse(true);
						IFormView view = this.getView();
						view.setVisible(true, "splitcontainerap", "toolbarap");
						setVisibleAssistEntry();// 设置核算维度分录列的显示
						return false;
					}
				}

			}
			return true;
		}
	}

	/**
	 * 设置核算维度分录列的显示
	 */
	private void setVisibleAssistEntry() {
		IDataModel model = getModel();
		IFormView view = getView();
		int size = model.getEntryRowCount(ENTRY_KEY);
		boolean isManualAssist = false;// 是否手工辅助模型
		boolean isMulTree = false;// 是否显示分组标准
		boolean isLevel = false;// 是否显示层级
		for (int i = 0; i < size; i++) {
			DynamicObject fieldNameDyn = (DynamicObject) model.getValue(FIELD_NAME, i);
			if (fieldNameDyn == null) {
				continue;
			}
			if ("3".equals(fieldNameDyn.getString("valuetype"))) {
				isManualAssist = true;
				view.setEnable(true, i, new String[] { "textinput" });
			} else {
				DynamicObject valueSource = fieldNameDyn.getDynamicObject("valuesource");
				String sourceNumber = valueSource.getString("number");
				if ("bd_customer,bd_supplier,bd_material".contains(sourceNumber)) {
					isMulTree = true;
				}
			}
			if ("3".equals(model.getValue("showtype", i))) {
				isLevel = true;
			}
		}
		view.setVisible(isManualAssist, "textinput");
		view.setVisible(isMulTree, groupStandard);
		view.setVisible(isLevel, "asstlevel");
	}

	/**
	 * 设置树形分录的核算维度列并创建数据
	 */
	private void createTreeEntryField(IPageCache cache) {
		MainEntityType type = getModel().getDataEntityType();
		EntryProp entry = (EntryProp) type.getProperty(treeEntryKey);
		TreeEntryGrid grid = getControl(treeEntryKey);
		LeftTreeUtil.hideTreeEntryColumns(grid);
		IDataModel model = getModel();
		int i;
		int baseDataIndex = 0, assistantDataIndex = 0, textDataIndex = 0;
		EntryGrid entryGrid = this.getControl(ENTRY_KEY);
		int[] selectRows = entryGrid.getSelectRows();
		Map<String, String> keyMap = new HashMap<>();
		Map<String, Object> paramMap = new HashMap<>();
		for (int idx = 0; idx < selectRows.length; idx++) {
			i = selectRows[idx];
			// Checked before each dimension against the columns already used, so the loop stops
			// once the preset columns run out.
			if (LeftTreeUtil.isOutOfIndex(getView(), baseDataIndex + assistantDataIndex, textDataIndex)) {
				break;
			}
			// 已选核算维度
			DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, i);
			if (assisType == null) {
				continue;
			}
			DynamicObject valuesource = null;
			String entityId = null;
			String valuetype = assisType.getString("valuetype");
			String displayProperty = "name";
			FlexProperty flexProp = FlexEntityMetaUtils.getFlexProperty(assisType.getString(FLEXFIELD));
			if (flexProp != null) {
				displayProperty = flexProp.getDisplayStyle().getDisplayProperty().toString();
			}
			IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
			if ("1".equals(valuetype)) {
				valuesource = assisType.getDynamicObject(valueSource);
				if (valuesource == null) {
					continue;
				}
				entityId = valuesource.getString("id");
			} else if ("2".equals(valuetype)) {
				valuesource = assisType.getDynamicObject("assistanttype");
				entityId = "bos_assistantdata_detail";
			}
			// Show type "3" also passes the level chosen in asstlevel, which collapseEntry later
			// uses.
			if ("3".equals(model.getValue(showType, i))) {
				paramMap.put("asstlevel", model.getValue("asstlevel", i));
			}
			if (!"1".equals(model.getValue(showType, i)) && getGroupAssistKey().contains(entityId)) {
				grid.setColumnProperty(TREE_NAME, "header", new LocaleString(assisType.getString("name")));
				grid.setColumnProperty(TREE_NAME, "vi", true);
				grid.setColumnProperty(TREE_NAME, "l", true);
				keyMap.put(TREE_NAME, assisType.getString(FLEXFIELD));
				paramMap.put("showType", model.getValue(showType, i));
				paramMap.put("entityId", entityId);
				paramMap.put("treeAlias", assisType.getString(FLEXFIELD));
				paramMap.put("standardId", model.getValue(groupValue, i));
				paramMap.put(TREE_NAME, assisType.getString(FLEXFIELD));
				paramMap.put(assisType.getString(FLEXFIELD), displayProperty);
			} else {
				if (!"1".equals(model.getValue(showType, i))) {
					cache.put(TREE_NAME, assisType.getString(FLEXFIELD));
					paramMap.put("showType", model.getValue(showType, i));
					paramMap.put("entityId", entityId);
					paramMap.put("treeAlias", assisType.getString(FLEXFIELD));
					paramMap.put(TREE_NAME, assisType.getString(FLEXFIELD));
					paramMap.put(assisType.getString(FLEXFIELD), displayProperty);
				}
				if ("3".equals(valuetype)) {// 手工录入（文本），动态创建树组列
					LeftTreeUtil.gridSetHVL(grid, PREFIX_TXT + textDataIndex, assisType.getString("name"), true);
					keyMap.put(PREFIX_TXT + textDataIndex, assisType.getString(FLEXFIELD));
					textDataIndex++;
				} else if ("1".equals(valuetype)) {// 基础资料，动态创建树组列
					service.invokeControlMethod(treeEntryKey, "setColEditorProp",
							new Object[] { BASEDATA + baseDataIndex, "dsp", displayProperty });
					BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType()
							.getProperty(BASEDATA + baseDataIndex);
					prop.setBaseEntityId(entityId);
					DynamicObjectType dataEntityType = EntityMetadataCache.getSubDataEntityType(entityId,
							Sets.newHashSet(displayProperty));
					prop.setComplexType(dataEntityType);
					LeftTreeUtil.gridSetHVL(grid, BASEDATA + baseDataIndex, assisType.getString("name"), true);
					keyMap.put(BASEDATA + baseDataIndex, assisType.getString(FLEXFIELD));
					baseDataIndex++;
				} else if ("2".equals(valuetype)) { // 辅助资料，动态创建树组列
					service.invokeControlMethod(treeEntryKey, "setColEditorProp",
							new Object[] { PREFIX_AD + assistantDataIndex, "dsp", displayProperty });
					AssistantProp prop = (AssistantProp) entry.getDynamicCollectionItemPropertyType()
							.getProperty(PREFIX_AD + assistantDataIndex);
					// A missing property means the preset assistantdata columns are used up. The
					// tip stays for 4000 ms and the dimension is skipped without advancing the
					// index.
					if (prop == null) {
						getView().showTipNotification(ResManager.loadKDString(
								"辅助资料类型核算维度默认不能超过5个，可能出现数据显示问题，建议扩展增加预置辅助资料列个数。", "AssistTotalTreeFormRpt_6",
								"fi-gl-formplugin"), 4000);
						continue;
					}
					prop.setBaseEntityId(entityId);
					// Without a value source, the column index is not advanced, so the next
					// assistant dimension reuses this column.
					if (valuesource == null) {
						continue;
					}
					prop.setAsstTypeId(String.valueOf(valuesource.getPkValue()));
					LeftTreeUtil.gridSetHVL(grid, PREFIX_AD + assistantDataIndex, assisType.getString("name"), true);
					keyMap.put(PREFIX_AD + assistantDataIndex, assisType.getString(FLEXFIELD));
					assistantDataIndex++;
				}
			}
			// Caches "nameProperty,numberProperty" under the entity id; createValue takes the
			// first part as the name field to query.
			if (Objects.nonNull(entityId)) {
				BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityId);
				this.getPageCache().put(entityId,
						String.join(",", entityType.getNameProperty(), entityType.getNumberProperty()));
			}
		}
		createData(keyMap, paramMap);
	}

	// The first call only records firstQuery as "false". Every later call rebinds the tree columns
	// through bindBaseData, after setRefreshTag, whose result bindBaseData checks through
	// isRefresh.
	@Override
	public void getEntityType(GetEntityTypeEventArgs event) {
		super.getEntityType(event);
		// 重置缓存状态
		getFlexHandler().setRefreshTag();
		// 再次查询时才能进入绑定方法，第一次打开报表时进入创建表格方法
		String firstQuery = this.getPageCache().get("firstQuery");
		if ("false".equals(firstQuery)) {
			bindBaseData();
		} else {
			firstQuery = "false";
			this.getPageCache().put("firstQuery", firstQuery);
		}
	}

	/**
	 * 再次查询时重新绑定树形分录的列
	 */
	private void bindBaseData() {
		if (getFlexHandler().isRefresh()) {
			return;
		}
		MainEntityType type = getModel().getDataEntityType();
		EntryProp entry = (EntryProp) type.getProperty(treeEntryKey);
		TreeEntryGrid grid = getControl(treeEntryKey);
		// 1 绑定基础数据
		int i;
		int baseDataIndex = 0, assistantDataIndex = 0, textDataIndex = 0;
		FlexHandler flexHandler = getFlexHandler();
		EntryGrid entryGrid = this.getControl(ENTRY_KEY);
		int[] selectRows = entryGrid.getSelectRows();
		for (int idx = 0; idx < selectRows.length; idx++) {
			i = selectRows[idx];
			if (LeftTreeUtil.isOutOfIndexByBindBaseData(baseDataIndex + assistantDataIndex, textDataIndex)) {
				break;
			}
			// 已选核算维度
			FlexProperty flexProp = flexHandler.getFlexProperty(i);
			if (flexProp == null) {
				continue;
			}
			String entityId = null;
			String valuetype = flexProp.getValueType();
			String displayProperty = flexProp.getDisplayStyle().getDisplayProperty().toString();
			IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
			String showType = flexHandler.getShowType(i);
			if ("1".equals(valuetype)) {
				entityId = flexProp.getValueSource();
			} else if ("2".equals(valuetype)) {
				entityId = "bos_assistantdata_detail";
			}
			if (!"1".equals(showType) && getGroupAssistKey().contains(entityId)) {
				grid.setColumnProperty(TREE_NAME, "header", flexProp.getName());
				grid.setColumnProperty(TREE_NAME, "vi", true);
				grid.setColumnProperty(TREE_NAME, "l", true);
			} else {
				if (!"1".equals(showType)) {
				}
				if ("3".equals(valuetype)) {// 手工录入（文本），动态创建树组列
					LeftTreeUtil.gridSetHVL(grid, PREFIX_TXT + textDataIndex, flexProp.getName().toString(), true);
					textDataIndex++;
				} else if ("1".equals(valuetype)) {// 基础资料，动态创建树组列
					service.invokeControlMethod(treeEntryKey, "setColEditorProp",
							new Object[] { BASEDATA + baseDataIndex, "dsp",displayProperty });
					BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType()
							.getProperty(BASEDATA + baseDataIndex);
					prop.setBaseEntityId(entityId);
					prop.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
					LeftTreeUtil.gridSetHVL(grid, BASEDATA + baseDataIndex, flexProp.getName().toString(), true);
					baseDataIndex++;
				} else if ("2".equals(valuetype)) { // 辅助资料，动态创建树组列
					service.invokeControlMethod(treeEntryKey, "setColEditorProp",
							new Object[] { PREFIX_AD + assistantDataIndex, "dsp", displayProperty });
					LeftTreeUtil.gridSetHVL(grid, PREFIX_AD + assistantDataIndex, flexProp.getName().toString(), true);
					assistantDataIndex++;
				}
			}
		}
	}

	// For tree display, the id, pid, isGroupNode and level mappings are added so the tree rows get
	// their hierarchy columns. Both maps are cached before the rows are filled because
	// getRowEntityMap and later clicks read them back.
	private void createData(Map<String, String> keyMap, Map<String, Object> paramMap) {
		IPageCache cache = this.getPageCache();
		// 树形显示时补充层级字段
		if (keyMap.get(TREE_NAME) != null || cache.get(TREE_NAME) != null) {
			keyMap.put("id", "id");
			keyMap.put("pid", "pid");
			keyMap.put("isGroupNode", "isgroupnode");
			keyMap.put("level", "level");
		}
		cache.put("paramMap", SerializationUtils.toJsonString(paramMap));
		cache.put("keyMap", SerializationUtils.toJsonString(keyMap));
		refreshEntryValue(keyMap, paramMap);
	}

	// The tree entry's fields are keyMap's keys, and the rows come from SubsidiaryLeftQuery driven
	// by paramMap. A null data set empties the tree. Flat layouts go through createValue, while
	// tree layouts go through createMulTreeValue and are then collapsed to asstlevel. Any
	// Throwable is only logged, so the caller never sees a failure.
	private void refreshEntryValue(Map<String, String> keyMap, Map<String, Object> paramMap) {
		TableValueSetter vs = new TableValueSetter();
		for (String key : keyMap.keySet()) {
			vs.addField(key);
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
		SubsidiaryLeftQuery leftQueryHelper = new SubsidiaryLeftQuery();
		try (DataSet ds = leftQueryHelper.query(getQueryParam(), paramMap)) {
			if (ds == null) {
				model.deleteEntryData("treeentryentity");
				this.getView().updateView("treeentryentity");
				return;
			}
			List<String> dsList = GLUtil.getDataSetCols(ds);
			// With a group standard, the treename column is re-selected as an expression chosen by
			// the display property. "name" or empty keeps treename, "number" aliases treenumber as
			// treename, and anything else yields "name,number".
			if (paramMap.get("standardId") != null && (keyMap.get(TREE_NAME) != null || paramMap.get(TREE_NAME) != null)) {
				dsList.removeIf(x -> x.equals(TREE_NAME));
				String treeName=(String) paramMap.get(TREE_NAME);
				// Despite the variable name, paramMap maps the tree alias to the display property
				// stored in createTreeEntryField.
				String showType=(String) paramMap.get(treeName);
				if("name".equals(showType)||"".equals(showType)) {
					dsList.add("treename");
				}else if("number".equals(showType)) {
				    dsList.add("treenumber  treename");
				}else {
					dsList.add("treename + ',' + treenumber  treename");
				}
			}
			dsList.removeIf(x -> x.equals("treenumber"));
			DataSet result = ds.select(dsList.toArray(new String[0]));
			if (keyMap.get(TREE_NAME) == null && paramMap.get(TREE_NAME) == null) {
				createValue(result, vs, model, keyMap);
			} else {
				int level = 0;
				if (paramMap.get("asstlevel") != null) {
					level = (int) paramMap.get("asstlevel");
				}
				leftQueryHelper.createMulTreeValue(result, vs, model, keyMap,this.getView());
				collapseEntry(level);
			}
		} catch (Throwable ex) {
			logger.error(ex);
		}
	}

	// 创建基础资料、辅助资料的显示值
	private void createValue(DataSet ds, TableValueSetter vs, AbstractFormDataModel model,
			Map<String, String> keyMap) {
		// 01第一次查询，只从ds取masterid
		List<Object[]> tempList = new ArrayList<>(10);
		int i;
		// Each row becomes an array in the order of vs.getFields(), read from the data set column
		// named by the mapped flex field.
		for (Row row : ds) {
			i = 0;
			Object[] obj = new Object[vs.getFields().size()];
			for (String field : vs.getFields()) {
				if (field.equals(TREE_NAME)) {
					obj[i] = row.get(TREE_NAME);
				} else {
					obj[i] = row.get(keyMap.get(field));// 获取到masterid
				}
				i++;
			}
			tempList.add(obj);
		}
		// 使用双层Map避免重复查询数据库，在此处收集需要查询的核算项
		Map<String, Map<Long, DynamicObject>> flexfieldToMasteridAndId = new HashMap<>(16);
		List<String> fields = vs.getFields();
		for (int j = 0; j < fields.size(); j++) {
			String field = fields.get(j);
			String fieldName = keyMap.get(field);
			if (FlexUtils.isBaseDataAndMasteridProperty(fieldName)) {
				for (Object[] objects : tempList) {
					// Masterids are collected as map keys with null values, so duplicates across
					// rows are looked up once per flex field.
					flexfieldToMasteridAndId.computeIfAbsent(fieldName, k -> new HashMap<>())
							.put((Long) objects[j], null);
				}
			}
		}
		if (DebugTrace.enable()) {
			logger.info("{}_flexfieldToMasteridAndId_1:{}", this.getClass().getName(),
					DebugTraceHelper.toString(flexfieldToMasteridAndId));
		}
		// 02按masterid查询核算项数据
		long orgid = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
		Date enddate = ((DynamicObject) model.getValue("endperiod")).getDate("enddate");
		QFilter qFilter;
		for (Map.Entry<String, Map<Long, DynamicObject>> entry : flexfieldToMasteridAndId.entrySet()) {
			String flexfield = entry.getKey();
			String valuesource = FlexUtils.getFlexProperty(flexfield).getValueSource();
			String displayProperty = "name";
			FlexProperty flexProp = FlexEntityMetaUtils.getFlexProperty(flexfield);
			if (flexProp != null) {
				displayProperty = flexProp.getDisplayStyle().getDisplayProperty().toString();
			}
			if (StringUtils.isEmpty(valuesource)) {
				continue;
			}
			Map<Long, DynamicObject> value = entry.getValue();
			Set<Long> ids = value.keySet();
			// Removing from keySet removes the entries from the map itself, so null or 0 masterids
			// are never queried and stay as raw values in the rows.
			ids.removeIf(x -> x == null || x == 0);
			if (ids.size() > 0) {
				// 以1000一个批次
				for (List<Long> batchIds : Lists.partition(new ArrayList<>(ids), 1000)) {
					qFilter = new QFilter("masterid", "in", batchIds);
					String nameField = "name";
					String nameFieldCache = this.getPageCache().get(valuesource);
					if (StringUtils.isNotEmpty(nameFieldCache)) {
						nameField = nameFieldCache.split(",")[0];
					}
					// 查询id、masterid和名称字段
					DynamicObjectCollection assistObjs = BaseDataServiceHelper.queryBaseDataByDate(valuesource, orgid,
							qFilter, "id,masterid," + nameField, enddate);

					List<Long> assistIds = assistObjs.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
					QFilter idFilter = new QFilter("id", "in", assistIds);

					DynamicObjectType dataEntityType = EntityMetadataCache.getSubDataEntityType(valuesource,
							Sets.newHashSet(displayProperty));
					Map<Object, DynamicObject> assistObjMap = BusinessDataServiceHelper.loadFromCache(dataEntityType,
							idFilter.toArray());

					DynamicObject assistObjTarget;
					for (DynamicObject assistObj : assistObjs) {
						assistObjTarget = assistObjMap.get(assistObj.getLong("id"));
						assistObjTarget.set(nameField, new LocaleString(assistObj.getString(nameField)));
						value.put(assistObj.getLong("masterid"), assistObjTarget);
					}
				}
			}
		}
		if (DebugTrace.enable()) {
			logger.info("{}_flexfieldToMasteridAndId_2:{}", this.getClass().getName(),
					DebugTraceHelper.toString(flexfieldToMasteridAndId));
		}
		// 用查询到的对象替换masterid
		for (int j = 0; j < fields.size(); j++) {
			String field = fields.get(j);
			String fieldName = keyMap.get(field);
			if (FlexUtils.isBaseDataAndMasteridProperty(fieldName)) {
				Map<Long, DynamicObject> masteridAndIds = flexfieldToMasteridAndId.get(fieldName);
				for (Object[] objects : tempList) {
					// Values with no loaded object keep their raw masterid.
					if (masteridAndIds.get(objects[j]) != null) {
						objects[j] = masteridAndIds.get(objects[j]);
					}
				}
			}
		}
		// 03创建树形分录数据
		model.beginInit();
		model.deleteEntryData(treeEntryKey);
		for (Object[] objects : tempList) {
			int rowIndex = model.createNewEntryRow(treeEntryKey);
			for (int j = 0; j < objects.length; j++) {
				model.setValue(fields.get(j), objects[j], rowIndex);
			}
		}
		model.endInit();
		this.getView().updateView(treeEntryKey);
		int count = vs.getCount();

		// The group panel is collapsed when vs.getCount() is 1 and expanded otherwise.
		if (1 == count) {
			SplitContainer splitContainer = (SplitContainer) getView().getControl("splitcontainerap");
			splitContainer.setCollapse("grouppanelap", true);
		} else {
			SplitContainer splitContainer = (SplitContainer) getView().getControl("splitcontainerap");
			splitContainer.setCollapse("grouppanelap", false);
		}
	}

	// The tree is expanded first. With a level above 0, only group rows at exactly that level are
	// collapsed, with levels compared in string form. Example: level 2 leaves nodes down to level
	// 2 visible and hides what lies below them.
	private void collapseEntry(int level) {
		TreeEntryGrid entryGrid = this.getControl(treeEntryKey);
		entryGrid.setCollapse(false);
		if (level > 0) {
			IDataModel model = this.getModel();
			int count = model.getEntryRowCount(treeEntryKey);
			Set<Integer> rows = new HashSet<>();
			String s = level + "";
			for (int i = 0; i < count; i++) {
				String elevel = model.getValue("level", i) + "";
				if (s.equals(elevel)) {
					boolean isGrouped = (boolean) model.getValue("isGroupNode", i);
					if (isGrouped) {
						rows.add(i);
					}
				}
			}
			if (!rows.isEmpty()) {
				int row[] = new int[rows.size()];
				int index = 0;
				for (int rowIndex : rows) {
					row[index++] = rowIndex;
				}
				entryGrid.collapse(row);
			}
		}
	}

	// Rows without an account, or with account id 0, become subtotal rows with the localized label
	// and cleared name and unit. Other rows get a balance direction of "0" when the local balance
	// is null or zero, and otherwise the account's dc. A dc of "-1" negates the foreign, local and
	// quantity balances. Example: beginlocal 100 with dc "-1" gives begindc "-1" and beginlocal
	// -100. Row type 1 gets the account number and name, then prices are filled and ReportUtils
	// formats the rows by direction.
	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		Long defaultOrg = queryParam.getFilter().getLong("org");
		String accountNameField = GLUtil.getAcctNameBySysParam(defaultOrg);
		boolean isBaseCur = isBaseCurrency(queryParam.getFilter());
		boolean hasShowPrice = isShowPrice();
		for (DynamicObject row : rowData) {
			if (row.getDynamicObject("accountid") == null || row.getDynamicObject("accountid").getLong("id") == 0) {
				row.set("accountnumber", ResManager.loadKDString("小计", "AssistTotalTreeFormRpt_3", "fi-gl-formplugin"));
				row.set("accountname", "");
				row.set("measureunitid", null);
				continue;
			}
			DynamicObject account = row.getDynamicObject("accountid");
			BigDecimal beginAmount = row.getBigDecimal("beginlocal");
			BigDecimal endAmount = row.getBigDecimal("endlocal");
			// 期初、期末余额方向
			if (beginAmount == null || GLUtil.isZero(beginAmount)) {
				row.set("begindc", "0");
			} else {
				if (account != null) {
					String dc = account.getString("dc");
					row.set("begindc", dc);
					if (dc.equals("-1")) {
						row.set("beginfor", row.getBigDecimal("beginfor").negate());
						row.set("beginlocal", row.getBigDecimal("beginlocal").negate());
						row.set("beginqty", row.getBigDecimal("beginqty").negate());
					}
				}
			}
			if (endAmount == null || GLUtil.isZero(endAmount)) {
				row.set("enddc", "0"); 
			} else {
				if (account != null) {
					String dc = account.getString("dc");
					row.set("enddc", dc);
					if (dc.equals("-1")) {
						row.set("endfor", row.getBigDecimal("endfor").negate());
						row.set("endlocal", row.getBigDecimal("endlocal").negate());
						row.set("endqty", row.getBigDecimal("endqty").negate());
					}
				}
			}
			if (row.getInt("rowtype") == 1 && account != null) {
				row.set("accountnumber", account.getString("number"));
				row.set("accountname", account == null ? "" : account.getString(accountNameField));
			}
			if (hasShowPrice) {
				// Each "#" is replaced by qty, price and local or for in setPrice.
				String field = "begin#,debit#,credit#,yeardebit#,yearcredit#,end#";
				setPrice(isBaseCur, row, field);// 单价为金额/数量
			}
		}
		boolean showQty = filterInfo.getBoolean("showqty");
		List<String> amountTypes = getAmountType(rowData.getDynamicObjectType().getProperties(), showQty);
		ShowByAccountDCParam param = new ShowByAccountDCParam(defaultOrg,
				queryParam.getFilter().getLong("accounttable"));
		param.setMergeDebitAndCreditCol(true);
		param.setAmountTypes(amountTypes);
		param.addBalAndDCField("begin", "begindc");
		param.addBalAndDCField("end", "enddc");
		ReportUtils.showRowDataByActDC(param,rowData);
	}

	// Prices are shown only when quantities are shown and the p_showprice parameter of the cached
	// parent org, or of 0 when none is cached, is true; a null parameter counts as false.
	private boolean isShowPrice() {
		boolean showQty = this.getQueryParam().getFilter().getBoolean("showqty");
		if (!showQty) {
			return false;
		}
		Long orgId = getParentOrg();
		Boolean showPrice = (Boolean) GLUtil.getSystemParam("p_showprice", orgId);
		return showPrice == null ? false : showPrice;
	}

	// Uses the cached parent org when present, otherwise the form's org_id.
	private Object getOrgId() {
		String orgStr = this.getPageCache().get("_parentOrg");
		Object orgId;
		if (kd.bos.util.StringUtils.isEmpty(orgStr)) {
			orgId = this.getModel().getValue("org_id");
		} else {
			orgId = Long.parseLong(orgStr);
		}
		return orgId;
	}

	// Same base-currency rule as afterCreateColumn, but the book comes from getOrgId instead of
	// the filter's org.
	private boolean isBaseCurrency(FilterInfo filter) {
		AccountBookInfo book = AccSysUtil.getBookFromAccSys((Long) getOrgId(), filter.getLong("booktype"));
		String currencyId = filter.getString("currency");
		String baseCurrencyId = String.valueOf(book.getBaseCurrencyId());
		return (currencyId != null && (currencyId.equals(baseCurrencyId) || currencyId.equals("basecurrency")));
	}

	/**
	 * 设置单价字段的值
	 * @param isBaseCur 是否是本位币
	 * @param row 行数据
	 * @param field 金额字段
	 */
	private void setPrice(boolean isBaseCur, DynamicObject row, String field) {
		String suffix = "local";
		if (!isBaseCur) {
			suffix = "for";
		}
		for (String part : field.split(",")) {
			String qty = part.replace("#", "qty");
			BigDecimal qtyBig = row.getBigDecimal(qty);
			if (qtyBig.compareTo(BigDecimal.ZERO) == 0) { //分母为0，不设置单价
				continue;
			}
			String original = part.replace("#", suffix); //原金额字段名
			String price = part.replace("#", "price"); //单价字段名
			BigDecimal priceB = row.getBigDecimal(original).divide(qtyBig, 10, 4);
			row.set(price, priceB);
		}
	}

	/**
	 * 获取父组织的Id
	 * @return 父组织ID
	 */
	private Long getParentOrg() {
		String parentOrg = this.getPageCache().get("_parentOrg");
		if (StringUtils.isBlank(parentOrg)) {
			return 0L;
		}
		return Long.valueOf(parentOrg);
	}

	// "local" is always included, "for" only when the row type has beginfor, and "qty" only when
	// quantities are shown and beginqty exists.
	private List<String> getAmountType(DataEntityPropertyCollection propertys, boolean showQty) {
		List<String> amountTypes = new ArrayList<>();
		amountTypes.add("local");
		if (propertys.containsKey("beginfor")) {
			amountTypes.add("for");
		}
		if (showQty) {
			if (propertys.containsKey("beginqty")) {
				amountTypes.add("qty");
			}
		}
		return amountTypes;
	}
	
	 // A new FlexHandler is built around the view on every call, so separate calls share nothing
	 // through the handler object itself.
	 FlexHandler getFlexHandler() {
		return new FlexHandler((ReportView) getView());
	}
}
