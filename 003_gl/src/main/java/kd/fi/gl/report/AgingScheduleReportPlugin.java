/*
 * Drives the filter form and result grid of an aging schedule report. An editable entry of overdue
 * and undue day thresholds is kept in step with read-only range labels, and these are turned into
 * integer bounds for the query. Returned rows are post-processed: currency name, account column,
 * and current versions of assistant base data. A hyperlink click opens a detail report with a
 * rebuilt filter, leaf account ids and the clicked column's day ranges. Export-all switches the
 * QUERY_TYPE filter item to 1, and the close callback resets it to 0 and writes it back to the
 * report cache.
 */
package kd.fi.gl.report;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.TreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportTree;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Binds the report template to the multi-select "orgs" field through the org overrides near the
 * end. It keeps the aging bucket entry consistent through the create, change, delete and
 * scheme-load handlers.
 */
@SdkDeprecated
public class AgingScheduleReportPlugin extends GLRptTemplatePlugin {

	/**
	 * Used only by checkSelectAccount to query which selected accounts exist in the chart at the
	 * end period.
	 */
	private IAccountQueryService accountService = BDGLServiceFactory.getService(IAccountQueryService.class);

	/**
	 * Filter item telling the query side which mode to use: beforeQuery and closedCallBack set 0,
	 * and exportAllToExcel sets 1.
	 */
	private static final String QUERY_TYPE = "QUERY_TYPE";

	/**
	 * Each row of this entry is one aging bucket. It pairs a day threshold (overdueday or
	 * undueday) with a label (overdueage or undueage) that the plugin generates and locks.
	 */
	private static final String AGINGENTITY = "agingentity";
	private static final String OVERDUE_AGE = "overdueage";
	private static final String OVERDUE_DAY = "overdueday";
	private static final String UNDUE_AGE = "undueage";
	private static final String UNDUE_DAY = "undueday";
	private static final String BOOKEDDATE = "bookeddate";
	private static final String EXPIREDATE = "expiredate";
	private static final String SHOWBYEXPIREDATE = "showbyexpiredate";
	private static final String SHOWBYAMOUNT = "showbyamount";

	/**
	 * Report column keys; addCustomParams matches the clicked field name against these and their
	 * local-currency variants to decide which day ranges to pass on.
	 */
	private static final String COLKEY_BALTOTAL = "baltotal";
	private static final String COLKEY_UNDUETOTAL = "unduetotal";
	private static final String COLKEY_OVERDUETOTAL = "overduetotal";
	private static final String COLKEY_UNDUE = "undue";
	private static final String COLKEY_OVERDUE = "overdue";
	private static final String COLKEY_CUR = "currencyid";

	/**
	 * Re-entry gate for propertyChanged. rollbackValue clears it while writing an old value back,
	 * so restoring a rejected day does not run updateAgingDay again.
	 */
	private boolean isPropertyChanged = true;

	private static final String ACCOUNT_NUM = "accountnum";

	private static final String ACCOUNT_NAME = "accountname";

	protected static final String REPORT_LIST_AP = "reportlistap";

	private static final String BTN_EXPORT_ALL = "exportAllAccountExcel";

	/**
	 * Filter item and custom parameter that carry the clicked row's org to the detail report when
	 * results are shown by org.
	 */
	private static final String AGINGDETAILORG = "agingdetailorg";

	/**
	 * Label patterns used when a deleted row forces the neighbouring label to be rebuilt; for
	 * example RANGE1 with 30 gives "1 - 30" and RANGE2 with 29 gives "0 - -29". Overdue labels use
	 * positive bounds and undue labels use negative ones.
	 */
	private static final String RANGE1 = "1 - %s";
	private static final String RANGE2 = "0 - -%s";
	private static final String RANGE3 = "0 - ";
	private static final String RANGE4 = "%s - ";
	private static final String RANGE5 = "%s - %s";
	private static final String RANGE6 = "-%s - ";
	private static final String RANGE7 = "-%s - -%s";

	/**
	 * Written to only when DebugTrace.enable() is true.
	 */
	private static final Log logger = LogFactory.getLog(AgingScheduleReportPlugin.class);

	/**
	 * Stores every bucket row in the filter's other-entry map under the entry key, so that a saved
	 * scheme carries the bucket definitions; loadOtherEntryFilter reads the same key back.
	 */
	@Override
	public void setOtherEntryFilter(FilterInfo filterInfo) {
		super.setOtherEntryFilter(filterInfo);
		Map<String, List<Object>> otherEntryFilter = new HashMap<>();

		DynamicObjectCollection agingEntity = getModel().getEntryEntity(AGINGENTITY);
		List<Object> saveEntrys = new ArrayList<>();
		for (DynamicObject entry : agingEntity) {
			saveEntrys.add(entry);
		}
		otherEntryFilter.put(AGINGENTITY, saveEntrys);
		filterInfo.setOtherEntryFilter(otherEntryFilter);
	}

	/**
	 * Restores bucket rows from a scheme. When the scheme holds no rows, the current entry is left
	 * untouched rather than emptied.
	 */
	@Override
	public void loadOtherEntryFilter(DynamicObject scheme) {
		super.loadOtherEntryFilter(scheme);
		DynamicObjectCollection agingEntity = scheme.getDynamicObjectCollection(AGINGENTITY);
		if (agingEntity.size() > 0) {
			IDataModel model = getModel();
			// The old rows are cleared and exactly as many rows are created as the scheme holds,
			// so the counter i lines up with the scheme rows. The writes are wrapped in
			// beginInit/endInit, and updateView then refreshes the grid.
			model.beginInit();
			model.deleteEntryData(AGINGENTITY);
			model.batchCreateNewEntryRow(AGINGENTITY, agingEntity.size());
			int i = 0;
			for (DynamicObject entry : agingEntity) {
				model.setValue(UNDUE_AGE, entry.get(UNDUE_AGE), i);
				model.setValue(UNDUE_DAY, entry.get(UNDUE_DAY), i);
				model.setValue(OVERDUE_AGE, entry.get(OVERDUE_AGE), i);
				model.setValue(OVERDUE_DAY, entry.get(OVERDUE_DAY), i);
				i++;
			}
			model.endInit();
			getView().updateView(AGINGENTITY);
		}
	}

