/*
 * Drives the filter form of general-ledger reports that are queried by accounting dimension. When
 * the user picks accounts, the plugin works out which dimension types those accounts carry and
 * rebuilds the "entryentity" grid with one row per type, each row holding a type ("fieldname") and
 * multi-select values ("value"). getEntityType retypes the "value" column for the focused row so
 * it looks up the right base-data or assistant-data entity, and the F7 listeners narrow each
 * lookup by report organizations, types already in use and group standards. Before a query runs,
 * verifyQuery checks how many dimensions are selected against a system parameter and
 * beforeQuerySetParam rewrites the selected ids to master ids. The page cache holds the list of
 * "comassist" field keys so the listeners and property-change handling share it.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Several reports share this plugin, and it branches on the view's entity id:
 * "gl_rpt_assistbalance", "gl_rpt_assistactbalance" and "gl_rpt_agingschedule" each change how
 * dimension types are combined, filtered or limited.
 */
@SdkDeprecated
public class AssistRptFilterPlugin extends AbstractReportFormPlugin {
	
	private static Log logger = LogFactory.getLog(AssistRptFilterPlugin.class);
	
	/**
	 * Keys of optional entry columns; setEntryEntity copies their values only when the entry type
	 * actually defines a column of that name.
	 */
	protected static final String GROUP_STANDARD = "groupstandard";
	protected static final String SHOW_TYPE = "showtype";
	protected static final String ASSIST_LEVEL = "asstlevel";
	protected static final String VALUE_TXT = "textinput";
	
	/**
	 * Base-data entity numbers that support group standards. For such a row the group-standard
	 * lookup becomes entity plus "groupstandard", and the value F7 joins entity plus
	 * "groupdetail"; for "bd_customer" that gives "bd_customergroupstandard" and the join field
	 * "customer" via substring(3).
	 */
	protected final static List<String> grpEntity = new ArrayList<String>(3);

	static {
		grpEntity.add("bd_customer");
		grpEntity.add("bd_supplier");
		grpEntity.add("bd_material");
	}
	
