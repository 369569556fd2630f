/*
 * Post-processes and drives the account balance report form. If the filter carries "enablev2" or
 * the ACCBAL_ENABLE_NEW_VERSION setting is on, row processing goes to AccBalProcessRowDataHelper
 * and the tree layout takes a shorter branch; otherwise rows are named, cleaned and re-keyed here.
 * Two page-cache keys are shared between calls. EXPORTEXCEL is set by beforeItemClick, read by
 * processRowData, and removed by beforeQuery (new-version path) or by the export progress
 * listener. DISTINCNAMEMAP is reset by setTreeReportList, then read and written back by
 * processRowData. Toolbar and hyperlink clicks open the assist-balance or subsidiary-ledger report
 * through builders that carry org, account, currency and unit ids.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.mvc.report.listener.ReportProgressListenerBase;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.report.accbalance.v2.AccBalProcessRowDataHelper;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * brief 科目余额表
 */
@SdkDeprecated
public class AccBalanceFormRpt extends GLRptTemplatePlugin implements ClickListener {

	/**
	 * Local-currency amount columns that process blanks on rows with no currencylocalid; each
	 * column is cleared only if the row type actually has that property.
	 */
	private static final String[] localAmountFields= {"yearbdebitlocal","yearbcreditlocal","begindebitlocal","begincreditlocal","debitlocal","creditlocal","yeardebitlocal","yearcreditlocal","enddebitlocal","endcreditlocal"};
	
	/**
	 * Checks the flags on getQueryParam() rather than on the passed parameter. Under the
	 * new-version path it drops the export flag. It always sets flexorgidfield to flexorgid in the
	 * custom params.
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		if(getQueryParam().getFilter().containProp("enablev2") || ReportConfiguration.ACCBAL_ENABLE_NEW_VERSION.getBoolean())
			getPageCache().remove(EXPORTEXCEL);
		queryParam.getCustomParam().put("flexorgidfield", "flexorgid");
	}
	
	private static final Log LOG = LogFactory.getLog(AccBalanceFormRpt.class);
	
	public static final String NUMBER_ID = "number_id";
	public static final String NUMBER = "number";
	public static final String ACCOUNT_NUMBER="accountnumber";
	public static final String ACCOUNT_NUMBER_ID="accountnumber_id";
	public static final String EXPORTEXCEL="exportexcel";
	public static final String DISTINCNAMEMAP="distincNameMap";
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if("showtreeorg".equals(e.getProperty().getName())) {
			Object value= e.getChangeSet()[0].getNewValue();
			if("1".equals(value)) {
				getView().setEnable(false, "showorg");
				getModel().setValue("showorg", true);
			}else {
				getView().setEnable(true, "showorg");
			}
		}
	}
	
	/**
	 * New-version path: the report is a tree only when showtreeorg is "1" and the filter has no
	 * disabletree prop, expanding on orgname; it returns without touching the cache. Old path:
	 * always a tree, expanding on orgname or on number, and DISTINCNAMEMAP is reset to an empty
	 * JSON map so processRowData starts fresh for this query.
	 */
	@Override
	public void setTreeReportList(TreeReportListEvent event) {
		super.setTreeReportList(event);
		String showOrgtype = getQueryParam().getFilter().getString("showtreeorg");
		if(getQueryParam().getFilter().containProp("enablev2") || ReportConfiguration.ACCBAL_ENABLE_NEW_VERSION.getBoolean()) {
			if( !getQueryParam().getFilter().containProp("disabletree")) {
				event.setTreeReportList(Objects.equals(showOrgtype, "1"));
				if(Objects.equals(showOrgtype, "1"))
				    event.setTreeExpandColId("orgname");
			}
			return;
		}
		event.setTreeReportList(true);
		if (Objects.equals(showOrgtype, "1")) {
			event.setTreeExpandColId("orgname");
		} else {
			event.setTreeExpandColId("number");
		}
		getPageCache().put(DISTINCNAMEMAP, SerializationUtils.toJsonString(new HashMap<String,String>()));

	}