	/**
	 * Detail rows (rowtype "1") get their currency name, and subtotal rows (rowtype "2") get the
	 * localized subtotal label; other row types keep their currency name. When personal flex is
	 * enabled, assistant base data on each row is then swapped for the version valid at the booked
	 * date.
	 */
	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);

		// Loaded once before the loop. It is null when nothing is selected in the tree, and it is
		// only the fallback for rows that carry no accountid.
		DynamicObject account = getSelectAccount();

		for (DynamicObject row : rowData) {
			String rowType = row.getString("rowtype");
			if (rowType.equals("1")) {
				String curField = COLKEY_CUR;
				String curStr = queryParam.getFilter().getString("currency");
				// When the filter asks for base currency, the name comes from the row's local
				// currency instead of the transaction currency.
				if ("basecurrency".equals(curStr)) {
					curField = "currencylocal";
				}
				DynamicObject currency = row.getDynamicObject(curField);
				row.set("currencyname", currency.getString("name"));
			} else if (rowType.equals("2")) {
				row.set("currencyname", ResManager.loadKDString("小计", "AgingScheduleReportPlugin_1", "fi-gl-formplugin"));
			}

			// The account number column receives the account object itself, taken from the row or
			// else from the tree selection; with neither, the column stays as it was.
			Object accountId = row.get("accountid");
			if (null != accountId) {
				row.set(ACCOUNT_NUM, accountId);
			} else {
				if (account != null) {
					row.set(ACCOUNT_NUM, account);
				}
			}
		}
		// The swap runs in three passes. The first groups each row's assistant object by org, then
		// entity type name, then masterid. The second queries the current versions in one batch
		// per org and type, and overwrites id and name on the grouped objects. The third points
		// each row back at the grouped object.
		if (BillParamService.flexPersonalEnable()) {
			List<FilterItemInfo> flexFilterItems = queryParam.getFilter().getFlexFilterItems();
			List<String> flexFields = flexFilterItems.stream().map(FilterItemInfo::getPropName)
					.collect(Collectors.toList());

			List<String> assistBaseCols = new ArrayList<>(10);
			for (String flexField : flexFields) {
				if (FlexUtils.isBaseDataAndMasteridProperty(flexField)) { // 过滤出辅助资料属性名
					assistBaseCols.add(flexField);
				}
			}
			// 组织->辅助基础资料类型标识->原始masterid->新Id
			Map<Long, Map<String, Map<Long, DynamicObject>>> assistMasterIdToId = new HashMap<>(10);
			// 是否按组织显示
			boolean isShowOrg = queryParam.getFilter().getBoolean("showorg");
			// Without show-by-org, every row is grouped under the parent org. With it, rows
			// lacking an org object are skipped here and in the write-back pass.
			Long defaultOrg = getParentOrg();
			long orgid = 0;
			for (DynamicObject dyn : rowData) {
				if (isShowOrg) {
					DynamicObject orgObj = dyn.getDynamicObject("orgname");
					if (orgObj == null) {
						continue;
					}
					orgid = orgObj.getLong("id");
				} else {
					orgid = defaultOrg;
				}

				for (String assistBaseCol : assistBaseCols) {
					if (!dyn.containsProperty(assistBaseCol)) { // 未包含分类视图显示，不处理
						continue;
					}
					DynamicObject assistObj = dyn.getDynamicObject(assistBaseCol);
					if (assistObj == null) {
						continue;
					}
					// Rows sharing a masterid within the same org and type collapse to one map
					// entry, and the last row's object is kept. After the write-back, all such
					// rows reference that single updated object.
					long masterid = assistObj.getLong("masterid");
					String assistTypeName = assistObj.getDynamicObjectType().getName();
					assistMasterIdToId.computeIfAbsent(orgid, k -> new HashMap<>())
							.computeIfAbsent(assistTypeName, k -> new HashMap<>(10)).put(masterid, assistObj);
				}

			}
			// The booked date is the date at which base data versions are looked up.
			Date enddate = (Date) getModel().getValue(BOOKEDDATE);
			// 批量查询获取原始值
			for (Map.Entry<Long, Map<String, Map<Long, DynamicObject>>> assistDataEntry : assistMasterIdToId
					.entrySet()) {
				orgid = assistDataEntry.getKey();
				Map<String, Map<Long, DynamicObject>> assistNumberValues = assistDataEntry.getValue();
				for (Map.Entry<String, Map<Long, DynamicObject>> assistNumberValuesEntry : assistNumberValues
						.entrySet()) {
					String assistTypeName = assistNumberValuesEntry.getKey();
					if (StringUtils.isEmpty(assistTypeName)) {
						continue;
					}
					// The defaults select "number,name" and write "name". beforeQuery caches
					// "nameProperty,numberProperty" for the type, and it is used when present: a
					// cached "name,number" selects both fields and writes name, while a cached
					// "name,name" selects that field once.
					String nameField = "name", nameNumberField = "number,name";
					String nameFieldCache = getPageCache().get(assistTypeName);
					if (StringUtils.isNotEmpty(nameFieldCache)) {
						nameNumberField = nameFieldCache;
						String[] fieldArr = nameFieldCache.split(",");
						nameField = fieldArr[0];

						if (Objects.equals(fieldArr[0], fieldArr[1])) {
							nameNumberField = fieldArr[0];
						}
					}
					Map<Long, DynamicObject> masterIdToId = assistNumberValuesEntry.getValue();
					// 按masterid查询当前版本的基础资料
					Set<Long> masterids = masterIdToId.keySet();
					QFilter qFilter = new QFilter("masterid", "in", masterids);
					if (DebugTrace.enable()) {
						logger.info("AgingScheduleReportPlugin_masterid:" + new ArrayList<>(masterids).toString());
					}
					// Fetches, for this org and type, the versions valid at the booked date whose
					// masterid is among the collected ones.
					DynamicObjectCollection assistObjs = BaseDataServiceHelper.queryBaseDataByDate(assistTypeName, orgid,
							qFilter, "id,masterid," + nameNumberField, enddate);

					for (DynamicObject assistObj : assistObjs) {
						// The grouped object is updated in place, and its name is wrapped in a
						// LocaleString. A masterid with no returned version keeps its original id
						// and name.
						DynamicObject dynamicObject = masterIdToId.get(assistObj.getLong("masterid"));
						dynamicObject.set("id", assistObj.getLong("id"));
						dynamicObject.set(nameField, new LocaleString(assistObj.getString(nameField)));
					}
				}
			}

			if (DebugTrace.enable()) {
				logger.info("AgingScheduleReportPlugin_assistMasterIdToId:",
						DebugTraceHelper.toString(assistMasterIdToId));
			}
			// This pass resolves the org the same way as the first pass, so the lookup keys match.
			for (DynamicObject dyn : rowData) { // 循环列表将masterid 对应到当前record中id
				if (isShowOrg) {
					DynamicObject orgObj = dyn.getDynamicObject("orgname");
					if (orgObj == null) {
						continue;
					}
					orgid = orgObj.getLong("id");
				} else {
					orgid = defaultOrg;
				}
				// 按类型得到值
				Map<String, Map<Long, DynamicObject>> assistNumberValues = assistMasterIdToId.get(orgid);

				for (String assistBaseCol : assistBaseCols) {
					if (!dyn.containsProperty(assistBaseCol)) { // 未包含分类视图显示，不处理
						continue;
					}
					DynamicObject assistObj = dyn.getDynamicObject(assistBaseCol);
					if (assistObj == null) {
						continue;
					}
					String assistTypeName = assistObj.getDynamicObjectType().getName();
					// Types that collected no entries in the first pass are skipped. Within a
					// collected type, every row's masterid has an entry, because the first pass
					// added it.
					if (!assistNumberValues.containsKey(assistTypeName)) {
						continue;
					}
					// 将masterid对应的码值设置进去
					Map<Long, DynamicObject> masterIdToId = assistNumberValues.get(assistTypeName);

					DynamicObject id = masterIdToId.get(assistObj.getLong("masterid"));
					// Both the reference property and its companion "_id" property are set, so the
					// displayed value and the stored id agree.
					dyn.set(assistBaseCol, id);
					dyn.set(assistBaseCol + "_id", id.getLong("id"));
				}
			}
		}
	}

	private List<Tuple2<String, String>> getAssistCols(List<FilterItemInfo> flexFilterItems) {

		return null;
	}

	/**
	 * Account number and name columns are shown only while an Excel export is running; in the
	 * interactive grid they stay hidden. The name column displays the property chosen by the
	 * system parameter for the parent org.
	 */
	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		super.afterCreateColumn(event);
		boolean isHideAccount = !isExportExcel();
		List<AbstractReportColumn> columns = event.getColumns();
		Long orgId = getParentOrg();
		String accountNameField = GLUtil.getAcctNameBySysParam(orgId);
		for (AbstractReportColumn column : columns) {
			if (column instanceof ReportColumn) {
				ReportColumn col = (ReportColumn) column;
				String key = col.getFieldKey();
				if (ACCOUNT_NUM.equals(key) || ACCOUNT_NAME.equals(key)) {
					col.setHide(isHideAccount);
				}
				if (ACCOUNT_NAME.equals(key)) {
					col.setDisplayProp(accountNameField);
				}
			}
		}

	}

	/**
	 * Detects an export by walking the current thread's stack for a method named exportExcel or
	 * exportAllAccountExcel. Renaming either of those methods silently changes which columns
	 * appear.
	 */
	private boolean isExportExcel() {
		boolean isExportExcel = false;
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (StackTraceElement element : stackTrace) {
			String methodName = element.getMethodName();
			if (methodName.equals("exportExcel") || methodName.equals("exportAllAccountExcel")) {
				isExportExcel = true;
				break;
			}
		}
		return isExportExcel;

	}

	/**
	 * Reads the first selected tree node id, parses it as a Long and loads that account from the
	 * bd_accountview cache. A missing tree, no selection, or any failure in parsing or loading
	 * yields null.
	 */
	private DynamicObject getSelectAccount() {
		DynamicObject account = null;
		TreeView reportTree = getView().getControl("reporttreeap");
		if (reportTree != null) {
			List<String> ids = reportTree.getTreeState().getSelectedNodeId();
			if (!ids.isEmpty()) {
				try {
					Long accountId = Long.valueOf(ids.get(0));
					account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
				} catch (Exception e) {

				}
			}
		}
		return account;
	}

	/**
	 * Seeds four buckets. Overdue days 30, 60 and 90 give the labels "1 - 30", "31 - 60" and "61 -
	 * 90", plus an open fourth row "91 - …" from the localized "not set" pattern. Undue labels run
	 * "0 - -29", "-30 - -59", "-60 - -89" and "-90 - …", so each undue upper bound is the day
	 * minus one. The fourth row has no day value.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = getModel();
		model.beginInit();
		model.deleteEntryData(AGINGENTITY);
		model.batchCreateNewEntryRow(AGINGENTITY, 4);
		model.setValue(OVERDUE_DAY, 30, 0);
		model.setValue(OVERDUE_DAY, 60, 1);
		model.setValue(OVERDUE_DAY, 90, 2);
		model.setValue(OVERDUE_AGE, "1 - 30", 0);
		model.setValue(OVERDUE_AGE, "31 - 60", 1);
		model.setValue(OVERDUE_AGE, "61 - 90", 2);
		model.setValue(OVERDUE_AGE, ResManager.loadKDString("%s不设置", "AgingScheduleReportPlugin_2", "fi-gl-formplugin","91 - "), 3);

		model.setValue(UNDUE_DAY, 30, 0);
		model.setValue(UNDUE_DAY, 60, 1);
		model.setValue(UNDUE_DAY, 90, 2);
		model.setValue(UNDUE_AGE, "0 - -29", 0);
		model.setValue(UNDUE_AGE, "-30 - -59", 1);
		model.setValue(UNDUE_AGE, "-60 - -89", 2);
		model.setValue(UNDUE_AGE, ResManager.loadKDString("%s不设置", "AgingScheduleReportPlugin_2", "fi-gl-formplugin","-90 - "), 3);
		// Labels are locked before init ends; default dates are then derived through
		// orgChangeEvent.
		setAgingEntityEnable();
		model.endInit();
		orgChangeEvent();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
		ReportList control = getControl(REPORT_LIST_AP);
		control.addHyperClickListener(evt -> showDetailRpt(evt));

		BasedataEdit account = getControl("account");
		// The account picker is limited to leaf accounts with accheck "1" and to accounts that
		// pass the end-init filter for the child orgs and book type. When a period covers the
		// booked date, the account reference filter at that period's end date is also applied.
		account.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> filters = param.getListFilterParameter().getQFilters();
			filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
			filters.add(new QFilter("accheck", "=", "1"));

			// The child org set comes from the page cache entry, or stays empty when there is
			// none.
			String str = this.getPageCache().get("_childOrgSet");
			Set<Long> childOrgSet = new HashSet<>();
			if (str != null) {
				childOrgSet = GLUtil.fromSerializedString(str);
			}
			Long bookTypeId = (Long) this.getModel().getValue("booktype_id");
			filters.add(ReciprocalUtils.queryEndInitActFilter(childOrgSet, bookTypeId));

			Date bookedDate = (Date) getModel().getValue(BOOKEDDATE);
			Long periodType = (Long) getModel().getValue("periodtype_id");

			// An empty booked date is replaced by the current date and written back to the model
			// before the period is resolved.
			if (Objects.isNull(bookedDate)) {
				bookedDate = new Date();
				getModel().setValue(BOOKEDDATE, bookedDate);
			}

			DynamicObject period = GLUtil.getPeriodByDate(bookedDate, periodType);
			if (period != null) {
				// 按期间结束日期追加科目引用关系过滤
				QFilter acctRefFilter = BalanceTransferUtils.getAccountRefFilter(period.getDate("enddate"));
				if (acctRefFilter != null) {
					filters.add(acctRefFilter);
				}
			}
		});

		BasedataEdit assgrp = getControl("fieldname");
		// Limits the assistant type picker to types enabled (enaccheck) on the selected accounts.
		// With no account selected, it uses the types enabled on any account in the parent org's
		// chart, cached under a key such as "100-200" (parent org id, chart id).
		assgrp.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			DynamicObjectCollection accts = (DynamicObjectCollection) getModel().getValue("account");
			List<Object> assgrpIds = new ArrayList<>();
			if (accts != null && accts.size() > 0) {
				for (DynamicObject dyo : accts) {
					DynamicObject acct = dyo.getDynamicObject("fbasedataid");
					DynamicObjectCollection entry = acct.getDynamicObjectCollection("checkitementry");
					for (DynamicObject item : entry) {
						boolean isAccheck = item.getBoolean("enaccheck");
						if (isAccheck) {
							DynamicObject asstactitem = item.getDynamicObject("asstactitem");
							assgrpIds.add(asstactitem.getPkValue());
						}
					}
				}

			} else {
				// 取账簿表头核算维度
				long parentOrgId = getParentOrgByChildre(getOrgValue());
				Long actTableId = (Long) getModel().getValue("accounttable_id");

				String strAssgrpIds = this.getPageCache().get(parentOrgId + "-" + actTableId);
				if (StringUtils.isEmpty(strAssgrpIds)) {
					List<QFilter> filters = new ArrayList<>();
					filters.add(new QFilter("checkitementry.enaccheck", "=", "1"));
					// 查询科目表关联的核算项目
					try (DataSet dSet = AccountUtils.queryAccountDataSet(parentOrgId, actTableId,
							"checkitementry.asstactitem assist", filters)) {
						while (dSet.hasNext()) {
							assgrpIds.add(dSet.next().getLong("assist"));
						}
					}
					this.getPageCache().put(parentOrgId + "-" + actTableId, GLUtil.toSerializedString(assgrpIds));
				} else {
					assgrpIds = GLUtil.fromSerializedString(strAssgrpIds);
				}
			}

			// The id filter is added only when the id list is non-null.
			if (assgrpIds != null) {
				QFilter qf = new QFilter("id", "in", assgrpIds);
				param.getListFilterParameter().getQFilters().add(qf);
			}
		});
	}

	/**
	 * Only the first entry of the change set is read. orgs and booktype reset the default dates
	 * and the chart, bookeddate refreshes the chart, and each day field is validated and
	 * relabelled through updateAgingDay together with its own label field.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (!isPropertyChanged) {
			return;
		}
		ChangeData data = e.getChangeSet()[0];
		Object oldVal = data.getOldValue();
		Object newVal = data.getNewValue();
		String key = e.getProperty().getName();
		switch (key) {
		case "orgs":
			orgChangeEvent();
			setAccountTable();
			break;
		case "booktype":
			setDefaultDate();
			setAccountTable();
			break;
		case BOOKEDDATE:
			setAccountTable();
			break;
		case OVERDUE_DAY:
			updateAgingDay(OVERDUE_DAY, OVERDUE_AGE, oldVal, newVal);
			break;
		case UNDUE_DAY:
			updateAgingDay(UNDUE_DAY, UNDUE_AGE, oldVal, newVal);
			break;
		// An emptied account selection returns at once; a non-empty one needs no extra handling
		// here.
		case "account":
			DynamicObjectCollection accCols = (DynamicObjectCollection) newVal;
			if (accCols.size() == 0) {
				return;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 账簿切换 截至日期 期间类型 更新科目表id的查询条件
	 */
	private void setAccountTable() {
		// Resolves the period that contains the booked date, picks the charts that the child orgs
		// can use in it, and sets both start and end period to that period. Selected accounts are
		// re-checked only when the start period actually changes.
		String str = this.getPageCache().get("_childOrgSet");
		Set<Long> childOrgSet = new HashSet<>(6);
		if (str != null) {
			childOrgSet = GLUtil.fromSerializedString(str);
		}
		// booktype_id and periodtype_id must hold values here, because casting a null Object to
		// long fails when it is unboxed.
		long bookTypeId = (long) this.getModel().getValue("booktype_id");
		long periodTypeId = (long) this.getModel().getValue("periodtype_id");
		Date endDate = (Date) this.getModel().getValue(BOOKEDDATE);
		if(Objects.isNull(endDate)) {
			endDate = new Date();
			getModel().setValue(BOOKEDDATE, endDate);
		}
		// 截止日期所在的期间
		DynamicObjectCollection periods = PeriodUtil.getPeriodByDate(endDate, "id", periodTypeId, false);
		// With no period covering the date, the chart and periods keep their current values.
		if (Objects.isNull(periods) || periods.size() == 0) {
			return;
		}
		long periodId = periods.get(0).getLong("id");
		// 取组织在该期间可用的科目表
		List<Long> acctTableIds = ReportFormUtil.getVerAcctTable(new ArrayList<>(childOrgSet), bookTypeId, periodId);
		// The first available chart becomes the value, and the chart picker is restricted to all
		// charts found for that period.
		if (!acctTableIds.isEmpty()) {
			this.getModel().setValue("accounttable", acctTableIds.get(0));
			BasedataEdit acctTblEdit = (BasedataEdit) this.getControl("accounttable");
			acctTblEdit.setQFilters(Collections.singletonList(new QFilter("id", "in", acctTableIds)));
		}

		Long oldPeriod = (Long) getModel().getValue(GLField.id_("startperiod"));
		// 使用截止日期对应期间
		getModel().setValue("startperiod", periodId);
		getModel().setValue("endperiod", periodId);

		if (!oldPeriod.equals(getModel().getValue(GLField.id_("startperiod")))) {
			checkSelectAccount();
		}
	}

	/**
	 * 检查选中的科目在截止期间内是否有效
	 */
	protected void checkSelectAccount() {
		// Runs only when both the account and orgs collections are present. It keeps the selected
		// accounts that the account service still finds in the parent org's chart at the end
		// period. If none are found, or the period or chart is missing, the selection is cleared.
		DynamicObjectCollection acctCol = (DynamicObjectCollection) getModel().getValue("account");
		DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");
		if (Objects.nonNull(acctCol) && Objects.nonNull(orgs)) {
			// 已选择的科目
			Set<Long> acctIds = acctCol.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toSet());
			Set<Long> orgIds = orgs.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toSet());
			Long periodId = (Long) getModel().getValue(GLField.id_("endperiod"));
			Long acctTableId = (Long) getModel().getValue(GLField.id_("accounttable"));
			if (Objects.nonNull(periodId) && Objects.nonNull(acctTableId)) {
				// 有效科目
				Set<Long> validAcctIds = new HashSet<Long>(8);
				// 截止期间内查询科目
				QFilter filter = new QFilter("id", "in", acctIds);
				// The parent org is derived from all the selected orgs and scopes the account
				// query.
				long parentOrg = getParentOrgByChildre(new ArrayList<>(orgIds));
				try (DataSet dataSet = accountService.queryAccount(Collections.singleton(parentOrg), periodId,
						acctTableId, Collections.singletonList(filter), "id")) {
					while (dataSet.hasNext()) {
						validAcctIds.add(dataSet.next().getLong("id"));
					}
				}
				if (validAcctIds.size() > 0) {
					// The multi-select is replaced by the surviving ids, so accounts not valid in
					// the period disappear from the filter.
					getModel().setValue("account", validAcctIds.toArray());
				} else {
					getModel().setValue("account", null);
				}
			} else {
				getModel().setValue("account", null);
			}

		}
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		// Converts each bucket row into the absolute value of its label's upper bound. The default
		// rows give OVERDUERANGE [30, 60, 90] and UNDUERANGE [29, 59, 89]; the open fourth rows
		// are skipped because their day is 0.
		super.beforeQuery(queryParam);
		FilterInfo filterInfo = queryParam.getFilter();
		DynamicObjectCollection agingEntity = getModel().getEntryEntity(AGINGENTITY);
		List<Integer> overDueRange = new ArrayList<>();
		List<Integer> unDueRange = new ArrayList<>();
		for (DynamicObject row : agingEntity) {
			String undueAge = row.getString(UNDUE_AGE);
			int undueDay = row.getInt(UNDUE_DAY);
			fillRangeToList(undueAge, undueDay, unDueRange);

			String overdueAge = row.getString(OVERDUE_AGE);
			int overdueDay = row.getInt(OVERDUE_DAY);
			fillRangeToList(overdueAge, overdueDay, overDueRange);
		}

		filterInfo.addFilterItem("OVERDUERANGE", overDueRange);
		filterInfo.addFilterItem("UNDUERANGE", unDueRange);

		// Every ordinary query runs in mode 0, which undoes any export-all mode left on the
		// parameter.
		setQueryType(queryParam, 0);

		// 核算项目非手工录入时，缓存其名称、编码字段
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		for (int i : selectRows) {
			DynamicObject assisType = (DynamicObject) this.getModel().getValue("fieldname", i);
			if (!Objects.isNull(assisType)) {
				String valueType = assisType.getString("valuetype");
				if (!AssistValueType.isManualTxt(valueType)) {
					String valueSource = assisType.getString("valuesource_id");
					BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper
							.getDataEntityType(valueSource);
					this.getPageCache().put(valueSource,
							String.join(",", entityType.getNameProperty(), entityType.getNumberProperty()));
				}
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		agingentityDelRow(e);
	}

	/**
	 * Relabels the row that now sits at the first deleted index, reading the entry after the
	 * deletion. Deleting the former last row leaves idx equal to the new size, so no branch runs
	 * and nothing changes.
	 */
	private void agingentityDelRow(AfterDeleteRowEventArgs e) {
		if (!AGINGENTITY.equals(e.getEntryProp().getName())) {
			return;
		}
		IDataModel model = getModel();
		int idx = e.getRowIndexs()[0];
		DynamicObjectCollection entity = getModel().getEntryEntity(AGINGENTITY);
		// 删除第一行
		if (idx == 0 && entity.size() >= 2) {
			Integer overdueAge = (Integer) model.getValue(OVERDUE_DAY, 0);
			Integer undueAge = (Integer) model.getValue(UNDUE_DAY, 0);
			if (overdueAge != null && overdueAge != 0) {
				model.setValue(OVERDUE_AGE, String.format(RANGE1, overdueAge), idx);
			}
			if (undueAge != null && undueAge != 0) {
				model.setValue(UNDUE_AGE, String.format(RANGE2, undueAge - 1), idx);
			}
		} else if (idx == 0 && entity.size() == 1) {
			model.setValue(OVERDUE_AGE, ResManager.loadKDString("%s不设置", "AgingScheduleReportPlugin_2", "fi-gl-formplugin",RANGE3), idx);
			model.setValue(OVERDUE_DAY, 0, idx);
			model.setValue(UNDUE_AGE, ResManager.loadKDString("%s不设置", "AgingScheduleReportPlugin_2", "fi-gl-formplugin",RANGE3), idx);
			model.setValue(UNDUE_DAY, 0, idx);
		} else if (idx > 0 && idx == entity.size() - 1) {
			// 删除最后一行
			Integer overdueAgeStart = (Integer) model.getValue(OVERDUE_DAY, idx - 1);
			Integer undueAgeStart = (Integer) model.getValue(UNDUE_DAY, idx - 1);

			model.setValue(OVERDUE_AGE, ResManager.loadKDString("%s - 不设置", "AgingScheduleReportPlugin_12", "fi-gl-formplugin",(overdueAgeStart + 1)),
					idx);
			model.setValue(UNDUE_AGE, ResManager.loadKDString("%s - 不设置", "AgingScheduleReportPlugin_12", "fi-gl-formplugin",undueAgeStart),
					idx);
		} else if (idx > 0 && idx < entity.size()) {
			Integer overdueAgeStart = (Integer) model.getValue(OVERDUE_DAY, idx - 1);
			Integer overdueAgeEnd = (Integer) model.getValue(OVERDUE_DAY, idx);

			if (overdueAgeStart != null && overdueAgeStart != 0 && overdueAgeEnd != null && overdueAgeEnd != 0) {
				model.setValue(OVERDUE_AGE, String.format(RANGE5, overdueAgeStart + 1, overdueAgeEnd), idx);
			}

			Integer undueAgeStart = (Integer) model.getValue(UNDUE_DAY, idx - 1);
			Integer undueAgeEnd = (Integer) model.getValue(UNDUE_DAY, idx);

			if (undueAgeStart != null && undueAgeStart != 0 && undueAgeEnd != null && undueAgeEnd != 0) {
				model.setValue(UNDUE_AGE, String.format(RANGE7, undueAgeStart, undueAgeEnd - 1), idx);
			}
		}
	}

	/**
	 * New entry rows have their labels locked. Export-all opens the export dialog after the
	 * operation itself has run.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();

		switch (operateKey) {
		case "newentry":
			setAgingEntityEnable();
			break;
		case "exportallaccountexcel":
			exportAllToExcel();
			break;
		default:
			break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Both export operations require export permission for every org in the current filter;
		// without it, an error is shown and the operation is cancelled.
		super.beforeDoOperation(args);
		AbstractOperate sourceOperate = (AbstractOperate) args.getSource();
		String key = sourceOperate.getOperateKey();
		if (key.equals("exportexcel") || key.equals("exportallaccountexcel")) {
			if (!checkPermission("4730fc9f000004ae")) {
				getView().showErrorNotification(
						String.format(ResManager.loadKDString("无“%s”的“导出”权限，请联系管理员。", "SubsiDiaryTreeFormRpt_20",
								"fi-gl-formplugin"), getView().getFormShowParameter().getFormConfig().getCaption().toString()));
				args.setCancel(true);
				return;
			}
		}
		// A single-account export needs at least one top-level tree node (parent id "0") and a
		// selected tree account. Both checks run, so two tips can appear together.
		if ("exportexcel".equals(key)) {
			ReportTree reportTree = getView().getControl("reporttreeap");
			boolean hasAccount = false;
			if (reportTree != null) {
				TreeModel treeModel = reportTree.getReportModel().getTreeModel();
				List<TreeNode> nodes = treeModel.getNodes();
				if (!CollectionUtils.isEmpty(nodes)) {
					for (TreeNode node : nodes) {
						if (Objects.equals("0", node.getParentid())) {
							hasAccount = true;
							break;
						}
					}
				}
			}
			if (!hasAccount) {
				getView().showTipNotification(ResManager.loadKDString("科目数据为空，不能导出。", "AgingScheduleReportPlugin_14",
						"fi-gl-formplugin"));
				args.setCancel(true);
			}

			// 没选科目不允许导出excel
			DynamicObject account = getSelectAccount();
			if (account == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择左树科目查询后导出。", "AgingScheduleReportPlugin_16",
						"fi-gl-formplugin"));
				args.setCancel(true);
			}
		}
	}

	/**
	 * Opens the detail report in a new main tab and stops quietly when getRptParam returns null.
	 * The chart id, the clicked row's local currency and the aging ranges go along as custom
	 * parameters.
	 */
	private void showDetailRpt(HyperLinkClickEvent evt) {
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.setFormId("gl_rpt_agingdetail");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		ReportQueryParam queryParam = getRptParam();
		if (queryParam == null) {
			return;
		}
		parameter.setQueryParam(queryParam);
		parameter.getCustomParams().putAll(queryParam.getCustomParam());
		parameter.setCustomParam("accounttable",
				String.valueOf(queryParam.getFilter().getLong("accounttable")));

		// 传递币别
		int rowIndex = getModel().getEntryCurrentRowIndex(REPORT_LIST_AP);
		ReportList control = getControl(REPORT_LIST_AP);
		DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
		parameter.setCustomParam("currencylocal", rowData.getLong("currencylocal.id"));

		addCustomParams(parameter, evt);
		getView().showForm(parameter);
	}

	private ReportQueryParam getRptParam() {
		// Returns null when there is no current row, no tree control, or no leaf account to pass.
		// Otherwise it copies a fixed set of items from the current filter, sets org to the parent
		// org, and narrows currency and flex dimensions to the clicked row.
		int rowIndex = getModel().getEntryCurrentRowIndex(REPORT_LIST_AP);
		ReportList control = getControl(REPORT_LIST_AP);
		DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
		if (rowData == null) {
			return null;
		}
		ReportTree reportTree = getControl("reporttreeap");
		if (reportTree == null) {
			return null;
		}
		ReportQueryParam param = getQueryParam();
		FilterInfo info = param.getFilter();

		FilterInfo filter = new FilterInfo();
		filter.addFilterItem("booktype", info.getLong("booktype"));
		filter.addFilterItem("orgview", info.getDynamicObject("orgview"));
		filter.addFilterItem("startperiod", info.getLong("startperiod"));
		filter.addFilterItem("endperiod", info.getLong("endperiod"));
		filter.addFilterItem("periodtype", info.getLong("periodtype"));
		filter.addFilterItem(BOOKEDDATE, info.getDate(BOOKEDDATE));
		filter.addFilterItem(EXPIREDATE, info.getDate(EXPIREDATE));
		filter.addFilterItem("accounttable", info.getDynamicObject("accounttable"));
		filter.addFilterItem("accountlevel", info.getString("accountlevel"));
		filter.addFilterItem(SHOWBYEXPIREDATE, info.getBoolean(SHOWBYEXPIREDATE));
		filter.addFilterItem(SHOWBYAMOUNT, info.getBoolean(SHOWBYAMOUNT));

		// 获取是否按辅助核算组织显示参数
		boolean isShowOrg = info.getBoolean("showorg");
		filter.addFilterItem("showorg", isShowOrg);

		// 按辅助核算组织显示时，过滤条件添加所属组织
		Long parentOrg = getParentOrg();

		// An org id of 0 means the row carries no org, so the detail report is not narrowed to one
		// org.
		long rowOrgId = rowData.getLong("orgname.id");
		if (isShowOrg && rowOrgId != 0) {
			filter.addFilterItem(AGINGDETAILORG, rowData.getLong("orgname.id"));
		}

		filter.addFilterItem("org", parentOrg);
		filter.addFilterItem("orgs", info.getDynamicObjectCollection("orgs"));

		String currencyFilter = info.getString("currency");
		// Base currency mode is passed through unchanged; otherwise the detail report is narrowed
		// to the clicked row's currency.
		if ("basecurrency".equals(currencyFilter)) {
			filter.addFilterItem("currency", currencyFilter);
		} else {
			filter.addFilterItem("currency", rowData.getLong("currencyid.id"));
		}

		// 过滤层级核算维度的值
		List<FilterItemInfo> items = param.getFilter().getFlexFilterItems();
		// 核算维度去重处理
		Set<String> flexFieldSet = new LinkedHashSet<>(items.size());
		// Duplicate flex properties are dropped while the first-seen order is kept.
		items.forEach(v -> flexFieldSet.add(v.getPropName()));
		List<FilterItemInfo> flexItems = new ArrayList<>(flexFieldSet.size());

		for (String flexField : flexFieldSet) {
			HashSet<Long> vals = new HashSet<>();
			String propertyName = flexField + ".id";
			if (!rowData.containsProperty(flexField)) { // 未包含分类视图显示，不处理
				continue;
			}
			Long val = rowData.getLong(propertyName);
			// An id of 0 means the row has no value for this dimension. On a subtotal row, the
			// values chosen in the assistant entry for this flex field are used instead: choosing
			// 11 and 12 gives "in {11, 12}", and choosing none gives "in {0}". On detail rows the
			// 0 itself is passed.
			if (val == 0) { // 无核算维度值
				if (rowData.getString("rowtype").equals("2")) { // 如果为小计行，则获取核算维度引用实体取支持的核算维度的值分别查询
					DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
					for (DynamicObject row : entryentity) {
						DynamicObject fieldname = row.getDynamicObject("fieldname");
						if (fieldname == null || !flexField.equals(fieldname.get("flexfield"))) {
							continue;
						}
						DynamicObjectCollection valNameColl = row.getDynamicObjectCollection("value");
						if (valNameColl.size() > 0) { //核算维度引用实体时，取选中的
							for (DynamicObject valDyn : valNameColl) {
								Long id = valDyn.getLong("fbasedataid_id");
								vals.add(id);
							}
						} else { //没有选引用实体时取空值传递
							vals.add(val);
						}
					}						
				} else {
					vals.add(val);
				}
			}  else {
				vals.add(val);
			}
			
			// The set stays empty only for a subtotal row with no assistant entry row for the
			// field, and then no item is added for that dimension.
			if (!vals.isEmpty()) {
				FilterItemInfo itemInfo = new FilterItemInfo(flexField, vals, "in");
				flexItems.add(itemInfo);
			}
		}
		filter.setFlexFilterItems(flexItems);
		CommonAssistUtil.addComassitHyperParam(param, rowData, filter);

		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(filter);
		// 传递科目过滤
		Set<Long> acctIds = getAcctIdByFilterItem(filter);
		if (Objects.isNull(acctIds) || acctIds.size() == 0) {
			return null;
		}
		Map<String, Object> customParam = new HashMap<String, Object>(1);
		customParam.put("accountFilter", acctIds);
		queryParam.getCustomParam().putAll(customParam);

		return queryParam;
	}

	/**
	 * 根据界面过滤条件查询选中科目下的明细科目
	 */
	protected Set<Long> getAcctIdByFilterItem(FilterInfo filter) {
		// Requires the tree selection stored as the "curSelectNode" custom parameter and returns
		// null without it. It queries the leaf accounts under that node's longnumber for the child
		// orgs, chart and end period, then keeps only accounts also chosen in the filter when one
		// was chosen.
		ReportQueryParam queryParam = getQueryParam();
		DynamicObject selectNode = (DynamicObject) queryParam.getCustomParam().get("curSelectNode");
		if (Objects.isNull(selectNode)) {
			return null;
		}
		MulOrgQPRpt qParam = new MulOrgQPRpt(filter, "gl_rpt_agingschedule");
		filter.addFilterItem("account", selectNode);
		// 组织 + 选中科目 + 科目表 + 截止期间
		Set<Long> acctIdSet = new HashSet<>(1);
		QFilter extFilter = new QFilter("isleaf", "=", "1");
		try (DataSet dataSet = RptAccountServiceHelper.queryAccountData(new ArrayList<>(qParam.getChildOrg()),
				qParam.getAccountTable(), qParam.getEndPeriod(), "id",
				Sets.newHashSet(selectNode.getString("longnumber")), extFilter)) {
			while (dataSet.hasNext()) {
				acctIdSet.add(dataSet.next().getLong("id"));
			}
		}
		FilterInfo info = queryParam.getFilter();
		// 界面选中科目
		DynamicObjectCollection acctCol = (DynamicObjectCollection) info.getFilterItem("account").getValue();
		if (Objects.nonNull(acctCol)) {
			Set<Long> acctIds = acctCol.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
			// The result is an intersection: an account chosen in the filter but lying outside the
			// tree node is dropped, and a present but empty selection empties the set, so
			// getRptParam returns null.
			acctIdSet.retainAll(acctIds);
		}

		return acctIdSet;
	}

	/**
	 * Builds the "agingrange" map, where true holds overdue ranges and false holds undue ranges.
	 * Total columns collect every bucket row: balance totals get both sides, the undue total gets
	 * false only, and the overdue total gets true only. Any other total name leaves the map empty.
	 */
	private void addCustomParams(ReportShowParameter parameter, HyperLinkClickEvent evt) {
		String name = evt.getFieldName();
		Map<Boolean, List<Tuple<Integer, Integer>>> rangeMap = new HashMap<>();
		DynamicObjectCollection agingEntity = getModel().getEntryEntity(AGINGENTITY);
		if (name.endsWith("total") || name.endsWith("totallocal")) {
			// 小计列 或汇总列
			List<Tuple<Integer, Integer>> undueRange = new ArrayList<>();
			List<Tuple<Integer, Integer>> overdueRange = new ArrayList<>();
			for (DynamicObject row : agingEntity) {
				String undueAge = row.getString(UNDUE_AGE);
				String overdueAge = row.getString(OVERDUE_AGE);

				convertToRange(undueAge, undueRange);
				convertToRange(overdueAge, overdueRange);
			}
			switch (name) {
			case COLKEY_BALTOTAL:
			case "localbaltotal":
				// 余额合计列
				rangeMap.put(true, overdueRange);
				rangeMap.put(false, undueRange);
				break;
			case COLKEY_UNDUETOTAL:
			case "unduetotallocal":
				// 未到期余额
				rangeMap.put(false, undueRange);
				break;
			case COLKEY_OVERDUETOTAL:
			case "overduetotallocal":
				// 逾期余额
				rangeMap.put(true, overdueRange);
				break;
			default:
				break;
			}
		} else {
			// For bucket columns, the first run of digits in the field name is the entry row
			// index. For example, "overdue2" reads row 2's label "61 - 90" and passes (61, 90).
			// Names containing "total" never reach this branch.
			if (name.startsWith(COLKEY_OVERDUE)) {
				// 逾期账龄区间
				Pattern p = Pattern.compile("\\d+");
				Matcher matcher = p.matcher(name);
				if (matcher.find()) {
					Integer index = Integer.valueOf(matcher.group());
					String overdueAge = (String) getModel().getValue("overdueage", index);

					List<Tuple<Integer, Integer>> range = new ArrayList<>();
					convertToRange(overdueAge, range);
					rangeMap.put(true, range);
				}
			} else if (name.startsWith(COLKEY_UNDUE)) {
				// 未到期账龄区间
				Pattern p = Pattern.compile("\\d+");
				Matcher matcher = p.matcher(name);
				if (matcher.find()) {
					Integer index = Integer.valueOf(matcher.group());
					String undueAge = (String) getModel().getValue("undueage", index);
					List<Tuple<Integer, Integer>> range = new ArrayList<>();
					convertToRange(undueAge, range);
					rangeMap.put(false, range);
				}
			}
		}
		parameter.setCustomParam("agingrange", rangeMap);

		// 传递按辅助核算组织维度参数
		if (parameter.getReportQueryParam().getFilter().containProp(AGINGDETAILORG)) {
			parameter.setCustomParam(AGINGDETAILORG,
					parameter.getReportQueryParam().getFilter().getLong(AGINGDETAILORG));
		}
	}

	/**
	 * Splits a label on " - " and keeps labels with exactly two parts. A numeric right side gives
	 * (min, max), so "-30 - -59" becomes (-30, -59). A non-numeric right side marks the open
	 * bucket with 0, so "91 - not set" becomes (91, 0). A non-numeric left side makes parseInt
	 * throw.
	 */
	private void convertToRange(String strAge, List<Tuple<Integer, Integer>> range) {
		if (!StringUtils.isEmpty(strAge)) {
			String[] arr = strAge.split(" - ");
			if (arr.length == 2) {
				// 逾期：30-60
				// 未到期：-30~-60
				int minDay = Integer.parseInt(arr[0]);
				String maxDay = arr[1].trim();
				if (!NumberUtils.isNumber(maxDay)) {
					// 不设置
					range.add(new Tuple<>(minDay, 0));
				} else {
					range.add(new Tuple<>(minDay, Integer.valueOf(maxDay)));
				}
			}
		}
	}

	/**
	 * Validates a changed day against its neighbours and then relabels this row and the next one.
	 * A rejected value is rolled back with a tip, and 0 clears this row's label.
	 */
	private void updateAgingDay(String fieldKey, String updateFieldKey, Object oldVal, Object newVal) {
		IDataModel model = getModel();
		int idx = model.getEntryCurrentRowIndex(AGINGENTITY);
		DynamicObjectCollection entity = getModel().getEntryEntity(AGINGENTITY);
		int rowCount = entity.size();
		if (idx < 0 || idx >= rowCount) {
			getView().showTipNotification(ResManager.loadKDString("输入行的范围超出单据体大小。", "AgingScheduleReportPlugin_6",
					"fi-gl-formplugin"));
			rollbackValue(fieldKey, oldVal, idx);
			return;
		}
		// The minus prefix makes undue labels negative, while overdue labels carry no prefix.
		String tagField = OVERDUE_DAY.equals(fieldKey) ? "" : "-";
		int rangeDay = Integer.parseInt(newVal.toString());
		// 新输入的逾期天数不能为负
		if (rangeDay < 0) {
			getView().showTipNotification(
					ResManager.loadKDString("天数不能为负数，请重新设置。", "AgingScheduleReportPlugin_7", "fi-gl-formplugin"));
			rollbackValue(fieldKey, oldVal, idx);
			return;
		} else if (rangeDay == 0) {
			model.setValue(updateFieldKey, "", idx);
			return;
		}
		// Row 0 has no previous row, so only rows after it are checked against the previous row;
		// every row is checked against the next row.
		if (idx > 0) {
			// 第一行没有上一行
			Integer preRowDay = (Integer) getModel().getValue(fieldKey, idx - 1);
			if (preRowDay.compareTo(rangeDay) >= 0) {
				// 新输入的天数必须大于上一行对应的天数
				getView().showTipNotification(ResManager.loadKDString("本行设置的天数应大于上一行设置的天数。",
						"AgingScheduleReportPlugin_8", "fi-gl-formplugin"));
				rollbackValue(fieldKey, oldVal, idx);
				return;
			}
		}
		Integer nextRowDay = (Integer) getModel().getValue(fieldKey, idx + 1);
		// A next-row day of null or 0 belongs to the open bucket and is not compared.
		if (nextRowDay != null && nextRowDay != 0 && nextRowDay.compareTo(rangeDay) <= 0) {
			// 新输入的天数必须小于下一行对应的天数
			getView().showTipNotification(ResManager.loadKDString("本行设置的天数应小于下一行设置的天数。",
					"AgingScheduleReportPlugin_10", "fi-gl-formplugin"));
			rollbackValue(fieldKey, oldVal, idx);
			return;
		}
		// After the loop reaches idx, curDays holds the previous row's day, or the start value for
		// row 0. Overdue row 0 with 30 gives "1 - 30", and undue row 0 starts at -1, so curDays +
		// 1 is 0 and 30 gives "0 - -30". With a previous day of 30 and a new day of 45, overdue
		// gives "31 - 45" and undue gives "-31 - -45".
		int curDays = OVERDUE_DAY.equals(fieldKey) ? 0 : -1;
		for (int i = 0; i < rowCount; i++) {
			if (i != idx) {
				DynamicObject row = entity.get(i);
				curDays = row.getInt(fieldKey);
				continue;
			} else {
				if (curDays + 1 == 0) {
					model.setValue(updateFieldKey, String.format("0 - " + tagField + "%s", rangeDay), idx);
				} else {
					model.setValue(updateFieldKey,
							String.format(tagField + "%s - " + tagField + "%s", curDays + 1, rangeDay), idx);
				}
				// Editing the last row appends a new open bucket; for example, overdue 120 gives
				// "121 - not set" on the new row, which is then locked.
				if (i + 1 >= rowCount) {
					int nextIdx = model.createNewEntryRow(AGINGENTITY);
					model.setValue(updateFieldKey,
							ResManager.loadKDString("%1$s%2$s - 不设置", "AgingScheduleReportPlugin_13",
									"fi-gl-formplugin", tagField, (rangeDay + 1)), nextIdx);
					setAgingEntityEnable();
				} else {
					// The next row starts one past the new day. When it is still a bounded row it
					// keeps its own day as the end: editing row 1 of 30, 60, 90 to 45 makes row 2
					// "46 - 90". When it is the last row it becomes the open bucket.
					DynamicObject nextRow = entity.get(i + 1);
					int nextDays = nextRow.getInt(fieldKey);
					if ((i + 1) <= rowCount - 2) {
						model.setValue(updateFieldKey,
								String.format(tagField + "%s - " + tagField + "%s", rangeDay + 1, nextDays), i + 1);
					} else {
						model.setValue(updateFieldKey,
								ResManager.loadKDString("%1$s%2$s - 不设置", "AgingScheduleReportPlugin_13",
										"fi-gl-formplugin", tagField, (rangeDay + 1)),
								i + 1);
					}
				}
				break;
			}
		}
	}

	private void rollbackValue(String fieldKey, Object oldVal, int idx) {
		// A null old value is restored as 0. Clearing the flag makes the restore's own change
		// event return early instead of validating again.
		isPropertyChanged = false;
		if (oldVal == null) {
			oldVal = 0;
		}
		getModel().setValue(fieldKey, oldVal, idx);
		isPropertyChanged = true;
	}

	/**
	 * Locks the label cells of every current row, because labels are derived from the day columns.
	 * Callers invoke it after rows are created.
	 */
	private void setAgingEntityEnable() {
		int rowCount = getModel().getEntryRowCount(AGINGENTITY);
		for (int i = 0; i < rowCount; i++) {
			getView().setEnable(Boolean.FALSE, i, new String[] { "overdueage", "undueage" });
		}
	}

	@Override
	public void afterSetModelValue(DynamicObject scheme) {
		// After a scheme is applied, the two dates are written in init mode and refreshed, the
		// labels are locked, and the restored accounts are checked against the end period.
		super.afterSetModelValue(scheme);
		getModel().beginInit();
		getModel().setValue(BOOKEDDATE, scheme.get(BOOKEDDATE));
		getModel().setValue(EXPIREDATE, scheme.get(EXPIREDATE));
		getModel().endInit();

		getView().updateView(BOOKEDDATE);
		getView().updateView(EXPIREDATE);
		setAgingEntityEnable();
		
		checkSelectAccount();
	}

	/**
	 * The expire date is always set to now. The booked date becomes the earlier of the start
	 * period's end date and now: a period that ended in the past gives its end date, otherwise
	 * now. With no start period, the booked date is left as is.
	 */
	private void setDefaultDate() {
		IDataModel model = getModel();
		DynamicObject period = (DynamicObject) model.getValue("startperiod");
		Date dtNow = TimeServiceHelper.now();
		model.setValue(EXPIREDATE, dtNow);
		if (period != null) {
			// 如果当前期间的结束日期比今天小，取结束日期
			Date enddate = (Date) period.get("enddate");
			if (enddate.before(dtNow)) {
				model.setValue(BOOKEDDATE, enddate);
			} else {
				model.setValue(BOOKEDDATE, dtNow);
			}
		}
	}

	private void orgChangeEvent() {
		setDefaultDate();
	}

	@Override
	public void formatDisplayFilterField(FormatShowFilterEvent evt) {
		// Outside single-org mode, the parent org's name is prefixed to the displayed filter text,
		// and the name is empty when no parent org is set.
		boolean isSingleOrgManageMode = SingleOrgContextHelper.isSingleOrgManageMode();
		if (isSingleOrgManageMode) {
			// 单组织管控模式不需要显示核算组织
			return;
		}
		Long parentOrg = getParentOrg();
		String name = "";
		if (null != parentOrg && parentOrg != 0) {
			DynamicObject org = BusinessDataServiceHelper.loadSingle(parentOrg, "bos_org", "name");
			name = org.getString("name");
		}
		evt.setFormatedFilterString(String.format(ResManager.loadKDString("核算组织%1$s%2$s; %3$s", "SubLedgerFormRpt_100",
				"fi-gl-formplugin"), "：", name, evt.getFormatedFilterString()));
	}

	@Override
	protected BasedataEdit getOrgEdit() {
		return this.getControl("orgs");
	}

	/**
	 * Returns the ids of the selected orgs and expects the orgs collection to be present.
	 */
	@Override
	protected List<Long> getOrgValue() {
		DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");
		return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
	}

	/**
	 * A null or 0 org clears the selection instead of setting an empty id.
	 */
	@Override
	protected void setDefaultOrg(Long orgId) {
		if (orgId != null && orgId != 0) {
			getModel().setValue("orgs", new Long[] { orgId });
		} else {
			getModel().setValue("orgs", null);
		}
	}

	/**
	 * Returns an empty list when the filter has no "orgs" item or the item has no value.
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
	 * Adds the absolute value of a label's upper bound. Days of 0, empty labels and open labels
	 * whose right side does not parse add nothing. For example, "-30 - -59" adds 59.
	 */
	private void fillRangeToList(String ageVal, Integer dayVal, List<Integer> range) {
		if (dayVal == 0 || StringUtils.isEmpty(ageVal)) {
			return;
		}
		String[] arr = ageVal.split(" - ");
		if (arr.length == 2) {
			// 逾期：30-60
			// 未到期：-30~-60
			String maxDay = arr[1];
			try {
				int day = Integer.parseInt(maxDay);
				range.add(Math.abs(day));
			} catch (Exception ignored) { // "不设置"时解析失败
			}
		}
	}
	
	private void exportAllToExcel() {
		 // 设置导出excel口径-->导出全部
		 ReportQueryParam queryParam = getQueryParam();
		 // Export-all mode is set on the live query parameter before the dialog opens;
		 // closedCallBack switches it back.
		 setQueryType(queryParam, 1);
		 
		 // 设置导出所有科目表格需要显示的列
		 ReportList list = this.getControl(REPORT_LIST_AP);
		 ReportTree reportTree = this.getView().getControl("reporttreeap");
		 
		 DynamicObject[] accounts = new DynamicObject[0];
		 // Only top-level tree nodes (parent id "0") are exported. A failed load leaves the array
		 // empty, which shows the tip below.
		 if (reportTree != null) {
			 TreeModel treeModel = reportTree.getReportModel().getTreeModel();
			 List<TreeNode> nodes = treeModel.getNodes();
			 if (!CollectionUtils.isEmpty(nodes)) {
				 List<Long> ids = new ArrayList<>();
				 for (TreeNode node : nodes) {
					 if (Objects.equals("0", node.getParentid())) {
						 ids.add(Long.parseLong(node.getId()));
					 }
				 }
				 try {
					 accounts = BusinessDataServiceHelper.load(ids.toArray(),
							 EntityMetadataCache.getDataEntityType("bd_accountview"));
				 } catch (Exception e) {
				 }
			 }
		 }
		 if (accounts.length == 0) {
			 this.getView().showTipNotification(
					 ResManager.loadKDString("科目数据为空，不能导出所有。",
                             "AgingScheduleReportPlugin_11",
							 "fi-gl-formplugin"));
			 return;
		 }
		 // The second report column is made visible and the accountid column hidden before the
		 // export dialog opens.
		 List<AbstractReportColumn> columns = list.getReportModel().getColumns();
		 ((ReportColumn) columns.get(1)).setHide(false);
		 setHiddenColumn(columns, "accountid");
		 
		 FormShowParameter showParameter = new FormShowParameter();
		 showParameter.setFormId("gl_reportexportall");
		 showParameter.getOpenStyle().setShowType(ShowType.Modal);
		 // 报表实体类型
		 showParameter.getCustomParams().put("entitynumber", getView().getEntityId());
		 // 总账报表业务名称
		 showParameter.getCustomParams().put("entityname",
				 getView().getFormShowParameter().getFormConfig().getCaption().toString());
		 // 报表筛选框条件，序列化为Base64
		 showParameter.getCustomParams().put("queryparam", SerializationUtils.serializeToBase64(queryParam));
		 // 左树的顶层科目
		 showParameter.getCustomParams().put("selectobj", SerializationUtils.serializeToBase64(accounts));
		 // The action id "exportAllToExcel" ties the dialog's close to the reset in
		 // closedCallBack.
		 showParameter.setCloseCallBack(new CloseCallBack(this, "exportAllToExcel"));
		
		 getView().showForm(showParameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		 super.closedCallBack(e);
		 // 恢复查询参数
		 if (Objects.equals(e.getActionId(), "exportAllToExcel")) {
			 ReportQueryParam queryParam = getQueryParam();
			 setQueryType(queryParam, 0);
			 IReportCache reportCache = ReportCacheManager.getInstance().getCache();
			 reportCache.setReportQueryParam(getView().getPageId(), queryParam);
		}
	}
	
	/**
	 * Updates the QUERY_TYPE item when present and adds it otherwise, so repeated calls never
	 * create a duplicate item.
	 */
	private void setQueryType(ReportQueryParam queryParam, int type) {
		FilterItemInfo queryType = queryParam.getFilter().getFilterItem(QUERY_TYPE);
		if (queryType == null) {
			queryParam.getFilter().addFilterItem(QUERY_TYPE, type);
		} else {
			queryType.setValue(type);
		}
	}
	
    /**
     * Hides every report column whose field key matches any of the given keys.
     */
    private void setHiddenColumn(List<AbstractReportColumn> columns, String... columnKeys) {
		 for (String columnKey : columnKeys) {
			 for (AbstractReportColumn column : columns) {
				 if (column instanceof ReportColumn && columnKey.equals(((ReportColumn) column).getFieldKey())) {
					 ((ReportColumn) column).setHide(Boolean.TRUE);
				 }
			 }
		 }
	}
    
    /**
	 * 检查用户是否拥有指定业务实体和操作项的权限
	 *
	 * @param permItemId 权限项ID
	 */
	private boolean checkPermission(String permItemId) {
		// The orgs to check come from the filter's "orgs" item, or else from its single "org"
		// item.
		String entityId = getView().getEntityId();
		ReportQueryParam queryParam = getQueryParam();
		FilterInfo filterInfo = queryParam.getFilter();
		List<Long> orgs;
		if (filterInfo.containProp("orgs")) {
			DynamicObjectCollection dyns = filterInfo.getDynamicObjectCollection("orgs");
			orgs = dyns.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
		} else {
			orgs = Collections.singletonList(filterInfo.getLong("org"));
		}
		String appId = AppMetadataCache.getAppInfo("gl").getId();
		HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(
				RequestContext.get().getCurrUserId(), "10", appId, entityId, permItemId);
		// Export is allowed when the user has permission on all orgs, or when the permitted orgs
		// include every org in the filter.
		return permOrgResult.hasAllOrgPerm() || permOrgResult.getHasPermOrgs().containsAll(orgs);
	}
}