	@Override
	public void getEntityType(GetEntityTypeEventArgs ge) {
		MainEntityType type;
		try {
			// Uses the entity type an earlier handler already built if there is one; otherwise the
			// original type is cloned and the clone is edited, and a clone failure is rethrown as
			// a system error.
			type = ge.getNewEntityType() == null ? (MainEntityType)ge.getOriginalEntityType().clone() : ge.getNewEntityType();
		} catch (CloneNotSupportedException e) {
			logger.error(e.getMessage(),e);
			throw new KDBizException(e, BosErrorCode.systemError);
		}
		EntryProp entry = (EntryProp) type.getProperty("entryentity");
		MulBasedataProp prop = (MulBasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty("value");
		IDataModel model = getModel();
		// Only the focused row's dimension type is read, so the retyped "value" column always
		// matches that row; with no type chosen the method returns without setting a new type.
		int rowIndex = model.getEntryCurrentRowIndex("entryentity");
		DynamicObject assisType = (DynamicObject) model.getValue("fieldname",rowIndex);
		if(assisType == null){
			return;
		}
		DynamicObject valueSource = null;
		String entityId = null;
		String valuetype = assisType.getString("valuetype");
		// Base-data types take the lookup entity from "valuesource", and assistant-data types use
		// the fixed assistant-data detail entity. Any other value type leaves valueSource null, so
		// the clone is set below unchanged.
		if(AssistValueType.isBaseData(valuetype)){
			valueSource = assisType.getDynamicObject("valuesource");
			entityId = valueSource.getString("id");
		}else if(AssistValueType.isAssistData(valuetype)){
			valueSource = assisType.getDynamicObject("assistanttype");
			entityId = "bos_assistantdata_detail";
		}
		if(valueSource != null){
			prop.setBaseEntityId(entityId);
			IDataEntityType entryType = prop.getItemType();
			BasedataProp baseProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
			baseProp.setBaseEntityId(entityId);
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
			baseProp.setComplexType(dataEntityType);
			// The reference-id property is rebuilt to match the target entity's primary key, a
			// VarcharProp for a varchar key and a LongProp otherwise. Its name stays
			// "fbasedataid_id", so code that reads values by that key keeps working after the
			// swap.
			PKFieldProp bd_idProp = (PKFieldProp)prop.getItemType().getProperties().get("fbasedataid_id");
			entryType.getProperties().remove(bd_idProp);
			PKFieldProp refIdProp = null;
			if(dataEntityType.getPrimaryKey() instanceof VarcharProp){
				refIdProp = new VarcharProp();
			}else{
				refIdProp = new LongProp();
			}
			refIdProp.setPrimaryKey(false);
			refIdProp.setName("fbasedataid_id");
			baseProp.setRefIdProp(refIdProp);
			((DynamicObjectType) entryType).addProperty(refIdProp);
		}
		ge.setNewEntityType(type);
	}
	
	/**
	 * Value-type codes accepted for dimension types. Subclasses can override this list, which both
	 * the fieldname F7 filter and getAssistByAcc use.
	 */
	protected String[] getAssistValueType() {
		return new String[] { "1", "2" };
	}
	
	
	@Override
	@SdkDeprecated
	public void registerListener(EventObject e) {

		IDataModel model = getModel();
		// Each discovered "comassist" field gets a click listener and its own F7 filter; when none
		// exist, neither is registered.
		List<String> comassistList = getComassistFieldByPageCache();
		if(!comassistList.isEmpty()){
			addClickListeners(comassistList.toArray(new String[comassistList.size()]));
			comassistF7(comassistList);
		}
		
		this.addClickListeners(new String[] { "entryentity", "fieldname", "value" });
		this.addItemClickListeners(new String[] { "asstopr" });

		BasedataEdit acc = this.getControl("fieldname");
		// The fieldname F7 collects the flexfield of every row that already has a type and
		// excludes those, so a dimension type can't be chosen twice. It also keeps only the
		// accepted value types and restricts the list to the report organizations.
		acc.addBeforeF7SelectListener(args -> {
			List<QFilter> qFilters = new ArrayList<>();
			List<String> ffList = new ArrayList<>();
			DynamicObjectCollection dync = getModel().getEntryEntity("entryentity");
			for (DynamicObject dyn : dync) {
				DynamicObject fieldname = dyn.getDynamicObject("fieldname");
				if (fieldname != null) {
					String flexfield = fieldname.getString("flexfield");
					ffList.add(flexfield);
				}
			}

			QFilter f = new QFilter("valuetype", "in", getAssistValueType());
			qFilters.add(f);
			f = new QFilter("flexfield", "not in", ffList);
			qFilters.add(f);
			ListShowParameter showParam = (ListShowParameter) args.getFormShowParameter();
			ListFilterParameter filterParam = showParam.getListFilterParameter();
			filterParam.getQFilters().addAll(qFilters);
			showParam.setUseOrgIds(getOrgs());
		});
		
		BasedataEdit ass = this.getControl("value");
		ass.addBeforeF7SelectListener(args -> {
			// The row is read once when the F7 opens, so all filters below apply to the row being
			// edited.
			int rowIndex = model.getEntryCurrentRowIndex("entryentity");
			DynamicObject dyn = getModel().getEntryRowEntity("entryentity", rowIndex);
			
			DynamicObject assisType = dyn.getDynamicObject("fieldname");
			if(assisType == null){
				// A value can't be chosen before the row has a dimension type, so the lookup is
				// cancelled.
				args.setCancel(true);
				return;
			}
			String valuetype = assisType.getString("valuetype");
			ListShowParameter showParam = (ListShowParameter) args.getFormShowParameter();
			ListFilterParameter filterParam = showParam.getListFilterParameter();
            DynamicObjectCollection value = (DynamicObjectCollection) model.getValue("value",rowIndex);
            // Current values are passed as selected rows by their "fbasedataid_id", so the lookup
            // opens with the row's existing choices ticked.
            Object[] selVals = value.stream().map(x -> x.get("fbasedataid_id")).toArray();
            showParam.setSelectedRows(selVals);
            showParam.setF7ClickByFilter(true);
			List<QFilter> qFilters = new ArrayList<>();
			String entityName = null;
			if(AssistValueType.isBaseData(valuetype)){
				entityName = assisType.getDynamicObject("valuesource").getString("number");
				// Visibility of base data is filtered by every report organization, not by a
				// single parent organization as the comassist lookups are.
				List<Long> orgs = getOrgs();//还是拿报表组织
				QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, orgs, false);
				if(orgFilter != null){
					qFilters.add(orgFilter);
				}
				// The group-standard join is skipped for gl_rpt_assistactbalance. Elsewhere it
				// applies only when the entry has a groupstandard column and the entity is in
				// grpEntity; for "bd_material" with standard 5 it joins id to
				// bd_materialgroupdetail.material where bd_materialgroupdetail.standard = 5.
				if(!Objects.equals("gl_rpt_assistactbalance",getView().getEntityId())){
					List<String> properties  = dyn.getDynamicObjectType().getProperties().stream()
							.map(x -> x.getName()).collect(Collectors.toList());
					if(grpEntity.contains(entityName) && properties.contains(GROUP_STANDARD)){
						Long standardId = (Long)model.getValue("groupstandard_id",rowIndex);
						showParam.setCustomParam("groupStandard", standardId);
						String selectedField = entityName.substring(3);
						QFilter relationJoinQFilter = QFilter.join("id", entityName + "groupdetail." + selectedField, QFilter.of(entityName+"groupdetail.standard = ? ", standardId), ORMHint.JoinHint.INNER, true);
						qFilters.add(relationJoinQFilter);
					}
				}
				filterParam.getQFilters().addAll(qFilters);
			}else if(AssistValueType.isAssistData(valuetype)){
				entityName = "bos_assistantdata_detail";
				DynamicObject valueSource = assisType.getDynamicObject("assistanttype");
				// Assistant-data values are limited to the group of the type's assistanttype. The
				// organization filter instead uses the assistant type parsed from the flex
				// property, and Long.parseLong throws if that text is not a number.
				qFilters.add(new QFilter("group", "=", valueSource.getLong("id")));
				
				List<Long> orgs = getOrgs();
				String flexField = assisType.getString("flexfield");
				FlexProperty flexProperty = FlexUtils.getFlexProperty(flexField);
				long assistantTypeId = Long.parseLong(flexProperty.getAssistantType());
				QFilter orgFilter = AssistantDataServiceHelper.getAssistantDataFilter(assistantTypeId, orgs);
				if(orgFilter != null){
					qFilters.add(orgFilter);
				}
				filterParam.getQFilters().addAll(qFilters);
				showParam.setUseOrgIds(orgs);
			}
			// For base data, only an entity of "bos_org" goes on, passing an orgFuncId custom
			// parameter to the lookup; every other base-data entity ends the listener here.
			if(AssistValueType.isBaseData(valuetype)) {
				String flexField = assisType.getString("flexfield");
				if(!"bos_org".equals(entityName)) {//如果核算项目不是核算组织
					return ;
				}else {//如果是核算组织
					ListShowParameter param= (ListShowParameter) args.getFormShowParameter();
					String orgFuncId = SubsiDiaryHelper.getOrgFuncId(valuetype, entityName, flexField);
					param.setCustomParam("orgFuncId", orgFuncId);
				}
			}
		});
	}