	@Override
	protected BasedataEdit getOrgEdit() {
		return (BasedataEdit) getControl("orgs");
	}
	/**
	 * Each entry of the multi-value "orgs" field stores the org id under fbasedataid_id.
	 */
	@Override
	protected List<Long> getOrgValue() {
		DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");
		return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
	}
	/**
	 * Null or 0 clears the field; any other id becomes a one-element array.
	 */
	@Override
	protected void setDefaultOrg(Long orgId) {
		if (orgId == null || orgId == 0) {
			getModel().setValue("orgs", null);
		} else {
			getModel().setValue("orgs", new Long[] {orgId});
		}
	}
	/**
	 * Returns an empty list when the orgs item or its value is missing, keeping the filter's order
	 * otherwise.
	 */
	@Override
	protected List<Long> getFilterOrg(FilterInfo filterInfo) {
		List<Long> result = new ArrayList<>();

		FilterItemInfo itemInfo = filterInfo.getFilterItem("orgs");
		if (itemInfo != null) {
			List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
			if (value != null) {
				for (DynamicObject dyn : value) {
					result.add(dyn.getLong("id"));
				}
			}
		}
		return result;
	}


	/**
	 * The old path runs in a fixed order: collect account ids, load their names in one query, run
	 * process on each row (directly or through processData), save the name map, then copy account
	 * objects into the number column.
	 */
	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData,ReportQueryParam queryParam) {
		if(queryParam.getFilter().containProp("enablev2") || ReportConfiguration.ACCBAL_ENABLE_NEW_VERSION.getBoolean()) {
			AccBalProcessRowDataHelper.processRowData(rowData,getView(),queryParam);
			return;
		}
		Long defaultOrg=getParentOrg();
		String accountNameField=GLUtil.getAcctNameBySysParam(  defaultOrg );
		boolean isShowPrice = super.isShowPrice();
		// org_id is copied from the orgid object because itemClick and the hyperlink handler read
		// org_id, treating 0 as "no org on this row".
		Set<Long> accountIdSet=new HashSet<> (rowData.size());
		for (DynamicObject obj : rowData) {
			DynamicObject acct = obj.getDynamicObject(ACCOUNT_NUMBER);
			if(acct!=null)
				accountIdSet.add(acct.getLong("id"));
			DynamicObject orgDyn = obj.getDynamicObject("orgid");
			if (Objects.nonNull(orgDyn)) {
				obj.set("org_id", orgDyn.getLong("id"));
			}
		}
		Map<Long, String> idAndNames=getAccountNames(accountIdSet,accountNameField);

		boolean baseCurrency = isBaseCurrency(queryParam.getFilter());
		// The map saved by setTreeReportList or by the previous page is carried across pages
		// through processData and written back below.
		Map<String,String> accMap=(Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get(DISTINCNAMEMAP), Map.class);
		// Added only while exporting and only once, since a later page finds the item already
		// present.
		if(Objects.nonNull(getPageCache().get(EXPORTEXCEL)) && Objects.isNull(queryParam.getFilter().getFilterItem("excluedOrg")))
			queryParam.getFilter().addFilterItem("excluedOrg", false);
		// With the fill-account/org/currency parameter on, every row is processed as is; otherwise
		// processData receives process as a per-row callback and returns the updated name map.
		if(BillParamService.isBalReportFillAcctOrgCur())
		    rowData.stream().forEach(item->process(baseCurrency,isShowPrice,item,idAndNames));
		else
		   accMap=processData(accMap, rowData, queryParam,item->process(baseCurrency,isShowPrice,item,idAndNames));

		String showOrgtype = queryParam.getFilter().getString("showtreeorg");
		getPageCache().put(DISTINCNAMEMAP, SerializationUtils.toJsonString(accMap));
		// Export only: the account object goes into number with its localized name, and in
		// org-tree mode forgname is copied into orgname.
		if(Objects.nonNull(getPageCache().get(EXPORTEXCEL))) {
			 for(DynamicObject row :rowData) {
				DynamicObject acct=row.getDynamicObject(ACCOUNT_NUMBER);
				if(Objects.nonNull(acct)) {
					row.set(NUMBER, acct);
					row.set("name", acct.getLocaleString(accountNameField));
				}
				if(Objects.equals(showOrgtype, "1")) {
					row.set("orgname", row.getString("forgname"));
				}
			 }
		}
		// The same account copy also runs outside export whenever the org tree is shown or the
		// fill parameter is on.
		if (Objects.equals(showOrgtype, "1")||BillParamService.isBalReportFillAcctOrgCur()) {
			for (DynamicObject row : rowData) {
				DynamicObject acct = row.getDynamicObject(ACCOUNT_NUMBER);
				if (Objects.nonNull(acct)) {
					row.set(NUMBER, acct);
					row.set("name", acct.getLocaleString(accountNameField));
				}
			}
		}
	}
	/**
	 * Aliases the configured name field as "name"; e.g. a field "fullname" selects "id,fullname
	 * name". Ids not found are absent from the map, so process keeps the row's existing name.
	 */
	private Map<Long, String> getAccountNames(Set<Long> accountIdSet,String accountNameField) {
		Map<Long, String> idAndNameMap=new HashMap<>();
		DynamicObjectCollection coll = QueryServiceHelper.query("bd_accountview", "id,"+accountNameField+" name",
				new QFilter("id", "in", accountIdSet).toArray());
		for (DynamicObject obj : coll) {
			idAndNameMap.put(obj.getLong("id"), obj.getString("name"));
		}
		return idAndNameMap;
	}
	/**
	 * Reads the number column, not accountnumber. Rows with an account get the looked-up name when
	 * one exists. Rows without an account keep their name only if it equals the localized total
	 * label (key AccBalanceFormRpt_0); every other name is set to null.
	 */
	private void process(boolean baseCurrency,boolean isShowPrice,DynamicObject obj,Map<Long, String> idAndNames) {
		DynamicObject acct = obj.getDynamicObject(NUMBER);
		if (acct != null) {
			Long id=acct.getLong("id");
			String name=idAndNames.get(id);
			if (name!=null) {
				obj.set("name", name);
			}
		} else {
			String name = obj.getString("name");
			if (!name.equals(ResManager.loadKDString("合计", "AccBalanceFormRpt_0", "fi-gl-formplugin", new Object[0]))) {
				obj.set("name", null);
			}
		}
		//无核算组织币别,处理原币金额行数据
     	if(obj.get("currencylocalid")==null){
     		DynamicObjectType objectType = obj.getDynamicObjectType();
			for (String field : localAmountFields) {
				if (Objects.nonNull(objectType.getProperty(field))) {
					obj.set(field, null);
				}
			}
		}
		// The "#"-suffixed list is handed to the inherited setPrice together with baseCurrency;
		// how the suffix is expanded is left to setPrice.
		if (isShowPrice) {
			String field = "yearbdebit#,yearbcredit#,begindebit#,begincredit#,debit#,credit#,enddebit#,endcredit#,yeardebit#,yearcredit#";
			setPrice(baseCurrency, obj, field);
		}
	}

	 /**
	  * Applies the multi-currency rewrite first, when the page cache holds enableMulCur "true". In
	  * single-org mode it stops there. Otherwise it prefixes the accounting org's name, which
	  * stays empty when the parent org is null or 0.
	  */
	 @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        String formatedFilterString = evt.getFormatedFilterString();
        FilterInfo filter = evt.getFilter();

        if (Objects.equals(getPageCache().get("enableMulCur"), "true")) {
            formatedFilterString = GlFormUtil.getMulCurFormatedFilterString(filter.getString("mulcur"), formatedFilterString);
            evt.setFormatedFilterString(formatedFilterString);
        }
        // 如果是单组织核算则不显示核算组织
        boolean isSingleOrgManageMode = SingleOrgContextHelper.isSingleOrgManageMode();
        if (isSingleOrgManageMode) {
            return;
        }
        Long parentOrg = getParentOrg();
        String name = "";
        if (parentOrg != null && parentOrg != 0) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(parentOrg, "bos_org", "name");
            name = org.getString("name");
        }
        String result = String.format(ResManager.loadKDString("核算组织：%1$s; %2$s", "AccBalanceFormRpt_1", "fi-gl-formplugin",
                new Object[0]), name, formatedFilterString);
        evt.setFormatedFilterString(result);
	}

	/**
	 * navassistbal uses only the first selected row and needs an account on it. With no filter
	 * orgs it returns without a message. In org-tree mode it rejects rows whose org and book type
	 * give no account book or one that is not a business unit. The row's org_id is used when
	 * nonzero, otherwise all filter orgs. The measure unit is passed only when showqty is on.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "navassistbal":
			ReportList control = (ReportList) this.getControl("reportlistap");
			int[] selectRows = control.getEntryState().getSelectedRows();
			if (selectRows.length == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选中一行联查核算维度余额表。", "AccBalanceFormRpt_2", "fi-gl-formplugin",new Object[]{}));
				return;
			}
			IReportListModel reportModel = control.getReportModel();
			DynamicObject rowData = reportModel.getRowData(selectRows[0]);

			DynamicObject account = rowData.getDynamicObject("accountnumber");
			if (account == null) {
				getView().showTipNotification(ResManager.loadKDString("请选中明细行。", "AccBalanceFormRpt_3", "fi-gl-formplugin",new Object[]{}));
				return;
			}

			ReportQueryParam queryParam = getQueryParam();
			DynamicObjectCollection orgs = queryParam.getFilter().getDynamicObjectCollection("orgs");
			if (orgs.isEmpty()) {
				return;
			}
			String showOrgtype=queryParam.getFilter().getString("showtreeorg");
			if(Objects.equals(showOrgtype, "1")) {
				DynamicObject org = rowData.getDynamicObject("orgid");
				DynamicObject bookType = (DynamicObject) this.getModel().getValue("booktype");
				AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys((Long) org.getPkValue(),
						(Long) bookType.getPkValue());
				if (null == accountBook || !accountBook.isIsbizunit()) {
					getView().showTipNotification(ResManager.loadKDString("虚体组织不支持联查核算维度余额表。", "AccBalanceFormRpt_6", "fi-gl-formplugin",new Object[]{}));
					return;
				}
			}
			List<Long> orgIds = new ArrayList<>(16);
			Long orgId = rowData.getLong("org_id");
			if (Objects.nonNull(orgId) && !Objects.equals(orgId, 0L)) {
				orgIds.add(orgId);
			} else {
				orgs.stream().forEach(x -> orgIds.add((Long) x.getPkValue()));
			}
			Long curId = rowData.getLong("curfor_id");
			Long measureunit = null;
			if (queryParam.getFilter().getBoolean("showqty")) {
				measureunit = rowData.getLong("measureunit_id");
			}
			Long assgrpId = rowData.getLong("assgrp_id");

			new NavToAssRpt.Builder(queryParam, getView()).navKey("gl_rpt_assistbalance").rowData(rowData).currencyId(curId)
					.measureunitId(measureunit).orgIds(orgIds).accountId(account.getLong("id")).assgrpId(assgrpId).build().apply();
			break;
		// Both export items go through the inherited unlimitedSyncexportall; true selects the
		// assist-detail variant.
		case "syncexportall":
			unlimitedSyncexportall(false);
			break;
		case "exportassistdetail":
			unlimitedSyncexportall(true);
			break;
		default:
			break;
		}
	}
	/**
	 * Raises the export flag before the export query runs, so processRowData takes its export
	 * branches until the progress listener clears the flag.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case EXPORTEXCEL:
			getPageCache().put(EXPORTEXCEL, "true");
			break;
		default:
			break;
		}
	}
	/**
	 * Besides toolbar listeners, registers a hyperlink handler keyed on the clicked column. It
	 * uses the grid's current row index rather than the selection, and it also wires the export
	 * progress bar.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
		ReportList rlist = (ReportList)getControl("reportlistap");
		rlist.addHyperClickListener(event->{
			String name = event.getFieldName();
			int rowIndex = getModel().getEntryCurrentRowIndex("reportlistap");
			IReportListModel reportModel = rlist.getReportModel();
			DynamicObject rowData = reportModel.getRowData(rowIndex);
			ReportQueryParam queryParam=getQueryParam();
			// Every column whose name starts with assgrp is routed to the same branch.
			if (name.startsWith("assgrp")) {
				name = "assgrp";
			}
			FilterInfo filter = queryParam.getFilter();
			switch (name) {
			// Account number link: subsidiary ledger for this account across all filter orgs and
			// the filter's org view.
			case NUMBER:
				Long accId = rowData.getLong(ACCOUNT_NUMBER_ID);
				List<Long> orgs = filter.getDynamicObjectCollection("orgs").stream()
				 .map(orgDyo -> orgDyo.getLong("id")).collect(Collectors.toList());
				Long orgViewId = filter.getLong("orgview");
				new NavToSubLedgerRpt.SLBuilder(queryParam,getView()).orgIds(orgs).accountId(accId)
                .orgView(orgViewId).build().apply();
				break;
			// Assist dimension link: an org_id of 0 falls back to the first filter org, and an
			// empty org list aborts.
			case "assgrp":
				Long assgrpId = rowData.getLong("assgrp_id");
				accId = rowData.getLong(ACCOUNT_NUMBER_ID);
 				Long orgId = rowData.getLong("org_id");
				if (orgId == 0) {
					DynamicObjectCollection orgs0 = queryParam.getFilter().getDynamicObjectCollection("orgs");
					if (orgs0.size() == 0)
						return;
					orgId = orgs0.get(0).getLong("id");
				}
				boolean showOrg = queryParam.getFilter().getBoolean("showorg");
				// With showorg on, the account is replaced by one of its leaf assist accounts
				// valid on the end period's end date (the first one the set yields). It is kept
				// when the lookup map is empty.
				if (showOrg) {
					Date endDate = queryParam.getFilter().getDynamicObject("endperiod").getDate("enddate");
					List<QFilter> accountFilterList = new ArrayList<>(8);
					accountFilterList.add(new QFilter("startdate", "<=", endDate));
					accountFilterList.add(new QFilter("enddate", ">=", endDate));
					accountFilterList.add(new QFilter("isassist", "=", "1"));
					Map<Long, Set<Long>> leafAcctIdMap = AccountUtils.getLeafAcctIdById(orgId,
							filter.getLong("accounttable"), Collections.singleton(accId), accountFilterList);
					if (!CollectionUtils.isEmpty(leafAcctIdMap))
						accId = leafAcctIdMap.get(accId).iterator().next();
				}
				Long curId = rowData.getLong("curfor_id");
				Long measureunit = null;
				if (queryParam.getFilter().getBoolean("showqty")) {
					measureunit = rowData.getLong("measureunit_id");
				}
				new NavToAssRpt.Builder(queryParam, getView()).rowData(rowData).accountId(accId).currencyId(curId).orgId(orgId)
				.measureunitId(measureunit).assgrpId(assgrpId).navKey("gl_rpt_subsidiaryledger").build().apply();
				break;
				// Org link: subsidiary ledger limited to the row's own org and currency.
				case "orgid":
                case "orgname":
					orgId = rowData.getLong("org_id");
					accId = rowData.getLong(ACCOUNT_NUMBER_ID);
					curId = rowData.getLong("curfor_id");
					orgViewId = filter.getLong("orgview");
					new NavToSubLedgerRpt.SLBuilder(queryParam,getView()).accountId(accId).orgId(orgId).orgView(orgViewId)
					.currencyId(curId).build().apply();
					break;
				// Currency link: uses the first filter org, not the row's org, and aborts when no
				// orgs are selected.
				case "currencyid":
					accId = rowData.getLong(ACCOUNT_NUMBER_ID);
					DynamicObjectCollection orgs0 = queryParam.getFilter().getDynamicObjectCollection("orgs");
					if (orgs0.size() == 0)
						return;
					long orgId0 = orgs0.get(0).getLong("id");
					curId = rowData.getLong("curfor_id");
					new NavToSubLedgerRpt.SLBuilder(queryParam, getView()).orgId(orgId0).accountId(accId).currencyId(curId)
					.build().apply();
					break;
				default:
					break;
			}

	    });
		ProgressBar exportBar = (ProgressBar)getControl("progressbarap");
		exportBar.addProgressListener(new ExportProgressListener((ReportView)getView()));
	}
	/**
	 * Clears the export flag once an export is in progress and reaches 100, so later queries skip
	 * processRowData's export-only steps.
	 */
	private static class ExportProgressListener extends ReportProgressListenerBase   implements ProgresssListener{
		public ExportProgressListener(ReportView view) {
			this.view=view;
		}
		
		@Override
		public void onProgress(ProgressEvent progressEvent) {
			if(isExportProgressing() && progressEvent.getProgress()>=100) {
				view.getPageCache().remove(EXPORTEXCEL);
		   }
		}

		
	}

	
	
}
