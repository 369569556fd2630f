/*
 * Backs the cash-flow initialization report screen. It sets up the org, book type and
 * common-assist filters, checks each query against an account book, and runs the toolbar actions.
 * Filter setup in init stores the chosen org id, book type id and the list of common-assist value
 * sources in the page cache. The F7 handlers, delete, export and batch forms read those entries
 * back, so they depend on init having run first. Toolbar clicks pass a filter and permission gate
 * in beforeItemClick, then itemClick dispatches them. The confirm and close callbacks finish
 * deletes, refresh after import or edit, and run batch initialization.
 */
package kd.fi.gl.report.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportRowSet;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.cashflow.CashFlowInitExecutor;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.InitCashFlow;
import kd.fi.gl.report.CashFlowFormRpt;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.FormExportUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

public class InitCashFlowItemFormRpt extends AbstractReportFormPlugin
		implements BeforeF7SelectListener, BeforeFilterF7SelectListener {
	/**
	 * Starting capacity for the header, field and row lists built during export.
	 */
	private static final int INIT_CAPACITY = 32;
	/**
	 * Entity key of initialization records; init appends "item" to it to form the form id used
	 * when building the org combo list.
	 */
	private static final String entityName = "gl_initcashflow";
	/**
	 * Page cache key holding the selected book type id as a decimal string, or "0" when none could
	 * be chosen.
	 */
	private static final String PC_BOOKTYPE = "pc_booktype";
	/**
	 * Page cache key holding the selected org id as a decimal string, or "0" when none could be
	 * chosen.
	 */
	private static final String PC_ORG = "pc_orglist";
	private static final String ENTITY_BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";
	private static final String KEY_NEW = "new";
	private static final String KEY_EDIT = "edit";
	private static final String KEY_DELETE = "delete";
	private static final String KEY_EXPORT_EXCEL_BY_TEMPLATE = "exportexcelbytemplate";
	private static final String KEY_BATCH_INIT = "batchinit";
	private static final String KEY_BATCH_RESERVE_INIT = "batchreserveinit";
	/**
	 * Used both as a toolbar item key and as a confirm callback id; getCfitemAndAssgrp returns an
	 * empty map for it, so the delete matches on org and book type only.
	 */
	private static final String DELETEALL = "deleteall";
	/**
	 * Page cache key for the comma-joined common-assist value source entity ids; the entry at
	 * position i-1 belongs to filter field "comassist" + i.
	 */
	private static final String comassist_cahe = "comassist_cahe";

	
	/**
	 * Suffix appended to the page id to form a distributed cache key; it is reset to "0" before an
	 * export and after each accepted query.
	 */
	public static final String COUNT = "count";
	private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
	
	public static final Log logger = LogFactory.getLog(InitCashFlowItemFormRpt.class);
	
	@Override
	protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
		super.filterContainerInit(contInitEvent, queryParam);

		init(contInitEvent.getCommonFilterColumns());
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		if(!fieldName.isEmpty() && fieldName.startsWith("org.")) {
			List<Long> orgPkList = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(),false, PermissonType.VIEW);
			args.addCustomQFilter(new QFilter("id", "in", orgPkList));
		} else if (fieldName.startsWith("comassist")){
			// Keeps the prefix plus one character, e.g. "comassist2.id" gives "comassist2", so
			// only single-digit assist numbers are recognised.
			String comassistKey = fieldName.substring(0, "comassist".length() + 1);
			// The 1-based number in the field name maps to a 0-based index into getComassist, e.g.
			// "comassist2" reads entry 1.
			int index = Integer.parseInt(comassistKey.replace("comassist",""));
			String source = getComassist().get(index - 1);
			args.setRefEntityId(source);
			List<QFilter> comAssistPermF = getComAssistPermF(
					getValFromPageCache(PC_ORG), comassistKey
			);
			// Permission filters go first, the event's existing filters are appended, and the
			// combined list replaces the event's filters.
			comAssistPermF.addAll(args.getQfilters());
			args.setQfilters(comAssistPermF);
		}
	}

	/**
	 * Configures each common filter column as it arrives. The branches share customFilterOrgId and
	 * the PC_BOOKTYPE cache entry, so the org column must come before book type, and both must
	 * come before any comassist column, for the later branches to see the chosen values. The page
	 * cache must end up with a PC_BOOKTYPE entry, because the value-source lookup after the loop
	 * parses it.
	 */
	private void init(List<FilterColumn> filters) {
		// Drops value sources cached for a previous org or book type before the new ones are
		// computed.
		this.getPageCache().remove(comassist_cahe);
		// Values saved in the filter container from an earlier session; null when nothing was
		// chosen.
		Long customFilterOrgId = getCustomFilterId("org.id");
		Long customFilterBookTypeId = getCustomFilterId("booktype.id");
		// Counts the comassist columns kept so far; the column currently visited is bound to
		// balanced assist number i.
		int i = 0;
		// Filled lazily, when the first comassist column is visited.
		List<CommonAssist> comassistList = new ArrayList<>(2);
		for(Iterator<FilterColumn> iterator = filters.iterator(); iterator.hasNext(); ) {
			CommonFilterColumn commFilter = (CommonFilterColumn)iterator.next();
			String fieldName = commFilter.getFieldName();
			// Every filter column becomes single-select, because the cached values hold a single
			// id each.
			commFilter.setMulti(false);
			if ("org".equals(fieldName)) {
				// Combo of the orgs the user may view; the previously chosen org is passed along
				// with the request.
				List<ComboItem> comboList = AccSysUtil.getAcctOrgComboItem(entityName + "item", false, PermissonType.VIEW,
						Collections.singletonList(customFilterOrgId));

				commFilter.setComboItems(comboList);
				// With no saved org, the account-system default is used if the combo offers it,
				// otherwise GlFormUtil picks one from the combo orgs. A non-empty
				// "imicdimension_bos_org" custom parameter overrides both choices.
				if (null == customFilterOrgId) {
					Set<Long> orgSet = AccSysUtil.getAllOrgIdByComboItems(comboList);
					long defaultOrgId = AccSysUtil.getDefaultOrgId(
							this.getView().getEntityId(), false, PermissonType.VIEW);
					if (orgSet.contains(defaultOrgId)) {
						customFilterOrgId = defaultOrgId;
					} else {
						customFilterOrgId = GlFormUtil.getDefaultAcctOrg(new ArrayList<>(orgSet));
					}
					FormShowParameter showParameter = this.getView().getFormShowParameter();
					String orgId = (String)showParameter.getCustomParam("imicdimension_bos_org");
					if(StringUtils.isNotEmpty(orgId)) {
						customFilterOrgId = Long.parseLong(orgId);
					}
					if (null != customFilterOrgId) {
						commFilter.setDefaultValue(customFilterOrgId.toString());
					}
				}
				// Zero is cached when no org could be determined, so later parses of PC_ORG still
				// succeed.
				cacheCustomFilterValue(PC_ORG, customFilterOrgId != null ? customFilterOrgId : 0L);
				continue;
			}
			if ("booktype".equals(fieldName)) {
				// Book types available for the chosen org; 0 is passed when there is no org.
				List<ComboItem> bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(customFilterOrgId == null ? 0L : customFilterOrgId);
				commFilter.setComboItems(bookTypeCombos);
				long bookTypeId = 0L;
				// The first combo entry becomes the default; with an empty combo the id stays 0.
				if (bookTypeCombos.size() > 0) {
					bookTypeId = Long.parseLong(bookTypeCombos.get(0).getValue());
					commFilter.setDefaultValue(String.valueOf(bookTypeId));
				}
				List<Long> bkIds = bookTypeCombos.stream().map(x -> Long.valueOf(x.getValue())).collect(Collectors.toList());
				// A saved book type is kept only if this org still offers it. Example: saved 5
				// with combos [3, 7] caches 3; saved 7 caches 7; an empty combo caches 0.
				cacheCustomFilterValue(PC_BOOKTYPE, customFilterBookTypeId != null && bkIds.contains(customFilterBookTypeId)
						? customFilterBookTypeId : bookTypeId);
				continue;
			}
			if (fieldName.startsWith("comassist")) {
				// Loads the balanced common assists once, and only when both a book type and an
				// org are known.
				if (CollectionUtils.isEmpty(comassistList) && this.getPageCache().get(PC_BOOKTYPE) != null && customFilterOrgId != null) {
					ComAssistTable.get(
							customFilterOrgId, Long.valueOf(Long.parseLong(this.getPageCache().get(PC_BOOKTYPE)))
					).ifPresent(commonAssistTable -> commonAssistTable.getCommonAssists().forEach(commonAssist1 -> {
						// Only balanced assists get a filter column.
						if(commonAssist1.isBalanced)
							comassistList.add(commonAssist1);
					}));
				}
				// Surplus comassist columns are taken out of the filter list. Example: with two
				// balanced assists, the third comassist column arrives with i = 2 and is removed,
				// and i does not advance.
				if (comassistList.size() < i + 1) {
					iterator.remove();
					continue;
				}
				CommonAssist commonAssist = comassistList.get(i);
				if (DebugTrace.enable()) {
					logger.info("InitCashFlowItemFormRpt init comassistList : " + comassistList.toString());
				}
				String entity = commonAssist.getValueSource();
				commFilter.setEntityType(MetadataServiceHelper.getDataEntityType(entity));
				commFilter.setEntityField(true);
				commFilter.setEntryEntity(entity);

				// An always-true seed, so the permission filters and the group filter can be
				// and-ed onto it.
				QFilter filter = new QFilter("1", "=", "1", true);
				List<QFilter> comAssistPermF = getComAssistPermF(
						customFilterOrgId != null ? customFilterOrgId : 0L, commonAssist.key
				);
				comAssistPermF.forEach(e -> filter.and(e));
				// A value source type of "2" limits the choices to the assist's own group.
				if ("2".equals(commonAssist.valueSourceType)) {
					filter.and(new QFilter("group", "=", commonAssist.getAssistType()));
				}
				if (DebugTrace.enable()) {
					logger.info("InitCashFlowItemFormRpt init comassist filter : " + filter.toString());
				}
				DynamicObjectCollection basedata = QueryServiceHelper.query(entity, "id,name,number", filter.toArray(), null);
				// Combo items show the basedata name and submit its id as a string.
				List<ComboItem> items = basedata.parallelStream().map(x -> new ComboItem(new LocaleString(x.getString("name")), x.getString("id"))).collect(Collectors.toList());
				commFilter.setComboItems(items);
				// The caption is the assist entity name resolved for the current org and cached
				// book type.
				commFilter.setCaption(new LocaleString(CommonAssistUtil.getComAssistEntityName(
						customFilterOrgId != null ? customFilterOrgId : 0L,
						Long.parseLong(this.getPageCache().get(PC_BOOKTYPE)), entity
				)));
				// Advances only for kept columns, so the next comassist column binds to the next
				// balanced assist.
				i++;
			}
		}
		// Records every value source for the org and book type. The size of this list decides how
		// many comassistN fields verifyQuery, showForm, getCfitemAndAssgrp and export build.
		List<String> comAssistValSource = CommonAssistUtil.getComAssistValSource(
				customFilterOrgId != null ? customFilterOrgId : 0L,
				Long.parseLong(this.getPageCache().get(PC_BOOKTYPE))
		);
		// For an empty list the key stays removed, so getComassist returns an empty list.
		if (!CollectionUtils.isEmpty(comAssistValSource)) {
			this.getPageCache().put(comassist_cahe, StringUtils.join(comAssistValSource.toArray(), ","));
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		SearchClickEvent searchClickEvent = args.getSearchClickEvent(); 
		Map<String, List<Map<String,List<Object>>>> filterValues = searchClickEvent.getFilterValues();
		List<Map<String, List<Object>>> customFils = filterValues.get("customfilter");
		// Searches that carry no custom filters are left unchanged.
		if(customFils == null){
			return;
		}
		long bkId = 0L;
		for(Map<String,List<Object>> map : customFils) {
			String fieldName = (String)map.get("FieldName").get(0);
			if(!"booktype.id".equals(fieldName)){
				continue;
			}
			List<Object> val = map.get("Value");
			val.clear();
			bkId = getValFromPageCache(PC_BOOKTYPE);
			val.add(bkId == 0L ? "" : String.valueOf(bkId));
			break;
		}

		FilterInfo filter = this.getQueryParam().getFilter();
		FilterItemInfo filterItem = filter.getFilterItem("booktype.id");
		if (Objects.nonNull(filterItem)) {
			filterItem.setValue(bkId);
		} 
	}

	/**
	 * Stores the id as a decimal string, which getValFromPageCache parses back.
	 */
	private void cacheCustomFilterValue(String key, long value) {
		this.getPageCache().put(key, String.valueOf(value));
	}

	/**
	 * Parses the cached id for the two known keys; a missing entry or any other key gives 0.
	 */
	private long getValFromPageCache(String key) {
		switch (key) {
			case PC_BOOKTYPE:
				String booksTypeStr = this.getPageCache().get(PC_BOOKTYPE);
				return booksTypeStr == null ? 0L : Long.parseLong(booksTypeStr);
			case PC_ORG:
				String orgIdsJson = this.getPageCache().get(PC_ORG);
				return orgIdsJson == null ? 0L : Long.parseLong(orgIdsJson);
			default:
		}
		return 0L;
	}

	/**
	 * Scans the filter container's cached "customfilter" values for the entry whose FieldName
	 * matches. A matching entry with no value, or with a blank value, returns null at once. Values
	 * are expected as decimal strings; if several entries match, the last one wins.
	 */
	private Long getCustomFilterId(String fieldName) {
		Long result = null;
		FilterContainerFilterValues filterValues = this.getFilterValue();
		if (filterValues == null) {
			return result;
		}
		FilterKeyValueCollections otherFilterValues = filterValues.getOtherFilterValues();
		if (otherFilterValues != null && otherFilterValues.getFilterKey().equalsIgnoreCase("customfilter")) {
			List<Map<String, List<Object>>> filterValuesList = otherFilterValues.createFilterValuesList();
			for(Map<String, List<Object>> map : filterValuesList) {
				List<Object> name = map.get("FieldName");
				if (!name.get(0).equals(fieldName)) {
					continue;
				}
				List<Object> list = map.get("Value");
				if (list == null || list.size() == 0) {
					return null;
				}
				Object value = list.get(0);
				if (StringUtils.isBlank(value)) {
					return null;
				}
				result = Long.valueOf((String)value);
			}
		}
		return result;
	}

	private FilterContainerFilterValues getFilterValue() {
		// Reads the container's cached values, which outlive the current query parameters.
		FilterContainer filterContainer = (FilterContainer)this.getControl("filtercontainerap");
		FilterContainerFilterValues filterValue = filterContainer.getCachedFilterValues();
		return filterValue;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Routes toolbar clicks to itemClick and beforeItemClick.
		this.addItemClickListeners(new String[] { "toolbarap" });

		BasedataEdit endinitperiod = (BasedataEdit) this.getControl("endinitperiod");
		// F7 on the end-init period field goes to beforeF7Select(BeforeF7SelectEvent), which
		// limits it by period type.
		endinitperiod.addBeforeF7SelectListener(this);

		FilterContainer container = (FilterContainer) this.getControl("filtercontainerap");
		// F7 inside the filter container goes to beforeF7Select(BeforeFilterF7SelectEvent), which
		// limits book types by permission.
		container.addBeforeF7SelectListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Dispatches toolbar keys. beforeItemClick has already cancelled any click made while the
		// org or book type filter was missing.
		switch (evt.getItemKey()) {
		case "template":
			template();
			break;
		case "import":
			importData();
			break;
		case "endinit":
			endinit();
			break;
		case "reverseinit":
			reverseinit();
			break;
		case "new":
			newAssgrp();
			break;
		case "edit":
			editAssgrp();
			break;
		case "delete":
			ReportList report = (ReportList)this.getView().getControl("reportlistap");
			int[] selectedRows = report.getEntryState().getSelectedRows();
			// Delete needs at least one selected row; otherwise a tip is shown and nothing else
			// happens.
			if(selectedRows.length == 0){
				this.getView().showTipNotification(
						ResManager.loadKDString("没有选中行。",
								"InitCashFlowItemFormRpt_0", "fi-gl-formplugin",
								new Object[0]));
				return;
			}
			// validateDelete shows its own Yes/No confirm, and returns false, when the selection
			// covers a whole item; otherwise this OK/Cancel confirm is shown. Both confirms use
			// callback KEY_DELETE.
			if(validateDelete(evt.getItemKey())) {
				this.getView().showConfirm(ResManager.loadKDString("确认删除核算维度和本年累计。",
						"InitCashFlowItemFormRpt_1", "fi-gl-formplugin",
						new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(KEY_DELETE, this));
			}
			break;
		case KEY_EXPORT_EXCEL_BY_TEMPLATE:
			export();
			break;
		case KEY_BATCH_INIT:
			// true opens the org picker for batch end-init; false opens it for batch reverse-init.
			showForm(Boolean.TRUE.booleanValue());
			break;
		case KEY_BATCH_RESERVE_INIT:
			showForm(Boolean.FALSE.booleanValue());
			break;
		case DELETEALL:
			// Confirms deleting every dimension value under all cash-flow items; the confirm
			// callback then runs deleteAssgrp with DELETEALL.
			this.getView().showConfirm(
					ResManager.loadResFormat(
							ResManager.loadKDString(
									"全部删除：会删除所有现金流量项目下所有核算维度的值，是否确认全部删除。",
									"InitCashFlowItemFormRpt_33", "fi-gl-formplugin", new Object[0]),
							"InitCashFlowItemFormRpt_33", "fi-gl-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(DELETEALL,this));
			break;	

		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		FilterInfo filterInfo = getQueryParam().getFilter();
		FilterItemInfo orgItem = filterInfo.getFilterItem("org.id");
		FilterItemInfo bookTypeItem = filterInfo.getFilterItem("booktype.id");
		if ((null == orgItem) || (null == bookTypeItem)) {
			evt.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString(
					"获取表头过滤失败，请检查过滤设置。", "InitCashFlowItemFormRpt_45",
					GLApp.instance.formpluginModule(), new Object[0]));
			return;
		}
		String itemKey = evt.getItemKey();
		switch(itemKey){
			case "export":
				// Resets the row counter for this page, then falls through into the same
				// permission check as template export.
				cache.put(getView().getPageId() + COUNT, "0");
			case KEY_EXPORT_EXCEL_BY_TEMPLATE:
				if (!GLUtil.hasPermission("4730fc9f000004ae", Long.valueOf(orgItem.getLong()),
						this.getView().getEntityId())) {
					evt.setCancel(true);
					this.getView().showErrorNotification(ResManager.loadKDString("无“现金流量初始化”的“导出”权限，请联系管理员。",
							"InitCashFlowItemFormRpt_46", GLApp.instance.formpluginModule(), new Object[0]));
					return;
				}
				break;
			default:
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		// Only a Yes result on the delete or delete-all confirm starts deletion; any other result
		// or callback id is ignored.
		if(evt.getResult() == MessageBoxResult.Yes){
			if(KEY_DELETE.equals(callBackId) || DELETEALL.equals(callBackId)){
				deleteAssgrp(callBackId);
			}
		}
	}

	private void reverseinit() {
		// Reverse-init shares initOp and differs only in the operation key.
		initOp("anticloseinitcashflow");
	}

	private void endinit() {
		initOp("closeinitcashflow");
	}

	/**
	 * Checks the permission for the operation on the filtered org, loads the current book, and
	 * runs the operation on the gl_endinit entity of that book. After success the toolbar is
	 * re-enabled to match the new state. Returns silently when there is no org filter, and throws
	 * when no book is found.
	 */
	private void initOp(String opKey) {
		FilterInfo filterInfo = getQueryParam().getFilter();
		FilterItemInfo orgItem = filterInfo.getFilterItem("org.id");
		if(orgItem == null) {
			return;
		}
		String permissionId = ("closeinitcashflow".equals(opKey)) ? "4730fc9f000005ae" : "4730fc9f000006ae";
		if (!GLUtil.hasPermission(permissionId, Long.valueOf(orgItem.getLong()), this.getView().getEntityId())) {
			if("closeinitcashflow".equals(opKey)) {
				getView().showErrorNotification(ResManager.loadKDString("无“结束初始化”的功能权限，不能进行“现金流量初始化>结束初始化”操作，请联系管理员。",
					"InitCashFlowItemFormRpt_35", "fi-gl-formplugin", new Object[0]));
			} else {
				getView().showErrorNotification(ResManager.loadKDString("无“反初始化”的功能权限，不能进行“现金流量初始化>反初始化”操作，请联系管理员。",
					"InitCashFlowItemFormRpt_36", "fi-gl-formplugin", new Object[0]));
			}
			return;
		}
		DynamicObject book = getBookInfo();
		if (book == null) {
			throw new KDBizException(
					ResManager.loadKDString("请维护账簿信息。", "InitCashFlowItemFormRpt_3", "fi-gl-formplugin", new Object[0]));
		}

		OperateOption operateOption = OperateOption.create();
		// For end-init, the 1-based numbers of report rows whose name contains the
		// net-increase-in-cash label are collected. Example: labels on rows 5 and 12 pass "5_12"
		// as the "indexs" variable.
		if("closeinitcashflow".equals(opKey)) {
			List<Integer> rowNumbers = new ArrayList<>(2);
			ReportList control = (ReportList)this.getControl("reportlistap");
			IReportListModel reportModel = control.getReportModel();
			int rowCount = reportModel.getRowCount();
			// Pulls every row of the current report result, from index 0 up to the model's row
			// count.
			ReportRowSet rowSet = ((AbstractReportListModel)reportModel).getReportTaskResult().getData(0, rowCount);
			int rowNum = 1;
			while (rowSet.next()) {
				String name = (String)rowSet.getObject("name");
				if(StringUtils.isNotBlank(name) &&
						name.contains(ResManager.loadKDString("现金及现金等价物净增加额", "InitCashFlowItemFormRpt_4", "fi-gl-formplugin", new Object[0]))) {
					rowNumbers.add(rowNum);
				}
				rowNum++;
			}
			operateOption.setVariableValue("indexs", StringUtils.join(rowNumbers.toArray(), "_"));
		}

		// The book id also keys the gl_endinit record the operation runs on.
		DynamicObject bookOp = BusinessDataServiceHelper.loadSingle(Long.valueOf(book.getLong("id")), "gl_endinit");
		OperationResult result = OperationServiceHelper.executeOperate(opKey, "gl_endinit", new DynamicObject[]{bookOp}, operateOption);
		if (result.isSuccess()) {
			if (opKey.equals("anticloseinitcashflow")) {
				// After reverse-init, a cash init period numbered 1 enables only endinit; any
				// other period enables every button. After end-init, every button is disabled.
				if (PeriodUtil.getPeriodNumber(book.getLong(GLField.id_("cashinitperiod"))) == 1L) {
					this.getView().setEnable(Boolean.valueOf(true), new String[] { "endinit" });
				} else {
					setBtnEnable(true);
				}

			} else {
				setBtnEnable(false);
			}

			String info = opKey.equals("anticloseinitcashflow") ? ResManager.loadKDString("反初始化成功。", "InitCashFlowItemFormRpt_6",
					"fi-gl-formplugin", new Object[0])
					: ResManager.loadKDString("结束初始化成功。", "InitCashFlowItemFormRpt_7", "fi-gl-formplugin",
							new Object[0]);
			this.getView().showSuccessNotification(info);
		} else {
			this.getView().showOperationResult(result);
		}

	}

	private DynamicObject getBookInfo() {
		// Builds the book lookup from the org and book type filter items. With no book type
		// filter, the account system's default book type for the org is used. Requires an org
		// filter item, since orgItem is dereferenced directly.
		FilterInfo filterInfo = this.getQueryParam().getFilter();
		FilterItemInfo orgItem = filterInfo.getFilterItem("org.id");
		FilterItemInfo filterItem = filterInfo.getFilterItem("booktype.id");
		Object booktype;
		if (filterItem == null) {
			AccountBookInfo defaultBookFromAccSys = AccSysUtil.getDefaultBookFromAccSys(orgItem.getLong());
			booktype = defaultBookFromAccSys.getBookTypeId();
		} else {
			booktype = filterItem.getValue();
		}

		return AccSysUtil.loadSingleBook(orgItem.getValue(), booktype, "id,basecurrency,bookstype,cashinitperiod");
	}

	private void template() {
		// Opens the import template designer bound to gl_initcashflow as a modal window.
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId("bos_importtemplate");
		parameter.setCustomParam("bindEntityId", "gl_initcashflow");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameter);
	}

	private void importData() {
		// Checks import permission on the filtered org, then opens the import start form with the
		// cash-flow assist import plugin. Its "closeimport" callback refreshes the report.
		FilterInfo filterInfo = getQueryParam().getFilter();
		FilterItemInfo orgItem = filterInfo.getFilterItem("org.id");
		if(orgItem == null) {
			return;
		}
		String permissionId = "4730fc9f000003ae";
		if (!GLUtil.hasPermission(permissionId, Long.valueOf(orgItem.getLong()), this.getView().getEntityId())) {
			this.getView().showErrorNotification(ResManager.loadKDString("无“现金流量初始化”的操作“导入”的功能权限，请联系管理员。",
					"InitCashFlowItemFormRpt_34", "fi-gl-formplugin", new Object[0]));
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bos_importstart");
		showParameter.setCustomParam("BillFormId", "gl_initcashflow");
		showParameter.setCustomParam("ListName", this.getView().getFormShowParameter().getFormName());
		showParameter.setCustomParam("RealPermissionEntityId", this.getView().getEntityId());
		showParameter.setCustomParam("ImportPlugin", "kd.fi.gl.formplugin.cashflow.CashFlowComAssistImportPlugin");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "closeimport"));
		this.getView().showForm(showParameter);
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// "closeimport" and "editassgrp" refresh the report. The two batch ids receive the orgs
		// picked in the showForm(boolean) list and run CashFlowInitExecutor.batchInit for them,
		// using the current book type.
		String actionId = closedCallBackEvent.getActionId();
		if ("closeimport".equals(actionId) || "editassgrp".equals(actionId)) {
			this.getView().refresh();
		} else if ("closeinitcashflow".equals(actionId) || "anticloseinitcashflow".equals(actionId)) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
			if (null != rows) {
				// Picked org primary keys are passed as a comma-joined string.
				String orgs = StringUtils.join(rows.getPrimaryKeyValues(), ",");
				HashMap<String, Object> result = CashFlowInitExecutor.batchInit(actionId, orgs, getBookInfo().getLong("bookstype.id"));
				String errorMsg = result.get("errormsg").toString();
				int successcount = (Integer)result.get("successcount");
				int faultcount = (Integer)result.get("faultcount");
				//全部成功提示成功消息，否则直接进入弹出结果页面
				if(errorMsg.length() != 0){
					showMsg(successcount, faultcount, errorMsg);
					this.getView().refresh();
					return;
				}
				if(errorMsg.length() == 0){
					String info = "anticloseinitcashflow".equals(actionId) ? ResManager.loadKDString("反初始化成功。", "InitCashFlowItemFormRpt_6",
							"fi-gl-formplugin", new Object[0])
							: ResManager.loadKDString("结束初始化成功。", "InitCashFlowItemFormRpt_7", "fi-gl-formplugin",
							new Object[0]);
					this.getView().showSuccessNotification(info);
					this.getView().refresh();
				} else {
					if(successcount > 0){
						this.getView().refresh();
					}
					showMsg(successcount, faultcount, errorMsg);
				}
			}
		}
	}

	/**
	 * Sets endinitperiod from the book's cash init period, with 0 meaning unset. The toolbar
	 * follows the book's state: an ended initialization disables everything. A first period,
	 * numbered 1, disables editing but leaves endinit enabled. Any other period enables
	 * everything, and no period disables everything. The period type is cached for the period F7
	 * filter.
	 */
	private void setBookInfo(DynamicObject book) {
		Long endinitperiod = null;
		if (book.getLong("cashinitperiod") != 0L) {
			endinitperiod = book.getLong("cashinitperiod");
		}

		this.getModel().setValue("endinitperiod", endinitperiod);
		if (endinitperiod == null) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"当前账簿未设置“现金流量启用期间”，请先到会计账簿上设置“现金流量启用期间”后再进行现金流量初始化。", "InitCashFlowItemFormRpt_43",
					"fi-gl-formplugin", new Object[0]));
		}

		long cashInitPeriod = book.getLong("cashinitperiod");
		DynamicObject dynPeriod = null;
		if (endinitperiod != null) {
			// The period is loaded through the id the model holds after the value was set above.
			dynPeriod = BusinessDataServiceHelper.loadSingle(getModel().getValue("endinitperiod_id"),"bd_period");
			if (book.getBoolean("isendinitcashflow")) {
				this.setBtnEnable(false);
			} else if (1 == dynPeriod.getInt("periodnumber")) {
				this.getView().setEnable(Boolean.valueOf(false),
						new String[] { "import", "new", "edit", "delete", "deleteall" });
				this.getView().setEnable(Boolean.valueOf(true), new String[] { "endinit" });
			} else {
				this.setBtnEnable(true);
			}
		}
		// No cash init period means no period was loaded, so every button stays disabled.
		if(Objects.isNull(dynPeriod)) {
			this.setBtnEnable(false);
		}
		// Read back by beforeF7Select to restrict the end-init period list.
		getPageCache().put("periodtypeId", String.valueOf(book.getLong("periodtype")));

	}

	/**
	 * Turns the book type and org filter items into gl_accountbook filters; book type props are
	 * renamed to bookstype. Comassist values are collected under their prefix, e.g.
	 * "comassist1.id" is stored as "comassist1". With no matching book, the query is rejected with
	 * a tip. Otherwise the filter items are rebuilt from the book's own org and book type ids,
	 * plus the comassist items.
	 */
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Slot 0 holds the book type condition and slot 1 the org condition; a later item with the
		// same role overwrites the earlier one.
		QFilter[] qFilters = new QFilter[2];

		List<FilterItemInfo> filter = queryParam.getFilter().getFilterItems();
		Map<String, Object> comassists = new HashMap<>(2);
		for(FilterItemInfo item : filter) {
			String propName = item.getPropName();
			switch(propName){
				case "booktype.id":
				case "booktype.name":
					qFilters[0] = new QFilter(item.getPropName().replace("booktype","bookstype"), item.getCompareType(), item.getValue());
					break;
				case "org.id":
				case "org.name":
					qFilters[1] = new QFilter(item.getPropName(), item.getCompareType(), item.getValue());
					break;
				default:
			}
			if(propName.startsWith("comassist")) {
				int index = propName.indexOf(".");
				if(index > 0) {
					comassists.put(propName.substring(0, index), item.getValue());
				} else {
					comassists.put(propName, item.getValue());
				}
			}
		}

		String select = "cashinitperiod,curperiod,curperiod.periodnumber periodnumber,periodtype,org,bookstype,isendinitcashflow";
		DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", select, qFilters);
		if (book == null) {
			this.getView().showTipNotification(ResManager.loadKDString("核算组织和账簿类型对应的账簿找不到。",
					"InitCashFlowItemFormRpt_8", "fi-gl-formplugin", new Object[0]));
			return false;
		} else {
			FilterItemInfo orgInfo = new FilterItemInfo("org.id", Long.valueOf(book.getLong("org")), "=");
			FilterItemInfo btInfo = new FilterItemInfo("booktype.id", Long.valueOf(book.getLong("bookstype")), "=");
			
			// Clearing replaces every incoming filter item, so the report sees only normalized
			// ids.
			filter.clear();
			filter.add(orgInfo);
			filter.add(btInfo);
			this.setBookInfo(book);
			// With no comassist filters given, comassist1..N are added as 0, where N is the cached
			// value source count; otherwise the given values are passed on as they are.
			if (CollectionUtils.isEmpty(comassists)) {
				List<String> comassist = getComassist();
				for(int i = 1; i <= comassist.size(); i++) {
					FilterItemInfo comassistInfo = new FilterItemInfo("comassist" + i, Long.valueOf(0L), "=");
					filter.add(comassistInfo);
				}
			} else {
				for(Map.Entry<String, Object> entry : comassists.entrySet()) {
					FilterItemInfo comassistInfo = new FilterItemInfo(entry.getKey(), entry.getValue(), "=");
					filter.add(comassistInfo);
				}
			}
			cache.put(getView().getPageId() + COUNT,"0");
			return true;
		}
	}

	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		// Hands the page id, the org filter value and the end-init period to CashFlowFormRpt,
		// which does the row processing.
		queryParam.getCustomParam().put("pageId",getView().getPageId());
		queryParam.getCustomParam().put("orgId", this.getFilter("org.id"));
		queryParam.getCustomParam().put("endPeriodId",getModel().getValue("endinitperiod_id"));
		new CashFlowFormRpt().processRowData(gridPK, rowData, queryParam);
	}

	public void beforeF7Select(BeforeF7SelectEvent event) {

		Object source = event.getSource();
		Control sourceCtl = (Control)source;
		String key = sourceCtl.getKey();
		if ("endinitperiod".equals(key)) {
			ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
			ListFilterParameter filterParam = showParameter.getListFilterParameter();
			String periodtypeid = getPageCache().get("periodtypeId");
			filterParam.getQFilters().add(new QFilter("periodtype", "=", periodtypeid));
		}
	}

	public void beforeF7Select(BeforeFilterF7SelectEvent event) {
		// Book type F7s in the filter are limited to the ids that AccSysUtil reports as permitted;
		// a null result adds no restriction.
		String fieldName = event.getFieldName();
		if(fieldName.startsWith("booktype")) {
			List<Long> ids = AccSysUtil.getBookTypeDataPermission(null);
			if(null != ids) {
				event.addCustomQFilter(new QFilter("id", "in", ids));
			}
		}
	}

	private void newAssgrp() {
		// Allows the action when the user holds the permission on all orgs, or on the filtered
		// org, for function type "10". The focused row must also pass checkSelectedRow before the
		// "new" form opens.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Long orgId = getCustomFilterId("org.id");
		String appId = AppMetadataCache.getAppInfo("gl").getId();
		
		HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId.longValue(), "10", appId, "gl_initcashflowitem", "47156aff000000ac");
		if(null != hasPermOrg && (hasPermOrg.hasAllOrgPerm() || (hasPermOrg.getHasPermOrgs().contains(orgId)))) {
			if(!checkSelectedRow()) {
				return;
			}
			showForm(KEY_NEW);
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("您没有“现金流量初始化”的“新增”权限，请联系管理员。",
					"InitCashFlowItemFormRpt_9", "fi-gl-formplugin", new Object[0]));
		}
	}

	/**
	 * Returns true, allowing the action, when there is no focused row, the row has no item id, or
	 * the item cannot be found. Rejects non-leaf items, net-profit items, and items with direction
	 * "b" unless their type is "3".
	 */
	private boolean checkSelectedRow() {
		ReportList report = (ReportList)this.getView().getControl("reportlistap");
		int rowIndex = report.getEntryState().getFocusRow();
		DynamicObject selectedRow = report.getReportModel().getRowData(rowIndex);
		if (selectedRow == null) {
			return true;
		} else {
			Long cashFlowItemId = selectedRow.getLong("cfitemid.id");
			if(cashFlowItemId == null){
				logger.info("现金流量项目number is blank!");
				return true;
			}

			// With an end-init period set, the item id is swapped for the version valid for the
			// filtered org and that period, when such a version exists.
			if(this.getModel().getValue("endinitperiod_id") != null){
				Optional<CashFlowItemVO> cashFlowItemVO = CashFlowItemHelper.loadSingleForVersion(cashFlowItemId, getCustomFilterId("org.id"), (Long)getModel().getValue("endinitperiod_id"));
				if(cashFlowItemVO.isPresent()){
					cashFlowItemId = cashFlowItemVO.get().getId();
				}
			}

			DynamicObject cashFlowItem = QueryServiceHelper.queryOne("gl_cashflowitem", null,
					new QFilter[] { new QFilter("id", "=", cashFlowItemId) });
			if (cashFlowItem == null) {
				logger.info(String.format("现金流量项目查询为null!id=%s", cashFlowItemId));
				return true;
			}
			if (!cashFlowItem.getBoolean("isleaf")) {
				this.getView().showTipNotification(ResManager.loadKDString("非明细现金流量项目不支持录入初始化数据。",
						"InitCashFlowItemFormRpt_10", "fi-gl-formplugin", new Object[0]));
				return false;
			} else if (cashFlowItem.getBoolean("isprefit")) {
				this.getView().showTipNotification(ResManager.loadKDString("净利润现金流量项目不支持录入初始化数据。",
						"InitCashFlowItemFormRpt_11", "fi-gl-formplugin", new Object[0]));
				return false;
			} else if (!"3".equals(cashFlowItem.getString("type")) && "b".equals(cashFlowItem.getString("direction"))) {
				this.getView().showTipNotification(ResManager.loadKDString("现金流向为流入流出的现金流量项目不支持录入初始化数据。",
						"InitCashFlowItemFormRpt_12", "fi-gl-formplugin", new Object[0]));
				return false;
			}
			return true;
		}
	}

	private void editAssgrp() {
		// Same permission rule as newAssgrp, for a different permission item. Editing also
		// requires a focused row before the checks and the "edit" form run.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		String appId = AppMetadataCache.getAppInfo("gl").getId();
		
		HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId.longValue(), "10", appId, "gl_initcashflowitem", "0A3J+YT5CUD4");
		if((null == hasPermOrg) || (!hasPermOrg.hasAllOrgPerm() && !hasPermOrg.getHasPermOrgs().contains(getCustomFilterId("org.id")))) {
			this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[现金流量项目列表]的操作[调整]的功能权限，请联系管理员。",
					"InitCashFlowItemFormRpt_14", "fi-gl-formplugin", new Object[0]));
			return;
		} 
		
		ReportList report = (ReportList)this.getView().getControl("reportlistap");
		int rowIndex = report.getEntryState().getFocusRow();
		DynamicObject selectedRow = report.getReportModel().getRowData(rowIndex);
		if (selectedRow == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行调整。",
					"InitCashFlowItemFormRpt_39", "fi-gl-formplugin", new Object[0]));
			return;
		}
		
		if(!checkSelectedRow()) {
			return;
		}
		showForm(KEY_EDIT);
	}

	/**
	 * Opens gl_initcashflowassgrp modally with the operation, org, book type and base currency.
	 * The focused row adds the item id and the comassist values, which come from the filter for
	 * new and from the row for edit. Edit also passes the row's assgrp id and year amount as JSON.
	 * The "editassgrp" close callback refreshes the report.
	 */
	private void showForm(String opKey) {
		FilterInfo filterInfo = getQueryParam().getFilter();
		FilterItemInfo orgItem = filterInfo.getFilterItem("org.id");
		if(orgItem == null) {
			return;
		}

		FormShowParameter formParams = new FormShowParameter();
		formParams.setFormId("gl_initcashflowassgrp");
		formParams.setParentPageId(this.getView().getPageId());
		formParams.getOpenStyle().setShowType(ShowType.Modal);
		formParams.setCustomParam("opkey", opKey);
		formParams.setCustomParam("org", getFilter("org.id"));
		formParams.setCustomParam("booktype", getFilter("booktype.id"));
		DynamicObject bookInfo = getBookInfo();
		formParams.setCustomParam("currency", bookInfo.getLong("basecurrency_id"));
		DynamicObject rowData = getRptSelectRow();
		DynamicObject cfItem = null;
		if (rowData != null) {
			DynamicObject dynamicObject = rowData.getDynamicObject("cfitemid");
			// A row with no item, or with a non-leaf item, stops here with a tip.
			if(dynamicObject == null || !((boolean)dynamicObject.get("isleaf"))){
				this.getView().showTipNotification(ResManager.loadKDString("现金流量项目非明细节点不能编辑。",
						"InitCashFlowItemFormRpt_15", "fi-gl-formplugin", new Object[0]));
				return;
			}

			// For edit at item levels below 3, the item must also be found by number in
			// gl_cashflowitem, or the form is not opened.
			if("edit".equals(opKey) && dynamicObject.getInt("level") < 3){
				String cashFlowItemNumber = rowData.getString("number");
				cfItem = QueryServiceHelper.queryOne("gl_cashflowitem", null,
						new QFilter[] { new QFilter("number", "=", cashFlowItemNumber) });
				if (cfItem == null) {
					logger.warn(String.format("现金流量项目查询为null!id=%s", cashFlowItemNumber));
					return;
				}
			}

			formParams.setCustomParam("cfitem", dynamicObject.getLong("id"));
			// For new rows, the item id is replaced by the version valid for the org and end-init
			// period, when one exists.
			if(KEY_NEW.equals(opKey) && this.getModel().getValue("endinitperiod_id") != null){
				Optional<CashFlowItemVO> cashFlowItemVO = CashFlowItemHelper.loadSingleForVersion(
						dynamicObject.getLong("id"), getCustomFilterId("org.id"), (Long)getModel().getValue("endinitperiod_id"));
				if(cashFlowItemVO.isPresent()){
					formParams.setCustomParam("cfitem", cashFlowItemVO.get().getId());
				}
			}

			if ("edit".equals(opKey)) {
				Map<String,Object> mapData = new HashMap<>();
				mapData.put("assgrp", rowData.getString("assgrp.id"));
				mapData.put("yearamount", rowData.getBigDecimal("yearamount"));
				formParams.setCustomParam("rowData", SerializationUtils.toJsonString(mapData));
			}
			List<String> comassistList = getComassist();
			for(int i = 1; i <= comassistList.size(); i++){
				String comassist = "comassist"+i;
				Object value = KEY_NEW.equals(opKey) ? getFilter(InitCashFlow.id(comassist))
						: rowData.getLong(InitCashFlow.id(comassist));
				formParams.setCustomParam(comassist, value);
			}
			
		}
		
		formParams.setCloseCallBack(new CloseCallBack(this, "editassgrp"));
		this.getView().showForm(formParams);
	}

	private Object getFilter(String filterFiled) {
		FilterInfo filter = getQueryParam().getFilter();
		FilterItemInfo filterItem = filter.getFilterItem(filterFiled);
		// A missing filter item gives the value of a fresh FilterItemInfo instead of throwing.
		return Optional.ofNullable(filterItem).orElseGet(FilterItemInfo::new).getValue();
	}

	/**
	 * Requires delete permission on the filtered org. One condition is built per group key:
	 * cfitem.masterid must equal the key's first part, and each later part that is non-empty and
	 * non-zero fixes the matching comassist. The assgrp ids are restricted with "in", and the
	 * group conditions are or-ed. Example: key "1001_0_77" with [0, 55] gives masterid = 1001 and
	 * comassist2 = 77 and assgrp in (0, 55). For DELETEALL the map is empty, so only the org and
	 * book type conditions apply.
	 */
	private void deleteAssgrp(String callBackId) {
		if (!GLUtil.hasPermission("4715e1f1000000ac", (Long)getFilter("org.id"), "gl_initcashflowitem")) {
			this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[现金流量初始化]的操作[删除]的功能权限，请联系管理员。",
					"InitCashFlowItemFormRpt_19", "fi-gl-formplugin", new Object[0]));
			return;
		}
		QFilter qfOrg = new QFilter("org", "=", getFilter("org.id"));
		QFilter qfbooktype = new QFilter("booktype", "=", getFilter("booktype.id"));
		QFilter qfcfitem = null;
		Map<String, List<Long>> cfitem_Assgrp = getCfitemAndAssgrp(callBackId);
		for(Map.Entry<String, List<Long>> entry : cfitem_Assgrp.entrySet()){
			String key = entry.getKey();
			String[] cfitem2comassist = key.split("_");
			QFilter qFilter2 = new QFilter("cfitem.masterid", "=", Long.parseLong(cfitem2comassist[0]));
			for(int i = 1; i < cfitem2comassist.length; i++){
				if(!StringUtils.isEmpty(cfitem2comassist[i]) && !"0".equals(cfitem2comassist[i])) {
					qFilter2.and(new QFilter("comassist" + i, "=", Long.parseLong(cfitem2comassist[i])));
				}
			}
			int size = entry.getValue().size();
			if(size > 0) {
				qFilter2.and(new QFilter("assgrp", "in",entry.getValue()));
			}
			if(null == qfcfitem) {
				qfcfitem = qFilter2;
			} else {
				qfcfitem.or(qFilter2);
			}
		}

		DynamicObject[] initCashFlow = BusinessDataServiceHelper.load("gl_initcashflow",
				"id", new QFilter[] { qfOrg, qfbooktype, qfcfitem });
		// When no record matches, the report is only refreshed.
		if(initCashFlow.length == 0){
			getView().refresh();
			return;
		}
		// Rows are flagged with ftabdelete = '1' on the "fi" route instead of being removed;
		// export skips them through its tabdelete = "0" filter.
		StringBuilder sql = new StringBuilder(" update t_gl_initcashflow set ftabdelete = '1' where " +
				" fid in (");
		for(int i = 0; i < initCashFlow.length; i++) {
			DynamicObject init = initCashFlow[i];
			if(i == 0) {
				sql.append(init.getLong("id"));
			} else {
				sql.append(",").append(init.getLong("id"));
			}
		}
		sql.append(")");
		if (sql.length() > 0) {
			DB.execute(DBRoute.of("fi"), sql.toString());
		}

		MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("现金流量初始化",
				"InitCashFlowAssgrpInfo_7", "fi-gl-formplugin");

		MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("现金流量初始化删除成功。",
				"InitCashFlowItemFormRpt_40", "fi-gl-formplugin");

		String[] descParams = new String[]{};
		// The operation log is written against the org id cached in PC_ORG.
		new OpLogHelper().addOperateLog(this.getView(), Long.parseLong(this.getPageCache().get(PC_ORG)), "",
				"delInitCashFlow", opNameBridge, opDescBridge, descParams);
		this.getView().refresh();
	}

	/**
	 * A zero assgrp id marks a row that stands for the whole item. Deleting it removes all of the
	 * item's dimension values, so a stronger Yes/No warning is shown here. Returning false stops
	 * itemClick from showing its own confirm.
	 */
	private boolean validateDelete(String callBackId) {
		Map<String, List<Long>> cfitem_Assgrp = getCfitemAndAssgrp(callBackId);
		for(Map.Entry<String, List<Long>> entry : cfitem_Assgrp.entrySet()) {
			List<Long> assgrp = entry.getValue();
			for(Long assgrpid : assgrp){
				if(assgrpid == 0l){
					this.getView().showConfirm(ResManager.loadKDString("选中现金流量项目点击删除，会删除该现金流量项目下所有核算维度的值，是否删除？",
							"InitCashFlowItemFormRpt_20", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.YesNo,
							new ConfirmCallBackListener(KEY_DELETE, this));
					return false;
				}
			}

		}
		return true;
	}

	/**
	 * Groups the selected rows by item master id plus each comassist id, joined with "_", e.g.
	 * "1001_0_77". Each group collects its rows' assgrp ids. Rows without an item are skipped, and
	 * DELETEALL returns an empty map.
	 */
	private Map<String, List<Long>> getCfitemAndAssgrp(String callBackId) {
		Map<String, List<Long>> cfitem_Assgrp = new HashMap<>();
		if(DELETEALL.equals(callBackId)){
			return cfitem_Assgrp;
		}
		List<String> comassist = getComassist();
		ReportList report = (ReportList)this.getView().getControl("reportlistap");
		int[] selectedRows = report.getEntryState().getSelectedRows();
		for(int i = 0; i < selectedRows.length; i++){
			DynamicObject rowData = report.getReportModel().getRowData(selectedRows[i]);
			DynamicObject cfitem = rowData.getDynamicObject("cfitemid");
			if(cfitem != null){
				long cfitemid = cfitem.getLong("masterid");
				long assgrp_id = rowData.getLong("assgrp_id");
				List<String> cfitem2comassist = new ArrayList<>(3);
				cfitem2comassist.add(cfitemid + "");
				for (int j = 1; j <= comassist.size(); j++) {
					cfitem2comassist.add(rowData.getString(InitCashFlow.id_("comassist" + j)));
				}
				String key = StringUtils.join(cfitem2comassist.toArray(),"_");
				if(cfitem_Assgrp.containsKey(key)){
					cfitem_Assgrp.get(key).add(assgrp_id);
				} else {
					cfitem_Assgrp.put(key, Lists.newArrayList(assgrp_id));
				}

			}
		}
		return cfitem_Assgrp;
	}
	private void setBtnEnable(boolean isEnable) {
		// Toggles import, endinit and all editing buttons together.
		this.getView().setEnable(Boolean.valueOf(isEnable),
				new String[] { "import", "endinit", "new", "edit", "delete", "deleteall" });
	}

	private DynamicObject getRptSelectRow() {
		// The focused row of the report, which the row-based actions use instead of the checkbox
		// selection.
		ReportList report = (ReportList)this.getView().getControl("reportlistap");
		int rowIndex = report.getEntryState().getFocusRow();
		return report.getReportModel().getRowData(rowIndex);
	}

	/**
	 * Loads every field of the non-deleted initialization records for the filtered org and book
	 * type, then writes them in the import template layout.
	 */
	private void export() {
		ReportQueryParam queryParam = this.getQueryParam();
		FilterItemInfo orgFilterItem = queryParam.getFilter().getFilterItem("org.id");
		FilterItemInfo booktypeFilterItem = queryParam.getFilter().getFilterItem("booktype.id");
		QFilter orgFilter = new QFilter("org", "=", orgFilterItem.getValue());
		QFilter bookTypeFilter = new QFilter("booktype", "=", booktypeFilterItem.getValue());
		QFilter deleteFilter = new QFilter("tabdelete", "=", "0");
		DynamicObject[] datas = BusinessDataServiceHelper.load(
				"gl_initcashflow",
				StringUtils.join(EntityMetadataCache.getDataEntityType("gl_initcashflow").getAllFields().keySet().toArray(), ","),
				new QFilter[]{orgFilter, bookTypeFilter, deleteFilter});
		exportExcelByTemplate(datas);
	}

	/**
	 * Builds header and field lists in this order: org, book type and item numbers; one number
	 * column per common assist; eight groups of dimension, number and name; and the amount.
	 * Example: two assists give 3 + 2 + 24 + 1 = 30 columns. Each data row is padded to that
	 * width. With no data, only a message is shown.
	 */
	private void exportExcelByTemplate(DynamicObject[] data) {
		if(data != null && data.length > 0) {
			List<String> header = new ArrayList<>(INIT_CAPACITY);
			List<String> fieldHeader = new ArrayList<>(INIT_CAPACITY);

			fieldHeader.add("org.number");
			fieldHeader.add("booktype.number");
            fieldHeader.add("cfitem.number");

			header.add(ResManager.loadKDString("核算组织.编码",
					"InitCashFlowItemFormRpt_21", "fi-gl-formplugin", new Object[0]));
			header.add(ResManager.loadKDString("账簿类型.编码",
					"InitCashFlowItemFormRpt_22", "fi-gl-formplugin", new Object[0]));
			header.add(ResManager.loadKDString("现金流量项目.编码",
					"InitCashFlowItemFormRpt_23", "fi-gl-formplugin", new Object[0]));

			List<String> comassist = getComassist();
			for(int i = 1; i <= comassist.size(); i++){
				header.add(String.format(ResManager.loadKDString("公共维度%1$s编码", "InitCashFlowItemFormRpt_37",
						"fi-gl-formplugin", new Object[0]),i));
				fieldHeader.add("comassist" + i + ".number");
			}

			// Eight dimension slots; each row starts over from this count.
			int count = 8;
			for(int i = 0; i < count; i++){
				header.add(ResManager.loadKDString("核算维度",
						"InitCashFlowItemFormRpt_24", "fi-gl-formplugin", new Object[0]));
				header.add(ResManager.loadKDString("编码",
						"InitCashFlowItemFormRpt_25", "fi-gl-formplugin", new Object[0]));
				header.add(ResManager.loadKDString("名称",
						"InitCashFlowItemFormRpt_26", "fi-gl-formplugin", new Object[0]));
				fieldHeader.add("assgrp");
				fieldHeader.add("assgrp.number");
				fieldHeader.add("assgrp.name");
			}

			header.add(ResManager.loadKDString("金额",
				"InitCashFlowItemFormRpt_27", "fi-gl-formplugin", new Object[0]));
			fieldHeader.add("yearamount");

			List<List<String>> rowDatas = new ArrayList<>(INIT_CAPACITY);
			ReportQueryParam queryParam = this.getQueryParam();
			FilterItemInfo orgFilterItem = queryParam.getFilter().getFilterItem("org.id");
			FilterItemInfo booktypeFilterItem = queryParam.getFilter().getFilterItem("booktype.id");
			DynamicObject bookType = null;
			DynamicObject org = null;
			ORM orm = ORM.create();
			if(null != booktypeFilterItem) {
				bookType = orm.queryOne(ENTITY_BD_ACCOUNTBOOKSTYPE, "id, number", new QFilter[]{new QFilter("id", "=", booktypeFilterItem.getLong())});
			}

			if(null != orgFilterItem) {
				org = orm.queryOne("bos_org", "id, number", new QFilter[]{new QFilter("id", "=", orgFilterItem.getLong())});
			}

			// Four decimals are used unless the book for the org and book type gives its base
			// currency's amount precision.
			int scale = 4;
			if(null != org && null != bookType) {
				DynamicObject accountBookDyn = QueryServiceHelper.queryOne("gl_accountbook", "basecurrency.amtprecision amtprecision"
					, new QFilter[]{
							new QFilter("org", "=", org.getLong("id")),
							new QFilter("bookstype", "=", bookType.getLong("id"))
					});
				if(accountBookDyn != null) {
					scale = accountBookDyn.getInt("amtprecision");
				}
			}

			for(DynamicObject datum : data){
				count = 8;
				List<String> rowData = new ArrayList<>(INIT_CAPACITY);
				if(null != org) {
					rowData.add(org.getString("number"));
				} else {
					rowData.add("");
				}

				if(null != bookType) {
					rowData.add(bookType.getString("number"));
				} else {
					rowData.add("");
				}
				DynamicObject cfitem = datum.getDynamicObject("cfitem");
				if(null != cfitem) {
					rowData.add(cfitem.getString("number"));
				} else {
					rowData.add("");
				}
				// Each assist number is looked up by id in that assist's value source entity; a
				// missing record exports as an empty string.
				for(int i = 0; i < comassist.size(); i++){
					DynamicObject dyn = QueryServiceHelper.queryOne(comassist.get(i),
							"number", new QFilter[]{new QFilter("id", "=", datum.get("comassist" + (i + 1) + "_id"))});
					rowData.add(dyn != null ? dyn.getString("number") : "");
				}

				//核算维度数量为8
				DynamicObject assgrp = datum.getDynamicObject("assgrp");
				if(null != assgrp){
					String value = assgrp.getString("value");
					// The assgrp value is a JSON object keyed by flex field; its keys select the
					// flex property definitions loaded below.
					JSONObject jsonObject = JSONObject.parseObject(value);
					Set<Map.Entry<String, Object>> entries = jsonObject.entrySet();
					Set<String> flexFields = new HashSet<>(entries.size());
					for(Map.Entry<String, Object> entry : entries) {
						flexFields.add(entry.getKey());
					}
					DynamicObjectCollection propertys = QueryServiceHelper.query("bos_flex_property",
							"id, name, number, flexfield, valuesource, valuetype",
							new QFilter[]{
									new QFilter("flexfield", "in", flexFields)
							});
					Map<String, DynamicObject> assgrpMap = new HashMap<>();
					for(DynamicObject ass : propertys){
						assgrpMap.put(ass.getString("flexfield"), ass);
					}
					for(Map.Entry<String, Object> entry : entries){
						// Each JSON entry uses up one of the eight slots.
						count--;
						DynamicObject basFlexProperty = assgrpMap.get(entry.getKey());
						if(null == basFlexProperty){
							continue;
						}
						rowData.add(basFlexProperty.getString("name"));
						String valuetype = basFlexProperty.getString("valuetype");
						// For value type "3", the number column stays empty and the raw value goes
						// into the name column.
						if("3".equals(valuetype)) {
							rowData.add("");
							rowData.add(entry.getValue().toString());
							continue;
						}
						String valuesource = basFlexProperty.getString("valuesource");
						// For other types with a value source, the number and name come from that
						// entity's record with the stored id.
						if(StringUtils.isNotBlank(valuesource)) {
							DynamicObject valueDynamicObject = queryValueSourceData(orm, entry, valuesource);
							if(null != valueDynamicObject) {
								rowData.add(valueDynamicObject.getString("number"));
								rowData.add(valueDynamicObject.getString("name"));
							} else {
								rowData.add("");
								rowData.add("");
							}
						} else {
							rowData.add("");
							rowData.add("");
						}
					}
				}

				// The unused slots are filled with three blanks each, so every row lines up with
				// the header.
				for(int i = 0; i < count; i++){
					rowData.add("");
					rowData.add("");
					rowData.add("");
				}

				BigDecimal yearamount = (BigDecimal)datum.get("yearamount");
				if(null != yearamount) {
					// HALF_EVEN rounding, e.g. 12.34565 at scale 4 gives 12.3456.
					rowData.add(String.valueOf(yearamount.setScale(scale, RoundingMode.HALF_EVEN)));
				} else {
					rowData.add("");
				}
				rowDatas.add(rowData);
			}

			FormExportUtil formExportUtil = new FormExportUtil();
			IReportView view = this.getView();
			// The export utility builds the file and returns a URL, which the view then opens; an
			// operation log is added only when an org filter exists.
			String url = formExportUtil.export(header,
					fieldHeader,
					rowDatas,
					view.getFormShowParameter().getCaption(),
					comassist);
			formExportUtil.openUrl(url, view);
			if(null != orgFilterItem) {
				MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("按导入模板导出",
						"InitCashFlowItemFormRpt_41", "fi-gl-formplugin");

				MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("按导入模板导出成功。",
						"InitCashFlowItemFormRpt_42", "fi-gl-formplugin");

				String[] descParams = new String[]{};
				new OpLogHelper().addOperateLog(this.getView(), orgFilterItem.getLong(), "",
						"exportInitCashFlow", opNameBridge, opDescBridge, descParams);
			}
		} else {
			this.getView().showMessage(ResManager.loadKDString("没有任何数据可导出。",
				"InitCashFlowItemFormRpt_28", "fi-gl-formplugin", new Object[0]));
		}
	}

	private DynamicObject queryValueSourceData(ORM orm, Map.Entry<String, Object> entry, String valuesource) {
		// Looks up id, name and number in the value source entity by the stored id; null when no
		// record matches.
		DynamicObject valueDynamicObject = orm.queryOne(valuesource, "id, name, number",
				new QFilter[]{new QFilter("id", "=", entry.getValue())});
		return valueDynamicObject;
	}

	/**
	 * Lists the orgs the user may view that own a business-unit book of the cached book type. For
	 * end-init, the book must not be initialized yet and must have a cash init period. For
	 * reverse-init, it must be initialized and its cash init period must equal the current period.
	 * The multi-select org list reports back through a close callback id that matches the action.
	 */
	private void showForm(boolean isForEndInit) {
		List<QFilter> qFilters = new ArrayList<>(3);
		List<Long> pkSet = AccSysUtil.getAcctOrgPkList(
				this.getView().getEntityId(), Boolean.TRUE, PermissonType.VIEW);
		QFilter qfbookstype = new QFilter("bookstype", "=", getValFromPageCache(PC_BOOKTYPE));
		QFilter isbizunit = new QFilter("isbizunit", "=", "1");
		DynamicObjectCollection dynBookTypeColl = QueryServiceHelper.query("gl_accountbook",
				"org.id", new QFilter[]{qfbookstype, isbizunit});
		Set<Long> ids = dynBookTypeColl.stream().map(v -> Long.valueOf(v.getLong("org.id")))
				.collect(Collectors.toSet());
		// Narrowing to orgs with a book of this type; the same id set is also passed as the
		// "range" parameter.
		pkSet.retainAll(ids);

		if (isForEndInit) {
			qfbookstype.and(new QFilter("isendinitcashflow", "=", Boolean.valueOf(false)));
			qfbookstype.and(new QFilter("cashinitperiod", "!=", Integer.valueOf(0)));
		} else {

			qfbookstype.and(new QFilter("isendinitcashflow", "=", Boolean.valueOf(true)));
			qfbookstype.and(QFilter.of("cashinitperiod = curperiod", new Object[0]));
		}

		DynamicObjectCollection dynColl = QueryServiceHelper.query("gl_accountbook",
				"org.id", new QFilter[]{qfbookstype});
		Set<Long> collectIds = dynColl.stream().map(v -> Long.valueOf(v.getLong("org.id")))
				.collect(Collectors.toSet());
		// Second narrowing, to orgs whose book is in the state the action needs.
		pkSet.retainAll(collectIds);
		qFilters.add(new QFilter("id", "in", pkSet));
		ListShowParameter para = ShowFormHelper.createShowListForm("bos_org", true, 0);
		para.setCustomParam("islockfunc", true);
		para.setCustomParam("orgFuncId", "10");
		para.getListFilterParameter().setQFilters(qFilters);
		para.setCustomParam("range",ids);
		para.setCloseCallBack(new CloseCallBack(this, isForEndInit ? "closeinitcashflow" : "anticloseinitcashflow"));
		this.getView().showForm(para);
	}

	private void showMsg(int success,int error,String errorMsg){
		// The summary line gives the success and failure counts; the error text goes in the
		// message details.
		this.getView().showMessage(
				String.format(
						ResManager.loadKDString(
								"成功：%1$s条，失败：%2$s条。",
								"InitCashFlowItemFormRpt_30", "fi-gl-formplugin", new Object[0]), success, error),
				errorMsg,MessageTypes.Default);
	}

	private List<String> getComassist() {
		// A missing or empty cache entry gives an empty list; otherwise the list is split on
		// commas and cannot be resized.
		String s = this.getPageCache().get(comassist_cahe);
		return StringUtils.isEmpty(s) ? new ArrayList<>() : Arrays.asList(s.split(","));
	}

	/**
	 * Collects the data-permission filters of the common assist whose key matches, for a single
	 * org. Returns an empty list when no assist table exists for the org and the cached book type.
	 * PC_BOOKTYPE must be cached.
	 */
	private List<QFilter> getComAssistPermF(long orgId, String commonAssistKey) {
		List<QFilter> qFilters = new ArrayList<>( 1);
		ComAssistTable.get(
				Long.valueOf(orgId), Long.valueOf(Long.parseLong(this.getPageCache().get(PC_BOOKTYPE)))
		).ifPresent(commonAssistTable -> commonAssistTable.getCommonAssists().stream()
				.filter(commonAssist -> commonAssistKey.equals(commonAssist.key))
				.forEach(commonAssist -> qFilters.addAll(ComAssistService.generateQFilterWithDataPerm(
						commonAssist,
						Collections.singletonList(orgId)
				)))
		);
		return qFilters;
	}
}
