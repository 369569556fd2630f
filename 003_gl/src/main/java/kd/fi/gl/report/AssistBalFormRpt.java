/*
 * Drives an assist-dimension balance report: it prepares query parameters, post-processes each
 * batch of result rows, and turns hyperlink clicks into drill-down queries on a ledger report.
 * beforeQuery resets the grouping state in the page cache. processRowData then reads and writes
 * that state on every call, so repeated value columns stay blanked across batches. It also stores
 * each row's assist values under "assvals", and the hyperlink listener reads them back to build
 * the drill-down filter. When the personal-flex parameter is on, basedata assist values are
 * re-resolved to the version valid at the end period's end date.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GlFormUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 核算维度余额表的报表插件。
 */
@SdkDeprecated
public class AssistBalFormRpt extends GLRptTemplatePlugin{
	private static final Log LOG = LogFactory.getLog(AssistBalFormRpt.class);
	/**
	 * Column names of the balance amounts, passed in debit/credit pairs to ShowByAccountDCParam so
	 * that each pair is shown on the account's balance side.
	 */
	private static final String YEAR_BEGIN_DEBIT = "yearbegindebit";
	private static final String YEAR_BEGIN_CREDIT = "yearbegincredit";
	private static final String BEGIN_DEBIT = "begindebit";
	private static final String BEGIN_CREIT = "begincredit";
	private static final String END_DEBIT = "enddebit";
	private static final String END_CREIT = "endcredit";
	/**
	 * Page cache key holding, as JSON, one list of assist-column values per row of the latest
	 * processed batch, in assist-column order.
	 */
	public static final String PC_ASSIST_VALUE = "assvals";
	private static final int INITIALSIZE = 10;
	/**
	 * 分组显示相关的页面缓存键
	 */
	public static final String PRE_GROUP_MAP = "preGroupMap";
	/**
	 * Holds the previous row's assist values. PRE_GROUP_MAP holds its account, currency and org
	 * values, so the next batch can continue comparing against the last row already shown.
	 */
	public static final String PRE_ASSISTVALUE_LIST = "preAssistList";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ReportList control = getControl("reportlistap");
		// Drill-down from the report grid to a ledger report, driven by the column that was
		// clicked and the selected row.
		control.addHyperClickListener(evt -> {
            String name = evt.getFieldName();
            // Only these three columns open a ledger; clicks on any other column do nothing.
            if ("number".equals(name) || "orgid".equals(name) || "currencyid".equals(name)) {
                //点击科目编码、组织或币别，联查核算维度明细账。
                int rowIndex = getModel().getEntryCurrentRowIndex("reportlistap");
                DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
                if (rowData == null) {
                    return;
                }

                //当前行科目编号，为空时不联查。
                String number = rowData.getString("account");
                // A null id means the clicked column does not supply that value;
                // getSubsiDiaryQueryParam then uses the current filter or the parent org instead.
                Long orgId = null;
                Long measureunit = null;
                Long currencyId = null;
                boolean isLinkMulSub = false;
                FilterInfo filterInfo = getQueryParam().getFilter();
                // 当过滤条件组织维度不为单个组织时，点击科目编码跳转到多组织辅助明细账
                if ("number".equals(name) && !OrgType.ENTITY.getValue().equals(filterInfo.getString("orgtype"))) {
                    isLinkMulSub = true;
                }
                if ("orgid".equals(name)) {
                    orgId = rowData.getLong("org_id");
                }
                if ("currencyid".equals(name)) {
                    currencyId = rowData.getLong("curfor_id");
                }
                // The measure unit is passed on only when quantities are shown, so the target
                // report is filtered by unit only in that mode.
                if (getQueryParam().getFilter().getBoolean("showqty")) {
                    measureunit = rowData.getLong("measureunit_id");
                }
                // Rows with a blank account, such as total rows, do not drill. The assist values
                // come from the cache written at the end of processRowData, and nothing opens when
                // that list is empty.
                if (!"".equals(number.trim())) {
                    List<List<Object>> assvals = SerializationUtils.fromJsonString(getPageCache().get(PC_ASSIST_VALUE), List.class);
                    if (assvals.size() > 0) {
                        List<Object> assvalist = assvals.get(0);
                        showSubsiDiaryRpt(rowData, rowData.getLong("accountnumber_id"), assvalist, orgId, measureunit, currencyId, isLinkMulSub);
                    }
                }
            }
		});
		// Makes toolbar clicks reach itemClick below.
		addItemClickListeners("toolbarap");
	}

	@Override
	@SdkDeprecated
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// The "export all" toolbar item runs a synchronous export through the template's unlimited
		// path, with the flag set to false.
		if (Objects.equals(key, "syncexportall")) {
			unlimitedSyncexportall(false);
		}
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		//清空分组显示相关缓存
		getPageCache().put(PRE_GROUP_MAP, "");
		getPageCache().put(PRE_ASSISTVALUE_LIST, "");

		// The page id prefixes the distributed cache keys ("pageId:overlimit",
		// "pageId:overlimitshowsize") that afterQuery and processRowData check. A fresh batch id
		// is generated per query.
		queryParam.getCustomParam().put("pageId", getView().getPageId());
		//生成查询批次号.
		queryParam.getCustomParam().put("batchId", UUID.randomUUID().toString());
		queryParam.getCustomParam().put("totalAmount", null);
		// Row display limit from the bill parameter, 100000 when the parameter is not set.
		int maxRowLimit = BillParamUtil.getIntegerValue("83bfebc8000017ac","fi.gl.report.assistbalance.showsize", 100000);
		queryParam.getCustomParam().put("maxRowLimit", maxRowLimit);

		// 缓存基础资料类核算维度的名称、编码字段。
		EntryGrid entryGrid = getControl("entryentity");
		// For each selected assist type that is basedata-backed, caches
		// "nameProperty,numberProperty" under its value source. processRowData later looks this
		// entry up by the basedata entity name to choose the fields it queries. Manual-text types
		// are skipped because they have no basedata entity.
		int[] selectRows = entryGrid.getSelectRows();
		for (int idx = 0; idx < selectRows.length; idx++) {
			int i = selectRows[idx];
			DynamicObject assisType = (DynamicObject) getModel().getValue("fieldname", i);
			if (Objects.isNull(assisType)) {
				continue;
			}
			String valuetype = assisType.getString("valuetype");
			if (AssistValueType.isManualTxt(valuetype)) {
				continue;
			}
			String valuesource = assisType.getString("valuesource_id");
			BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(valuesource);
			getPageCache().put(valuesource, String.join(",", entityType.getNameProperty(), entityType.getNumberProperty()));
		}
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		// 查询处理，核算维度数据超过上限给出提示语。
		String cacheKey = String.format("%s:%s", queryParam.getCustomParam().get("pageId"), "overlimit");
		// The flag is a string in the report distributed cache. Only the exact value "true"
		// triggers the tip, which shows the batch limit from the bill parameter.
		String overLimit = CacheHelper.getDistributeCache(CacheModule.report).get(cacheKey);
        if (Objects.equals(overLimit, "true")){
            int assistBalBatchLimit = BillParamService.getAssistBalBatchLimit();
            getView().showTipNotification(ResManager.loadKDString("抱歉，“查询范围”超出限制，仅支持展示“%s”个核算维度数据。如需全部数据，请使用“引出所有”功能。", "AssistBalFormRpt_9", GLApp.instance.formpluginModule(), assistBalBatchLimit));
        }
	}

	@Override
	@SdkDeprecated
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		// Export is detected from the call stack; during export, no grouping or tree styling is
		// applied.
		boolean isExportExcel = isExportExcel();
		if (rowData.isEmpty()) {
			return;
		}
		long start = System.currentTimeMillis();

		List<String> assistValCols = new ArrayList<>();
		List<FilterItemInfo> flexFilterItems = queryParam.getFilter().getFlexFilterItems();
		// Builds column names in filter order: the first flex item maps to "assval", the next ones
		// to "assval1", "assval2", and so on. Text types read the plain column, while others read
		// "<name>_id" and their object column is kept in assistBaseCols. Example: items [base,
		// txt, base] give assistValCols [assval_id, assval1, assval2_id] and assistBaseCols
		// [assval, assval2].
		List<Tuple2<String, String>> tupleList = getAssistCols(flexFilterItems);
		int no = 0;
		List<String> assistBaseCols = new ArrayList<>(INITIALSIZE);
		for (Tuple2<String, String> tuple2 : tupleList) {
			String name = no == 0 ? "assval" : "assval" + no;
			if ("txt".equals(tuple2.t1)) {
				assistValCols.add(name);
			} else {
				assistValCols.add(name + "_id");
				assistBaseCols.add(name);
			}
			no++;
		}
		//树形相关的核算项。
		Map<String, Object> customParam = queryParam.getCustomParam();
		String paramStr = (String) customParam.get("AssistRptTxtFilterPlugin_param");
		// Tree mode is on when the text-filter plugin left its parameter. The tree columns then
		// join both the cached values and the grouping comparison.
		boolean treeUp = StringUtils.isNotEmpty(paramStr);
		if(treeUp) {
			assistValCols.add("treenumber");
			assistValCols.add("treename");
		}

		List<List<Object>> assvalList = new ArrayList<>();

		// size counts the tree columns too. A missing cached list is padded with nulls, so the
		// index loop below never goes out of range on the first batch.
		int size = assistValCols.size();
		List<Object> preAssistValueList;
		if (StringUtils.isNotEmpty(getPageCache().get(PRE_ASSISTVALUE_LIST))) {
			preAssistValueList = SerializationUtils.fromJsonString(getPageCache().get(PRE_ASSISTVALUE_LIST), List.class);
		} else {
			preAssistValueList = new ArrayList<>(size);
			IntStream.range(0, size).forEach(index -> preAssistValueList.add(null));
		}

		Map<String, String> preGroupMap;
		// The map goes from a grouping column to the previous row's value as a string. "" as the
		// initial value means the first row never matches. Currency is grouped only when all
		// currencies are queried.
		if (StringUtils.isNotEmpty(getPageCache().get(PRE_GROUP_MAP))) {
			preGroupMap = SerializationUtils.fromJsonString(getPageCache().get(PRE_GROUP_MAP), Map.class);
		} else {
			preGroupMap = new HashMap<>(INITIALSIZE);
			preGroupMap.put("acct_id", "");
			// 多币别处理
			if(queryParam.getFilter().getFilterItem("currency").getString().equalsIgnoreCase("allcurrency")){
				preGroupMap.put("currencyid_id", "");
			}
			preGroupMap.put("orgid_id", "");
		}

		// 借贷方向显示
		Long defaultOrg = getParentOrg();
		List<String> amountTypes = GLRptTemplatePlugin.getAmountTypes(rowData.getDynamicObjectType().getProperties());
		ShowByAccountDCParam param = new ShowByAccountDCParam(defaultOrg, queryParam.getFilter().getLong("accounttable"));
		param.setAccountField("acct");
		param.setAmountTypes(amountTypes);
		param.addBalField(BEGIN_DEBIT, BEGIN_CREIT);
		param.addBalField(END_DEBIT, END_CREIT);
		param.addBalField(YEAR_BEGIN_DEBIT, YEAR_BEGIN_CREDIT);
		// Moves each balance pair onto the side given by the account's debit/credit direction,
		// using the parent org and the filter's account table.
		ReportUtils.showRowDataByActDC(param, rowData);
		boolean baseCurrency = isBaseCurrency(queryParam.getFilter());
		boolean isShowPrice=super.isShowPrice();
		for (DynamicObject dyn : rowData) {
			String name = dyn.getString("name");
			// On the total row, two distributed-cache flags are checked. If the group-limit flag
			// (the same key afterQuery reads) is set, it is only cleared. Otherwise the
			// display-limit flag, when "true", shows its tip once and is then cleared so it does
			// not appear again.
			if (name.equals(ResManager.loadKDString("合计", "AccBalanceFormRpt_0", "fi-gl-formplugin"))) {
				String groupCacheKey = String.format("%s:%s", queryParam.getCustomParam().get("pageId"), "overlimit");
				String groupOverLimit = CacheHelper.getDistributeCache(CacheModule.report).get(groupCacheKey);
				if (!Objects.equals(groupOverLimit, "true")) {
					String cacheKey = String.format("%s:%s", queryParam.getCustomParam().get("pageId"), "overlimitshowsize");
					String overLimit = CacheHelper.getDistributeCache(CacheModule.report).get(cacheKey);
					if (Objects.equals(overLimit, "true")) {// 分录数据超过展示上限时提示。
						CacheHelper.getDistributeCache(CacheModule.report).put(cacheKey, null);
						getView().showTipNotification(ResManager.loadKDString("抱歉，“查询范围”超出限制，仅支持展示“%s”个核算维度数据。如需全部数据，请使用“引出所有”功能。", "AssistBalFormRpt_10", GLApp.instance.formpluginModule()));
					}
				} else {// 分组数据超过限制时清除标记。
					CacheHelper.getDistributeCache(CacheModule.report).put(groupCacheKey, null);
				}
			}
			DynamicObject orgDyn = dyn.getDynamicObject("orgid");
			// org_id and accountnumber are the fields the hyperlink listener reads, so they are
			// filled here from the row's org and account objects.
			if (Objects.nonNull(orgDyn)) {
				dyn.set("org_id", orgDyn.getLong("id"));
			}
			DynamicObject actDyn = dyn.getDynamicObject("acct");
			if (Objects.nonNull(actDyn)) {
				dyn.set("accountnumber", actDyn);
			}
			// Values are captured before the date-based re-resolution below, so drill-down uses
			// the ids as first returned by the query.
			List<Object> vaList = new ArrayList<>(assistValCols.size());
			for (String key : assistValCols) {
				vaList.add(dyn.get(key));
			}
			assvalList.add(vaList);
			// Grouping blanks cells only for on-screen display; exported rows keep every value.
			if(!isExportExcel){
				// flag stays true only if no non-null assist value differs from the previous row's
				// value (compared as strings); null values never clear it. Example: previous [101,
				// "A"], current [101, "A"] gives true, while current [102, "A"] gives false. The
				// previous list is updated every time, nulls included.
				boolean flag = true;
				for (int i = 0; i < size; i++) {
					Object ass = dyn.get(assistValCols.get(i)); // 核算维度列
					if (ass != null && !String.valueOf(ass).equals(String.valueOf(preAssistValueList.get(i)))) {
						flag = false;
					}
					preAssistValueList.set(i, ass);
				}
				if(treeUp){
					setStyle(dyn);
				}
				// When the parameter asks for account, org and currency to be filled on every row,
				// grouping is skipped for this row.
				if(BillParamService.isBalReportFillAcctOrgCur()){
					continue;
				}
				// For each grouping key whose value equals the previous row's, the display column
				// (the key without "_id") is nulled. Example: same acct_id as the row above, so
				// acct is cleared; if the assist values also matched, name and number are emptied
				// too. String.valueOf turns a null into "null", so two null rows in a row count as
				// equal.
				for (Map.Entry<String, String> key2Val : preGroupMap.entrySet()) {
					String key = key2Val.getKey();
					String newValue = String.valueOf(dyn.get(key));
					if (key2Val.getValue().equals(newValue)) {
						if (key.endsWith("_id")) {
							dyn.set(key.replace("_id", ""), null);
							if (key.equals("acct_id") && flag) {
								dyn.set("name", "");
								dyn.set("number", "");
							}
						} else {
							dyn.set(key, "");
						}
					}
					preGroupMap.put(key, newValue);
				}
			}
			
			if(isShowPrice)
			{
				String field="begindebit#,begincredit#,debit#,credit#,enddebit#,endcredit#,yeardebit#,yearcredit#,yearbegindebit#,yearbegincredit#";
				setPrice(baseCurrency, dyn, field);
			}
		}

		// Saved so that the next processRowData call continues grouping from this batch's last
		// row.
		getPageCache().put(PRE_GROUP_MAP, SerializationUtils.toJsonString(preGroupMap));
		getPageCache().put(PRE_ASSISTVALUE_LIST, SerializationUtils.toJsonString(preAssistValueList));

		// 按截止日期重新加载基础资料类核算维度的有效数据
		if (BillParamService.flexPersonalEnable()) {
			// 把org_id分为一组,这样后面重新设值时，不用每行都循环
			Map<Long, Map<String, Map<Long, Long>>> assistDataMasterIdToId = new HashMap<>(INITIALSIZE);
			// 把业务对象分成为一组,这样后面重新设值时，不用每行都遍历rowData
			Map<String, Set<Long>> assistTypeIdMap = new HashMap<>(64);
			// The end period's end date is the date at which basedata versions are picked.
			Date endDate = queryParam.getFilter().getDynamicObject("endperiod").getDate("enddate");
			boolean isShowOrg = queryParam.getFilter().getBoolean("showorg");
			long orgid = 0;

			// First pass: groups the assist objects by org (the row's org when orgs are shown,
			// else the parent org) and by entity name, mapping masterid to id. Rows without an org
			// are skipped when orgs are shown. Objects lacking a masterid property are never
			// re-resolved.
			for (DynamicObject dyn : rowData) {
				if(isShowOrg) {
					DynamicObject orgObj = dyn.getDynamicObject("orgid");
					if (orgObj == null) {
						continue;
					}
					orgid = orgObj.getLong("id");
				} else {
					orgid = defaultOrg;
				}

				for (String assistBaseCol : assistBaseCols) {
					DynamicObject assistObj = dyn.getDynamicObject(assistBaseCol);
					if (assistObj != null && assistObj.containsProperty("masterid")) {
						long masterid = assistObj.getLong("masterid");
						long id = assistObj.getLong("id");
						String assistTypeName = assistObj.getDynamicObjectType().getName();
						assistDataMasterIdToId.computeIfAbsent(orgid, k -> new HashMap<>()).computeIfAbsent(assistTypeName,
								k -> new HashMap<>(INITIALSIZE)).put(masterid, id);
						assistTypeIdMap.computeIfAbsent(assistTypeName, k -> new HashSet<>(64)).add(id);
					}
				}

			}

			for (Map.Entry<Long, Map<String, Map<Long, Long>>> assistDataEntry : assistDataMasterIdToId.entrySet()) {
				// 按截止日期重新设置id
				orgid = assistDataEntry.getKey();
				Map<String, Map<Long, Long>> assistMasteridAndIds = assistDataEntry.getValue();
				for (Map.Entry<String, Map<Long, Long>> assistMasteridAndIdsEntry : assistMasteridAndIds.entrySet()) {
					String assistTypeName = assistMasteridAndIdsEntry.getKey();
					if (StringUtils.isEmpty(assistTypeName)) {
						continue;
					}
					// Field list for the date query: "number,name" by default, or the name/number
					// pair cached in beforeQuery. When both properties are the same field, only
					// one is selected, so it is not listed twice.
					String nameNumberField = "number,name";
					String nameFieldCache = getPageCache().get(assistTypeName);
					if (StringUtils.isNotEmpty(nameFieldCache)) {
						nameNumberField = nameFieldCache;
						String[] fieldArr = nameFieldCache.split(",");
						if (Objects.equals(fieldArr[0], fieldArr[1])) {
							nameNumberField = fieldArr[0];
						}
					}

					Map<Long, Long> masterIdToId = assistMasteridAndIdsEntry.getValue();
					// 加载业务对象
					Set<Long> masterids = masterIdToId.keySet();
					QFilter qFilter = new QFilter("masterid", "in", masterids);
					// Looks up the versions valid at endDate for this org and these masterids,
					// then swaps each masterid's id for that version. Masterids with no valid
					// version keep their original id. Every id found is added to the batch-load
					// set.
					DynamicObjectCollection assistObjs = BaseDataServiceHelper.queryBaseDataByDate(assistTypeName, orgid, qFilter,
							"id,masterid," + nameNumberField, endDate);
					for (DynamicObject assistObj : assistObjs) {
						masterIdToId.computeIfPresent(assistObj.getLong("masterid"), (k, v) -> assistObj.getLong("id"));
						assistTypeIdMap.computeIfAbsent(assistTypeName, k -> new HashSet<>(64)).add(assistObj.getLong("id"));
					}
				}
			}

			//遍历每个核算维度类型的所有值id，进行批量加载
			Map<String, Map<Long, DynamicObject>> assistDynMap = new HashMap<>(INITIALSIZE);
			// One cache load per entity type for all collected ids, instead of one load per row.
			for (Map.Entry<String, Set<Long>> assistTypeIdEntry : assistTypeIdMap.entrySet()) {
				String assistTypeName = assistTypeIdEntry.getKey();
				Set<Long> idSet = assistTypeIdEntry.getValue();
				if (CollectionUtils.isNotEmpty(idSet)) {
					Map<Object, DynamicObject> assistObjsMap = BusinessDataServiceHelper.loadFromCache(idSet.toArray(), assistTypeName);

					for (Map.Entry<Object, DynamicObject> assistEntry : assistObjsMap.entrySet()) {
						assistDynMap.computeIfAbsent(assistTypeName, k -> new HashMap<>(INITIALSIZE))
								.put((Long) assistEntry.getKey(), assistEntry.getValue());
					}
				}
			}

			// Second pass: uses the same org choice as the first pass, then replaces each basedata
			// column and its "_id" with the version mapped from the object's masterid. Types with
			// nothing loaded are left unchanged.
			for (DynamicObject dyn : rowData) {
				if(isShowOrg) {
					DynamicObject orgObj = dyn.getDynamicObject("orgid");
					if (orgObj == null) {
						continue;
					}
					orgid = orgObj.getLong("id");
				} else {
					orgid = defaultOrg;
				}

				Map<String, Map<Long, Long>> assistNumberValues = assistDataMasterIdToId.get(orgid);
				if (assistNumberValues == null || assistNumberValues.isEmpty()) {
					continue;
				}
				for (String assistBaseCol : assistBaseCols) {
					DynamicObject assistObj = dyn.getDynamicObject(assistBaseCol);
					if (assistObj == null) {
						continue;
					}
					String assistTypeName = assistObj.getDynamicObjectType().getName();
					if (!assistNumberValues.containsKey(assistTypeName)) {
						continue;
					}
					Map<Long, Long> masterIdToId = assistNumberValues.get(assistTypeName);
					Long id = masterIdToId.get(assistObj.getLong("masterid"));
					if (Objects.isNull(assistDynMap.get(assistTypeName))) {
						continue;
					}
					dyn.set(assistBaseCol, assistDynMap.get(assistTypeName).get(id));
					dyn.set(assistBaseCol + "_id", id);
				}
			}
		}
		// Overwritten on every call, so the drill-down sees only the rows of the most recent
		// batch.
		getPageCache().put(PC_ASSIST_VALUE, SerializationUtils.toJsonString(assvalList));
		LOG.info("processrowdata cost: {}ms", System.currentTimeMillis()-start);
	}

	/**
	 * Indents the tree number with level minus one tabs, then "-\t" for a leaf or "+\t" otherwise.
	 * Example: level 3, leaf, number "01" gives "\t\t-\t01". The total row is left as is.
	 */
	private void setStyle(DynamicObject obj){
		// 设置树形第一列数据为树形结构.
		// 由于页面左对齐，加上制表符与+/-符号，实现树形效果的调整
		String accountname = obj.getString("name");
		if(ResManager.loadKDString("合计", "AssistBalFormRpt_0", "fi-gl-formplugin").equals(accountname)){
			return;
		}

		int level = obj.getInt("treelevel"); // 树层级
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < level; i++) {
			sb.append("\t");
		}
		int leaf =  obj.getInt("treeleaf");
		if (leaf == 1) {
			sb.append("-\t");
		} else {
			sb.append("+\t");
		}
		sb.append(obj.getString("treenumber"));
		obj.set("treenumber", sb.toString());
	}

	/**
	 * Returns one (type, flexfield) pair per filter item, in filter order. Value type "3" in
	 * bd_asstacttype maps to "txt", and every other value to "base". A flex field with no matching
	 * row gets a null type, which processRowData treats like basedata because it only checks for
	 * "txt".
	 */
	private List<Tuple2<String, String>> getAssistCols(List<FilterItemInfo> flexFilterItems) {
		List<String> flexList = flexFilterItems.stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
		QFilter qFilter = new QFilter("flexfield", "in", flexList);
		DynamicObjectCollection queryOne = QueryServiceHelper.query("bd_asstacttype", "flexfield,valuetype", new QFilter[]{qFilter});
		//核算维度字段及对应值类型
		Map<String,String> map = new HashMap<>();
		for (DynamicObject dyn : queryOne) {
			String valType = dyn.getString("valuetype");
			String flexField = dyn.getString("flexfield");
			if ("3".equals(valType)) {
                map.put(flexField,"txt");
            } else {
                map.put(flexField,"base");
            }
		}
		//核算维度值类型 （基础资料/文本）
		List<Tuple2<String, String>> result = new ArrayList<>(flexList.size());
		for (String s : flexList) {
			String type = map.get(s);
			result.add(new Tuple2<>(type, s));
		}
		return result;
	}

	/**
	 * Scans the current thread's stack for a method named exportExcel or exportAssistBal. The
	 * result is true if either appears anywhere on the stack.
	 */
	private boolean isExportExcel(){
		boolean isExportExcel = false;
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (StackTraceElement element : stackTrace) {
			String methodName = element.getMethodName();
			if (methodName.equals("exportExcel")||methodName.equals("exportAssistBal")) {
				isExportExcel = true;
				break;
			}
		}
		return isExportExcel;
	}

	// 核算维度余额表(核算维度)。联查核算维度明细账
	private void showSubsiDiaryRpt(DynamicObject rowData, Long account, List<Object> assvals, Long orgId, Long measureunit,
			Long currencyId, boolean isLinkMulSub) {
		// Opens the ledger in a new main tab. If no assist dimension is left after the account
		// intersection, it shows a tip and opens nothing. The multi-org ledger accepts only a null
		// or "LocalCurrency" multi-currency setting, and receives the current orgs, the org view
		// and a hyperlink open marker. The single-org ledger receives the common assist hyperlink
		// parameters.
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ReportQueryParam queryParam = getSubsiDiaryQueryParam(account, assvals, orgId, measureunit, currencyId, isLinkMulSub);
		List<FilterItemInfo> flexFilterItems = queryParam.getFilter().getFlexFilterItems();
		if(flexFilterItems.isEmpty()){
			getView().showTipNotification(ResManager.loadKDString("该科目无当前核算维度类型，无法联查。", "AssistBalFormRpt_4", "fi-gl-formplugin"));
			return;
		}
		FilterInfo filterInfo = getQueryParam().getFilter();
		String formId = "gl_rpt_subsidiaryledger";
		if (isLinkMulSub) {
			String mulcur = filterInfo.getString("mulcur");
			if (!Objects.isNull(mulcur) && !Objects.equals(mulcur, "LocalCurrency")) {
				getView().showTipNotification(ResManager.loadKDString("暂不支持多本位币联查多组织辅助明细账。", "AssistBalFormRpt_6", "fi-gl-formplugin"));
				return;
			}
			formId = "t_rpt_aux_subledger";
			queryParam.getFilter().addFilterItem("orgs", filterInfo.getValue("orgs"));//多组织辅助明细账的组织
			queryParam.getFilter().addFilterItem("orgview", filterInfo.getValue("orgview"));//多组织辅助明细账的组织视角
			parameter.setCustomParam("openType", "HyperClick");// 标记为联查打开
		}else {
			CommonAssistUtil.addComassitHyperParam(getQueryParam(), queryParam.getFilter());
		}
		parameter.setFormId(formId);
		parameter.setQueryParam(queryParam);
		parameter.setCustomParam("accounttable", queryParam.getFilter().getString("accounttable"));
		getView().showForm(parameter);
	}

	private ReportQueryParam getSubsiDiaryQueryParam(Long accountId, List<Object> assvals, Long orgId, Long measureunit,
			Long currencyId,boolean isLinkMulSub) {
		// Starts from the current report's filter. Flex item i gets the single value assvals[i];
		// this lines up because processRowData built assvals in the same getFlexFilterItems order.
		ReportQueryParam param = getQueryParam();
		FilterInfo info = param.getFilter();
		// 组织
		if(orgId == null){
			orgId = getParentOrg();
		}
		// bookType
		Long bookType = getQueryParam().getFilter().getLong("booktype");

		List<FilterItemInfo> flexItem = info.getFlexFilterItems();
		for (int i = 0; i < flexItem.size(); i++) {
			FilterItemInfo filterItemInfo = flexItem.get(i);
			Set<Object> vals = new HashSet<>();
			vals.add(assvals.get(i));
			filterItemInfo.setValue(vals);
		}

		long startPeriod = info.getLong("startperiod");
		long endPeriod = info.getLong("endperiod");

		// 非多组织联查时，起始期间不早于账簿的启用期间
		if (!isLinkMulSub) {
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookType);
			long startPeriodOnBook = book.getStartPeriodId();
			if (startPeriodOnBook > startPeriod) {
				startPeriod = startPeriodOnBook;
				if (startPeriod > endPeriod) {
					// 避免起始期间大于截止期间而查不到数据
					endPeriod = startPeriod;
				}
			}
		}

		// Limits the leaf-account search to account versions valid on the end date that carry
		// assist dimensions.
		List<QFilter> accountFilterList = new ArrayList<>(8);
		DynamicObject period = info.getDynamicObject("endperiod");
		java.util.Date endDate = period.getDate("enddate");
		accountFilterList.add(new QFilter("startdate", "<=",endDate));
		accountFilterList.add(new QFilter("enddate", ">=",endDate));
		accountFilterList.add(new QFilter("isassist", "=","1"));

		// 明细科目：默认为当前科目，有下级明细科目时取其下的明细科目
		Set<Long> detailAccountIdSet = new HashSet<>(8);
		detailAccountIdSet.add(accountId);
		Map<Long, Set<Long>> leafAcctIdMap = AccountUtils.getLeafAcctIdById(orgId, info.getLong("accounttable"), Collections.singleton(accountId),
				accountFilterList);
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(leafAcctIdMap)) {
			detailAccountIdSet = leafAcctIdMap.entrySet().iterator().next().getValue();
			// 上层科目和其下所有底层科目的核算维度的交集。如果科目不止一个，才有核算维度的交集的概念
			Map<Long, Set<String>> asstActItemMap = new HashMap<>(leafAcctIdMap.size());
			try (DataSet accountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryFlexField",
					"bd_accountview", "id,checkitementry.asstactitem.flexfield flexfield",
					new QFilter[] { new QFilter("id", "in", detailAccountIdSet) }, null)) {
				for (Row row : accountDataSet) {
					Set<String> flexFieldSet = asstActItemMap.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(8));
					flexFieldSet.add(row.getString("flexfield"));
				}
			}
			// 取各明细科目核算维度的交集，剔除不在交集中的核算维度过滤项
			List<Long> asstItemList = new ArrayList<>(asstActItemMap.keySet());
			Set<String> flexfields = asstActItemMap.get(asstItemList.get(0));
			if (asstActItemMap.size() > 1) {
				for (int i = 1; i < asstItemList.size(); i++) {
					flexfields.retainAll(asstActItemMap.get(asstItemList.get(i)));
				}
			}

			Iterator<FilterItemInfo> iterator = flexItem.iterator();
			while (iterator.hasNext()) {
				if (!flexfields.contains(iterator.next().getPropName())) {
					iterator.remove();
				}
			}
		}

		// 预处理核算维度过滤项
		FlexUtils.preInitFlexItem(info, true);

		// Builds a fresh filter from the adjusted values. The row's currency wins over the filter
		// currency, and the measure unit is set even when it is null.
		FilterInfo filter = new FilterInfo();
		filter.addFilterItem("org", orgId);
		filter.addFilterItem("booktype", info.getLong("booktype"));
		filter.addFilterItem("periodtype", info.getLong("periodtype"));
		filter.addFilterItem("startperiod", startPeriod);
		filter.addFilterItem("endperiod", endPeriod);
		filter.addFilterItem("accounttable", info.getLong("accounttable"));
		filter.addFilterItem("accountlevel", info.getString("accountlevel"));


		filter.addFilterItem("account", detailAccountIdSet);
		if (currencyId != null) {
			filter.addFilterItem("currency", currencyId);
		} else {
			filter.addFilterItem("currency", info.getString("currency"));
		}
		
		//根据参数是否结转本年利润传值。
		if (info.containProp("issubstractpl")) {
			filter.addFilterItem("issubstractpl", info.getBoolean("issubstractpl"));
		}

		// 是否显示数量
		filter.addFilterItem("showqty", info.getBoolean("showqty"));
		// 不显示期初期末都为零
		filter.addFilterItem("nodisplayforzero", info.getBoolean("nodisplayforzero"));
		// 期初期末余额都为零的是否展示
		filter.addFilterItem("balancezero", info.getBoolean("balancezero"));
		// 计量单位
		filter.addFilterItem("measureunits", measureunit);
		// 多本位币
		filter.addFilterItem("mulcur", info.getString("mulcur"));
		//核算维度
		filter.setFlexFilterItems(flexItem);
		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(filter);
		return queryParam;
	}

	// 以下为组织相关的方法，组织取多选字段 orgs。
	@Override
	protected BasedataEdit getOrgEdit() {
		return getControl("orgs");
	}

	@Override
	protected List<Long> getOrgValue() {
		DynamicObjectCollection orgs = (DynamicObjectCollection)getModel().getValue("orgs");
		// Each selected row of the multi-basedata field carries its org id in fbasedataid_id.
		return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
	}

	@Override
	protected void setDefaultOrg(Long orgId) {
		// A null or 0 id clears the selection; any other id becomes the only selected org.
		if (orgId == null || orgId == 0L) {
			getModel().setValue("orgs", null);
		} else {
			getModel().setValue("orgs", new Long[] { orgId });
		}
	}

	@Override
	protected List<Long> getFilterOrg(FilterInfo filterInfo) {
		// Returns the ids of the org objects in the "orgs" filter item, or an empty list when the
		// item or its value is absent.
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

	@Override
	public void formatDisplayFilterField(FormatShowFilterEvent evt) {
		// Adds the multi-currency note when the page cache flag is "true". Unless in single-org
		// mode, it then prefixes the parent org's name. Example: org "X" and filter text "F" give
		// "核算组织：X; F". With no parent org, the name is left empty.
		String formatedFilterString = evt.getFormatedFilterString();
		FilterInfo filter = evt.getFilter();
		// 启用多本位币时，拼接多本位币过滤说明
		if (Objects.equals(getPageCache().get("enableMulCur"),"true")) {
			formatedFilterString = GlFormUtil.getMulCurFormatedFilterString(filter.getString("mulcur"), formatedFilterString);
			evt.setFormatedFilterString(formatedFilterString);
		}

		// 单组织管理模式不显示
		boolean isSingleOrgManageMode = SingleOrgContextHelper.isSingleOrgManageMode();
		if (isSingleOrgManageMode) {
			return;
		}
		Long parentOrg = getParentOrg();
		String name = "";
		if (parentOrg != null && parentOrg != 0L) {
			DynamicObject org = BusinessDataServiceHelper.loadSingle(parentOrg, "bos_org");
			name = org.getString("name");
		}
		String result = String.format(ResManager.loadKDString("核算组织：%s", "AssistBalFormRpt_1", "fi-gl-formplugin"), name + "; " + formatedFilterString);
		evt.setFormatedFilterString(result);
	}

}
