/*
 * Drives the bill form for accounting-dimension value ranges, where each entry row pairs an
 * account with one of its dimensions and a chosen set of values or a custom condition. F7
 * listeners narrow the lookups using the header organization, the account table and the current
 * row. propertyChanged reacts to edits of the account table, account and dimension by clearing or
 * filling rows. getEntityType rebuilds the value field for the current row so its lookup points at
 * that dimension's source entity. On import, the organization id that AssgrpFilterList stored in
 * the distributed cache, under user id plus formId, is the fallback used to resolve organization
 * and account ids.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLUtil;

/**
 *
 * 核算维度值范围编辑页面
 */
public class AssgrpFilterEdit extends AbstractBillPlugIn implements ClickListener {

	/** 核算维度 **/
	private static final String Key_Assgrp = "assgrp";
	/** 条件描述 **/
	private static final String Key_Fdesc = "filterdesc";
	/** 自定义值 **/
	private static final String Key_Fvaldesc = "filtervaldesc";
	/** 自定义条件描述 **/
	private static final String Key_FCondition = "filtercondition";
	/** 自定义条件json_tag **/
	private static final String Key_FCondition_Tag = "filtercondition_tag";
	/** 核算维度值 **/
	private static final String Key_Fval = "filterval";
	/** 会计科目 **/
	private static final String Key_Account = "account";
	/** 核算维度值明细*/
	private static final String Key_Entry = "entryentity";
	/** 页面标识 **/
	private static final String formId = "gl_assistfilter";

