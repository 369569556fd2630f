/*
 * Drives a dialog that copies one organization's balance sheet or income statement formulas to
 * some of its subordinate organizations. Opening the dialog and running a search both build the
 * same candidate set. That set is the child organizations of the source in the given accounting
 * view that also have a book of the given book type and that the user may view, with the source
 * itself removed. The list is then limited to that set. On OK, the selected ids are checked for
 * formulas that already exist. If any exist, the user is asked to confirm, and the ids travel
 * through the page cache to confirmCallBack. Otherwise assginExp runs at once and, in one
 * transaction, replaces the assignment records and the copied edit and expression records.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.TaxAssignInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.TaxReportFormHelper;

public class TaxAssginPlugin extends AbstractFormPlugin implements ListRowClickListener, SearchEnterListener {
	private static final Log log = LogFactory.getLog(TaxAssginPlugin.class);
	@Override
	public void initialize() {
		super.initialize();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// When entityNumber is null the candidate set stays empty, so the list shows nothing and
		// the no-candidates tip below is shown.
		String entityNumber = (String) formShowParameter.getCustomParam("entityNumber");
		//账簿类型id
		long bookTypeId = (Long) formShowParameter.getCustomParam("bookTypeId");
		Map<String,Object> custom = formShowParameter.getCustomParams();
		Set<Long> childOrgSet = new HashSet<>();
		if(entityNumber != null){
			//组织id
			long orgId = Long.parseLong(custom.get("orgId").toString());
			//核算视图ID
			long orgViewId = Long.parseLong(custom.get("orgViewId").toString());
			//获取所拥有的下级组织
			Set<Long> orgParent = new HashSet<>();
			orgParent.add(orgId);
			Set<Long> childOrgIds = AccSysUtil.getChildOrgId("10", orgViewId, orgParent, true);
			//获取有权限的组织
			List<Long> permOrgList = AccSysUtil.getAcctOrgPkList(entityNumber,  true, PermissonType.VIEW);
			//根据账簿类型拿到组织
			List<Long> accountOrgs = chooseAccoutOrg(bookTypeId, childOrgIds);//组织账簿类型
			//取到交集
			childOrgSet.addAll(accountOrgs);
			// The result keeps only ids found in all three sources, e.g. children {2,3,4}, orgs
			// with the book type {2,3} and viewable orgs {3,4} give {3}.
			childOrgSet.retainAll(permOrgList);
			//删除自己
			childOrgSet.remove(orgId);
			if (DebugTrace.enable()) {
				log.info("下级组织：" + childOrgIds.toString());
				log.info("有该账簿类型的账簿组织：" + accountOrgs.toString());
				log.info("有权限组织：：" + permOrgList.toString());
				log.info("有权限组织：：" + childOrgSet.toString());
			}
		}
		BillList billList = this.getControl("billlistap");
		//设置过滤返回数据
		billList.setFilter(new QFilter("id", "in", childOrgSet));
		if (childOrgSet.isEmpty()) {
			long orgViewId = Long.parseLong(custom.get("orgViewId").toString());
			QFilter fviewId = new QFilter("id", "=", orgViewId);
			// Only the name of the accounting view and the name of its accounting system are read,
			// to build the tip; the loop keeps the last row, and both stay empty when no row
			// matches.
			DataSet viewDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountingsysviewsch",
					"name, accountingsys.name sysname", new QFilter[] { fviewId }, null);
			String viewName = "";
			String sysName = "";
			for (Row row : viewDataSet) {
				viewName = row.getString("name");
				sysName = row.getString("sysname");
			}
			String format = ResManager.loadKDString("核算体系(%1$s)的核算视图(%2$s)没有能分配的下级组织。",
					"TaxAssginPlugin_0", "fi-gl-formplugin", new Object[0]);
			String tip = String.format(format, sysName, viewName);
			this.getView().showTipNotification(tip, 10000);
			// Returning here skips registering the row-click, OK-button and search listeners, so
			// the dialog cannot assign anything when there are no candidates.
			return;
		}
		billList.addListRowClickListener(this);
		super.addClickListeners(new String[] { "btnok" });
		Search search = this.getControl("searchap");
		search.addEnterListener(this);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if(control.getKey().equals("btnok")){
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection col = billList.getSelectedRows();
			IFormView view = this.getView();
			// An empty selection stops here, so the id set passed on below always has at least one
			// element.
			if(col.size() == 0){
				this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织。", "TaxAssginPlugin_1", "fi-gl-formplugin", new Object[0]));
				return;
			}
			Set<Long> selUseOrgIds = new HashSet<>(col.size());
			for (ListSelectedRow row : col) {
				// Primary keys are cast to Long, so the list's id field must be a long key.
				selUseOrgIds.add((Long) row.getPrimaryKeyValue());
			}
			//传递参数
			FormShowParameter showParameter = view.getFormShowParameter();
			String taxType = (String) showParameter.getCustomParam("type");
			// Without type, orgId or accTableId nothing is assigned and a failure message is
			// shown.
			if(taxType == null || showParameter.getCustomParam("orgId") == null || showParameter.getCustomParam("accTableId") == null){
				view.showSuccessNotification(ResManager.loadKDString("分配失败。", "TaxAssginPlugin_2", "fi-gl-formplugin", new Object[0]));
				return;
			}
			long accTableId = Long.parseLong(showParameter.getCustomParam("accTableId").toString());
			long bookTypeId = Long.parseLong(showParameter.getCustomParam("bookTypeId").toString());
			//判断是否存在公式
			if(!isExistExp(selUseOrgIds, accTableId, bookTypeId, taxType)){
				assginExp(selUseOrgIds);
			}
		}
	}

	private void assginExp(Set<Long> selUseOrgIds) {
		IFormView view = this.getView();
		//传递参数
		FormShowParameter showParameter = view.getFormShowParameter();
		String taxType = (String) showParameter.getCustomParam("type");
		long orgId = Long.parseLong(showParameter.getCustomParam("orgId").toString());
		long acctTableId = Long.parseLong(showParameter.getCustomParam("accTableId").toString());
		long bookTypeId = Long.parseLong(showParameter.getCustomParam("bookTypeId").toString());
		//过滤条件
		QFilter faccTableId = new QFilter("accounttable", "=", acctTableId);
		QFilter fbookTypeId = new QFilter("booktype", "=", bookTypeId);
		QFilter ftype = new QFilter("type", "=", taxType);
		//保存分配信息实体
		List<DynamicObject> listInfo = new ArrayList<>(selUseOrgIds.size());
		for (Long selUseOrgId : selUseOrgIds) {
			TaxAssignInfo assignInfo = new TaxAssignInfo();
			assignInfo.setCreateOrg(orgId);
			assignInfo.setUseOrg(selUseOrgId);
			assignInfo.setAccountTable(acctTableId);
			assignInfo.setBookType(bookTypeId);
			assignInfo.setType(taxType);
			listInfo.add(assignInfo.toDynamicObject());
		}
		// Deletes and saves share one transaction; any exception, including the GLException thrown
		// by saveAssignDyn, marks it for rollback, so the earlier deletes are undone and the
		// message text is shown.
		try(TXHandle h = TX.required()){
			try {
				QFilter fdelUseOrg = new QFilter("useorg", "in", selUseOrgIds);
				//删除分配表中的主数据
				delAssignExp(new QFilter[] {fdelUseOrg, faccTableId, fbookTypeId, ftype });
				//保存分配表中的主数据
				saveAssignExp(listInfo.toArray(new DynamicObject[0]));
				//删除并重新保存公式表的数据
				saveTaxExp(selUseOrgIds, orgId, acctTableId, bookTypeId, taxType);
				// Shown only after all three steps have finished without throwing.
				view.showSuccessNotification(ResManager.loadKDString("分配成功。", "TaxAssginPlugin_3", "fi-gl-formplugin", new Object[0]));
			} catch (Exception e) {
				h.markRollback();
				this.getView().showTipNotification(String.format(ResManager.loadKDString("分配失败：%s。", "TaxAssginPlugin_4", "fi-gl-formplugin", new Object[0]), e.getMessage()));
			}
		}
	}
	
	//删除分配主表
	private void delAssignExp(QFilter[] fQFilters) {
		DeleteServiceHelper.delete("gl_taxassigntable", fQFilters);
	}
	//保存分配主表
	private void saveAssignExp(DynamicObject[] dynamicObjects) {
		SaveServiceHelper.save(dynamicObjects);
	}
	//保存公式表
	private void saveTaxExp(Set<Long> selUseOrgIds, long orgId, long acctTableId, long bookTypeId, String taxType) {
		//过滤条件
		QFilter fuseOrgIds = new QFilter("org", "in", selUseOrgIds);
		// fuseOrgIds selects the targets' records to delete, while forgIds selects the source
		// org's records to copy.
		QFilter forgIds = new QFilter("org", "=", orgId);
		QFilter facctTable = new QFilter("accounttable", "=", acctTableId);
		QFilter fbookType = new QFilter("booktype", "=", bookTypeId);
		QFilter ftaxType = new QFilter("type", "=", taxType);
		// Only "balancesheet" takes this branch; any other type value is handled as an income type
		// and also filters by type.
		if("balancesheet".equals(taxType)){//资产负债表
			delBalanceSheet(new QFilter[] {fuseOrgIds, facctTable, fbookType });
			saveBalanceSheet(new QFilter[] { forgIds, facctTable, fbookType }, selUseOrgIds);
		}else{//利润表
			delIncome(new QFilter[] {fuseOrgIds, facctTable, fbookType, ftaxType});
			saveIncome(new QFilter[] {forgIds, facctTable, fbookType, ftaxType}, selUseOrgIds);
		}
	}
	private void delBalanceSheet(QFilter[] filters) {
		DeleteServiceHelper.delete("gl_balancesheetedit", filters);
		DeleteServiceHelper.delete("gl_balancesheetexpression", filters);
	}

	private void delIncome(QFilter[] filters) {
		DeleteServiceHelper.delete("gl_incomeedit", filters);
		DeleteServiceHelper.delete("gl_incomeexpression", filters);
	}

	private void saveBalanceSheet(QFilter[] filters, Set<Long> useOrgIds) {
		saveAssignDyn(filters, useOrgIds, "gl_balancesheetedit", "gl_balancesheetexpression");
	}
	
	private void saveIncome(QFilter[] filters, Set<Long> useOrgIds) {
		saveAssignDyn(filters, useOrgIds, "gl_incomeedit", "gl_incomeexpression");
	}
	
	private void saveAssignDyn(QFilter[] filters, Set<Long> useOrgIds, String entityKey, String expEntityKey){
		// The source's edit record must exist; if it does not, the exception aborts the assignment
		// after the delete steps have run, and the transaction rollback in assginExp restores
		// them.
		DynamicObject oldEditDyn = BusinessDataServiceHelper.loadSingleFromCache(entityKey, filters);
		if(oldEditDyn == null){
			throw new GLException(GLErrorCode.common, new Object[] {ResManager.loadKDString("请先设置公式，再分配。", "TaxAssginPlugin_5", "fi-gl-formplugin", new Object[0])});
		}
		List<DynamicObject> editDynList = new ArrayList<>(useOrgIds.size());
		for (Long useOrgId : useOrgIds) {
			DynamicObject newEditDyn = null;
			// The copy helper is chosen by entity key, and each copy is re-pointed to one target
			// org.
			if("gl_balancesheetedit".equals(entityKey)){
				newEditDyn = TaxReportFormHelper.copyBalanceSheetEditDyn(oldEditDyn);
			}else{
				newEditDyn = TaxReportFormHelper.copyIncomeDyn(oldEditDyn);
			}
			newEditDyn.set("org", useOrgId);
			editDynList.add(newEditDyn);
		}
		Object[] editObjs = SaveServiceHelper.save(editDynList.toArray(new DynamicObject[0]));
		// An empty save result is reported with the same "set formulas first" message and rolls
		// back the transaction.
		if(editObjs == null || editObjs.length == 0){
			throw new GLException(GLErrorCode.common, new Object[] {ResManager.loadKDString("请先设置公式，再分配。", "TaxAssginPlugin_5", "fi-gl-formplugin", new Object[0])});
		}
		// Every expression row of the source is copied once per target, e.g. 5 rows and 3 targets
		// give 15 new rows; with no rows, nothing is saved and no error is raised.
		Map<Object, DynamicObject> expDynMap = BusinessDataServiceHelper.loadFromCache(expEntityKey, filters);
		List<DynamicObject> expDynList = new ArrayList<>();
		for (Map.Entry<Object, DynamicObject> map : expDynMap.entrySet()) {
			DynamicObject oldExpDyn = map.getValue();
			for (Long useOrgId : useOrgIds) {
				DynamicObject newExpDyn = null;
				if("gl_balancesheetexpression".equals(expEntityKey)){
					newExpDyn = TaxReportFormHelper.copyBalanceSheetExpDyn(oldExpDyn);
				}else{
					newExpDyn = TaxReportFormHelper.copyIncomeExpDyn(oldExpDyn);
				}
				newExpDyn.set("org", useOrgId);
				expDynList.add(newExpDyn);
			}
		}
		SaveServiceHelper.save(expDynList.toArray(new DynamicObject[0]));
	}
	
	//判断是否存在公式
	private boolean isExistExp(Set<Long> useOrgIds, long accountTableId, long bookTypeId, String type){
		DynamicObjectCollection collection = null;
		if("balancesheet".equals(type)){
			collection = TaxReportFormHelper.getBalSheetExps(useOrgIds, accountTableId, bookTypeId);
		}else{
			collection = TaxReportFormHelper.getIncomeExps(useOrgIds, accountTableId, bookTypeId, type);
		}
		if (collection != null && collection.size() > 0) {
			Set<Long> existExpOrgIds = new HashSet<>();
			for (DynamicObject dynamicObject : collection) {
				long orgId =  Long.parseLong(dynamicObject.getString("orgid"));
				existExpOrgIds.add(orgId);
			}
			String selName = "name";
			QFilter forgId = new QFilter("id", "in", existExpOrgIds);
			DataSet orgSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", selName, new QFilter[] { forgId }, null);
			StringBuilder sb = new StringBuilder();
			for (Row row : orgSet) {
				String name = row.getString("name");
				sb.append(name).append(",");
			}
			if(sb.length() > 0){
				// Drops the trailing comma left by the loop.
				sb.setLength(sb.length() - 1);
			}
			String tip = sb.toString();
			// All selected ids are cached, not only those that already have formulas, as
			// Set.toString text such as "[101, 102]"; confirming therefore reassigns the whole
			// selection.
			this.getPageCache().put("selOverOrgIds", useOrgIds.toString());
			String orgNameTip = String.format(ResManager.loadKDString("组织“%s”已存在公式。是否覆盖？", "TaxAssginPlugin_6", "fi-gl-formplugin", new Object[0]), tip);
			this.getView().showConfirm(orgNameTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("over", this));
			return true;
		}
		return false;
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String key = messageBoxClosedEvent.getCallBackId();
		// Only a Yes answer to the "over" confirmation continues; No leaves all data unchanged.
		if("over".equals(key) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			String orgIdsStr = this.getPageCache().get("selOverOrgIds");
			if(!StringUtils.isEmpty(orgIdsStr)){
				// Strips the brackets and splits on commas, e.g. "[101, 102]" becomes "101, 102",
				// then 101 and 102 after trim; the set is never empty because click requires a
				// selection.
				String subStr = orgIdsStr.substring(1, orgIdsStr.length()-1);
				String[] orgs = subStr.split(",");
				Set<Long> selOrgIds = new HashSet<>(orgs.length);
				for (String orgStr : orgs) {
					long orgId = Long.parseLong(orgStr.trim());
					selOrgIds.add(orgId);
				}
				assginExp(selOrgIds);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}
	@Override
	public void listRowClick(ListRowClickEvent arg) {
		//清空f7selectlistap
		ListSelectedRowCollection col = arg.getListSelectedRowCollection();
		F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
		f7SelectedList.removeAllItems();
		List<ValueTextItem> items = new ArrayList<ValueTextItem>();
		for (ListSelectedRow row : col) {
			ValueTextItem item = new  ValueTextItem(String.valueOf(row.getPrimaryKeyValue()), row.getName());
			items.add(item);
		}
		//将选中的组织加入
		f7SelectedList.addItems(items);
	}
	//搜索事件
	@Override
	public void search(SearchEnterEvent arg) {
		BillList billList = this.getControl("billlistap");
		List<Map<String, Object>> searchFields = arg.getSearchFields();
		//查询原始的所有id
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String entityNumber = (String) formShowParameter.getCustomParam("entityNumber");
		//账簿类型id
		long bookTypeId = (Long) formShowParameter.getCustomParam("bookTypeId");
		Map<String,Object> custom = formShowParameter.getCustomParams();
		Set<Long> childOrgSet = new HashSet<>();
		// Rebuilds the same candidate set as initialize, but without the null check on
		// entityNumber or the empty-set tip.
		long orgId = Long.parseLong(custom.get("orgId").toString());
		//核算视图ID
		long orgViewId = Long.parseLong(custom.get("orgViewId").toString());
		//获取所拥有的下级组织
		Set<Long> orgParent = new HashSet<>();
		orgParent.add(orgId);
		Set<Long> childOrgIds = AccSysUtil.getChildOrgId("10", orgViewId, orgParent, true);
		//获取有权限的组织
		List<Long> permOrgList = AccSysUtil.getAcctOrgPkList(entityNumber,  true, PermissonType.VIEW);
		//根据账簿类型拿到组织
		List<Long> accountOrgs = chooseAccoutOrg(bookTypeId, childOrgIds);
		//取到交集
		childOrgSet.addAll(accountOrgs);
		childOrgSet.retainAll(permOrgList);
		//删除自己
		childOrgSet.remove(orgId);
		//组成查询条件
		QFilter idFilter = new QFilter("id", "in", childOrgSet);
		// With no search fields the list goes back to the plain candidate filter.
		if (searchFields == null) {
			billList.setFilter(idFilter);
		}else{
			// Only the first search entry is used, and its first value is matched with like
			// against every field, e.g. fields [number, name] and value "A" give number like %A%
			// or name like %A%.
			List<String> filedList = (List<String>) searchFields.get(0).get("fieldName");
			List<String> text = (List<String>) searchFields.get(0).get("value");
			QFilter orFilter = new QFilter(filedList.get(0), "like", "%" + text.get(0) + "%");
			for (int i = 1;i < filedList.size();i++) {
				QFilter filter = new QFilter(filedList.get(i), "like", "%" + text.get(0) + "%");
				orFilter = orFilter.or(filter);
			}
			// ANDing with idFilter keeps search results inside the candidate set.
			billList.setFilter(idFilter.and(orFilter));
		}
		billList.refresh();
	}
	//选出该账簿类型的账簿组织
	private List<Long> chooseAccoutOrg(long bookTypeId, Set<Long> orgIds) {
		List<Long> chooseOrgIds = new ArrayList<>(orgIds.size());
		for (Long id : orgIds) {
			AccountBookInfo bookFromAccSys = AccSysUtil.getBookFromAccSys(id, bookTypeId);
			if(null != bookFromAccSys){
				chooseOrgIds.add(id);
			}
		}
		return chooseOrgIds;
	}
}
