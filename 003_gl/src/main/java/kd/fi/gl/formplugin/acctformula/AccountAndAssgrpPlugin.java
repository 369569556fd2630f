/*
 * Lets the user choose a general ledger account range, or a set of accounts, plus assist
 * accounting item filters, and returns them to the parent form as a pipe-delimited formula string.
 * On creation it resolves the org and account table, then parses any incoming formula back into
 * the fields. Each account change rebuilds the assist entry as the intersection of the chosen
 * accounts' check items. Member and property fields open list pickers whose close callbacks write
 * comma-joined numbers into the selected row. A static table filled from value-source metadata
 * feeds the display-property combo and the restoring of saved properties.
 */
package kd.fi.gl.formplugin.acctformula;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.flex.FlexValueReader;
import kd.fi.gl.common.DynamicObjectCollectionUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the form plugin and as the listener for account F7 lookups and assist-entry row clicks.
 * All state lives in the form model except the static metadata table below.
 */
public class AccountAndAssgrpPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

	private static final String ACCOUNT = "account";

	private static final String ENDACCOUNT = "endaccount";
	
	/**
	 * Holds TYPE_CONSIST for a start/end account range or TYPE_MULT for the multi-select account
	 * field.
	 */
	private static final String ISMULTIACCOUNT = "ismultiaccount";

	private static final String ASSTMEMBER = "asstmember";

	private static final String SASSTMEMBER = "sasstmember";
	
	private static final String EASSTMEMBER = "easstmember";

	/**
	 * Key of the assist accounting entry: each row holds one assist type shared by every chosen
	 * account, with its filter flag, member values and display-property fields.
	 */
	private static String ENTRY = "assgrpentity";

	private static String MULTIACCOUNT = "multiaccount";
	
	/**
	 * Row type value meaning a member range kept in sasstmember and easstmember; also the
	 * ismultiaccount value for a start/end account range.
	 */
	private static final String TYPE_CONSIST = "1";
	
	/**
	 * Row type value meaning a comma-separated member list kept in asstmember; also the
	 * ismultiaccount value for the multi-select account field.
	 */
	private static final String TYPE_MULT = "2";
	
	/**
	 * Header switch for summing by properties: when true, setEntryEnable locks type and
	 * asstmember, and rows take a display property and property values instead of members.
	 */
	private static final String DISPLAY_PROPERTY = "displayproperty";
	
	private static final String DIS_PROPERTY = "disproperty";
	
	private static final String PROPERTIES = "properties";
	
	private static final String IS_FILTER = "isfilter";
	
	private static final String ASSTACT_TYPE = "asstacttype";
	
	private static final String VALUE_TYPE = "valuetype";
	
	private static final String VALUE_SOURCE = "valuesource";
	
	private static final String NUMBER = "number";
	
	/**
	 * Hidden field holding the base entity id parsed from the chosen disproperty combo value;
	 * dealAcctProperty opens its list from this id.
	 */
	private static final String DIS_PROPERTY_NUMBER = "dispropertynumber";
	
	/**
	 * List form that dealAcctProperty narrows to the assist type's assistant-data group.
	 */
	private static final String ASSIST_FIELD_DATA = "bos_assistantdata_detail";
	
	private static final String TYPE = "type";
	
	/**
	 * Holds the property name parsed after the last '#' of the disproperty combo value;
	 * appendAssgrps writes it before ':' in the formula.
	 */
	private static final String DOUCMENT_FIELD = "documentfield";
	
	private static final String FORMULA_TYPE = "formulatype";
	
	/**
	 * Shared by every plugin instance. The row key is an assist type number and the column key a
	 * base-data property name of its value-source entity. The value is a one-entry map from that
	 * property's base entity id to its display name. getBaseDataProperty fills it, and
	 * setDisplayProperty and entryRowClick read it; a later put for the same cell replaces the
	 * earlier one.
	 */
	private static final Table<String, String, Map<String, String>> assistValueSourceFieldTable = HashBasedTable.create();

	@Override
	public void initialize() {
		super.initialize();
		// 绑定事件监听
		this.addItemClickListeners("toolbarap", ACCOUNT, "org", "accounttable");
		// 绑定按钮点击
		addClickListeners("cancel", "confirm");
		// 账号和账号辅助字段注册F7过滤事件
		BasedataEdit account = this.getControl(ACCOUNT);
		BasedataEdit endaccount = this.getControl(ENDACCOUNT);
		BasedataEdit multiaccountEdit = this.getControl(MULTIACCOUNT);
		// All three account fields share beforeF7Select, which tells them apart by control key.
		account.addBeforeF7SelectListener(this);
		endaccount.addBeforeF7SelectListener(this);
		multiaccountEdit.addBeforeF7SelectListener(this);
		// dispropertynumber is internal: it only carries the entity id parsed from the disproperty
		// combo value.
		this.getView().setVisible(false, DIS_PROPERTY_NUMBER);
	}

	// 设置F7过滤
	private void setAccountF7Filter(BeforeF7SelectEvent e) {
		// Replaces any existing list filters with three conditions: the org's account data filter
		// when an org is set, the current account table, and an end date equal to
		// GLUtil.getEndDate(). Callers run it only when accounttable is set, because its id is
		// read without a null check.
		ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
		param.getListFilterParameter().getQFilters().clear();
		if (this.getModel().getValue("org") != null) {
			QFilter qc = AccountUtils.getAccountDataFilter(((DynamicObject)(this.getModel().getValue("org"))).getLong("id"), ((DynamicObject)(this.getModel().getValue("accounttable"))).getLong("id"));
			param.getListFilterParameter().getQFilters().add(qc);
		}
		param.getListFilterParameter().getQFilters().add(new QFilter("accounttable.id", "=", ((DynamicObject)(this.getModel().getValue("accounttable"))).getLong("id")));
		param.getListFilterParameter().getQFilters().add(new QFilter("enddate", "=", GLUtil.getEndDate()));
	}

	/**
	 * Picks the entity to load account books from. It returns bd_accountbooks when the metadata
	 * store has a form design with that number, otherwise gl_accountbook. The data set is closed
	 * in finally, so the early return still releases it.
	 */
	private String getAccountBookMetadataNumber(){
		String str = "select fid from t_meta_formdesign where fnumber = ? ";
		DataSet result = DB.queryDataSet("IntergrationUtil", DBRoute.meta,  str.toString(), new Object[]{"bd_accountbooks"});
		try {
			if(result.hasNext()){
				return "bd_accountbooks";
			}
		} finally {
			result.close();
		}
		return "gl_accountbook";
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on the member and property text fields drive the list pickers in click; row
		// clicks on the entry rebuild the disproperty combo items.
		addClickListeners(ASSTMEMBER, SASSTMEMBER, EASSTMEMBER, DISPLAY_PROPERTY, DIS_PROPERTY, PROPERTIES, IS_FILTER, DISPLAY_PROPERTY);
		EntryGrid entryGrid = this.getControl(ENTRY);
		entryGrid.addRowClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Text fields open pickers for the first selected entry row; any other clicked control is
		// treated as the cancel or confirm button.
		String key = ((Control) evt.getSource()).getKey();
		if(evt.getSource() instanceof TextEdit) {
			if(StringUtils.equalsIgnoreCase(key, PROPERTIES)) {
				dealAcctProperty(key);
			} else {
				EntryGrid entryGrid = this.getControl(ENTRY);
				int[] selectRows = entryGrid.getSelectRows();
				// With no selected row or an empty entry there is no assist type to choose members
				// for, so the click is ignored.
				if (selectRows.length == 0) {
					return;
				}
				if (this.getModel().getEntryEntity(ENTRY).isEmpty()) {
					return;
				}
				DynamicObject asstacttype = this.getModel().getEntryEntity(ENTRY).get(selectRows[0])
						.getDynamicObject(ASSTACT_TYPE);
				if (asstacttype == null) {
					return;
				}
				String valuetype = asstacttype.getString(VALUE_TYPE);
				// 日期类型的辅助核算不弹出选择列表
				if("3".equals(valuetype)){
					return;
				}

				// Value type 2 is assistant data: the list shows bos_assistantdata_detail filtered
				// by the group of the assist type's assistanttype, which is loaded again from
				// bd_asstacttype.
				if ("2".equals(valuetype)) {
					ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_assistantdata_detail", false);
					DynamicObject dyn = BusinessDataServiceHelper.loadSingle(asstacttype.get("id"), "bd_asstacttype");
					long groupId = dyn.getDynamicObject("assistanttype").getLong("id");
					lsp.getListFilterParameter().setFilter(new QFilter("group", "=", groupId));
					// The callback action id is the clicked field key, so closedCallBack knows
					// which field to fill.
					CloseCallBack closeCallBack = new CloseCallBack(this, key);
					lsp.setCloseCallBack(closeCallBack);
					// Only asstmember accepts several members; sasstmember and easstmember are
					// range bounds and take one value.
					if (ASSTMEMBER.equals(key)) {
						lsp.setMultiSelect(true);
					}
					// 核算组织过滤
					Object orgId = this.getModel().getValue("org_id");
					// A zero or missing org_id removes any earlier orgId custom param instead of
					// leaving a stale one on this view's show parameter, which is then cached
					// before the list opens.
					if(Objects.nonNull(orgId) && Long.parseLong(orgId.toString()) != 0) {
						this.getView().getFormShowParameter().setCustomParam("orgId",orgId);
					} else {
						this.getView().getFormShowParameter().getCustomParams().remove("orgId");
					}
					// Re-selects the members already in the field, turned from numbers into ids
					// through the row's flex field.
					List<Object> selectedIds = loadPrimaryKyesByGridNumbers(key);
					if (!selectedIds.isEmpty()) {
						lsp.setSelectedRows(selectedIds.toArray());
					}
					this.getView().cacheFormShowParameter();
					this.getView().showForm(lsp);
				} else {
					// 根据配置的辅助属性类值(backbilltype 单据或业务资料设置)
					DynamicObject valuesource = asstacttype.getDynamicObject(VALUE_SOURCE);
					// Other value types list the value-source entity itself, using its id as the
					// list form number.
					String entityName = valuesource.getString("id");
					ListShowParameter lsp = ShowFormHelper.createShowListForm(entityName, false);
					ListFilterParameter filterParam = lsp.getListFilterParameter();
					List<QFilter> qFilters = filterParam.getQFilters();
					// 过滤可用
					MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
					DynamicProperty statusProp = entityType.getProperty("status");
					// Only entities that have a status property get the status = C filter, so
					// entities without that field still list.
					if (statusProp != null) {
						qFilters.add(new QFilter("status", "=", "C"));
					}
					// 过滤核算组织
					QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, Long.valueOf(String.valueOf(this.getModel().getValue("org_id"))));
					if (orgFilter != null) {
						qFilters.add(orgFilter);
					}
					lsp.setUseOrgId((Long) this.getModel().getValue("org_id"));
					CloseCallBack closeCallBack = new CloseCallBack(this, key);
					lsp.setCloseCallBack(closeCallBack);
					if (ASSTMEMBER.equals(key)) {
						lsp.setMultiSelect(true);
					}
					List<Object> selectedIds = loadPrimaryKyesByGridNumbers(key);
					if (!selectedIds.isEmpty()) {
						lsp.setSelectedRows(selectedIds.toArray());
					}
					this.getView().showForm(lsp);
				}
			}
		} else {
			Map<String, String> map = Maps.newHashMap();
			// In the button branch, cancel closes without returning data and any other key builds
			// and returns the formula.
			if ("cancel".equals(key)) {
				this.getView().close();
			} else {
				// 格式[起始科目编码,结束科目编码]|核算项目编码1|[起始核算项目编码，结束核算项目编码]|核算项目编码2|核算项目编码3
				StringBuilder returnData = new StringBuilder();
				IDataModel model = this.getModel();
				String ismultiaccount = (String) model.getValue(ISMULTIACCOUNT);
				// Multi-account mode writes the account numbers joined by commas with no brackets,
				// e.g. 1001,1122; resetAccountAndAssgrp later tells the two modes apart by the
				// presence of brackets.
				if (TYPE_MULT.equals(ismultiaccount)) {

					DynamicObjectCollection accts = (DynamicObjectCollection)model.getValue(MULTIACCOUNT);
					if (accts.isEmpty()) {
						this.getView().showTipNotification(
								ResManager.loadKDString("会计科目为空", "AccountAndAssgrpPlugin_0", "fi-bcm-formplugin", new Object[0]));
						return;
					}
					for (DynamicObject acct : accts) {
						if (returnData.length() != 0) {
							returnData.append(',');
						}
						// Each element of the multi-select collection wraps its account under
						// fbasedataid.
						returnData.append(acct.getDynamicObject("fbasedataid").getString(NUMBER));
					}
				} else {
					DynamicObject account = (DynamicObject) model.getValue(ACCOUNT);// 起始科目
					DynamicObject endaccount = (DynamicObject) model.getValue(ENDACCOUNT);// 结束科目
					if (account == null || endaccount == null) {
						this.getView().showTipNotification(
								ResManager.loadKDString("起始或结束科目为空。", "AccountAndAssgrpPlugin_1", "fi-bcm-formplugin", new Object[0]));
						return;
					}
					// 起始和结束科目相同时只拼接一个编码
					if (account.getString(NUMBER).equals(endaccount.getString(NUMBER))) {
						returnData.append(account.getString(NUMBER));
					} else {
						// Example: start 1001 and end 1003 give [1001,1003].
						returnData.append('[');
						returnData.append(account.getString(NUMBER)).append(',');
						returnData.append(endaccount.getString(NUMBER));
						returnData.append(']');
					}
					// The level check runs after the account part is appended, but it still aborts
					// before anything is returned, so a level mismatch never reaches the parent.
					if (account.getLong("level") != endaccount.getLong("level")) {
						this.getView().showTipNotification(ResManager.loadKDString("连续科目取数时，起始和结束科目的级次应保持一致。", "AccountAndAssgrpPlugin_2",
								"fi-gl-formplugin", new Object[0]));
						return;
					}
				}
				// 核算项目分录
				DynamicObjectCollection assgrpentity = model.getEntryEntity(ENTRY);
				// appendAssgrps appends the assist part to returnData and returns the accumulated
				// error text; any text aborts the confirm.
				String result = appendAssgrps(assgrpentity, returnData);
				if (!kd.bos.dataentity.utils.StringUtils.isEmpty(result)) {
					this.getView().showTipNotification(result);
					return;
				}
				// The extra keys give the parent the end account number, its level and the account
				// table id. Unset values become empty strings, or 0 for the table, e.g. when
				// switching to multi mode cleared the end account.
				map.put("returnData", returnData.toString());
				// 结束科目
				DynamicObject endaccount = (DynamicObject) this.getModel().getValue(ENDACCOUNT);
				map.put(ENDACCOUNT, endaccount == null ? "" : endaccount.getString(NUMBER));
				// 结束科目的级次
				map.put("level", endaccount == null ? "" : endaccount.getString("level"));
				// 科目分组
				DynamicObject table = (DynamicObject) this.getModel().getValue("accounttable");
				map.put("accounttable", table == null ? "0" : table.getString("id"));
				this.getView().returnDataToParent(map);
				this.getView().close();
			}
		}
	}

	 /**
	  * Turns the comma-separated numbers in the given field of the current entry row into primary
	  * keys. It uses the row's assist type flex field and number matching under org_id. Example:
	  * A01,A02 is split into two numbers and resolved in one batch. An empty field returns an
	  * empty list, so no rows are preselected.
	  */
	 protected List<Object> loadPrimaryKyesByGridNumbers(String gridKey) {
        String value = (String) this.getModel().getValue(gridKey);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(value)) {
            return new ArrayList<>(0);
        }
        int currentRowIndex = getModel().getEntryCurrentRowIndex(AccountAndAssgrpPlugin.ENTRY);
        String flexField = getModel().getEntryRowEntity(AccountAndAssgrpPlugin.ENTRY, currentRowIndex).getString("asstacttype.flexfield");
        return new FlexValueReader((Long) getModel().getValue("org_id"), FlexValueReader.MatchMode.NUMBER,
                false, true).batchGetFlexValue(flexField, value.split(","));
    }

	/**
	 *	 辅助属性按钮点击事件
	 * @param key 操作标识
	 */
	private void dealAcctProperty(String key) {
		// Opens the picker for the properties field of the first selected row. Its only caller
		// passes PROPERTIES, so the list is always multi-select.
		EntryGrid entryGrid = this.getControl(ENTRY);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length == 0) {
			return;
		}
		// 核算项目分录
		DynamicObject disProperty = this.getModel().getEntryEntity(ENTRY).get(selectRows[0]);
		if (null == disProperty) {
			return;
		}
		// 辅助核算类型
		DynamicObject asstacttype = disProperty.getDynamicObject(ASSTACT_TYPE);
		if(asstacttype == null){
			return;
		}
		// The list entity comes from dispropertynumber, which is set when a disproperty combo
		// value is chosen, so a display property must be picked first.
		String disPropertyNumber = disProperty.getString(DIS_PROPERTY_NUMBER);
		if (kd.bos.dataentity.utils.StringUtils.isBlank(disPropertyNumber)) {
			this.getView().showMessage(ResManager.loadKDString("显示属性不能为空。", "AccountAndAssgrpPlugin_7", "fi-gl-formplugin", new Object[0]));
			return;
		}
		// 值来源类型
		String valuetype = asstacttype.getString(VALUE_TYPE);
		// 2 辅助资料
		if ("2".equals(valuetype)) {
			ListShowParameter lsp = ShowFormHelper.createShowListForm(disPropertyNumber, false);
			// The list is narrowed to the assist type's group only when the chosen entity is the
			// assistant-data detail list; other entities list without that filter here.
			if(ASSIST_FIELD_DATA.equalsIgnoreCase(disPropertyNumber)){
				DynamicObject dyn = BusinessDataServiceHelper.loadSingle(asstacttype.get("id"), "bd_asstacttype");
				long groupId = dyn.getDynamicObject("assistanttype").getLong("id");
				lsp.getListFilterParameter().setFilter(new QFilter("group", "=", groupId));
			}
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			lsp.setCloseCallBack(closeCallBack);
			if (PROPERTIES.equals(key)) {
				lsp.setMultiSelect(true);
			}
			// 核算组织过滤
			Object orgId = this.getModel().getValue("org_id");
			// Same orgId custom param handling as the member picker in click.
			if(Objects.nonNull(orgId) && Long.parseLong(orgId.toString()) != 0) {
				this.getView().getFormShowParameter().setCustomParam("orgId",orgId);
			} else {
				this.getView().getFormShowParameter().getCustomParams().remove("orgId");
			}
			this.getView().cacheFormShowParameter();
			this.getView().showForm(lsp);
		} else {
			// 根据配置的辅助属性类值(backbilltype 单据或业务资料设置)
			ListShowParameter lsp = ShowFormHelper.createShowListForm(disPropertyNumber, false);
			ListFilterParameter filterParam = lsp.getListFilterParameter();
			List<QFilter> qFilters = filterParam.getQFilters();
			// 过滤可用
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(disPropertyNumber);
			DynamicProperty statusProp = entityType.getProperty("status");
			if (statusProp != null) {
				qFilters.add(new QFilter("status", "=", "C"));
			}
			// 过滤核算组织
			QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(disPropertyNumber,
					Long.valueOf(String.valueOf(this.getModel().getValue("org_id"))));
			if (orgFilter != null) {
				qFilters.add(orgFilter);
			}
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			lsp.setCloseCallBack(closeCallBack);
			if (PROPERTIES.equals(key)) {
				lsp.setMultiSelect(true);
			}
			this.getView().showForm(lsp);
		}
	}

	/**
	 * Appends each row whose isfilter is set as |typeNumber| followed by its members. Type 1 rows
	 * add [start,end], other rows add the asstmember text, and nothing follows when all three
	 * member fields are empty. Example: type 001 with range A..C and type 002 with X,Y give
	 * |001|[A,C]|002|X,Y. Rows with isfilter off are left out entirely. Returns error text, which
	 * is empty when every range row has both bounds.
	 */
	private String appendAssgrps(DynamicObjectCollection assgrpentity, StringBuilder returnData) {
		StringBuilder result = new StringBuilder();
		for (DynamicObject row : assgrpentity) {
			boolean isfilter = row.getBoolean(IS_FILTER);
			if (isfilter) {
				DynamicObject asstacttype = row.getDynamicObject(ASSTACT_TYPE);
				String type = row.getString(TYPE);
				String sasstmember = row.getString(SASSTMEMBER);
				String easstmember = row.getString(EASSTMEMBER);
				String asstmember = row.getString(ASSTMEMBER);
				returnData.append('|');
				String asstacttypeNum = asstacttype.getString(NUMBER);
				returnData.append(asstacttypeNum).append('|');
				// The flag is true when all three member fields are empty, in which case no member
				// text follows the separator.
				boolean isExistMember = StringUtils.isEmpty(sasstmember) && StringUtils.isEmpty(easstmember) && StringUtils.isEmpty(asstmember);
				if(!isExistMember){
					if (TYPE_CONSIST.equals(type)) {
						returnData.append('[');
						returnData.append(sasstmember).append(',');
						returnData.append(easstmember);
						returnData.append(']');
						// A range with one bound is still appended, e.g. [A,], but the message
						// makes the caller discard the result.
						if (kd.bos.dataentity.utils.StringUtils.isEmpty(sasstmember) || kd.bos.dataentity.utils.StringUtils.isEmpty(easstmember)) {
							result.append(ResManager.loadKDString("开始或结束成员不能为空。", "AccountAndAssgrpPlugin_3", "fi-gl-formplugin", new Object[0]));
						}
					}else{
						returnData.append(asstmember);
					}
				}
				String documentField = row.getString(DOUCMENT_FIELD);
				String properties = row.getString(PROPERTIES);
				// With display properties, documentfield:properties is appended right after the
				// members, e.g. |001|customer:C01,C02 once the members were cleared;
				// resetAccountAndAssgrp splits it at ':'.
				if (!StringUtils.isEmpty(documentField) &&  !StringUtils.isEmpty(properties)){
					returnData.append(documentField).append(":").append(properties);
				}
			}
		}
		return result.toString();
	}

	/**
	 * F7过滤事件
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		e.getSource();
		// Only base data lookups are handled: endaccount gets its own checks, while account and
		// multiaccount share the plain filter.
		if (e.getSource() instanceof BasedataEdit) {
			BasedataEdit t = (BasedataEdit) e.getSource();
			if (!(ACCOUNT.equals(t.getKey())) && !(MULTIACCOUNT.equals(t.getKey()))) {
				// This condition holds exactly when the key is endaccount.
				if (!("accounttable".equals(t.getKey())) && (ENDACCOUNT.equals(t.getKey()))) {
					// 判断开始科目不能为空
					if (this.getModel().getValue(ACCOUNT) == null) {
						this.getView().showTipNotification(
								ResManager.loadKDString("请选择起始科目。", "AccountAndAssgrpPlugin_5", "fi-bcm-formplugin", new Object[0]));
						e.setCancel(true);
						return;
					}
					if (this.getModel().getValue("accounttable") != null) {
						// 调用以上方法设置过滤条件
						setAccountF7Filter(e);
						// 按照科目级次过滤
						DynamicObject dy = (DynamicObject) this.getModel().getValue(ACCOUNT);
						ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
						// Example: a start account at level 2 lists only level 2 accounts,
						// matching the level check that confirm applies.
						param.getListFilterParameter().getQFilters()
								.add(new QFilter("level", "=", dy.getInt("level")));
					}
				}

			} else {
				// account and multiaccount get the org, table and end-date filters only; with no
				// account table nothing is added.
				if (this.getModel().getValue("accounttable") != null) {
					// 调用以上方法设置过滤条件
					setAccountF7Filter(e);
				}
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Reads the caller's custom params: accountbookstype, org as a numeric string, account as
		// an existing formula, and later formulatype.
		FormShowParameter param = this.getView().getFormShowParameter();
		String accountBookType = (String) param.getCustomParam("accountbookstype");
		String orgid = (String) param.getCustomParam("org");
		Object isShow = this.getModel().getValue(DISPLAY_PROPERTY);
		boolean isDisplayProperty = Objects.nonNull(isShow) && Boolean.parseBoolean(isShow.toString());
		String accountParam = (String) param.getCustomParam("account");
		// A ':' in the incoming formula means saved display properties, so displayproperty is
		// switched on before the formula is parsed. Otherwise the property columns are hidden
		// unless displayproperty is already on.
		if(kd.bos.dataentity.utils.StringUtils.isNotBlank(accountParam) && accountParam.contains(":")){
			this.getModel().setValue(DISPLAY_PROPERTY, true);
		} else if (!isDisplayProperty) {
			this.getView().setVisible(false, DIS_PROPERTY);
			this.getView().setVisible(false, PROPERTIES);
		}
		// 核算组织默认为当前用户主组织
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(orgid)) {
			long orgId = Long.parseLong(orgid);
			this.getModel().setValue("org", orgId);
			// modifyByOrgChange is called here with the book type, which the org change handler
			// does not pass. It clears the account fields and sets the account table that
			// resetAccountAndAssgrp needs, so it must run first.
			modifyByOrgChange(orgId, accountBookType);
		} else {
			// Without an org param, the org and book type come from the nearest ancestor
			// gl_autotrans view, or else the org comes from the request context.
			long oid = 0L;
			IFormView view = getAutoTransParentView(this.getView());
			if (view != null) {
				oid = (long) view.getModel().getValue("org_id");
				accountBookType = view.getModel().getValue("bookstype_id").toString();
			} else {
				oid = RequestContext.get().getOrgId();
			}
			this.getModel().setValue("org", oid);
			modifyByOrgChange(oid, accountBookType);
		}
		// 重新整理科目和核算项目分录
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject accounttableDyo = (DynamicObject) this.getModel().getValue("accounttable");
		// Zero org or table ids make resetAccountAndAssgrp return without filling anything.
		resetAccountAndAssgrp(org == null ? 0L : org.getLong("id"), accounttableDyo == null ? 0L : accounttableDyo.getLong("id"),
				(String) param.getCustomParam("account"));

		// 非科目公式时隐藏显示属性相关字段
		visibleDisplayProperty(param);

	}

	/**
	 * Display-property fields apply only when formulatype is acct; any other or missing value
	 * hides all three.
	 */
	private void visibleDisplayProperty(FormShowParameter param){
		String formulaType = (String) param.getCustomParam("formulatype");
		if(!"acct".equalsIgnoreCase(formulaType)){
			this.getView().setVisible(false, DISPLAY_PROPERTY);
			this.getView().setVisible(false, DIS_PROPERTY);
			this.getView().setVisible(false, PROPERTIES);
		}
	}

	/**
	 * Walks up the chain of parent page ids from the given view and returns the first view whose
	 * entity is gl_autotrans. It returns null once a page id is empty or no view is found for it.
	 * Each ancestor is fetched from the starting view by page id.
	 */
	private IFormView getAutoTransParentView(IFormView curView) {
		String curPageId = curView.getPageId();

		for(IFormView originalView = curView; !kd.bos.dataentity.utils.StringUtils.isEmpty(curPageId) && !Objects.isNull(curView); curView = originalView.getViewNoPlugin(curPageId)) {
			if ("gl_autotrans".equals(curView.getEntityId())) {
				return curView;
			}

			curPageId = curView.getFormShowParameter().getParentPageId();
		}

		return null;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Two groups of properties: account, org, accounttable and endaccount go to the switch at
		// the end, and all others go through the if chain.
		String propName = e.getProperty().getName();
		if (!(ACCOUNT.equals(propName)) && !("org".equals(propName)) && !("accounttable".equals(propName)) &&
				!(ENDACCOUNT.equals(propName))) {
			if (MULTIACCOUNT.equals(propName)) {
				// An empty or null multi-account selection removes all assist rows. A non-empty
				// one rebuilds them as the intersection of the accounts' check items, with nothing
				// prefilled.
				ChangeData[] changeSet = e.getChangeSet();
				DynamicObjectCollection newOne = (DynamicObjectCollection)changeSet[0].getNewValue();
				if (newOne == null || newOne.isEmpty()) {
					this.getModel().deleteEntryData(ENTRY);
				}
				if (newOne != null && !newOne.isEmpty()) {
					List<DynamicObject> acts = DynamicObjectCollectionUtil.getMultiDynamicObjects(newOne);
					initMultiAsstEntry(acts, new ArrayList<>(5), new HashMap<>(5));
				}
			} else if (ISMULTIACCOUNT.equals(propName)) {
				// Switching to mode 2 clears the start and end accounts; any other value clears
				// the multi-account selection.
				String ismultiaccount = (String) this.getModel().getValue(ISMULTIACCOUNT);
				if (TYPE_MULT.equals(ismultiaccount)) {
					this.getModel().setValue(ENDACCOUNT, null);
					this.getModel().setValue(ACCOUNT, null);
				} else {
					this.getModel().setValue(MULTIACCOUNT, null);
				}
			} else if (TYPE.equals(propName)) {
				// Type applies to the current entry row: range rows drop asstmember and enable the
				// bounds, and list rows drop both bounds and enable asstmember.
				IDataModel model = this.getModel();
				int index = model.getEntryCurrentRowIndex(ENTRY);
				String type = (String)model.getValue(propName);

				boolean isConsist = TYPE_CONSIST.equals(type);
				if (isConsist) {
					model.setValue(ASSTMEMBER, null, index);
				} else {
					model.setValue(SASSTMEMBER, null, index);
					model.setValue(EASSTMEMBER, null, index);
				}
				this.getView().setEnable(!isConsist, index, new String[]{ASSTMEMBER});
				this.getView().setEnable(isConsist, index, new String[]{SASSTMEMBER, EASSTMEMBER});
			} else if(propName.equalsIgnoreCase(DISPLAY_PROPERTY)) {
				IDataModel model = this.getModel();
				// Nothing to toggle when there are no assist rows.
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY);
				if(null == entryEntity || entryEntity.isEmpty()){
					return;
				}
				Object isDisPlay = this.getModel().getValue(propName);
				boolean isDisplayProperty = Objects.nonNull(isDisPlay) && Boolean.parseBoolean(isDisPlay.toString());
				// Turning display properties on clears every row's members. It also loads each
				// row's value-source metadata into the shared table, so the disproperty combo can
				// be built.
				if(isDisplayProperty){
					this.getView().setVisible(true, DIS_PROPERTY, PROPERTIES);
					entryEntity.forEach(row -> {
						// seq is 1-based, so seq - 1 is the row index used by setValue and
						// setEnable.
						int index = row.getInt("seq") -1;
						boolean filter = row.getBoolean(IS_FILTER);
						if(filter){
							getView().setEnable(true, index, new String[]{PROPERTIES});
							// The second setEnable overrides the first: properties stays enabled
							// only when a display property entity is already set.
							boolean properties = kd.bos.dataentity.utils.StringUtils.isNotBlank(row.getString(DIS_PROPERTY_NUMBER));
							getView().setEnable(properties, index, new String[]{PROPERTIES});
						}
						model.setValue(ASSTMEMBER, null, index);
						model.setValue(EASSTMEMBER, null, index);
						model.setValue(SASSTMEMBER, null, index);
						initAssgrpDocumentField(row.getDynamicObject(AccountAndAssgrpPlugin.ASSTACT_TYPE));
					});
					getView().showMessage(ResManager.loadKDString("按照属性汇总取数，查询速度可能较慢。", "AccountAndAssgrpPlugin_6", "fi-gl-formplugin", new Object[0]));
				}else{
					// Turning display properties off hides the columns and clears disproperty and
					// properties on every row.
					this.getView().setVisible(false, DIS_PROPERTY, PROPERTIES);
					entryEntity.forEach(row -> {
						int index = row.getInt("seq") -1;
						model.setValue(DIS_PROPERTY, null, index);
						model.setValue(PROPERTIES, null, index);
					});
				}
				// Final enablement is recomputed for all rows after the per-row changes above.
				setEntryEnable(entryEntity);
			} else if(propName.equalsIgnoreCase(IS_FILTER)){
				IDataModel model = this.getModel();
				// Turning isfilter on enables the display property choice but keeps properties
				// disabled until one is picked; turning it off disables and clears both.
				int index = model.getEntryCurrentRowIndex(ENTRY);
				Object isFilter = this.getModel().getValue(IS_FILTER);
				if(null != isFilter && Boolean.parseBoolean(isFilter.toString())){
					this.getView().setEnable(true, index, new String[]{DIS_PROPERTY});
					this.getView().setEnable(false, index, new String[]{PROPERTIES});
				} else {
					this.getView().setEnable(false, index, new String[]{DIS_PROPERTY,PROPERTIES});
					this.getModel().setValue(DIS_PROPERTY, null, index);
					this.getModel().setValue(PROPERTIES, null, index);
				}
			} else if(propName.equalsIgnoreCase(DIS_PROPERTY)){
				ChangeData[] changeSet = e.getChangeSet();
				IDataModel model = this.getModel();
				int index = model.getEntryCurrentRowIndex(ENTRY);
				// The combo value has the form entityId&displayName#propertyName, as built in
				// entryRowClick. Example: bd_customer&Customer#customer gives dispropertynumber
				// bd_customer and documentfield customer. properties is cleared because old values
				// belong to the previous entity.
				if(null != changeSet[0].getNewValue() && kd.bos.dataentity.utils.StringUtils.isNotBlank(changeSet[0].getNewValue()) ){
					String newValue = e.getChangeSet()[0].getNewValue().toString();
					String entiry = StringUtils.substringBefore(newValue, "&");
					String documentFiled = StringUtils.substringAfterLast(newValue, "#");
					this.getModel().setValue(DIS_PROPERTY_NUMBER, entiry);
					this.getModel().setValue(DOUCMENT_FIELD, documentFiled);
					this.getModel().setValue(PROPERTIES, null);
					this.getView().setEnable(true, index, new String[]{PROPERTIES});
				}else{
					this.getModel().setValue(PROPERTIES, null);
					this.getModel().setValue(DIS_PROPERTY_NUMBER, null);
					this.getModel().setValue(DOUCMENT_FIELD, null);
					this.getView().setEnable(false, index, new String[]{PROPERTIES});
				}
			}else if(propName.equalsIgnoreCase(PROPERTIES)){
				ChangeData[] changeSet = e.getChangeSet();
				// Writes the new value back as a string.
				if(null != changeSet[0].getNewValue()){
					String newValue = e.getChangeSet()[0].getNewValue().toString();
					this.getModel().setValue(PROPERTIES, newValue);
				}
			}
		} else {
			ChangeData[] changeSet = e.getChangeSet();
			// These four properties hold single base data objects, so their old and new values are
			// cast to DynamicObject.
			DynamicObject newOne = (DynamicObject)changeSet[0].getNewValue();
			DynamicObject oldOne = (DynamicObject)changeSet[0].getOldValue();
			switch (propName) {
			case ACCOUNT:
				if (newOne == null) {
					this.getModel().deleteEntryData(ENTRY);
				}else {
					// The start account is copied into endaccount inside beginInit/endInit as an
					// init-mode change, and updateView refreshes the field, so a single account is
					// selected by default.
					this.getModel().beginInit();
					this.getModel().setValue(ENDACCOUNT, newOne);
					this.getModel().endInit();
					this.getView().updateView(ENDACCOUNT);
					// The assist rows are rebuilt only when the account id actually changed.
					if (oldOne == null || newOne.getLong("id")!=oldOne.getLong("id")) {
						initAsstEntry(newOne, newOne, new ArrayList<>(5), new HashMap<>(5));
					}
				}
				return;
			case ENDACCOUNT:
				// Changing the end account rebuilds the rows for the whole start..end range; with
				// no start account the rows are left as they are.
				if (newOne == null) {
					this.getModel().deleteEntryData(ENTRY);
				} else {
					DynamicObject startaccount = (DynamicObject)this.getModel().getValue(ACCOUNT);
					if (startaccount != null) {
						initAsstEntry(startaccount, newOne, new ArrayList<>(5), new HashMap<>(5));
					}
				}
				return;
			case "org":
				// A cleared org passes null, which resets the account fields without loading a new
				// table.
				Long orgid = (newOne == null) ? null : newOne.getLong("id");
				modifyByOrgChange(orgid, null);
				return;
			case "accounttable":
				// Accounts belong to a table, so changing it clears the account selections of both
				// modes.
				this.getModel().setValue(ENDACCOUNT, null);
				this.getModel().setValue(MULTIACCOUNT, null);
				this.getModel().setValue(ACCOUNT, null);
				return;
			}
		}
	}

	/**
	 * 根据公式字符串回填科目和核算项目分录
	 */
	private void resetAccountAndAssgrp(long orgId, long accounttableId, String accountStr) {
		// Parses a formula as built in click and restores the account mode, the accounts and the
		// assist rows. Example: [1001,1002]|001|[A,C]|002|X,Y gives accounts 1001 and 1002 as a
		// range, type 001 as range A..C and type 002 as list X,Y.
		IDataModel model = this.getModel();
		if (orgId == 0L || accounttableId == 0L || kd.bos.dataentity.utils.StringUtils.isEmpty(accountStr)) {
			return;
		}
		String[] memberStrs = accountStr.split("\\|");
		String accountAndAssStr = accountStr;
		accountStr = memberStrs[0];

		// Brackets around the account part mark a range; comparing the lengths before and after
		// removing them detects that.
		int oldLen = accountStr.length();
		accountStr = accountStr.replace("[", "").replace("]", "");
		int newLen = accountStr.length();

		// 科目的id和编码集合
		String[] accts = accountStr.split(",");
		Map<String, Long> numIdsMap = new HashMap<>();
		List<QFilter> otherFilters = new ArrayList<>();
		otherFilters.add(new QFilter("number", "in", accts));
		// Numbers not found under the org and table are absent from numIdsMap.
		DataSet dt = AccountUtils.queryAccountDataSet(orgId, accounttableId, "id,number", otherFilters);
		// Closes the data set in finally; if the body threw, a failure on close is attached to the
		// original error as suppressed.
		Throwable e = null;
		try {
			while(dt.hasNext()){
				Row row = dt.next();
				String number = row.getString("number");
				long id = row.getLong("id");
				numIdsMap.put(number, id);
			}
		}catch (Throwable e1) {
			e = e1;
			throw e1;
		}finally {
			if (dt != null){
				if(e != null){
					try{
						dt.close();
					}catch (Throwable e1){
						e.addSuppressed(e1);
					}
				}else{
					dt.close();
				}
			}
		}

		// 初始化辅助核算项目编码
		List<String> asstNums = new ArrayList<>(memberStrs.length - 1);
		Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap = new HashMap<>(memberStrs.length - 1);
		// Odd indices hold assist type numbers, and the following even index holds their member
		// text. A trailing type with no member text is still recorded in asstNums, so its row gets
		// isfilter set without members.
		for (int i = 1; i < memberStrs.length; i += 2) {
			String member = memberStrs[i];
			asstNums.add(member);
			if (i + 1 < memberStrs.length) {
				AssgrpEntryRowInfo info = null;
				//辅助属性编码拼接
				if(accountAndAssStr.contains(":")){
					this.getModel().setValue(DISPLAY_PROPERTY,true);
					String propertyAndValues = memberStrs[i + 1];
					String disproperty = kd.bos.dataentity.utils.StringUtils.substringBefore(propertyAndValues, ":");
					String properties = kd.bos.dataentity.utils.StringUtils.substringAfterLast(propertyAndValues, ":");
					info = new AssgrpEntryRowInfo(null, null, null, null, disproperty, properties, disproperty);
				} else {
					// 辅助核算项目成员
					String assgrpValueStr = memberStrs[i + 1];
					int oldAssgrpValueLen = assgrpValueStr.length();
					assgrpValueStr = assgrpValueStr.replace("[", "").replace("]", "");
					int newAssgrpValueLen = assgrpValueStr.length();
					// Bracketed member text is a range, whose first and last comma-separated
					// values become the bounds; otherwise the whole text is a member list.
					if (oldAssgrpValueLen != newAssgrpValueLen) {
						String[] assgrpValues = assgrpValueStr.split(",");
						if (assgrpValues.length > 0) {
							info = new AssgrpEntryRowInfo(TYPE_CONSIST, null, assgrpValues[0], assgrpValues[assgrpValues.length - 1], null, null, null);
						}
					} else {
						info = new AssgrpEntryRowInfo(TYPE_MULT, assgrpValueStr, null, null, null, null, null);
					}
				}
				if (info != null) {
					asstNumAndInfoMap.put(member, info);
				}
			}
		}
		// In range mode, if either bound number was not found, the accounts are set but the
		// prefilled rows are not built.
		if (oldLen != newLen) {
			model.setValue(ISMULTIACCOUNT, TYPE_CONSIST);
			model.setValue(ACCOUNT, numIdsMap.get(accts[0]));
			model.setValue(ENDACCOUNT, numIdsMap.get(accts[accts.length - 1]));
			if (numIdsMap.get(accts[0]) == null || numIdsMap.get(accts[accts.length - 1]) == null) {
				return;
			}
			initAsstEntry((DynamicObject)model.getValue(ACCOUNT), (DynamicObject)model.getValue(ENDACCOUNT), asstNums, asstNumAndInfoMap);
		} else {
			// Multi mode takes every found id in HashMap order; when none were found it stops
			// after setting the mode.
			model.setValue(ISMULTIACCOUNT, TYPE_MULT);
			Object[] ids = numIdsMap.values().toArray();
			if (numIdsMap.values().isEmpty()) {
				return;
			}
			model.setValue(MULTIACCOUNT, ids);
			initMultiAsstEntry(DynamicObjectCollectionUtil.getMultiDynamicObjects((DynamicObjectCollection)model.getValue(MULTIACCOUNT)), asstNums, asstNumAndInfoMap);
		}
	}

	/**
	 * Clears the account table, the accounts and the assist rows in init mode. For a non-zero org
	 * it then loads the org's account books, by book type id when given, else books whose type has
	 * accounttype 1. The first book's account table is taken. A null or zero org leaves everything
	 * cleared.
	 */
	private void modifyByOrgChange(Long orgId, String booktypeId) {
		this.getModel().beginInit();
		this.getModel().setValue("accounttable", null);
		this.getModel().setValue(ENDACCOUNT, null);
		this.getModel().setValue(MULTIACCOUNT, null);
		this.getModel().setValue(ACCOUNT, null);
		this.getModel().deleteEntryData(ENTRY);
		this.getModel().endInit();

		if (!(orgId == null || orgId.longValue() == 0L)) {
			//查询主账簿的科目表
			QFBuilder bookBuilder = new QFBuilder();
			bookBuilder.add("org.id", "=", orgId);
			if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(booktypeId)) {
				bookBuilder.add("bookstype.id", "=", Long.parseLong(booktypeId));
			} else {
				bookBuilder.add("bookstype.accounttype", "=", "1");
			}
			DynamicObject[] dcs = BusinessDataServiceHelper.load(getAccountBookMetadataNumber(), "accounttable,accounttable.name,accounttable.number",
					bookBuilder.toArray());
			if ((dcs != null) && (dcs.length > 0)) {
				this.getModel().setValue("accounttable", dcs[0].getDynamicObject("accounttable"));
			}
			this.getView().updateView();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Object returnData = closedCallBackEvent.getReturnData();
		String actionId = closedCallBackEvent.getActionId();
		// Handles picker results. The action id is the field key given to CloseCallBack, and
		// endsWith(asstmember) also matches sasstmember and easstmember. Numbers of the selected
		// rows are joined with commas, skipping empty ones, and written to that field of the first
		// selected entry row. Example: A01, empty, A03 gives A01,A03. A null result or an empty
		// selection changes nothing.
		if (returnData != null && (actionId.endsWith(ASSTMEMBER) || actionId.endsWith(PROPERTIES))) {
			ListSelectedRowCollection coll = (ListSelectedRowCollection) returnData;
			if (coll.size() > 0) {
				EntryGrid entryGrid = this.getControl("assgrpentity");
				int[] selectRows = entryGrid.getSelectRows();
				StringBuilder sb = new StringBuilder();
				for (ListSelectedRow row : coll) {
					if (kd.bos.dataentity.utils.StringUtils.isEmpty(row.getNumber())) {
						continue;
					}
					if (sb.length() != 0) {
						sb.append(',');
					}
					sb.append(row.getNumber());
				}
				this.getModel().setValue(actionId, sb.toString(), selectRows[0]);
			}
		}
	}

	/**
	 * Member and display-property values parsed from a formula for one assist type.
	 * resetAccountAndAssgrp keys them by type number, and they are applied to matching rows when
	 * the entry is rebuilt.
	 */
	static class AssgrpEntryRowInfo{

		private String type;
		private String asstmember;
		private String sasstmember;
		private String easstmember;

		private String disproperty;

		private String properties;

		private String documentField;

		AssgrpEntryRowInfo(String type, String asstmember, String sasstmember, String easstmember, String disproperty, String properties, String documentField){
			this.type = type;
			this.asstmember = asstmember;
			this.sasstmember = sasstmember;
			this.easstmember = easstmember;
			this.disproperty = disproperty;
			this.properties = properties;
			this.documentField = documentField;
		}
	}


	/**
	 * Rebuilds the assist entry from the bd_accountview accounts whose numbers lie between
	 * startAcct's and endAcct's. The accounts are restricted to the current org, the account table
	 * and the GLUtil end date. The rows are the check items common to all those accounts. Types
	 * listed in asstNums get isfilter set and take their members from asstNumAndInfoMap. Runs in
	 * init mode, then refreshes the view and the enablement.
	 */
	private void initAsstEntry(DynamicObject startAcct, DynamicObject endAcct, List<String> asstNums, Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap) {
		this.getModel().beginInit();
		String selector = genUniqueKey("id", "checkitementry", "checkitementry.asstactitem", "checkitementry.asstactitem.number", "checkitementry.asstactitem.name",
				"checkitementry.asstactitem.flexfield","checkitementry.asstactitem.valuesource, checkitementry.asstactitem.valuetype");
		DynamicObject[] accounts;
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		List<QFilter> qfs = new ArrayList<>(3);
		if (org != null) {
			QFilter qids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", Long.valueOf(org.getLong("id")));
			qfs.add(qids);
		}
		DynamicObject table = (DynamicObject)this.getModel().getValue("accounttable");
		if (table != null){
			qfs.add(new QFilter("accounttable", "=", Long.valueOf(table.getLong("id"))));
		}
		// The bounds are compared as strings: start 1001 and end 1003 match 1002 and also 10021.
		QFilter idFilter = (new QFilter("number", ">=", startAcct.getString("number")))
				.and(new QFilter("number", "<=", endAcct.getString("number")));
		qfs.add(idFilter);
		qfs.add(new QFilter("enddate", "=", GLUtil.getEndDate()));
		accounts = BusinessDataServiceHelper.load("bd_accountview", selector, qfs.toArray(new QFilter[0]));

		// 取所选科目核算项目的交集作为分录
		DynamicObjectCollection checkitemEntry = getRetainCollection(accounts);
		// An empty intersection leaves the entry with no rows.
		if (CollectionUtils.isNotEmpty(checkitemEntry)) {
			this.getModel().deleteEntryData(ENTRY);
			this.getModel().batchCreateNewEntryRow(ENTRY, checkitemEntry.size());
			int i = 0;
			// displayproperty is read once per rebuild to decide whether saved display properties
			// are applied to each row.
			boolean isDisplayProperty =  (Boolean) this.getModel().getValue(AccountAndAssgrpPlugin.DISPLAY_PROPERTY);
			for (DynamicObject checkitem : checkitemEntry) {
				DynamicObject asst = checkitem.getDynamicObject("asstactitem");
				if (asst == null) {
					continue;
				}
				String asstNumber = asst.getString(NUMBER);
				DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRY, i);
				// A type named in the parsed formula is marked as a filter row; without parsed
				// info it only gets isfilter.
				int index = asstNums.indexOf(asstNumber);
				if (index >= 0) {
					rowObj.set(IS_FILTER, true);
					AssgrpEntryRowInfo info = asstNumAndInfoMap.get(asstNumber);
					if (info != null) {
						rowObj.set(TYPE, info.type);
						if (TYPE_CONSIST.equals(info.type)) {
							rowObj.set(SASSTMEMBER, info.sasstmember);
							rowObj.set(EASSTMEMBER, info.easstmember);
						} else {
							rowObj.set(ASSTMEMBER, info.asstmember);
						}
					}
				}
				rowObj.set(ASSTACT_TYPE, asst);
				rowObj.set("asstnum", asstNumber);
				// 显示属性
				setDisplayProperty(isDisplayProperty, asstNumAndInfoMap, asst, asstNumber, rowObj);
				i++;
			}
		} else {
			this.getModel().deleteEntryData(ENTRY);
		}
		this.getModel().endInit();
		this.getView().updateView();
		setEntryEnable(this.getModel().getEntryEntity(ENTRY));
	}

	/**
	 * Applies parsed display-property values to a row only when display properties are on. The
	 * value-source metadata is loaded first. Then the table cell for this type and the parsed
	 * property name supplies disproperty and dispropertynumber, its single base entity id. Without
	 * a matching cell the row gets no display property.
	 */
	private void setDisplayProperty(boolean isDisplayProperty, Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap, DynamicObject asst, String asstNumber, DynamicObject rowObj) {
		if(isDisplayProperty){
			AssgrpEntryRowInfo info = asstNumAndInfoMap.get(asstNumber);
			initAssgrpDocumentField(asst);
			if (info != null) {
				Map<String, String> dispropertyMap = assistValueSourceFieldTable.get(asstNumber, info.disproperty);
				if(MapUtils.isNotEmpty(dispropertyMap)){
					rowObj.set(DIS_PROPERTY, dispropertyMap.values());
					rowObj.set(PROPERTIES, info.properties);
					Set<String> entitySet = dispropertyMap.keySet();
					rowObj.set(DIS_PROPERTY_NUMBER, new ArrayList<>(entitySet).get(0));
					if(kd.bos.dataentity.utils.StringUtils.isNotBlank(info.documentField)){
						rowObj.set(DOUCMENT_FIELD, info.documentField);
					}
				}
			}
		}
	}

	/**
	 * Records in the shared table every base data property with a non-blank alias of the assist
	 * type's value-source entity, both at top level and inside its entry properties. Example: a
	 * base data field customer pointing to bd_customer adds row typeNumber, column customer, value
	 * {bd_customer: display name}. A null type or value source adds nothing.
	 */
	private void initAssgrpDocumentField(DynamicObject asstacttype) {
		if(null != asstacttype){
			DynamicObject valueSource = (DynamicObject)asstacttype.get(VALUE_SOURCE);
			if(valueSource == null){
				return;
			}
			DynamicObjectType valueSourceMeta =null;
			valueSourceMeta = EntityMetadataCache.getDataEntityType(valueSource.getString(NUMBER));
			for (IDataEntityProperty property : valueSourceMeta.getProperties()) {
				if(kd.bos.dataentity.utils.StringUtils.isNotBlank(property.getAlias()) && (property instanceof BasedataProp)){
					getBaseDataProperty(asstacttype, property);
				}
				if(property instanceof EntryProp){
					DynamicObjectType dynamicCollectionProperty = ((EntryProp) property)._collectionItemPropertyType;
					DataEntityPropertyCollection properties = dynamicCollectionProperty.getProperties();
					for (IDataEntityProperty iDataEntityProperty : properties) {
						if(kd.bos.dataentity.utils.StringUtils.isNotBlank(iDataEntityProperty.getAlias())){
							getBaseDataProperty(asstacttype, iDataEntityProperty);
						}
					}
				}
			}
		}
	}

	/**
	 * Stores one cell per base data property, replacing any earlier cell for the same type number
	 * and property name; other properties are ignored.
	 */
	private void getBaseDataProperty(DynamicObject asstacttype, IDataEntityProperty property) {
		if (property instanceof BasedataProp) {
			Map<String, String> proNameToDisplayName = new HashMap<>(8);
			proNameToDisplayName.put(((BasedataProp) property).getBaseEntityId(), property.getDisplayName().getLocaleValue());
			assistValueSourceFieldTable.put(asstacttype.getString(NUMBER), property.getName(), proNameToDisplayName);
		}
	}

	/**
	 * Performs the same rebuild as initAsstEntry, but for an explicit account list: accounts are
	 * loaded by id only, with no org, table or end-date filter.
	 */
	private void initMultiAsstEntry(List<DynamicObject> newDys, List<String> asstNums, Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap) {
		this.getModel().beginInit();
		String selector = genUniqueKey("id", "checkitementry", "checkitementry.asstactitem", "checkitementry.asstactitem.number", "checkitementry.asstactitem.name",
				"checkitementry.asstactitem.flexfield","checkitementry.asstactitem.valuesource, checkitementry.asstactitem.valuetype");
		DynamicObject[] accounts;
		List<Long> ids = new ArrayList<>(10);
		for (DynamicObject newDy : newDys) {
			ids.add(newDy.getLong("id"));
		}
		QFilter idFilter = new QFilter("id", "in", ids);
		QFilter[] filters = new QFilter[]{idFilter};
		accounts = BusinessDataServiceHelper.load("bd_accountview", selector, filters);

		// 取所选科目核算项目的交集作为分录
		DynamicObjectCollection checkitemEntry = getRetainCollection(accounts);

		if (CollectionUtils.isNotEmpty(checkitemEntry)) {
			this.getModel().deleteEntryData(ENTRY);
			this.getModel().batchCreateNewEntryRow(ENTRY, checkitemEntry.size());
			boolean isDisplayProperty =  (Boolean) this.getModel().getValue(DISPLAY_PROPERTY);
			int i = 0;
			for (DynamicObject checkitem : checkitemEntry) {
				DynamicObject asst = checkitem.getDynamicObject("asstactitem");
				if (asst == null) {
					continue;
				}
				String asstNumber = asst.getString(NUMBER);
				DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRY, i);
				int index = asstNums.indexOf(asstNumber);
				if (index >= 0) {
					rowObj.set(IS_FILTER, true);
					AssgrpEntryRowInfo info = asstNumAndInfoMap.get(asstNumber);
					if (info != null) {
						rowObj.set(TYPE, info.type);
						if (TYPE_CONSIST.equals(info.type)) {
							rowObj.set(SASSTMEMBER, info.sasstmember);
							rowObj.set(EASSTMEMBER, info.easstmember);
						} else {
							rowObj.set(ASSTMEMBER, info.asstmember);
						}
					}
				}
				rowObj.set(ASSTACT_TYPE, asst);
				rowObj.set("asstnum", asstNumber);
				// 显示属性
				setDisplayProperty(isDisplayProperty, asstNumAndInfoMap, asst, asstNumber, rowObj);
				i++;
			}
		} else {
			this.getModel().deleteEntryData(ENTRY);
		}
		this.getModel().endInit();
		this.getView().updateView();
		setEntryEnable(this.getModel().getEntryEntity(ENTRY));
	}

	/**
	 * Sets the per-row enablement. With display properties on, type and asstmember are locked and
	 * isEnable decides the rest. Otherwise type is open; type 2 rows edit asstmember, and all
	 * other rows, including a blank type, edit the range bounds.
	 */
	private void setEntryEnable(DynamicObjectCollection entry) {
		IFormView view = this.getView();
		boolean isDisplayProperty = (Boolean) this.getModel().getValue(DISPLAY_PROPERTY);

		for (int i=0; i<entry.size(); i++) {
			if (isDisplayProperty) {
				isEnable(view, i);
				this.getView().setEnable(Boolean.FALSE, i, new String[] { ASSTMEMBER, TYPE});
			} else {
				String typeVal = entry.get(i).getString(TYPE);
				view.setEnable(Boolean.TRUE, i, new String[]{TYPE});
				if (TYPE_MULT.equalsIgnoreCase(typeVal)) {
					view.setEnable(Boolean.TRUE, i, new String[]{ASSTMEMBER});
					view.setEnable(Boolean.FALSE, i, new String[]{SASSTMEMBER, EASSTMEMBER});
				} else {
					view.setEnable(Boolean.FALSE, i, new String[]{ASSTMEMBER});
					view.setEnable(Boolean.TRUE, i, new String[]{SASSTMEMBER, EASSTMEMBER});
				}
			}

		}
	}

	/**
	 * With isfilter on, a row may choose a display property but not range bounds; with it off, the
	 * row's type, member and property fields are all locked.
	 */
	private void isEnable(IFormView view, int i) {
		if(Boolean.parseBoolean(this.getModel().getValue(IS_FILTER, i).toString())){
			view.setEnable(Boolean.TRUE, i, new String[]{DIS_PROPERTY});
			view.setEnable(Boolean.FALSE, i, new String[]{SASSTMEMBER, EASSTMEMBER});
		}else{
			view.setEnable(Boolean.FALSE, i, new String[]{TYPE,ASSTMEMBER, EASSTMEMBER, SASSTMEMBER, DIS_PROPERTY,
					PROPERTIES});
		}
	}

	// 求取所选科目核算项目的交集
	private DynamicObjectCollection getRetainCollection(DynamicObject[] accounts){

		// Seeds the set with the first account's assist item ids and keeps only the ids that every
		// later account also has. Example: {1,2,3} and {2,3,4} give {2,3}. idMaps keeps the last
		// row seen per id, and those rows are returned in set order. Null or empty input gives an
		// empty collection.
		Set<Long> idSets = Sets.newHashSet();
		Map<Long, DynamicObject> idMaps = Maps.newHashMap();
		if (accounts != null) {
			for (int i = 0; i < accounts.length; i++) {
				Set<Long> curSets = Sets.newHashSet();
				DynamicObject account = accounts[i];
				for (DynamicObject dynamicObject : account.getDynamicObjectCollection("checkitementry")) {
					idMaps.put(dynamicObject.getLong("asstactitem_id"), dynamicObject);
					curSets.add(dynamicObject.getLong("asstactitem_id"));
				}
				if (i == 0) {
					idSets = curSets;
				} else {
					idSets.retainAll(curSets);
				}
			}
		}
		DynamicObjectCollection checkitemEntry = new DynamicObjectCollection();
		for (Long id : idSets) {
			DynamicObject dyo = idMaps.get(id);
			if (dyo == null) {
				continue;
			}
			checkitemEntry.add(dyo);
		}
		return checkitemEntry;
	}

	/**
	 * Joins the arguments with commas into a field selector, e.g. id,number; at least one argument
	 * is required because the first is read directly.
	 */
	public static String genUniqueKey(String... strings) {
		StringBuilder key = new StringBuilder();
		key.append(strings[0]);
		for (int i = 1; i < strings.length; ++i) {
			key.append(',');
			key.append(strings[i]);
		}
		return key.toString();
	}


	@Override
	public void entryRowClick(RowClickEvent evt) {
		IDataModel model = this.getModel();
		Control source = (Control) evt.getSource();
		((Control)evt.getSource()).getKey();
		// Rebuilds the disproperty combo for the clicked row from the shared table row of its
		// assist type number. Each item shows the display name and carries
		// entityId&displayName#propertyName, which the disproperty change handler splits. The
		// table holds a row for a type only after initAssgrpDocumentField has run for it, e.g.
		// once display properties are turned on. Until then the combo is set to an empty list.
		// Rows without an assist type leave the combo unchanged.
		if(StringUtils.equalsIgnoreCase(ENTRY, source.getKey())) {
			DynamicObject entity = ((FormDataModel)model).getEntryEntity(ENTRY, evt.getRow());
			DynamicObject asstacttype = entity.getDynamicObject(ASSTACT_TYPE);
			List<ComboItem> comboItems = new ArrayList<>(8);
			ComboEdit comboedit = this.getControl(DIS_PROPERTY);
			if(null != asstacttype){
				String valueSourceNumber = asstacttype.getString(NUMBER);
				if(assistValueSourceFieldTable.containsRow(valueSourceNumber)){
					Map<String, Map<String, Map<String, String>>> assgrpEntityMap = assistValueSourceFieldTable.rowMap();
					Map<String, Map<String, String>> documentFieldMap = assgrpEntityMap.get(valueSourceNumber);
					for(Map.Entry<String, Map<String, String>> documentField : documentFieldMap.entrySet()){
						Map<String, String> nameToDisplayName = documentField.getValue();
						for (Map.Entry<String, String> documentFiledName : nameToDisplayName.entrySet()){
							StringBuilder disproperty = new StringBuilder();
							disproperty.append(documentFiledName.getKey()).append("&").append(documentFiledName.getValue()).append("#").append(documentField.getKey());
							comboItems.add(new ComboItem(new LocaleString(documentFiledName.getValue()), disproperty.toString()));
						}
					}
				}
				comboedit.setComboItems(comboItems);
				entity.set(DIS_PROPERTY, comboItems);
			}
		}
	}
}