	/**
	 * Read during import; the key is the user id followed by formId, the same key the list plugin
	 * writes when importdata is clicked.
	 */
	private final DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.accSys);

	@Override
	public void registerListener(EventObject e) {
		// Both description fields get click handling, but click() only acts on Key_Fdesc, so a
		// click on the value description does nothing here.
		addClickListeners(new String[] { Key_Fdesc, Key_Fvaldesc });

		// 注册科目表过滤条件
		BasedataEdit accountTableEdit = this.getControl("accounttable");
		// The organization and account table are read each time an F7 opens, so the filters
		// below follow later changes to those fields on this page.
		accountTableEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {

			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {
				// The organization is read when the F7 opens, so the account-table list follows
				// later changes to the org field.
				Long org = (Long) getModel().getValue("org_id");
				List<Long> accounttableIdByOrg = GLUtil.getAccounttableIdByOrg(org);
				ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
				// The filter is appended to the list's existing filters rather than replacing
				// them.
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, accounttableIdByOrg));
			}
		});

		BasedataEdit accountEdit = this.getControl(Key_Account);
		accountEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {

			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {
				Long accounttableid = (Long) getModel().getValue("accounttable_id");
				ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
				List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
				// Only accounts from the header account table that are flagged as carrying
				// dimensions can be picked.
				qFilters.add(new QFilter("accounttable", QCP.equals, accounttableid).and(new QFilter("isassist", QCP.equals, Boolean.TRUE)));
			}
		});

		accountEdit.addAfterF7SelectListener(new AfterF7SelectListener() {

			@Override
			public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
				clearNoDataRow();
			}
		});

		BasedataEdit assgrpEdit = this.getControl(Key_Assgrp);
		assgrpEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {

			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {
				List<Object> assgrppks = new ArrayList<>();
				// With an account on the current row, the choice is limited to the dimensions in
				// that account's check item entries; without one, it is limited to every dimension
				// GLUtil returns for the organization.
				int index = getModel().getEntryCurrentRowIndex(Key_Entry);
				DynamicObject account = (DynamicObject) getModel().getValue(Key_Account, index);
				if (null != account) {
					DynamicObjectCollection col = account.getDynamicObjectCollection("checkitementry");
					for (DynamicObject dyn : col) {
						DynamicObject assgrp = dyn.getDynamicObject("asstactitem");
						if (null != assgrp) {
							assgrppks.add(assgrp.getPkValue());
						}
					}
				} else {
					Long org = (Long) getModel().getValue("org_id");
					List<Object> assistPKByOrg = GLUtil.getAssistPKByOrg(org);
					assgrppks.addAll(assistPKByOrg);
				}
				ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
				List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
				qFilters.add(new QFilter("id", QCP.in, assgrppks));
				// Value types 1 and 2 are the only ones setFilterValProp maps to a lookup entity,
				// so other types are hidden here.
				qFilters.add(new QFilter("valuetype", QCP.in, new String[] { "1", "2" }));
			}
		});
	}

	/**
	 * <p>
	 * 清除空行
	 * </p>
	 */
	private void clearNoDataRow() {
		IDataModel model = this.getModel();
		model.clearNoDataRow();
	}




	/**
	 *
	 * 通过核算项目构建自定义条件的数据实体
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		IDataModel model = this.getModel();

		MainEntityType type;
		try {
			// The type is cloned so the changes below apply to the returned copy rather than the
			// original type; a clone failure is rethrown as a system error.
			type = (MainEntityType) e.getOriginalEntityType().clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDBizException(exp, BosErrorCode.systemError);
		}
		// The rebuilt type follows the current entry row, so the value field's lookup matches the
		// dimension on that row.
		int rowIndex = this.getModel().getEntryCurrentRowIndex(Key_Entry);
		DynamicObject assisType = (DynamicObject) model.getValue("assgrp", rowIndex);

		setFilterValProp(assisType, type);
		e.setNewEntityType(type);
	}

	/**
	 * <p>
	 * 根据核算项目设置filterval字段属性
	 * </p>
	 */
	private void setFilterValProp(DynamicObject assisType, MainEntityType type) {
		EntryProp entry = (EntryProp) type.getProperty(Key_Entry);
		MulBasedataProp prop = (MulBasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(Key_Fval);
		// With no dimension on the row, the value field keeps its original base entity.
		if (assisType == null) {
			return;
		}
		DynamicObject valueSource = null;
		String entityId = null;
		String valuetype = assisType.getString("valuetype");
		// Value type 1 takes the entity id from the dimension's value source, and value type 2
		// uses the assistant-data detail entity. Any other type leaves valueSource null, so
		// nothing is changed.
		if ("1".equals(valuetype)) {
			valueSource = assisType.getDynamicObject("valuesource");
			entityId = valueSource.getString("id");
		} else if ("2".equals(valuetype)) {
			valueSource = assisType.getDynamicObject("assistanttype");
			entityId = "bos_assistantdata_detail";
		}
		if (valueSource != null) {
			// The multi-select property and its inner fbasedataid item must both point at the same
			// entity, and the item also needs the complex type loaded from metadata for it.
			prop.setBaseEntityId(entityId);
			// 设置row的成员属性
			BasedataProp baseProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
			baseProp.setBaseEntityId(entityId);
			baseProp.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
		String orgid = null;
		// The org id comes from the parent view's page cache under orgid, a key the list plugin
		// fills in filterContainerInit.
		IFormView parentView = view.getParentView();
		if (parentView != null) {
			IPageCache cache = parentView.getService(IPageCache.class);
			orgid = cache.get("orgid");
		}
		IDataModel model = this.getModel();
		if (StringUtils.isNotBlank(orgid)) {
			Long org = Long.valueOf(orgid);
			model.setValue("org", Long.valueOf(orgid));
			Map<String, List<Long>> accountTable = GLUtil.getBookTypeAndAccountTable(org);
			// Book type 1 is preferred over type 2, and the first table listed is used. For
			// example, a map holding only key 2 with [55, 60] sets 55. With neither key present,
			// the field stays empty.
			if (accountTable.get("1") != null) {
				model.setValue("accounttable", accountTable.get("1").get(0));
			} else if (accountTable.get("2") != null) {
				model.setValue("accounttable", accountTable.get("2").get(0));
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 有【修改】权限，才允许修改
		Long orgId = (Long) getModel().getValue("org_id");
		// Unless checkPermission returns 1 for the current user on the header org, btnsave is
		// disabled and an error is shown; the form still opens.
		if (PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), orgId, "gl", "gl_assgrpfilter",
				"4715a0df000000ac") != 1) {
			getView().setEnable(false, new String[] { "btnsave" });
			getView().showErrorNotification(ResManager.loadKDString("无“核算维度值范围设置”的“修改”权限，请联系管理员。", "AssgrpFilterEdit_1", "fi-gl-formplugin",
					new Object[0]));
		}
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();

		IDataModel model = this.getModel();
		int row = model.getEntryCurrentRowIndex(Key_Entry);

		DynamicObject assgrp = (DynamicObject) this.getModel().getValue(Key_Assgrp,row);
		// The condition dialog opens only when the current row has a dimension with a value
		// source; otherwise the click does nothing.
		if (assgrp != null) {
			DynamicObject valuesource = assgrp.getDynamicObject("valuesource");
			if (valuesource != null) {
				switch (control.getKey()) {
					case Key_Fdesc: {
						FormShowParameter showParameter = new FormShowParameter();
						showParameter.setFormId("gl_flex_propcondition");
						// The stored JSON tag and the number of the source entity are passed to
						// the dialog.
						showParameter.setCustomParam("filterjson", model.getValue(Key_FCondition_Tag,row));
						showParameter.setCustomParam("baseformid", valuesource.getString("number"));
						// The callback action id is Key_Fdesc, which is the case closedCallBack
						// matches on.
						showParameter.setCloseCallBack(new CloseCallBack(this, Key_Fdesc));
						showParameter.getOpenStyle().setShowType(ShowType.Modal);
						this.getView().showForm(showParameter);
						break;
					}


					default:
						break;
				}
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		IDataModel model = this.getModel();
		// The row is read when the dialog closes, so the result goes to whichever row is current
		// at that moment.
		int row = model.getEntryCurrentRowIndex(Key_Entry);
		switch (actionId) {
		case Key_Fdesc:
			// 返回数据按map读取
			@SuppressWarnings("unchecked")
			Map<String, String> data = (Map<String, String>) returnData;
			// A null result, or one without display, leaves the row unchanged. Otherwise display
			// fills both text fields and value fills the JSON tag.
			if (data != null && data.get("display") != null) {
				model.setValue(Key_Fdesc, data.get("display"),row);
				model.setValue(Key_FCondition, data.get("display"),row);
				model.setValue(Key_FCondition_Tag, data.get("value"),row);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		String name = e.getProperty().getName();
		// Only the first entry of the change set is read, and its row index is passed to the
		// helpers.
		ChangeData changeSet = e.getChangeSet()[0];
		IDataModel model = this.getModel();
		int rowIndex = changeSet.getRowIndex();

		switch (name) {
			// 选择科目表后, 删除已有的科目表及核算项目
			case "accounttable":
				// Changing the account table removes every entry row, because those rows hold
				// accounts picked from the previous table.
				model.deleteEntryData(Key_Entry);
				break;
			case Key_Account:
				DynamicObject account = (DynamicObject) changeSet.getNewValue();
				autoSetAssgrp(account, model, rowIndex);

				break;
			case Key_Assgrp:
				// 验证核算维度+科目组合是否已存在
				DynamicObject assgrp = (DynamicObject) changeSet.getNewValue();
				existAccountAndAssgrp(assgrp, model, rowIndex);
		}
	}

	/**
	 * 科目改变时, 清理核算维度值并按科目的核算维度填充分录
	 */
	private void autoSetAssgrp(DynamicObject account, IDataModel model, int row) {
		// Returns early when the account was cleared or there is no row index.
		if(null == account || row < 0) {
			return;
		}

		// When the new account's check items do not include the dimension read from assgrp_id,
		// every value and condition field of the row is cleared.
		if(!checkIfAccountHasTheAssistItem(account,model.getValue("assgrp_id"))) {
			// 科目改变了 那么原来选择的核算值范围要不了 删除之
			model.setValue("filterval", null, row);
			model.setValue("filtervaldesc", null, row);
			model.setValue("filterdesc", null, row);
			model.setValue("filtercondition", null, row);
			model.setValue("filtercondition_tag", null, row);
		}
		// 改变科目后, 调整核算维度录入范围
		// 验证同一科目在本次创建的数据中是否已存在
		Long newid = account.getLong("id");
		DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
		for (DynamicObject entry : entryEntity) {
			// seq is 1-based, so the edited row is skipped by the test seq == row + 1.
			int seq = entry.getInt("seq");
			if (seq == row + 1) {
				continue;
			}
			Long accountid = entry.getLong("account_id");
			// If another row already uses this account, the edited row's dimension is cleared and
			// no rows are added.
			if (accountid.equals(newid)) {
				model.setValue("assgrp", null, row);
				return;
			}
		}
		AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
		// Rows are built between beginInit and endInit, and the grid is refreshed once after
		// endInit.
		dataModel.beginInit();
		TableValueSetter vs = new TableValueSetter(new String[] { "account", "assgrp" });
		DynamicObjectCollection col = account.getDynamicObjectCollection("checkitementry");
		List<Object> assgrppks = new ArrayList<>(col.size());
		col.stream().forEach(dyn -> {
			if (null != dyn.getDynamicObject("asstactitem")) {
				assgrppks.add(dyn.getDynamicObject("asstactitem").getPkValue());
			}
		});
		// Only dimensions whose value type is not 3 and whose id is among the account's check
		// items are loaded.
		QFilter typeFilter = new QFilter("valuetype", "<>", "3");
		QFilter idFilter = new QFilter("id", QCP.in, assgrppks);
		Set<Object> ids = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", "", new QFilter[] { idFilter, typeFilter }).keySet();
		boolean first = true;
		// The first id fills the edited row, and each further id becomes a new row with the same
		// account. For example, an account with dimensions A, B and C keeps A on the edited row
		// and adds rows for B and C, in key-set order.
		for (Object id : ids) {
			if (first) {
				model.setValue("assgrp", id, row);
				first = false;
				continue;
			}
			vs.addRow(new Object[] { newid, id });
		}
		dataModel.batchCreateNewEntryRow("entryentity", vs);
		dataModel.endInit();
		getView().updateView("entryentity");

	}

	/**
	 * True when any check item of the account holds the given dimension pk; an empty check item
	 * collection gives false.
	 */
	private boolean checkIfAccountHasTheAssistItem(DynamicObject acctDyo, Object assistItemPK) {
		return acctDyo.getDynamicObjectCollection("checkitementry").stream().anyMatch(
				entryDyo -> entryDyo.getDynamicObject("asstactitem").getPkValue().equals(assistItemPK));
	}

	private void existAccountAndAssgrp(DynamicObject assgrp, IDataModel model, int row) {
		Long assgrpid = 0L;
		// assgrpid is assigned inside the condition, so nothing happens for a cleared dimension or
		// for an id that is not above zero.
		if (null != assgrp && (assgrpid = assgrp.getLong("id")) > 0) {
			Long accountid = (Long) model.getValue("account_id",row);
			DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
			for (DynamicObject entry : entryEntity) {
				int seq = entry.getInt("seq");
				// Scans the other rows for the same account and dimension pair. On a match, a tip
				// is shown, the dimension is cleared and the scan stops.
				if (seq == row + 1) {
					continue;
				}
				Long rowaccountid = entry.getLong("account_id");
				Long rowassgrpid = entry.getLong("assgrp_id");

				if (accountid.equals(rowaccountid) && assgrpid.equals(rowassgrpid)) {
					this.getView().showTipNotification(ResManager.loadKDString("科目与核算维度组合已存在。", "AssgrpFilterEdit_0", "fi-gl-formplugin", new Object[0]));
					model.setValue("assgrp", null, row);
					break;
				}
			}

			// 改变核算维度后, 删除已录入的核算维度值
			model.setValue(Key_Fval, null,row);
			model.setValue(Key_Fvaldesc, null,row);
			model.setValue(Key_Fdesc, null,row);
			model.setValue(Key_FCondition, null,row);
			model.setValue(Key_FCondition_Tag, null,row);
		}

	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		String cacheKey = RequestContext.getOrCreate().getUserId() + formId;
		String curOrgId = this.distributeCache.get(cacheKey);
		List<Map<String, Object>> dataList = e.getSourceDataList();
		// Without a cached org id, the source rows are left untouched.
		if (curOrgId != null) {
			// Distinct organization numbers are collected so they can all be resolved to ids in
			// one query.
			Set<String> orgNumberSet = new HashSet<>(8);
			for (Map<String, Object> data : dataList) {
				Map<String, Object> org = (Map<String, Object>) data.get("org");
				if (null != org && StringUtils.isNotBlank(org.get("number"))) {
					orgNumberSet.add((String) org.get("number"));
				}
			}
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id, number", new QFilter[] { new QFilter("number", QCP.in, orgNumberSet) }, null);
            Map<String, Long> orgNumberToIdMap = new HashMap<>(8);
			try {
				for (Row row : dataSet) {
					orgNumberToIdMap.put(row.getString("number"), row.getLong("id"));
				}
			} finally {
				// The data set is closed in finally, even if reading a row fails.
				dataSet.close();
			}
			dataList.forEach(data -> {
				// Each row falls back to the cached org id. When its org number resolves, that id
				// is used instead and is also written into the row's org map.
				String orgId = curOrgId;
				Map<String, Object> orgnization = (Map<String, Object>) data.get("org");
				if (null != orgnization && StringUtils.isNotBlank(orgnization.get("number")) && orgNumberToIdMap.get(orgnization.get("number")) != null) {
					orgId = String.valueOf(orgNumberToIdMap.get(orgnization.get("number")));
					orgnization.put("id", orgId);
				}
				List<Map<String, Object>> entryentity = (List<Map<String, Object>>) data.get("entryentity");
				String accountTableNumber = (String) ((Map<String, Object>) data.get("accounttable")).get("number");
				// The account table is looked up by number once per source row; an unknown number
				// gives 0.
				long accountTableId = getAccountTableIdByNumber(accountTableNumber);
				String finalOrgId = orgId;
				entryentity.forEach(entry -> {
					Map<String, Object> account = (Map<String, Object>) entry.get("account");
					if (null != account) {
						// Each entry's account is resolved by number within the row's org and
						// account table, and gets 0 when not found.
						account.put("id", getAccountId(finalOrgId, accountTableId, (String) account.get("number")));
					}
				});
			});
		}
	}

	private Long getAccountId(String orgId, long accountTableId, String accountNumber) {
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("number", QCP.equals, accountNumber));
		// orgId must be a numeric string for parseLong; when several ids match, the first one from
		// the set is returned.
		Set<Long> accountIds = AccountUtils.queryAccountIds(Long.parseLong(orgId), accountTableId, qFilters);
		return accountIds.isEmpty() ? 0L : accountIds.iterator().next();
	}

	private Long getAccountTableIdByNumber(String number) {
		QFilter numberFilter = new QFilter("number", QCP.equals, number);
		DynamicObject accountTable = QueryServiceHelper.queryOne("bd_accounttable", "id", new QFilter[] { numberFilter });
		return accountTable == null ? 0L : accountTable.getLong("id");
	}

}
