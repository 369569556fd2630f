/*
 * Edits and imports preset cash flow item records, each of which holds a cash flow item (group),
 * an account table, a creating org and entry rows of accounts with a direction and an assistant
 * group. Creating a new record can prefill its header from custom show parameters and copy the
 * entry rows of a parent record. The account and group pickers are narrowed by org and table, and
 * changing the group's type clears the debit and credit accounts. For import, beforeImportData
 * runs prepareDataCache, getDataIdByNum and resetImportData in that order. They share five
 * number-keyed instance maps, which are first filled with 0 placeholders and then with the ids
 * found by queries, and those ids are written back into the source data.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.GroupEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.constant.AccountRelation;

/**
 * @Description 预设科目分录
 */
public class PresetAccountEdit extends AbstractBillPlugIn {
	/***
	 * 生成新的预设科目
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Prefilling happens only when custom parameters were passed. The group lookup controls
		// the header values, while the parent copy below runs whether or not that lookup found a
		// row.
		IDataModel model = this.getModel();
		IFormView view = this.getView();

		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		if(!customParams.isEmpty()) {
			// 根据传入的参数预设值（现金流量项目，科目表，创建组织）
			Long itemid = (Long) customParams.get("group");
			DynamicObject item =  QueryServiceHelper.queryOne("gl_cashflowitem","id,name,number,type", new QFilter("id","=",itemid).toArray());
			if(item!=null) {
				String name = item.getString("name");
				String number = item.getString("number");
				model.setValue("group", itemid);
				model.setValue("name", name);
				model.setValue("number", number);

				long accTableId;
				Object accTableObj = customParams.get("accTableId");
				// If accTableId is missing, accounttable is set to id 0. Otherwise toString plus
				// parseLong accepts either a Long or a numeric string.
				if (accTableObj ==null) {
					accTableId = 0L;
				}else{
					accTableId = Long.parseLong(accTableObj.toString());
				}
				model.setValue("accounttable", accTableId);
				// 创建组织
				Object orgId = customParams.get("useorg");
				model.setValue("createorg", orgId);
			}
			// 复制来源
			Object parentId = customParams.get("parent");
			if(parentId != null){
				// The parent is loaded with only the three entry fields that are copied, and it
				// must exist because its entry collection is read without a check.
				DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, "gl_presetcashflowitem","entryentity.account, entryentity.dc, entryentity.assgrp");
				DynamicObjectCollection coll = parent.getDynamicObjectCollection("entryentity");

				DynamicObjectCollection entry = model.getEntryEntity("entryentity");
				// The current rows are cleared first so the copied rows replace any default rows
				// instead of being added after them.
				entry.clear();
				for(DynamicObject row: coll){
					DynamicObject newRow = entry.addNew();
					newRow.set("account", row.get("account"));
					newRow.set("dc", row.get("dc"));
					newRow.set("assgrp", row.get("assgrp"));
				}
			}
		}
	}
	
	@Override
	public void afterLoadData(EventObject e) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// This reconciles an opened record with the group passed in. The record's group is read
		// without a null check, so a loaded record must already have a group whenever a "group"
		// parameter is passed.
		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		if(!customParams.isEmpty()) {
			DynamicObject group = (DynamicObject) model.getValue("group");
			// 如果传入的现金流量项目跟当前不一致，则赋值
			if (customParams.get("group") != null) {
				// String.valueOf followed by parseLong accepts either a Long or a string
				// parameter.
				long itemid = Long.parseLong(String.valueOf(customParams.get("group")));

				// Comparing first avoids setting the group again when it is unchanged.
				if (group.getLong("id") != itemid) {
					// 赋值
					model.setValue("group", itemid);
				}
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// 科目F7条件过滤
		BasedataEdit acct = getView().getControl("account");
		// Accounts offered must be visible to the creating org in the chosen account table and
		// must not be cash, bank or cash-equivalent accounts. Both createorg and accounttable must
		// be set before the picker opens, because accounttable's primary key is read directly.
		acct.addBeforeF7SelectListener(select -> {// 监听F7事件
			DynamicObject m = this.getModel().getDataEntity();
			ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();// 获取到当前的表单
			List<QFilter> list = new ArrayList<>();
			QFilter qids = AccountUtils.getAccountDataFilter((Long)this.getModel().getValue(AccountRelation.getDyo_id("createorg")), (Long)m.getDynamicObject("accounttable").getPkValue());

			list.add(qids);// 合并获取到的过滤条件
			list.add(new QFilter("accounttable", "=", m.getDynamicObject("accounttable").getPkValue()));
			list.add(new QFilter("iscash", "=", "0"));
			list.add(new QFilter("isbank", "=", "0"));
			list.add(new QFilter("iscashequivalent", "=", "0"));
			list.add(AccountType.buildNonBudgetFilter());

			showParam.getListFilterParameter().getQFilters().addAll(list);// 添加过滤条件
		});
		// 现金流量项目F7条件过滤
		GroupEdit group = getView().getControl("group");
		group.addBeforeF7SelectListener(select -> {// 监听F7事件
			ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();// 获取到当前的表单
			long orgId = this.getModel().getDataEntity().getLong(AccountRelation.getDyo_id("createorg"));
			QFilter qids = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
			QFilter qisleaf = new QFilter("isleaf", "=", "1");
			// This excludes only items where type is "1" and direction is "b". For example, type 1
			// with direction "a" is still offered, and type 0 with direction "b" is also kept.
			QFilter directionFilter = new QFilter("type", "!=", "1").or("direction", "!=", "b");

			showParam.getListFilterParameter().getQFilters().add(qids);// 添加qids的过滤条件，只能选择当前的组织数据
			showParam.getListFilterParameter().getQFilters().add(qisleaf);// 添加是叶节点的过滤条件
			showParam.getListFilterParameter().getQFilters().add(directionFilter);
		});
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if("group".equals(key)){
			// Only the first change in the change set is examined.
			DynamicObject newgroup = (DynamicObject)e.getChangeSet()[0].getNewValue();
			DynamicObject oldgroup = (DynamicObject)e.getChangeSet()[0].getOldValue();
			// 类型不一致，清空科目
			if(newgroup == null || oldgroup == null || !newgroup.getString("type").equals(oldgroup.getString("type"))){
				IDataModel model = this.getModel();
				// beginInit and endInit wrap the resets so that clearing the accounts does not
				// raise further change events. updateView then pushes the cleared values to the
				// screen.
				model.beginInit();
				model.setValue("debitacct", null);
				model.setValue("creditacct", null);
				model.endInit();
				this.getView().updateView();
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		// After a save, the parent view's billlistap control is refreshed and the action is sent
		// to the parent so the saved record shows in its list.
		if("save".equals(key)){
			IFormView view = this.getView();
			view.getParentView().updateView("billlistap");
			view.sendFormAction(view.getParentView());
		}
	}

	/**
	 * orgMap and tableMap map a number to an id. acctMap maps org number, then table number, then
	 * account number to an account id. itemMap maps org number, then item number to an item id.
	 * presetItemMap maps org number, then table number, then group number to an existing preset.
	 * All of them are instance fields, so they accumulate across rows imported by the same plugin
	 * instance.
	 */
	private Map<String, Long> orgMap = new HashMap<>();
	private Map<String, Long> tableMap = new HashMap<>();
	private Map<String, Map<String, Map<String, Long>>> acctMap = new HashMap<>();
	private Map<String, Map<String, Long>> itemMap = new HashMap<>();
	private Map<String, Map<String, Map<String, PresetCashFlowItem>>> presetItemMap = new HashMap<>();

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		Map<String, Object> data = e.getSourceData();
		// The order is required: the keys collected here drive the queries in getDataIdByNum, and
		// resetImportData reads the ids those queries store.
		prepareDataCache(data);
		getDataIdByNum();
		resetImportData(data);
	}

	/**
	 * 准备缓存数据
	 * @param data
	 */
	private void prepareDataCache(Map<String, Object> data){
		Map<String, String> createorg = (Map<String, String>)data.get("createorg");
		Map<String, String> group = (Map<String, String>)data.get("group");
		Map<String, String> accounttable = (Map<String, String>)data.get("accounttable");
		// A template without createorg, accounttable or group is rejected before anything is
		// cached.
		if(createorg == null || accounttable == null || group == null){
			throw new KDBizException(ResManager.loadKDString("模板中必须包含创建组织、科目表、现金流量项目。", "PresetAccountEdit_0", "fi-gl-formplugin", new Object[0]));
		}
		if(!accounttable.containsKey("number") || !createorg.containsKey("number") || !group.containsKey("number")){
			throw new KDBizException(ResManager.loadKDString("模板格式错误，请使用正确的模板导入。", "PresetAccountEdit_1", "fi-gl-formplugin", new Object[0]));
		}

		String orgNumber = createorg.get("number");
		// 0 marks a number that has not yet been resolved. The query step overwrites it only when
		// a matching row exists.
		orgMap.put(orgNumber, 0L);
		String tablenumber = accounttable.get("number");
		tableMap.put(tablenumber, 0L);
		Map<String, Map<String, Long>> tableMapOfOrg = acctMap.computeIfAbsent(orgNumber, k -> new HashMap<>());
		Map<String, Long> acctMapOfTable = tableMapOfOrg.computeIfAbsent(tablenumber, k -> new HashMap<>());

		JSONArray entry = (JSONArray) data.get("entryentity");
		String acctkey = "account";
		// Each entry row's account number is registered under this org and table. Rows that have
		// no account object are skipped.
		for(Object row : entry){
			JSONObject rowData = (JSONObject) row;
			Map<String, String> mulacctMap = (Map<String, String>)rowData.get(acctkey);
			if(mulacctMap != null){
				String accts = String.valueOf(mulacctMap.get("number"));
				acctMapOfTable.put(accts, 0L);
			}
		}

		String groupNum = group.get("number");
		Map<String, Long> itemMapOfOrg = itemMap.computeIfAbsent(orgNumber, k -> new HashMap<>());
		itemMapOfOrg.put(groupNum, 0L);
		Map<String, Map<String, PresetCashFlowItem>> tableItemMapOfOrg = presetItemMap.computeIfAbsent(orgNumber, k -> new HashMap<>());
		Map<String, PresetCashFlowItem> presetItemMapOfTable = tableItemMapOfOrg.computeIfAbsent(tablenumber, k -> new HashMap<>());
		// A fresh item is placed under this group number, replacing any earlier one. Its id is
		// filled later only when an existing preset matches.
		presetItemMapOfTable.put(groupNum, new PresetCashFlowItem());
	}

	/**
	 * 查询并缓存实体id
	 */
	private void getDataIdByNum(){
		// Tables are looked up by number across every number collected so far. Unmatched numbers
		// keep the value 0.
		DataSet tableDataSet = QueryServiceHelper.queryDataSet("fi.gl.PresetAccountList.table", "bd_accounttable", "id,number", new QFilter("number", "in", tableMap.keySet()).toArray(), null);
		try{
			while(tableDataSet.hasNext()){
				Row row = tableDataSet.next();
				String tableNumber = row.getString("number");
				long tableId = row.getLong("id");
				tableMap.put(tableNumber, tableId);
			}
		}finally {
			if(tableDataSet != null){ tableDataSet.close(); }
		}

		// Each org found drives its own account, cash flow item and preset queries, because all
		// three depend on the org id.
		DataSet orgDataSet = QueryServiceHelper.queryDataSet("fi.gl.PresetAccountList.org", "bos_org", "id,number", new QFilter[]{new QFilter("number", "in", orgMap.keySet())}, null);
		try{
			while(orgDataSet.hasNext()){
				Row row = orgDataSet.next();
				String orgNumber = row.getString("number");
				long orgId = row.getLong("id");
				orgMap.put(orgNumber, orgId);
				Map<String, Map<String, Long>> tableMapOfOrg = acctMap.get(orgNumber);
				// 查询科目
				List<QFilter> filters = new ArrayList<>(10);
				for(Map.Entry<String, Map<String, Long>> entry : tableMapOfOrg.entrySet()){
					String tableNum = entry.getKey();
					Map<String, Long> acctMapOfTable = tableMapOfOrg.get(tableNum);
					filters.clear();
					filters.add(new QFilter("number", "in", acctMapOfTable.keySet()));
					// Only account rows whose enddate equals AccountRefUtils.getEndDate() are
					// matched, in addition to the number list.
					filters.add(new QFilter("enddate", "=", AccountRefUtils.getEndDate()));
					DataSet acctDataSet = AccountUtils.queryAccountDataSet(orgId, tableMap.get(tableNum), "id,number", filters);
					try{
						while(acctDataSet.hasNext()){
							Row acctRow = acctDataSet.next();
							String acctNum = acctRow.getString("number");
							long id = acctRow.getLong("id");
							acctMapOfTable.put(acctNum, id);
						}
					}finally {
						if(acctDataSet != null){ acctDataSet.close(); }
					}
				}

				// 查询现金流量项目
				QFilter qitemids = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
				Map<String, Long> itemMapOfTable = itemMap.get(orgNumber);
				DataSet itemDataSet = QueryServiceHelper.queryDataSet("fi.gl.PresetAccountList.cashflowitem", "gl_cashflowitem", "id,number", new QFilter[]{qitemids, new QFilter("number", "in", itemMapOfTable.keySet())}, null);
				try{
					while (itemDataSet.hasNext()){
						Row itemRow = itemDataSet.next();
						String itemNum = itemRow.getString("number");
						long id = itemRow.getLong("id");
						itemMapOfTable.put(itemNum, id);
					}
				} finally {
					if(itemDataSet != null){ itemDataSet.close(); }
				}

				Map<String, Map<String, PresetCashFlowItem>> tableItemMapOfOrg = presetItemMap.get(orgNumber);
				for(Map.Entry<String, Map<String, PresetCashFlowItem>> entry : tableItemMapOfOrg.entrySet()){
					String tableNum = entry.getKey();
					Map<String, PresetCashFlowItem> presetItemMapOfTable = tableItemMapOfOrg.get(tableNum);
					// Presets are matched by org id, resolved table id and group number. An
					// unresolved table contributes id 0 to the filter.
					DataSet presetItemDataSet = QueryServiceHelper.queryDataSet("fi.gl.PresetAccountList.presetitem", "gl_presetcashflowitem", "id,group.number", new QFilter[]{new QFilter("createorg","=",orgId),
							new QFilter("accounttable","=", tableMap.get(tableNum)),
							new QFilter("group.number", "in", presetItemMapOfTable.keySet())}, null);
					try{
						while (presetItemDataSet.hasNext()){
							Row presetitemRow = presetItemDataSet.next();
							String cashflowItemNum = presetitemRow.getString("group.number");
							PresetCashFlowItem item = presetItemMapOfTable.get(cashflowItemNum);
							if(item == null){
								item = new PresetCashFlowItem();
								presetItemMapOfTable.put(cashflowItemNum, item);
							}
							// If several presets share a group number, the first row returned
							// keeps its id.
							if(item.getId() == 0){
								item.setId(presetitemRow.getLong("id"));
							}
						}
					}finally {
						if(presetItemDataSet != null){ presetItemDataSet.close(); }
					}
				}
			}
		}finally {
			if(orgDataSet != null){ orgDataSet.close(); }
		}
	}

	/**
	 * 重新组装导入数据
	 * @param data
	 */
	private void resetImportData(Map<String, Object> data){
		Map<String, Object> createorg = (Map<String, Object>)data.get("createorg");
		Map<String, Object> group = (Map<String, Object>)data.get("group");
		Map<String, Object> accounttable = (Map<String, Object>)data.get("accounttable");

		String orgNum = (String) createorg.get("number");
		String tableNum = (String) accounttable.get("number");
		String groupNum = (String) group.get("number");

		// orgMap and tableMap hold 0 for numbers that were not found, not null. So, for example,
		// an unknown org number still gets "id" set to 0, unlike the group, where 0 is skipped.
		if(orgMap.get(orgNum) != null){ createorg.put("id", orgMap.get(orgNum)); }
		if(tableMap.get(tableNum) != null){ accounttable.put("id", tableMap.get(tableNum)); }

		Map<String, Long> itemMapOfTable = itemMap.get(orgNum);
		if(itemMapOfTable != null && itemMapOfTable.get(groupNum) != null){
			long groupid = itemMapOfTable.get(groupNum);
			if(groupid != 0){
				group.put("id", groupid);
			}
		}

		Map<String, Map<String, Long>> acctMapOfOrg = acctMap.get(orgNum);
		if(acctMapOfOrg != null){
			Map<String, Long> acctMapOfTable = acctMapOfOrg.get(tableNum);
			if(acctMapOfTable != null){
				JSONArray entry = (JSONArray) data.get("entryentity");
				String acctkey = "account";
				for(Object row : entry){
					JSONObject rowData = (JSONObject) row;
					Map<String, Long> mulacctMap = (Map<String, Long>)rowData.get(acctkey);
					if(mulacctMap != null){
						String acctNum = String.valueOf(mulacctMap.get("number"));
						// An account counts as resolved only when its id is greater than 0. Any
						// account number left at its placeholder stops the import with a message
						// that contains that number.
						if(acctMapOfTable.get(acctNum) != null && acctMapOfTable.get(acctNum) > 0) {
							long acctId = acctMapOfTable.get(acctNum);
							mulacctMap.put("id", acctId);
						}else{
							throw new KDBizException(String.format(ResManager.loadKDString("编码为%s的科目未找到，请前往基础资料维护。", "PresetAccountEdit_2", "fi-gl-formplugin", new Object[0]), acctNum));
						}
					}
				}
			}
		}

		Map<String, Map<String, PresetCashFlowItem>> tableItemMapOfOrg = presetItemMap.get(orgNum);
		if(tableItemMapOfOrg != null){
			Map<String, PresetCashFlowItem> presetItemMapOfTable = tableItemMapOfOrg.get(tableNum);
			if(presetItemMapOfTable != null && presetItemMapOfTable.get(groupNum) != null){
				PresetCashFlowItem item = presetItemMapOfTable.get(groupNum);
				if(item != null && item.getId() != 0){
					// Setting the top-level id to an existing preset for the same org, table and
					// group makes this row target that record, not create a duplicate.
					data.put("id", item.getId());
				}
			}
		}
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		// Nothing is added after import beyond the base behaviour.
		super.afterImportData(e);
	}
}
