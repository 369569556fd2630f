/*
 * Backs the edit form for a report item: it fills defaults when the form opens, locks fields that
 * must not change once saved, and validates a save before it runs. Defaults come from the custom
 * parameters passed in by the list page. On save, beforeDoOperation checks the required fields and
 * the six-digit code, then calls checkExistsExpression and isUnique, and cancels on the first
 * failure. afterBindData stores the loaded name in the page cache. After a successful save,
 * afterDoOperation compares that stored name with the current one and calls updateAnalskpi to
 * rebuild the linked KPI formula text.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.STConverter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.util.FinancialKpiGetValueHelp;

/**
 * 填报项目编辑插件
 */
public class ManageRptitemEdit extends AbstractFormPlugin{

	/**
	 * Runs for a new record and takes its data source and use org from the caller's custom
	 * parameters.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {
		// 设置默认值
		FormShowParameter fsp = getView().getFormShowParameter();
		Map<String, Object> map = fsp.getCustomParams();
		// Without parameters the form keeps the model defaults and the full report-type combo
		// list.
		if(map != null && !map.isEmpty()){
			getModel().setValue("datasource", map.get("datasource"));
			getModel().setValue("useorg", map.get("org"));
			
			// Only the "addnew" flag restricts the report-type choices; a copy opened without it
			// keeps all options.
			if(map.containsKey("addnew")){//复制不处理合计行
				dealRptUnitCom();
			}
		}
	}
	
	/**
	 * A copied record is forced to data source 2 and gets the same two report-type choices as a
	 * new one.
	 */
	public void afterCopyData(EventObject e){
		getModel().setValue("datasource", Integer.valueOf(2));
		dealRptUnitCom();
	}
	
	@Override
	public void afterBindData(EventObject e) {
		// An id of 0 means an unsaved record, so code and report type stay editable only until the
		// first save.
		Long id = (Long)getModel().getValue("id");
		if(id.longValue() != 0L){
			//锁定
			getView().setEnable(Boolean.FALSE, new String[]{"number"});
			getView().setEnable(Boolean.FALSE, new String[]{"rptunit"});
		}
		
		String rptunit = (String)getModel().getValue("rptunit");
		if("gl_taxshow".equals(rptunit) || "gl_cashflowstat".equals(rptunit)){//纳税调整表 & 现金流量表不允许编辑合计行
			getView().setEnable(Boolean.FALSE, new String[]{"istotalrow"});
		}
		Long useOrgId = (Long)getModel().getValue("useorg_id");
		Long createOrgId = (Long)getModel().getValue("createorg_id");
		// masterid is read through toString so the comparison works whatever numeric type the
		// model returns for it.
		long masterid = Long.parseLong(getModel().getValue("masterid").toString());
		if (!id.equals(masterid) || !useOrgId.equals(createOrgId)) {//采用的数据不能编辑合计行
			getView().setEnable(Boolean.FALSE, new String[]{"istotalrow"});
		}
		OrmLocaleValue name = (OrmLocaleValue)getModel().getValue("name");
		if(name != null){
			// The name before any edit is kept so afterDoOperation can tell whether a save renamed
			// the item.
			getPageCache().put("oldname", name.getLocaleValue());
		} 
	}

	/**
	 * Replaces the report-type combo with exactly two options, balance sheet and income statement,
	 * keyed by their form ids.
	 */
	private void dealRptUnitCom() {
		//只允许添加 资产负债表和利润表 目前
		ComboEdit rptunit = this.getControl("rptunit");
		List<ComboItem> items = new ArrayList<>();
		ComboItem taxshow = new ComboItem();
		taxshow.setValue("gl_balancesheet");
		taxshow.setCaption(new LocaleString(ResManager.loadKDString("资产负债表", "ManageRptitemEdit_0", "fi-gl-formplugin", new Object[0])));
		items.add(taxshow);
		ComboItem cashflowstat = new ComboItem();
		cashflowstat.setValue("gl_showincome");
		cashflowstat.setCaption(new LocaleString(ResManager.loadKDString("利润表", "ManageRptitemEdit_1", "fi-gl-formplugin", new Object[0])));
		items.add(cashflowstat);
		
		rptunit.setComboItems(items);
	}