	/**
	 * The first call probes the controls "comassist1", "comassist2" and onward until getControl
	 * returns null, then caches the keys as JSON. Later calls read the cache. When no field is
	 * found nothing is cached, so the probe runs again on each call.
	 */
	private List<String> getComassistFieldByPageCache() {
		List<String> comassistList = new ArrayList<String>(8);
		String comassistStr = getPageCache().get("comassist");
		if(!StringUtils.isBlank(comassistStr) ){
			comassistList = (List<String>) SerializationUtils.fromJsonString(comassistStr, List.class);
		}else{
			int index = 1;
			BasedataEdit comAssistEdit;
			while((comAssistEdit = this.getControl("comassist"+index)) != null){
				comassistList.add("comassist"+index);
				index++;
			}
			if(!comassistList.isEmpty()){//缓存核算项目字段
				getPageCache().put("comassist", SerializationUtils.toJsonString(comassistList));
			}
		}
		return comassistList;
	}



	@Override
	@SdkDeprecated
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
	}

	/**
	 * Each comassist field reads its rule from the account table's "comassistentry" row matching
	 * the field's last character minus one, so "comassist3" uses row index 2. The selected-rows
	 * preset is applied even when the account table has no such entry.
	 */
	private void comassistF7(List<String> comassistList) {
		for(String comassistField : comassistList){
			BasedataEdit comAssist = this.getControl(comassistField);
			comAssist.addBeforeF7SelectListener(args -> {
				IDataModel model = this.getModel();
				ListShowParameter showParam = (ListShowParameter) args.getFormShowParameter();
				ListFilterParameter filterParam = showParam.getListFilterParameter();
	            DynamicObjectCollection value = (DynamicObjectCollection) model.getValue(comassistField);
	            Object[] selVals = value.stream().map(x -> x.get("fbasedataid_id")).toArray();
	            showParam.setSelectedRows(selVals);
	            showParam.setF7ClickByFilter(true);
				DynamicObject acctTableDyn = (DynamicObject) model.getValue("accounttable");
				if(!containComAssistEntry(acctTableDyn)){
					return;
				}
				List<QFilter> qFilters = new ArrayList<>();
				DynamicObjectCollection accTableColl = acctTableDyn.getDynamicObjectCollection("comassistentry");
				DynamicObject row = accTableColl.get(Integer.parseInt(comassistField.substring(comassistField.length()-1))-1);
				String valType = row.getString("valuesourcetype");
				if(valType == null){
					return;
				}
				String entityName = null;
				// An assistant-data rule filters by its "assistantvaluesource" group. Otherwise
				// the entity comes from "valuesource", and when neither applies entityName stays
				// null and no extra filter is added.
				if(AssistValueType.isAssistData(valType)){
					entityName = "bos_assistantdata_detail";
					DynamicObject valueSource = row.getDynamicObject("assistantvaluesource");
					qFilters.add(new QFilter("group", "=", valueSource.getLong("id")));
				}else if(row.getDynamicObject("valuesource") != null){
					DynamicObject valTypeObj = row.getDynamicObject("valuesource");
					entityName = valTypeObj.getString("number");
				}
				if(entityName != null){
					// Comassist lookups filter by a single organization resolved from the report
					// organizations.
					long orgId = getOrgId();
					QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, orgId);
					if(orgFilter != null){
						qFilters.add(orgFilter);
					}
					// Filters the lookup already carried are appended after the new ones, and the
					// combined list replaces the original.
					qFilters.addAll(filterParam.getQFilters());
					filterParam.setQFilters(qFilters);
				}
			});
		}

	}
	
	/**
	 * Reduces the report organizations to one organization via
	 * GLRptTemplatePlugin.getParentOrgByChildre.
	 */
	private long getOrgId() {
		List<Long> orgs = getOrgs();
		long orgId = GLRptTemplatePlugin.getParentOrgByChildre(orgs);
		return orgId;
	}

	/**
	 * Reads the multi-select "orgs" field when the form has it, otherwise the single "org_id". A
	 * null or zero org_id yields an empty list.
	 */
	private List<Long> getOrgs() {
		if(hasProperty("orgs")){
			DynamicObjectCollection orgs = (DynamicObjectCollection)getModel().getValue("orgs");
			return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
		}else{
			List<Long> result = new ArrayList<Long>();
			Long value = (Long) getModel().getValue("org_id");
			if(value != null && value != 0L){
				result.add(value);
			}
			return result;
		}
	}


	private boolean hasProperty(String name) {
		return getModel().getProperty(name) != null;
	}
	
	@Override
	@SdkDeprecated
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Items of the "asstopr" toolbar: "addnewbtn" appends an empty row, and "removebtn"
		// deletes every row selected in the grid.
		switch (key) {
		case "addnewbtn":
			getModel().createNewEntryRow("entryentity");
			break;
		case "removebtn":
			IDataModel model = getModel();
			EntryGrid entryGrid = getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			model.deleteEntryRows("entryentity", selectRows);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// A missing parameter or filter rejects the query before any checks.
		if (queryParam == null || queryParam.getFilter() == null) {
			return false;
		}
        FilterInfo filterInfo = queryParam.getFilter();
        // GlFormUtil.setSelectedFlexItems is given the model, the grid and the filter before the
        // flex items are read below, so the checks that follow depend on it running first.
        GlFormUtil.setSelectedFlexItems(getModel(),this.getControl("entryentity"), filterInfo);


		if (filterInfo.getFlexFilterItems().isEmpty()) {
			getView().showTipNotification(
					ResManager.loadKDString("请输入核算维度。", "AssistRptFilterPlugin_0", "fi-gl-formplugin"));
			return false;
			
		}
		// The maximum number of dimensions comes from a different system parameter for
		// gl_rpt_assistactbalance than for the other reports. With a limit of 3 and 4 flex items,
		// a tip is shown and the query is refused.
		int assistFilterLimit = 0;
		if(Objects.equals(getView().getEntityId(), "gl_rpt_assistactbalance")){
			assistFilterLimit = BillParamService.getReportAssistFilterLimit();
			if(filterInfo.getFlexFilterItems().size() > assistFilterLimit){
				getView().showTipNotification(String.format(ResManager.loadKDString("核算维度类型组合不能超过%s个。", "SubsiDiaryTreeFormRpt_16", "fi-gl-formplugin"), assistFilterLimit));
				return false;
			}
		}else{
			assistFilterLimit = BillParamService.getIntersectionReportAssistFilterLimit();
			if(filterInfo.getFlexFilterItems().size() > assistFilterLimit){
				getView().showTipNotification(String.format(ResManager.loadKDString("“核算维度”类型组合最多“%s”个，请前往“公共设置-系统参数-应用-总账”修改自定义参数。（参数名称：rpt_intersection_assistlimit）", "SubsiDiaryTreeFormRpt_21", "fi-gl-formplugin"), assistFilterLimit));
				return false;
			}
		}
		// Id conversion runs only after every check passes, so a refused query leaves the filter
		// values untouched.
		beforeQuerySetParam(queryParam) ;
		return true;
	}
	
	@Override
	@SdkDeprecated
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
	}
	
	//把过滤值中的基础资料ID转换为主数据ID(masterid)
	protected void beforeQuerySetParam(ReportQueryParam queryParam) {
		IDataModel model = getModel();
		int rowCount = model.getEntryRowCount("entryentity");
		FilterInfo filterInfo = queryParam.getFilter();
		Map<String, FilterItemInfo> filterMap = new HashMap<>(filterInfo.getFlexFilterItems().size());
		for(FilterItemInfo item : filterInfo.getFlexFilterItems()){
			filterMap.put(item.getPropName(), item);
		}
		for(int i = 0; i < rowCount; i++){
			DynamicObject assisType = (DynamicObject) model.getValue("fieldname",i);
			if(assisType == null){
				continue;
			}
			String flexfield = assisType.getString("flexfield");
			FilterItemInfo item = filterMap.get(flexfield);
			if(item == null){
				continue;
			}
			String valueType = assisType.getString("valuetype");
			Object value = null;
			String entityId = null;
			switch(AssistValueType.getTypeEnum(valueType)){
			case baseData:
			case assistData:
				value = item.getValue();
				if(value == null){
					continue;
				}
				if(AssistValueType.isAssistData(valueType)){
					entityId = "bos_assistantdata_detail";
				}else{
					DynamicObject valueSource = assisType.getDynamicObject("valuesource");
					entityId = valueSource.getString("id");
				}
				IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
				if (dataEntityType instanceof BasedataEntityType && ((BasedataEntityType) dataEntityType).getMasteridType() != 0) {
					String masterIdPropName = ((BasedataEntityType) dataEntityType).getMasteridPropName();
					Set<Object> val = new HashSet<>();
					try (DataSet set = QueryServiceHelper.queryDataSet("gl assist report filter", entityId, "masterid",
							new QFilter("id", "in", value).toArray(), null)) {
						while (set.hasNext()) {
							val.add(set.next().get(masterIdPropName));
						}
					}
					item.setValue(val);
				}
				break;
			case manualTxt:
				setAssistTxtValue(model , i , item);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Extension point for manual-text dimension values; it does nothing here, so subclasses
	 * override it to change the filter item.
	 */
	protected void setAssistTxtValue(IDataModel model, int i, FilterItemInfo item) {
		
	}

	@Override
	@SdkDeprecated
	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		// Only the first entry of the change set is read, giving one new value and one row index.
		ChangeData data = e.getChangeSet()[0];
		String propertyName = e.getProperty().getName();
		Object newValue = data.getNewValue();
		int seq = data.getRowIndex();

		switch (propertyName) {
		case "account": {
			if (newValue == null) {
				return;
			}
			DynamicObjectCollection accCols = (DynamicObjectCollection)newValue;
			Object oldValue = e.getChangeSet()[0].getOldValue();
			if (oldValue != null) {
				DynamicObjectCollection oldAccCols = (DynamicObjectCollection) oldValue;
				// An account change that keeps the same ids is ignored. Old {1,2} and new {2,1}
				// have equal size and removeAll leaves nothing, so the method returns. Old {1,2}
				// and new {1,3} leave {2}, so the grid is rebuilt.
				if(oldAccCols.size() == accCols.size()){
					List<Long> oldIds = oldAccCols.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
					List<Long> newIds = accCols.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
					oldIds.removeAll(newIds);
					if(oldIds.size() == 0){//未改变科目不处理
						return;
					}
				}
			}
			// Clearing every account leaves the grid as it was; only a non-empty selection
			// rebuilds it.
			if (!accCols.isEmpty()) {
				setFlexField(accCols);
			}
		}
			break;
		case "fieldname":
			// Values chosen under one dimension type or group standard belong to another lookup,
			// so the row's values are cleared whenever either changes.
			model.setValue("value", null, seq);
			break;
		case GROUP_STANDARD:
			model.setValue("value", null, seq);
			break;
		case "accounttable":
			if(containShowComAssist()){
				// Comassist handling runs only on forms that define "showcomassist". It binds the
				// account table's dimensions when a table is set and showcomassist is on;
				// otherwise the cached comassist field list is dropped from the page cache.
				if(newValue != null && (Boolean)model.getValue("showcomassist")){
					bindAccTableAssist();
				}else{
					List<String> comassistList = getComassistFieldByPageCache();
					getPageCache().put("comassist", null);
				}
			}
			break;
		default:
			break;
		}
	}

	private boolean containShowComAssist() {
		return getModel().getProperty("showcomassist") != null;
	}
	
	/**
	 * Clears every comassist field when the selected account table has an empty "comassistentry";
	 * a table without that entry changes nothing.
	 */
	private void bindAccTableAssist() {
		IDataModel model = this.getModel();
		List<String> comassistList = getComassistFieldByPageCache();
		DynamicObject acctTableDyn = (DynamicObject) model.getValue("accounttable");
		if(!containComAssistEntry(acctTableDyn)){
			return;
		}
		DynamicObjectCollection accTableColl = acctTableDyn.getDynamicObjectCollection("comassistentry");
		if((Boolean)model.getValue("showcomassist")){
		}
		if(accTableColl.isEmpty()){
			clearComAssist(comassistList);
			return;
		}
	}

	private boolean containComAssistEntry(DynamicObject dynObj) {
		return dynObj != null && dynObj.containsProperty("comassistentry");
	}
	
	
	/**
	 * Points a multi-select base-data property and its inner "fbasedataid" at the given entity,
	 * and copies the entity's display name to both.
	 */
	private void bindEntity(MulBasedataProp prop , String entityId){
		//bind formId
		prop.setBaseEntityId(entityId);
		BasedataProp baseProp = (BasedataProp)prop.getItemType().getProperties().get("fbasedataid");
		baseProp.setBaseEntityId(entityId);
		
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
		baseProp.setDisplayName(dataEntityType.getDisplayName());
		prop.setDisplayName(dataEntityType.getDisplayName());
		
		baseProp.setComplexType(dataEntityType);
	}

	private void clearComAssist(List<String> comassistList) {
		for(String comassistField : comassistList){
			getModel().setValue(comassistField,null);
		}
		
	}
	
	/**
	 * For gl_rpt_assistbalance with the union parameter on, the dimension items are gathered from
	 * account data for the selected long numbers. That data is read under the resolved
	 * organization, account table and end period, keeping only rows where "isassist" is 1, and the
	 * dataset is closed in finally. Otherwise each account's types are queried separately.
	 */
	protected void setFlexField(DynamicObjectCollection accounts) {
		if (Objects.equals("gl_rpt_assistbalance", getView().getEntityId())) {
			if (BillParamService.isBalReportAcctUnion()) {// false 按"科目包含的核算维度组合" | true 按允许录入的核算维度
															// 取并集 选择科目后，并集所有的辅助核算
				Set<String> acctLongNumRange = accounts.stream()
						.map(x -> x.getDynamicObject("fbasedataid").getString("longnumber"))
						.collect(Collectors.toSet());
				DataSet accountDataSet = RptAccountServiceHelper.queryAccountData(Collections.singletonList(getOrgId()),
						(Long) getModel().getValue("accounttable_id"), (Long) getModel().getValue("endperiod_id"),
						"checkitementry.asstactitem assist", acctLongNumRange, new QFilter("isassist", "=", "1"));
				try {
					Set<Long> assCom = new HashSet<Long>(8);
					accountDataSet.forEachRemaining(row -> assCom.add(row.getLong("assist")));
					setEntryEntity(assCom);
					return;
				} finally {
					accountDataSet.close();
				}
			}
		}
		List<Set<Long>> assList = new ArrayList<>();
		for (DynamicObject account : accounts) {
			long id = account.getLong("fbasedataid_id");
			Set<Long> assistIds = getAssistByAcc(id);
			assList.add(assistIds);
		}
		// gl_rpt_assistactbalance and gl_rpt_agingschedule take the union of the accounts' types,
		// and other reports take the intersection. Accounts with {10,11} and {11,12} give
		// {10,11,12} as a union and {11} as an intersection.
		Set<Long> assCom = "gl_rpt_assistactbalance".equals(getView().getEntityId()) || "gl_rpt_agingschedule".equals(this.getView().getEntityId()) ? getUnion(assList) : getIntersection(assList);
		setEntryEntity(assCom);
	}


	/**
	 * Rebuilds the grid so its types equal assCom. Existing rows whose type is still wanted keep
	 * their values and optional columns, ids with no row get a new row holding only the type, and
	 * all rows end selected. With rows for types 10 and 20 and assCom {10,11}, row 10 is kept, row
	 * 20 dropped and a row for 11 added. assCom is emptied of matched ids along the way, so
	 * callers shouldn't reuse it.
	 */
	protected void setEntryEntity(Set<Long> assCom) {
		IDataModel model = getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
		//深拷贝一个
		DynamicObjectCollection entryEntityClone = new DynamicObjectCollection(entryEntity.getDynamicObjectType(),entryEntity.getParent());
		// Rows are copied before deleteEntryData empties the model's entry, because their types,
		// values and column values are read back from these copies afterwards.
		CloneUtils cloneUtils = new CloneUtils(false, true);
        for (DynamicObject entryObj : entryEntity) {
        	entryEntityClone.add((DynamicObject) cloneUtils.clone(entryObj.getDataEntityType(), entryObj));
        }
		Iterator<DynamicObject> iterator = entryEntityClone.iterator();
		while (iterator.hasNext()) {
			DynamicObject entryObject = iterator.next();
			DynamicObject asstType = entryObject.getDynamicObject("fieldname");
			if(asstType == null){
				iterator.remove();
				continue;
			}
			Long pkValue = (Long) asstType.getLong("id");
			// remove succeeds only for an id still in the set, so a row whose type is not wanted
			// is dropped. A second row with the same type is dropped too, since its id was already
			// removed.
			if (!assCom.remove(pkValue)) {
				iterator.remove();
			}
		}
		model.deleteEntryData("entryentity");
		int rowIndex = 0;
		if (!entryEntityClone.isEmpty()) {
			MainEntityType type = model.getDataEntityType();
			EntryProp entryProp = (EntryProp) type.getProperty("entryentity");
			for (DynamicObject entryObject : entryEntityClone) {
				DynamicObject asstType = entryObject.getDynamicObject("fieldname");
				String entityNumber = null;
				String valueType = asstType.getString("valuetype");
				if (AssistValueType.isAssistData(valueType)) {
					entityNumber = "bos_assistantdata_detail";
				} else if (AssistValueType.isBaseData(valueType)) {
					DynamicObject valueSource = asstType.getDynamicObject("valuesource");
					// A base-data type without a value source creates no row. Its id was already
					// removed from assCom, so the final loop doesn't add it back either.
					if (valueSource == null) {
						continue;
					}
					entityNumber = valueSource.getString("id");
				}
				rowIndex = model.createNewEntryRow("entryentity");
				model.setValue("fieldname", asstType.getPkValue(), rowIndex);
				Object item = entryObject.get("value");
				if(entityNumber != null){
					// The "value" column is retyped to this row's entity before setValue, so the
					// copied "fbasedataid_id" values resolve against the right entity; an empty
					// value list leaves the new row's value unset.
					MulBasedataProp prop = (MulBasedataProp) entryProp.getDynamicCollectionItemPropertyType().getProperty("value");
					prop.setBaseEntityId(entityNumber);
					BasedataProp baseProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
					baseProp.setBaseEntityId(entityNumber);
					baseProp.setComplexType(EntityMetadataCache.getDataEntityType(entityNumber));
					DynamicObjectCollection valueObjs = ((DynamicObjectCollection) item);
					List<Object> fbasedataid = valueObjs.stream().map(o -> o.get("fbasedataid_id")).collect(Collectors.toList());
					if (!fbasedataid.isEmpty()) {
						model.setValue("value", fbasedataid.toArray(new Object[0]), rowIndex);
					}
				}
				List<String> properties = entryObject.getDynamicObjectType().getProperties().stream().map(x -> x.getName()).collect(Collectors.toList());
				// Group standards are restored only for value sources listed in grpEntity. The
				// lookup is first retyped to entity plus "groupstandard", and any other source
				// clears the column.
				if (properties.contains(GROUP_STANDARD)) {
					DynamicObject valuesource;
					if (asstType != null
							&& (valuesource = asstType.getDynamicObject("valuesource")) != null  
							&& grpEntity.contains(valuesource.getString("id"))) {
						String formId = valuesource.getString("id") + GROUP_STANDARD;
						BasedataProp prop = (BasedataProp) entryProp.getDynamicCollectionItemPropertyType().getProperty(GROUP_STANDARD);
						prop.setBaseEntityId(formId);
						prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
						Object val = entryObject.get("groupstandard_id");
						model.setValue(GROUP_STANDARD, val, rowIndex);
					} else {
						model.setValue(GROUP_STANDARD, null, rowIndex);
					}
				}
				if (properties.contains(SHOW_TYPE)) {
					model.setValue(SHOW_TYPE, entryObject.get(SHOW_TYPE), rowIndex);
				}
				if (properties.contains(ASSIST_LEVEL)) {
					model.setValue(ASSIST_LEVEL, entryObject.get(ASSIST_LEVEL), rowIndex);
				}
				if (properties.contains(VALUE_TXT)) {
					model.setValue(VALUE_TXT, entryObject.get(VALUE_TXT), rowIndex);
				}
			}
		}
		// Ids still in assCom had no existing row, so they get fresh rows with only the dimension
		// type set.
		for (Long assist : assCom) {
			rowIndex = model.createNewEntryRow("entryentity");
			model.setValue("fieldname", assist, rowIndex);
		}
		int count = getModel().getEntryRowCount("entryentity");
		EntryGrid entryGrid = this.getControl("entryentity");
		// Every row index from 0 to count-1 is selected in the grid, so each rebuilt row starts
		// selected.
		int[] rows = IntStream.range(0, count).toArray();
		entryGrid.selectRows(rows, 0);
	}


	/**
	 * An empty list gives an empty set. Otherwise the first account's own set becomes the result
	 * and is narrowed by retainAll, so that set is changed in place.
	 */
	private Set<Long> getIntersection(List<Set<Long>> assList) {
		Set<Long> result = new LinkedHashSet<>();
		if (assList.size() == 0) {
			return result;
		}
		result = assList.get(0);
		for (int i = 1; i < assList.size(); i++) {
			result.retainAll(assList.get(i));
		}
		return result;
	}

	/**
	 * LinkedHashSet keeps the order in which types are first seen across accounts while dropping
	 * repeats.
	 */
	protected Set<Long> getUnion(List<Set<Long>> assList) {
		Set<Long> result = new LinkedHashSet<>();
		for (Set<Long> ass : assList) {
			result.addAll(ass);
		}
		return result;
	}
	

	/**
	 * Queries the account's check-item entries for their dimension types, keeping only the
	 * accepted value types. One row comes back per entry, and the set removes repeats while
	 * keeping query order.
	 */
	protected Set<Long> getAssistByAcc(long accId) {

		Set<Long> result = new LinkedHashSet<>();
		QFilter accFilter = new QFilter("id", "=", accId);
		QFilter typeFilter = new QFilter("checkitementry.asstactitem.valuetype", "in", getAssistValueType());

		DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem assist", new QFilter[] { accFilter, typeFilter });
		for (DynamicObject col : cols) {
			result.add( col.getLong("assist"));
		}
		return result;
	}
	
	@Override
	@SdkDeprecated
	public void loadOtherEntryFilter(DynamicObject scheme) {
		// After a filter scheme loads, every grid row is selected, the same final step
		// setEntryEntity takes.
		int count = getModel().getEntryRowCount("entryentity");
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] rows = IntStream.range(0, count).toArray();
		entryGrid.selectRows(rows, 0);
	}

}