	/**
	 * 检查引用的编辑公式是否存在
	 */
	private boolean checkExistsExpression() {
		// Returns true when no check is needed: an unsaved record, no report type, or a type other
		// than the two handled here.
		Long id = (Long)this.getModel().getDataEntity().getPkValue();
		Boolean isTotalRow = (Boolean)getModel().getValue("istotalrow");
		String type = (String)getModel().getValue("rptunit");
		if (StringUtils.isEmpty(type) || id == null || id <= 0) {
			return true;
		}
		if ("gl_balancesheet".equals(type)) {
			QFilter filter = null;
			//资产类
			try(DataSet editSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "checkExistsExpression",
					"gl_balancesheetedit", "org, org.name orgname, accounttable, assetentryentity.assetrowid balrowid ,assetentryentity.asset entry,1 as type ", new QFilter[]{new QFilter("assetentryentity.asset", "=", id)}, null);
				//股东权益类
				DataSet editSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName() + "checkExistsExpression",
					"gl_balancesheetedit", "org, org.name orgname, accounttable, equityentryentity.equityrowid balrowid ,equityentryentity.equity entry ,2 as type", new QFilter[]{new QFilter("equityentryentity.equity", "=", id)}, null);){
				
				// The union holds one row per edit-sheet entry that references this item, with
				// type 1 for an asset entry and 2 for an equity entry.
				DataSet dataSet = editSet.union(editSet1);
				for (Row row : dataSet) {
					// Each matching entry becomes a filter on org, account table and row tag;
					// these filters are OR-ed together into one query.
					QFilter tmpFilter = new QFilter("org", "=", row.get("org")).and(new QFilter("accounttable", "=", row.get("accounttable")))
							.and(new QFilter("rowtag", "=", row.getString("balrowid")));

					String entryType = row.getString("type");
					// Example: item 42 used as an asset row "A10" in org 1, table 5 gives org=1
					// and accounttable=5 and rowtag="A10" and columnkey in ("1","2").
					if ("1".equals(entryType) && row.getLong("entry").equals(id)) {
						//资产项目只检查列1、2
						tmpFilter = tmpFilter.and(new QFilter("columnkey", "in", new String[] {"1", "2"}));
						filter = filter == null ? tmpFilter : filter.or(tmpFilter);
					} else if ("2".equals(entryType) && row.getLong("entry").equals(id)) {
						//股东权益项目只检查列3、4
						tmpFilter = tmpFilter.and(new QFilter("columnkey", "in", new String[] {"3", "4"}));
						filter = filter == null ? tmpFilter : filter.or(tmpFilter);
					}
				}
			}
			//没有编辑项目
			if (filter == null) {
				return true;
			}
			//编辑表查询到编辑公式
			try(DataSet expSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "checkExistsExpression",
					"gl_balancesheetexpression", "org, accounttable, balrowid, istotalrow, entryentity.rptitem rptitem, entryentity.project project", new QFilter[]{filter}, null);){
				
				// Fails on the first formula row whose total-row flag differs from the form's
				// current value, so changing that flag is blocked once a formula exists.
				while (expSet.hasNext()) {
					Row row = expSet.next();
					Long itemId = row.getLong("rptitem");
					Long projectId = row.getLong("project");
					//都为0无编辑行、报表项引用
					if(itemId.equals(0L) && projectId.equals(0L)){
						continue;
					}
					Boolean existTotalRow = row.getBoolean("istotalrow");
					//进行比较
					if (!existTotalRow.equals(isTotalRow)) {
						this.getView().showTipNotification(ResManager.loadKDString("报表引用编辑公式已存在，不允许修改合计行属性。", "ManageRptitemEdit_2", "fi-gl-formplugin", new Object[0]));
						return false;
					}
					
				}
			}
		} else if ("gl_showincome".equals(type)) {
			// The income statement follows the same two-step lookup, but its formulas have no
			// column split.
			QFilter filter = null;
			//利润表
			try (DataSet editSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "checkExistsExpression", "gl_incomeedit",
						"org, org.name orgname, accounttable, entryentity.rowid rowtag", new QFilter[] {new QFilter("entryentity.project", "=", id)}, null)) {
				for (Row row : editSet) {
					QFilter tmpFilter = new QFilter("org", "=", row.get("org")).and(new QFilter("accounttable", "=", row.get("accounttable")))
							.and(new QFilter("rowtag", "=", row.getString("rowtag")));
					filter = filter == null ? tmpFilter : filter.or(tmpFilter);
				}
			}
			//没有编辑项目
			if (filter == null) {
				return true;
			}
			//查询到编辑公式
			try (DataSet expSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "checkExistsExpression",
					"gl_incomeexpression", "org, accounttable, balrowid, istotalrow,  entryentity.rptitem rptitem, entryentity.project project",
					new QFilter[] {new QFilter("type", "=", "income"),filter}, null);) {
				while (expSet.hasNext()) {
					Row row = expSet.next();
					Long itemId = row.getLong("rptitem");
					Long projectId = row.getLong("project");
					//都为0无编辑行、报表项引用
					if(itemId.equals(0L) && projectId.equals(0L)){
						continue;
					}
					Boolean existTotalRow = row.getBoolean("istotalrow");
					//进行比较
					if (!existTotalRow.equals(isTotalRow)) {
						this.getView().showTipNotification(ResManager.loadKDString("报表引用编辑公式已存在，不允许修改合计行属性。", "ManageRptitemEdit_2", "fi-gl-formplugin", new Object[0]));
						return false;
					}
				}
			}
		}
		return true;
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{
		super.beforeDoOperation(args);
		if(args.getSource() instanceof FormOperate){
			FormOperate formOp = (FormOperate)args.getSource();  
			IDataModel model = this.getModel();
			String operateKey = formOp.getOperateKey();
			// The status is set to "C" for every form operation, before the operation key is
			// checked.
			model.setValue("status", "C");
			if("save".equals(operateKey)){
				String number = (String)model.getValue("number");
				// The multilingual name is compared through its string form.
				String name = model.getValue("name").toString();
				Long useorg = (Long)model.getValue("useorg_id");
				String datasource = (String)model.getValue("datasource");
				if(number  == null || StringUtils.isEmpty(number)){
					this.getView().showErrorNotification(ResManager.loadKDString("请输入编码。", "ManageRptitemEdit_3", "fi-gl-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				// The length is checked on the trimmed code; for example "12345" is rejected and "
				// 123456 " passes the length test.
				if(!(number.trim().length() == 6 && FinancialKpiGetValueHelp.isDigit(number))){
					this.getView().showErrorNotification(ResManager.loadKDString("编码须为6位数字。", "ManageRptitemEdit_4", "fi-gl-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				// The trimmed code is written back, so the stored number has no surrounding
				// spaces.
				model.setValue("number", number.trim());
				if(name == null || StringUtils.isEmpty(name)){
					this.getView().showErrorNotification(ResManager.loadKDString("请输入名称。", "ManageRptitemEdit_5", "fi-gl-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				if(useorg == 0L){ 
					this.getView().showErrorNotification(ResManager.loadKDString("请选择核算组织。", "ManageRptitemEdit_6", "fi-gl-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				if(datasource  == null || StringUtils.isEmpty(datasource)){
					this.getView().showErrorNotification(ResManager.loadKDString("请选择数据来源。", "ManageRptitemEdit_7", "fi-gl-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				//校验是否存在报表公式
				if (!this.checkExistsExpression()) {
					args.setCancel(true);
					return;
				}
				//校验是否重复
				if (isUnique()) {
					this.getView().showTipNotification(ResManager.loadKDString("编码已存在。", "ManageRptitemEdit_8", "fi-gl-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}else if("close".equals(operateKey)){
				this.getModel().setDataChanged(false);
			}
		} 
	}
	
	/**
	 * Returns true only when the code already exists among records visible to the create org and
	 * the record is still unsaved. For example, a new item with code "100001" that already exists
	 * cancels the save, while re-saving an existing item never does.
	 */
	private boolean isUnique() {
		String number = (String)this.getModel().getValue("number");
		Long createorg = (Long)this.getModel().getValue("createorg_id");
		Long id = (Long)this.getModel().getValue("id");
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("gl_manage_rptitem", createorg);
		return QueryServiceHelper.exists("gl_manage_rptitem", new QFilter[]{filter,new QFilter("number", "=", number)}) && id.longValue()==0L;
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// The page-cache name is compared with the saved one; when the cache is empty, for example
		// on a first save of a new item, updateAnalskpi makes no change.
		String name = afterDoOperationEventArgs.getOperateKey();
		if(name.equals("save")) {
			String newName = getModel().getValue("name") + "";
			String oldName = getPageCache().get("oldname");
			String number = getModel().getValue("number") + "";
			this.updateAnalskpi(newName, oldName, number);
		}
	}
	
	/**
	 * 同步更新关联公式表指标名称
	 */
	private void updateAnalskpi(String newName, String oldName, String number) {
		// A missing or unchanged name leaves the KPI records alone.
		if(StringUtils.isEmpty(oldName) || StringUtils.isEmpty(newName)) {
			return;
		}
		if(newName.equals(oldName)) {
			return;
		}
		List<QFilter> qFilters = new ArrayList<>();
		Long orgId = Long.parseLong(getModel().getValue("useorg_id") + "");
		// KPI records are found by a full-text match of the item code in their description,
		// limited to those created by the item's use org.
		qFilters.add(new QFilter("desp", "ftlike", number));
		qFilters.add(new QFilter("createorg", "=", orgId));
		DynamicObject[] dyns = BusinessDataServiceHelper.load("gl_business_analskpi", "id,desp,expression,muliexpression", qFilters.toArray(new QFilter[0]));
		for (DynamicObject dyn : dyns) {
			String desp = dyn.getString("desp");
			// Each expression is rebuilt from the description, so the new item name is taken up
			// without editing the text directly.
			String expression = FinancialKpiGetValueHelp.translateDesc(desp, orgId);
			dyn.set("expression", expression);
			LocaleString localeString=new LocaleString(expression);
			// The traditional Chinese value is converted from the simplified expression; the other
			// locales get the plain expression.
			localeString.setLocaleValue_zh_TW(STConverter.sc2tc(expression));
			dyn.set("muliexpression",localeString);
		}
		SaveServiceHelper.save(dyns);
	}
 
}
