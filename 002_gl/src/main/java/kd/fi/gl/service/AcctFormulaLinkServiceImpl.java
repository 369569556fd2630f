/*
 * Turns a set of account-balance formulas into report launch parameters so each formula's figures
 * can be opened in the account balance or dimension balance report. getLinkParam reads the common
 * org, year, period and adjust period from ReClassParam and finds a main book type. It groups
 * formulas by an "org,booktype,year,period" key, and for each group ReClassNumberIDParam resolves
 * codes to ids. Each formula is then checked, its accounts, dimensions, periods and currency are
 * worked out, and a FilterInfo is wrapped in a ReportShowParameter and serialised to JSON.
 * Failures are collected in the two instance fields through addErrorMessage and returned beside
 * the parameters; nothing here clears them, so repeated calls on one instance carry earlier errors
 * forward.
 */
package kd.fi.gl.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.buildparam.AssistIdCollectionType;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.acct.param.ReClassParam;
import kd.fi.gl.util.InterfacePermissionService;
import kd.fi.gl.util.PermissionType;
import kd.fi.gl.util.ReClassUtils;

public class AcctFormulaLinkServiceImpl {
    private static final Log LOG = LogFactory.getLog(AcctFormulaLinkServiceImpl.class);
    /**
     * Fetch types that switch on the "showqty" filter so the report also shows quantity columns.
     */
    private final static String[] SHOW_TY = {"QC", "QY", "QJF", "QDF", "QJL", "QDL"};
    /**
     * Keys of formulas that failed a check, in order of failure; a key can appear more than once
     * if it fails in several places.
     */
    private List<String> errorFormula = new ArrayList<>();
    /**
     * Error text keyed by the formula's display string from buildFormula, so two formulas with
     * identical text share one entry and the later message wins.
     */
    private Map<String, String> errorMessageMap = new HashMap<>(8);

    /**
     * @param formulaParam java泛型擦除，获取的formula集合每个元素内部自动转换为Object了
     */
    public String getLinkParam(String formulaParam) {
        JSONObject resultJson = new JSONObject();
        List<String> params = new ArrayList<>(8);

        // All later steps read the org, year, period, adjust period, scope periods, reclass mode
        // and the formula map from this parsed parameter.
        ReClassParam reClassParam = new ReClassParam(formulaParam);
        // 公用参数：组织、账簿类型、年、期、调整期间、公共维度
        String comOrgNumber = reClassParam.getOrgNumber();
        //查询主账簿类型
        Map<String, Long> mainBookTypeMap = this.getMainBookType();
        String mainBookTypeNumber = "";
        if (mainBookTypeMap.size() > 0) {
            // The map is a HashMap, so when several main book types exist this takes whichever key
            // it iterates first; that number fills in for any formula that leaves its book type
            // blank.
            mainBookTypeNumber = mainBookTypeMap.keySet().iterator().next();
        }
        if (StringUtils.isBlank(mainBookTypeNumber)) {
            String mess = ResManager.loadKDString("取数参数的组织取不到主账簿类型。",
                    "DataCollectMsServiceImpl_1", "fi-gl-mservice");
            // No formula has been read yet, so the error is stored under an empty key before
            // aborting the whole call.
            errorMessageMap.put("", mess);
            throw new KDBizException(mess);
        }
        int comFy = reClassParam.getFy();
        int comPeriod = reClassParam.getPeriod();
        String comAdjustPeriod = reClassParam.getAdjustPeriod();
        List<String> scopePeriods = reClassParam.getScopePeriods();
        // An adjust period of the form "a,b" seeds the scope period range when none was given,
        // e.g. "1,3" gives scopePeriods ["1","3"], and formulas with no period are then read as a
        // range ending at "3".
        if (!StringUtils.isBlank(comAdjustPeriod)) {
            String[] periodList = comAdjustPeriod.split(",");
            if (periodList.length == 2) {
                if (scopePeriods == null || scopePeriods.isEmpty()) {
                    scopePeriods = new ArrayList<>(2);
                    scopePeriods.add(periodList[0]);
                    scopePeriods.add(periodList[1]);
                    reClassParam.setScopePeriods(scopePeriods);
                }
            }
        }

        // Stays empty in this method; a formula's own field 9 is the only source of a common
        // dimension string further down.
        String comAssistStr = "";
        Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();

        // 组织、账簿、年、期，相同的公式放一块
        Map<String, Map<String, List<String>>> bookStrToFormulasMap = getBookStrSet(paramMap, mainBookTypeNumber, comOrgNumber, scopePeriods);
        // 取数组织对应的权限组织，用于校验公式的权限，只需要用查询一次
        HasPermOrgResult permOrgResult = InterfacePermissionService.getAllPermOrgs(PermissionType.ACCT);
        String permName = InterfacePermissionService.getPermName(PermissionType.ACCT);

        for (Map.Entry<String, Map<String, List<String>>> bookEntry : bookStrToFormulasMap.entrySet()) {
            String bookStr = bookEntry.getKey();
            Map<String, List<String>> formulasMap = bookEntry.getValue();

            // 用set循环解析资产组织、期间、币别、核算维度、科目的编码ID
            ReClassNumberIDParam numberIDParam = new ReClassNumberIDParam(reClassParam, formulasMap, bookStr);

            // A zero id means the code could not be resolved; checkBook turns that into a
            // per-formula error rather than stopping the loop.
            long orgId = numberIDParam.getOrgId();
            long bookTypeId = numberIDParam.getBookTypeId();
            long acctTableId = numberIDParam.getAcctTableId();

            //校验组织、账簿类型、科目表
            String bookErrorMessage = this.checkBook(bookStr, orgId, bookTypeId, acctTableId);
            // The permission check uses the org number at the head of the group key, i.e. the
            // formula's own org or the common org.
            String orgPermMsg = AcctUtil.checkPermByOrgId(bookStr.split(",")[0], permName, orgId, permOrgResult);
            Map<String, Map<String, Object>> errorInfoMap = numberIDParam.getErrorInfoMap();
            //循环科目公式，分别CREATE查询参数，处理取数类型，组装查询参数
            formulaLoop:
            for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                // build and add query param for every formula
                ReportShowParameter formShowParameter = new ReportShowParameter();
                FilterInfo filter = new FilterInfo();
                String acctKeyId = entry.getKey();
                List<String> paramFields = (List<String>) entry.getValue();
                String formulaStr = this.buildFormula(paramFields);
                // Formulas that already failed while ids were resolved are reported with the
                // stored message and not processed further.
                if (errorInfoMap.containsKey(acctKeyId)) {
                    addErrorMessage(acctKeyId, formulaStr, (String) errorInfoMap.get(acctKeyId).get("v"));
                    continue;
                }
                String tmpOrgNumber = paramFields.get(0);
                if (StringUtils.isBlank(tmpOrgNumber)) {
                    tmpOrgNumber = comOrgNumber;
                }
                String tmpBookTypeNumber = paramFields.get(1);
                if (StringUtils.isBlank(tmpBookTypeNumber)) {
                    tmpBookTypeNumber = mainBookTypeNumber;
                }
                // Rebuilds the group key exactly as getBookStrSet did, including the fall back to
                // the scope end period for a blank or "0" period, so the comparison matches the
                // group the formula was filed under.
                String periodParam = AcctUtil.getPeriodParam(paramFields.get(5));
                if ((StringUtils.isBlank(periodParam) || periodParam.equals("0")) && CollectionUtils.isNotEmpty(scopePeriods)) {
                    periodParam = String.valueOf(scopePeriods.get(1));
                }

                if (!bookStr.equals(tmpOrgNumber + "," + tmpBookTypeNumber + "," + paramFields.get(4) + "," + periodParam)) {
                    continue;
                }
                //校验期间格式
                if (!AcctUtil.checkPeriodFormat(periodParam)) {
                    // Checks run in a fixed order and each failure records one message and moves
                    // to the next formula: period format, book resolution, org permission, account
                    // parsing, fetch type, multi-currency.
                    addErrorMessage(acctKeyId, formulaStr, ResManager.loadKDString("公式的期间格式不正确", "DataCollectMsServiceImpl_16", "fi-gl-mservice"));
                    continue;
                }
                if (!StringUtils.isEmpty(bookErrorMessage)) {
                    addErrorMessage(acctKeyId, formulaStr, bookErrorMessage);
                    continue;
                }
                if (StringUtils.isNotBlank(orgPermMsg)) {
                    addErrorMessage(acctKeyId, formulaStr, orgPermMsg);
                    continue;
                }
                String acctToAssistList = paramFields.get(2);

                AcctUtil acctUtil = new AcctUtil();
                // Returns account id to a map of dimension flex key and value ids; an empty result
                // means no account code in field 2 resolved for this org.
                Map<Long, Map<String, Set<Object>>> assistToAcctMap = acctUtil.parseAcctAssistList(acctToAssistList, numberIDParam, acctKeyId);
                Set<Long> accountIds = new HashSet<>(8);
                if (assistToAcctMap.isEmpty()) {
                    addErrorMessage(acctKeyId, formulaStr, ResManager.loadKDString("“%1$s”组织无法解析编码为“%2$s”的科目，请检查公式。",
                            "AcctBalParseAction_5", "fi-gl-mservice", tmpOrgNumber, acctToAssistList));
                    continue;
                }

                String fetchType = paramFields.get(3);
                if (StringUtils.isBlank(fetchType)) {
                    addErrorMessage(acctKeyId, formulaStr, ResManager.loadKDString("取数类型不能为空。", "DataCollectMsServiceImpl_3", "fi-gl-mservice"));
                    continue;
                }
                // Upper-casing makes the fetch type match SHOW_TY and the lists from
                // BCMBalanceIndexParam regardless of how the formula spelled it.
                fetchType = fetchType.toUpperCase();

                String mulCur = this.getMulCurCons(fetchType);
                // 校验多本位币的合法性
                String mulCurMessage = this.validateMulCur(mulCur, orgId, bookTypeId);
                if (StringUtils.isNotBlank(mulCurMessage)) {
                    // Same effect as addErrorMessage, written out inline.
                    errorMessageMap.put(formulaStr, mulCurMessage);
                    errorFormula.add(acctKeyId);
                    continue;
                }
                filter.addFilterItem("mulcur", mulCur);

                //处理期间
                int fy = -1;
                //如果有账期，则替换期间
                String periodStr = StringUtils.isNotBlank(comAdjustPeriod) ? comAdjustPeriod : String.valueOf(comPeriod);
                String yearAndPeriodKey = AcctUtil.dealYearAndPeriod(AcctUtil.getPeriodParam(paramFields.get(5)), comPeriod, comAdjustPeriod, paramFields.get(4), comFy, numberIDParam.getPeriodFromYearMap());
                String[] yearAndPeriod = yearAndPeriodKey.split("-");
                // Only a key with exactly one hyphen gives a year, e.g. a key of the form "Y-5"
                // sets fy to Y and periodStr to "5"; any other shape leaves fy at -1.
                if (yearAndPeriod.length == 2) {
                    fy = Integer.parseInt(yearAndPeriod[0]);
                    periodStr = yearAndPeriod[1];
                }
                // Reset to the formula's raw period so the choice below between a single period
                // and a scope range depends on the formula, not on the group-key fallback.
                periodParam = AcctUtil.getPeriodParam(paramFields.get(5));
                Long startPeriodId, endPeriodId;
                // Single-period mode when the formula names a non-zero period or no scope range
                // exists; otherwise start and end come from the scope range.
                if ((!StringUtils.isBlank(periodParam) && !periodParam.equals("0")) || !CollectionUtils.isNotEmpty(scopePeriods)) {
                    // Without a resolved year, only a period string ending in "T" is allowed
                    // through; any other value is reported as a negative period crossing two
                    // years.
                    if (!periodStr.endsWith("T") && fy == -1) {
                        addErrorMessage(acctKeyId, formulaStr, ResManager.loadKDString("期间负数不能跨度两年。", "DataCollectMsServiceImpl_4", "fi-gl-mservice"));
                        continue;
                    }
                    // Lookup key is "year,period", e.g. year -1 and period "3T" give "-1,3T";
                    // start and end are the same period here.
                    startPeriodId = numberIDParam.getPeriodIdsMap().get(fy + "," + periodStr);
                    endPeriodId = startPeriodId;
                } else {
                    //按照期间范围取数
                    startPeriodId = numberIDParam.getSeasonPeriodIdMap().get(fy + "," + scopePeriods.get(0));
                    endPeriodId = numberIDParam.getSeasonPeriodIdMap().get(fy + "," + scopePeriods.get(1));
                }

                // Only the start is checked; a missing period id ends this formula with an error.
                if (startPeriodId == null) {
                    addErrorMessage(acctKeyId, formulaStr, ResManager.loadKDString("请检查公式期间设置是否正确。", "DataCollectMsServiceImpl_5", "fi-gl-mservice"));
                    continue;
                }
                // Read from the book record for the org and book type; 0 when no book exists.
                long periodTypeId = this.getPeriodTypeId(orgId, bookTypeId);
                //是否包含辅助维度
                String formId = "gl_rpt_accountbalance";
                List<FilterItemInfo> ass = new ArrayList<>(assistToAcctMap.size());
                Map<String, Set<Object>> flexToValueIdMap = new HashMap<>(10);
                for (Map.Entry<Long, Map<String, Set<Object>>> isAssit : assistToAcctMap.entrySet()) {
                    Map<String, Set<Object>> value = isAssit.getValue();
                    if (isAssit.getValue().isEmpty()) {
                        continue;
                    }
                    formId = "gl_rpt_assistbalance";
                    for (Map.Entry<String, Set<Object>> assist : value.entrySet()) {
                        Set<Object> assVals = assist.getValue();
                        Set<Object> allAssists = new HashSet<>(8);
                        // Values can be plain ids, collections of ids, or AssistIdCollectionType
                        // holders whose getMids supplies the ids; all are flattened into one set.
                        for (Object assVal : assVals) {
                            if (assVal instanceof Collection) {
                                allAssists.addAll((Collection<?>) assVal);
                            } else if (assVal instanceof AssistIdCollectionType) {
                                AssistIdCollectionType assistIdCollectionType = (AssistIdCollectionType) assVal;
                                allAssists.addAll(assistIdCollectionType.getMids());
                            } else {
                                allAssists.add(assVal);
                            }
                        }
                        // 校验维度值数量是否超过上限
                        int errorCount = errorFormula.size();
                        this.checkAssistValueSize(acctKeyId, formulaStr, allAssists.size());
                        if (errorFormula.size() > errorCount) {
                            continue formulaLoop;
                        }
                        // Values for the same flex key from different accounts are merged, so the
                        // report filter uses the union across the formula's accounts.
                        flexToValueIdMap.computeIfAbsent(assist.getKey(), k -> new HashSet<>(10)).addAll(allAssists);
                    }
                }
                for (Map.Entry<String, Set<Object>> flexToValue : flexToValueIdMap.entrySet()) {
                    // Nulls are dropped because a dimension member number that did not resolve can
                    // leave a null in the value set.
                    ass.add(new FilterItemInfo(flexToValue.getKey(), flexToValue.getValue().stream().filter(Objects::nonNull).collect(Collectors.toSet()), "in"));
                }
                //是否取数值扣除损益结转
                boolean issubstractpl = false;
                // Fetch types listed by BCMBalanceIndexParam as excluding profit-and-loss
                // carry-forward set the issubstractpl filter.
                if (BCMBalanceIndexParam.getSubPlFetchType().contains(fetchType)) {
                    issubstractpl = true;
                }
                //是否显示数量源
                boolean showqty = false;
                if (Arrays.asList(SHOW_TY).contains(fetchType)) {
                    showqty = true;
                }

                String currencyNumber = paramFields.get(6);
                long currencyId = 0;
                if (!StringUtils.isBlank(currencyNumber)) {
                    // A currency number that did not resolve becomes id 0 in the filter rather
                    // than an error; a blank number asks for the base currency instead.
                    currencyId = numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber) == null ? 0 : numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber);
                    filter.addFilterItem("currency", currencyId);
                } else {
                    filter.addFilterItem("currency", "basecurrency");
                }

                Map<Long, Integer> acctToAssistStyleMap = new HashMap<>();
                Map<Long, Set<Long>> acctToRCAcctIdsMap = new HashMap<>();
                int acctReClass = reClassParam.getAcctReClass();
                // For fetch types outside the reclass list, every account gets style 2 and is
                // mapped to all its leaf accounts, while the filter uses only the formula's own
                // account ids.
                if (!BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType)) {
                    Map<Long, Set<Long>> leafMap = numberIDParam.getAcctToAllLeafMap();
                    Set<Long> acctIds = assistToAcctMap.keySet();
                    for (Long acctId : acctIds) {
                        acctToAssistStyleMap.put(acctId, 2);
                        acctToRCAcctIdsMap.put(acctId, leafMap.get(acctId));
                    }
                    accountIds.addAll(acctIds);
                } else {

                    // Field 7, when present and not blank, overrides the reclass mode from the
                    // common parameters; a non-numeric value throws NumberFormatException.
                    if (paramFields.size() > 7 && StringUtils.isNotBlank(paramFields.get(7))) {
                        acctReClass = Integer.parseInt(paramFields.get(7));
                    }
                    this.acctReClassDeal(acctReClass, assistToAcctMap, acctToAssistStyleMap, acctToRCAcctIdsMap, numberIDParam);

                    // In reclass mode the filter accounts are the union of the mapped account sets
                    // that acctReClassDeal produced.
                    for (Map.Entry<Long, Set<Long>> acctToRAcctIdsMap : acctToRCAcctIdsMap.entrySet()) {
                        Set<Long> accIds = acctToRAcctIdsMap.getValue();
                        accountIds.addAll(accIds);
                    }
                }

                QFilter levelFilter = new QFilter("id", "in", accountIds);
                // Sorted by level descending so the first row holds the deepest level among the
                // chosen accounts; with no rows the level is 0.
                DynamicObjectCollection levelCollection = QueryServiceHelper.query("bd_accountview", "level", new QFilter[]{levelFilter}, "level desc");
                int accLevel = levelCollection.isEmpty() ? 0 : levelCollection.get(0).getInt("level");
                // Empty when acctReClassDeal assigned no styles, e.g. a reclass mode outside 1 to
                // 6; the failure is also written into the group's errorInfoMap under this formula
                // key.
                if (acctToAssistStyleMap.isEmpty()) {
                    String[] accountValues = acctToAssistList.split("\\|");
                    String acctsStr = accountValues[0];
                    Map<String, Object> message = new HashMap<>(8);
                    String errorMsg = String.format(ResManager.loadKDString("%1$s组织没有分配%2$s科目权限。", "DataCollectMsServiceImpl_6", "fi-gl-mservice"), tmpOrgNumber, acctsStr);
                    message.put("type", -1);
                    message.put("v", errorMsg);
                    errorInfoMap.put(acctKeyId, message);
                    addErrorMessage(acctKeyId, formulaStr, errorMsg);
                    continue;
                }
                Map<String, Set<Long>> comAssistIdMap = new HashMap<>(8);
                String tempComAssistStr = comAssistStr;
                // Field 9, when present and not blank, supplies this formula's common dimension
                // string.
                if (paramFields.size() > 9 && StringUtils.isNotBlank(paramFields.get(9))) {
                    tempComAssistStr = paramFields.get(9);
                }
                if (StringUtils.isNotBlank(tempComAssistStr)) {
                    if (!AcctUtil.checkComAssistFormat(tempComAssistStr, Boolean.FALSE)) {
                        addErrorMessage(acctKeyId, formulaStr, ResManager.loadKDString("公共维度参数设置不正确。", "DataCollectMsServiceImpl_18", "fi-gl-mservice"));
                        continue;
                    }
                    // 解析公公维度string
                    comAssistIdMap = this.getComAssistIdMap(tempComAssistStr, numberIDParam.getComAssistToValueIdTable(), numberIDParam.getComAssistToValRangeIdTable());
                }
                for (Map.Entry<String, Set<Long>> comAssistIdEntry : comAssistIdMap.entrySet()) {
                    filter.addFilterItem(comAssistIdEntry.getKey(), comAssistIdEntry.getValue());
                }

                filter.addFilterItem("org", orgId);
                // The same org id is set under both "org" and "orgs".
                filter.addFilterItem("orgs", orgId);
                filter.addFilterItem("booktype", bookTypeId);
                filter.addFilterItem("periodtype", periodTypeId);
                filter.addFilterItem("startperiod", startPeriodId);
                filter.addFilterItem("endperiod", endPeriodId);
                // 增加科目表
                filter.addFilterItem("accounttable", numberIDParam.getAcctTableId());
                // The dimension balance report only keeps accounts that have at least one flex
                // assigned in the group's account-to-flex map.
                if ("gl_rpt_assistbalance".equals(formId)) {
                    accountIds = accountIds.stream()
                            .filter(accountId -> CollectionUtils.isNotEmpty(numberIDParam.getAcctToFlexsMap().get(accountId)))
                            .collect(Collectors.toSet());
                }
                filter.addFilterItem("account", accountIds, "in");
                filter.addFilterItem("accountlevel", accLevel);

                if (issubstractpl) {
                    filter.addFilterItem("issubstractpl", issubstractpl);
                }
                if (showqty) {
                    filter.addFilterItem("showqty", showqty);
                }
                if (!ass.isEmpty()) {
                    filter.setFlexFilterItems(ass);
                }
                // Only formulas with a common dimension string ask the report to show the common
                // dimension columns.
                if (StringUtils.isNotBlank(tempComAssistStr)) {
                    filter.addFilterItem("showcomassist", true);
                }
                ReportQueryParam queryParam = new ReportQueryParam();
                queryParam.setFilter(filter);

                OpenStyle openStyle = new OpenStyle();
                // Each parameter asks for the report to open in a new tab of the main page.
                openStyle.setShowType(ShowType.MainNewTabPage);
                formShowParameter.setOpenStyle(openStyle);
                formShowParameter.setQueryParam(queryParam);
                formShowParameter.setFormId(formId);
                //添加科目表和组织参数
                formShowParameter.setCustomParam("accounttable", String.valueOf(numberIDParam.getAcctTableId()));
                formShowParameter.setCustomParam("org", String.valueOf(orgId));
                params.add(ReportShowParameter.toJsonString(formShowParameter));
            }
        }

        // Logs the count of built parameters and the keys of formulas that failed.
        LOG.info("this query result pageParam size : " + params.size() + "there formulas don't meet query criteria : " + JSON.toJSON(errorFormula));
        // Result JSON holds "pageParam", one serialised ReportShowParameter per formula that
        // passed, and "error", formula text to message.
        resultJson.put("pageParam", params);
        resultJson.put("error", errorMessageMap);
        return resultJson.toJSONString();
    }

    private void checkAssistValueSize(String acctKeyId, String formulaStr, int formulaAssistValueSize) {
        // The cap is read through BillParamUtil, with 10000 passed alongside the parameter key;
        // going over it records an error but does not throw.
        Integer attributeAssistValueSize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "kd.fi.gl.service.AcctFormulaLinkServiceImpl.checkAttributeAssistValueSize", 10000);
        if (formulaAssistValueSize > attributeAssistValueSize) {
            addErrorMessage(acctKeyId, formulaStr, String.format(
                    ResManager.loadKDString("公式解析的维度值超过了%1$s个，不支持联查。",
                    "DataCollectMsServiceImpl_15", "fi-gl-mservice"), attributeAssistValueSize));
        }
    }

    /**
     * 获取主账簿类型
     *
     * @return map编码:id
     */
    private Map<String, Long> getMainBookType() {
        // Accounting book types whose accounttype is "1" are the main book types; the result maps
        // each type's number to its id.
        Map<String, Long> numberToIdMap = new HashMap<>();
        //1-主账簿类型
        QFilter ftype = new QFilter("accounttype", "=", "1");
        List<QFilter> filters = new ArrayList<>();
        filters.add(ftype);
        DataSet bookTypeSet = ReClassUtils.queryDataSet("bd_accountbookstype", "id,number", filters);
        for (Row row : bookTypeSet) {
            long bookTypeId = row.getLong("id");
            String bookTypeNumber = row.getString("number");
            numberToIdMap.put(bookTypeNumber, bookTypeId);
        }
        return numberToIdMap;
    }

    /**
     * Builds the group key "org,booktype,year,period" per formula, filling a blank org or book
     * type from the common values and a blank or "0" period from the scope end period. Example:
     * fields org "", book "", year 5, period "0", with common org "X", main book "M" and scope
     * ["1","3"], give key "X,M,5,3". A formula with no org or book type to fall back on is
     * recorded as an error and left out of every group.
     */
    private Map<String, Map<String, List<String>>> getBookStrSet(Map<String, Object> paramMap, String comBookTypeNumber, String comOrgNumber, List<String> scopePeriods) {
        Map<String, Map<String, List<String>>> bookStrToFormulasMap = new HashMap<>(8);
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            String key = entry.getKey();
            List<String> paramFields = (List<String>) entry.getValue();
            String formulaStr = this.buildFormula(paramFields);
            String tmpOrgNumber = paramFields.get(0);
            if (StringUtils.isBlank(tmpOrgNumber)) {
                if (StringUtils.isBlank(comOrgNumber)) {
                    this.addErrorMessage(key, formulaStr, ResManager.loadKDString("找不到组织", "DataCollectMsServiceImpl_9", "fi-gl-mservice"));
                    continue;
                } else {
                    tmpOrgNumber = comOrgNumber;
                }
            }
            String tmpBookTypeNumber = paramFields.get(1);
            if (StringUtils.isBlank(tmpBookTypeNumber)) {
                if (StringUtils.isBlank(comBookTypeNumber)) {
                    this.addErrorMessage(key, formulaStr, ResManager.loadKDString("无法找到账簿类型。", "DataCollectMsServiceImpl_10", "fi-gl-mservice"));
                    continue;
                } else {
                    tmpBookTypeNumber = comBookTypeNumber;
                }
            }
            String periodParam = AcctUtil.getPeriodParam(paramFields.get(5));
            if ((StringUtils.isBlank(periodParam) || periodParam.equals("0")) && CollectionUtils.isNotEmpty(scopePeriods)) {
                periodParam = String.valueOf(scopePeriods.get(1));
            }
            String bookStr = tmpOrgNumber + "," + tmpBookTypeNumber + "," + paramFields.get(4) + "," + periodParam;
            // Each group maps formula key to its field list; formulas sharing a key land in the
            // same inner map.
            Map<String, List<String>> formulasMap = bookStrToFormulasMap.computeIfAbsent(bookStr, x -> new HashMap<>(64));
            formulasMap.put(key, paramFields);
        }
        return bookStrToFormulasMap;
    }

    private String getMulCurCons(String fetchType) {
        // Maps a fetch type to the currency kind it reads; validateMulCur then checks that kind
        // against the book.
        return BCMBalanceIndexParam.getMulCurConsByFetchType(fetchType);
    }

    /**
     * 校验多本位币，多本位币是否存在
     *
     * @param mulCur 币别含义
     * @param orgId  组织
     * @return 校验错误信息
     */
    private String validateMulCur(String mulCur, long orgId, long bookTypeId) {
        //启用
        Collection<LocalCurrencyConfigVO> localCurrencyConfigVOS = LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId);
        Set<String> mulCurList = localCurrencyConfigVOS.stream().map(LocalCurrencyConfigVO::getNumber).collect(Collectors.toSet());
        // "LocalCurrency" always passes; any other kind must be the number of an enabled currency,
        // otherwise the message is returned and the caller skips the formula.
        if (!"LocalCurrency".equals(mulCur) && !mulCurList.contains(mulCur)) {
            return ResManager.loadKDString("公式科目表未支持该多本位币取数类型。"
                    , "AcctFormulaLinkServiceImpl_0", "fi-gl-mservice");
        }
        return "";
    }

    /**
     * Reports only the first missing id in the order org, book type, account table, using the
     * codes from the group key in the message; an empty string means all three resolved.
     */
    private String checkBook(String bookStr, long orgId, long bookTypeId, long acctTableId) {
        String bookErrorMessage = "";
        String[] orgBookTypes = bookStr.split(",");
        String orgNumber = orgBookTypes[0];
        String bookTypeNumber = orgBookTypes[1];
        if (orgId == 0) {
            bookErrorMessage = String.format(ResManager.loadKDString("组织编码“%s”未找到相应组织信息。",
                    "DataCollectMsServiceImpl_11", "fi-gl-mservice"), orgNumber);
        } else if (bookTypeId == 0) {
            bookErrorMessage = String.format(ResManager.loadKDString("账簿类型编码“%s”未找到相应组织信息。",
                    "DataCollectMsServiceImpl_12", "fi-gl-mservice"), bookTypeNumber);
        } else if (acctTableId == 0) {
            bookErrorMessage = String.format(ResManager.loadKDString("组织：%1$s，账簿类型：%2$s，尚未建立账簿。",
                    "DataCollectMsServiceImpl_13", "fi-gl-mservice"), orgNumber, bookTypeNumber);
        }
        return bookErrorMessage;
    }

    /**
     * Rebuilds a readable formula for messages and as the error map key: every field is quoted
     * except indexes 4 and 5, then the trailing comma is removed. Example:
     * ["A","B","1001","QC","5","3"] gives acct("A","B","1001","QC",5,3). A null or empty list
     * gives an empty string.
     */
    private String buildFormula(List<String> paramFields) {
        StringBuilder formulaStr = new StringBuilder();
        if (CollectionUtils.isNotEmpty(paramFields)) {
            formulaStr.append("acct(");
            for (int i = 0; i < paramFields.size(); i++) {
                if (i != 4 && i != 5) {
                    formulaStr.append("\"").append(paramFields.get(i)).append("\"").append(",");
                } else {
                    formulaStr.append(paramFields.get(i)).append(",");
                }
            }
            return formulaStr.deleteCharAt(formulaStr.length() - 1).append(")").toString();
        }
        return formulaStr.toString();
    }

    /**
     * Resolves the account part of field 2 to account ids and attaches one shared dimension map to
     * each. A range code is looked up in the range map using the account number returned by
     * parseAssistStr; a comma-separated list is looked up code by code with unknown codes skipped.
     * With no account code, the flex keys are joined with a trailing "*" each, e.g. flexes a and b
     * give "a*b*" in map order, and that string picks the accounts from getFlexsToAcctIdsMap.
     */
    private Map<Long, Map<String, Set<Object>>> parseAcctAssistList(String accountListStr, ReClassNumberIDParam numberIDParam, String acctKeyId, String formulaStr) {
        Map<String, Long> numberToIdMap = numberIDParam.getAcctNumberToIdsMap();
        Map<String, Set<Long>> rangeNumberToIdsMap = numberIDParam.getAcctRangeKeyToIdsMap();

        if (StringUtils.isEmpty(accountListStr)) {
            addErrorMessage(acctKeyId, formulaStr, ResManager.loadKDString("公式科目数参数为空。", "DataCollectMsServiceImpl_7", "fi-gl-mservice"));
        }
        //按|拆分，第一段为科目编码
        String[] accountValues = accountListStr.split("\\|");
        String acctsStr = accountValues[0];

        boolean isContinueAcct = ReClassUtils.isContinueNumber(acctsStr);
        Map<Long, Map<String, Set<Object>>> acctIdToAssistMap = new HashMap<>();
        Map<String, Set<Object>> asstMap = new HashMap<>();
        Set<Long> acctIds = new HashSet<>();
        String accountNumber = this.parseAssistStr(accountListStr, asstMap, numberIDParam);

        if (isContinueAcct) {
            acctIds = rangeNumberToIdsMap.get(accountNumber);
            for (long acctId : acctIds) {
                acctIdToAssistMap.put(acctId, asstMap);
            }
        } else {
            if (StringUtils.isEmpty(acctsStr)) {
                // 只设置了属性，没设置科目
                StringBuilder flexsStr = new StringBuilder();
                Set<String> flexs = asstMap.keySet();
                for (String flex : flexs) {
                    flexsStr = flexsStr.append(flex).append("*");
                }
                Map<String, Set<Long>> flexsToAcctIdsMap = numberIDParam.getFlexsToAcctIdsMap();
                acctIds = flexsToAcctIdsMap.get(flexsStr.toString());
                for (long acctId : acctIds) {
                    acctIdToAssistMap.put(acctId, asstMap);
                }
            } else {
                String[] accountList = acctsStr.split(",");
                for (String acctNumberStr : accountList) {
                    Long acctId = numberToIdMap.get(acctNumberStr);
                    if (acctId == null) {
                        continue;
                    }
                    acctIds.add(acctId);
                    acctIdToAssistMap.put(acctId, asstMap);
                }
            }
        }
        return acctIdToAssistMap;
    }

    private String parseAssistStr(String accountStr, Map<String, Set<Object>> asstMap, ReClassNumberIDParam numberIDParam) {
        // Adding a space after each "|" keeps empty segments from being dropped by split, e.g.
        // "1001|F|" becomes "1001| F| " and splits into three parts instead of two, so the pair
        // count stays right.
        accountStr = accountStr.replaceAll("\\|", "\\| ");
        //账号|维度编码|维度值
        String[] accountValues = accountStr.split("\\|");
        String accountNumber = "";
        if (accountValues.length == 1) {
            accountNumber = accountValues[0];
        } else {
            // After the account code the segments must come in dimension/value pairs; an odd count
            // returns an empty account number and leaves asstMap untouched.
            if ((accountValues.length - 1) % 2 != 0) {
                return accountNumber;
            }
            accountNumber = accountValues[0];
        }

        //没有科目编码，直接返回空
        if (StringUtils.isEmpty(accountNumber)) {
            return accountNumber;
        }
        Map<String, String> assistNumberToFlexMap = numberIDParam.getAssistToFlexMap();

        // 属性值拼为key
        Map<String, Object> valNumberToIdsMap = numberIDParam.getassistValNumberToObjMap();
        Map<String, Set<Object>> valRangeNumberToIdsMap = numberIDParam.getassistValRangeNumberToObjsMap();
        // Walks the pairs: segment i is the dimension number, i+1 its value; a dimension with no
        // known flex key is skipped.
        for (int i = 1; i < accountValues.length; i += 2) {
            String assistNumber = accountValues[i].trim();
            String flex = assistNumberToFlexMap.get(assistNumber);
            if (StringUtils.isBlank(flex)) {
                continue;
            }

            //组成维度集合，循环维度后，一起放入acctIdToAssistMap
            Set<Object> valIds = new HashSet<>();
            // An empty value leaves the flex mapped to an empty set, which isSelectAssist treats
            // as no dimension chosen.
            if (StringUtils.isNotEmpty(accountValues[i + 1].trim())) {
                String valStr = accountValues[i + 1].trim();
                boolean isContinue = ReClassUtils.isContinueNumber(valStr);
                if (isContinue) {
                    //范围编码，根据维度编码和下级编码，组装key查找
                    Set<Object> valIdSet = valRangeNumberToIdsMap.get(assistNumber + "*" + valStr);
                    if (Objects.nonNull(valIdSet)) {
                        valIds.addAll(valIdSet);
                    }
                } else {
                    String[] valList = valStr.split(",");
                    //成员编码，根据维度编码和成员编码，组装key查找
                    for (String valNumber : valList) {
                        // List values are looked up one by one under "dimension*member"; an
                        // unknown member adds null, which the caller later filters out.
                        valIds.add(valNumberToIdsMap.get(assistNumber + "*" + valNumber));
                    }
                }
            }
            // All accounts in the formula share this one map, so every account receives the same
            // dimension selection.
            asstMap.put(flex, valIds);
        }
        return accountNumber;
    }

    /**
     * 获取期间类型ID
     */
    private long getPeriodTypeId(long orgId, long bookTypeId) {
        long periodTypeId = 0L;
        // Org and book ids are formatted straight into the SQL; if several book rows match, the
        // last row read sets the result, and none leaves 0.
        try (DataSet resDataSet = DB.queryDataSet("DataCollectMsServiceImpl", DBRoute.of("gl"),
                String.format("select forgid,fbookstypeid,faccounttableid,fperiodtypeid from t_bd_accountbooks " +
                        " where forgid = %s and fbookstypeid = %s", orgId, bookTypeId))) {
            while (resDataSet.hasNext()) {
                Row row = resDataSet.next();
                periodTypeId = row.getLong("fperiodtypeid");
            }
        }
        return periodTypeId;
    }

    /**
     * 科目重分类逻辑处理
     */
    private void acctReClassDeal(int acctReClass, Map<Long, Map<String, Set<Object>>> acctIdToAssistMap, Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToRCAcctIdsMap, ReClassNumberIDParam numberIDParam) {
        Map<Long, Set<Long>> directLeafMap = numberIDParam.getAcctToDirectLeafMap();
        Map<Long, Set<Long>> allLeafMap = numberIDParam.getAcctToAllLeafMap();
        Map<Long, Set<String>> acctToFlexMap = numberIDParam.getAcctToFlexsMap();
        Map<Long, Map<String, Set<Object>>> acctIdToAssistMapFor = new HashMap<>();
        // Case 1 iterates this copy while the other cases iterate the argument map directly;
        // neither map is modified in the loop.
        acctIdToAssistMapFor.putAll(acctIdToAssistMap);
        boolean isSelectAssist;
        boolean isContainAssist;
        Map.Entry<Long, Map<String, Set<Object>>> entry;
        switch (acctReClass) {
            case 1:
                /**
                 * 选择了属性按原科目，未选择属性归集到一级
                 */
                for (Map.Entry<Long, Map<String, Set<Object>>> tempEntry : acctIdToAssistMapFor.entrySet()) {
                    entry = tempEntry;
                    long acctId = entry.getKey();
                    isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);
                    isContainAssist = this.acctIsContainAssistMap(acctToFlexMap, acctId);
                    // Mode 1: an account with chosen dimensions keeps only itself with style 2;
                    // otherwise direct leaves with style 1 when it has no flex, or all leaves with
                    // style 3 when it has.
                    if (isSelectAssist) {
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(acctId);
                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        acctToAssistStyleMap.put(acctId, 2);
                        continue;
                    }
                    if (!isContainAssist) {
                        Set<Long> directLeafIds = directLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    } else {
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 3);
                    }
                }
                break;
            case 2:
                /**
                 * 选择了属性按末级科目，未选择属性按末级科目
                 */
                for (Map.Entry<Long, Map<String, Set<Object>>> tempEntry : acctIdToAssistMap.entrySet()) {
                    entry = tempEntry;
                    long acctId = entry.getKey();
                    isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);
                    isContainAssist = this.acctIsContainAssistMap(acctToFlexMap, acctId);

                    // Mode 2: always all leaves; style 2 when dimensions were chosen, otherwise
                    // style 3 whether or not the account has flexes.
                    if (isSelectAssist) {
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 3);
                    } else {
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 3);
                    }
                }
                break;
            case 3:
                /**
                 * 选择了属性按一级科目，未选择属性按一级科目
                 */
                for (Map.Entry<Long, Map<String, Set<Object>>> tempEntry : acctIdToAssistMap.entrySet()) {
                    entry = tempEntry;
                    long acctId = entry.getKey();
                    isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);
                    isContainAssist = this.acctIsContainAssistMap(acctToFlexMap, acctId);
                    Set<Long> directLeafIds = directLeafMap.get(acctId);
                    // Mode 3: always direct leaves; style 2 with chosen dimensions, 1 for an
                    // account without flexes, 3 for one with flexes.
                    if (isSelectAssist) {
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    } else {
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 3);
                    }
                }
                break;
            case 4:
                /**
                 * 选择了属性归集到一级，未选择属性归集到一级
                 */
                for (Map.Entry<Long, Map<String, Set<Object>>> tempEntry : acctIdToAssistMap.entrySet()) {
                    entry = tempEntry;
                    long acctId = entry.getKey();
                    isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);
                    isContainAssist = this.acctIsContainAssistMap(acctToFlexMap, acctId);
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    // Mode 4: always all leaves; style 2 with chosen dimensions, otherwise style
                    // 1.
                    acctToRCAcctIdsMap.put(acctId, allLeafIds);
                    if (isSelectAssist) {
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {
                        acctToAssistStyleMap.put(acctId, 1);
                    } else {
                        acctToAssistStyleMap.put(acctId, 1);
                    }
                }
                break;
            case 5:
                /**
                 * 选择了属性归集到一级，未选择属性按一级科目
                 */
                for (Map.Entry<Long, Map<String, Set<Object>>> tempEntry : acctIdToAssistMap.entrySet()) {
                    entry = tempEntry;
                    long acctId = entry.getKey();
                    isContainAssist = this.acctIsContainAssistMap(acctToFlexMap, acctId);
                    isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);
                    Set<Long> directLeafIds = directLeafMap.get(acctId);
                    // Mode 5: always direct leaves; style 2 with chosen dimensions, otherwise
                    // style 1.
                    if (isSelectAssist) {
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    } else {
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    }
                }
                break;
            case 6:
                /**
                 * 选择了属性归集到一级，未选择属性按原科目
                 */
                for (Map.Entry<Long, Map<String, Set<Object>>> tempEntry : acctIdToAssistMap.entrySet()) {
                    entry = tempEntry;
                    long acctId = entry.getKey();
                    isContainAssist = this.acctIsContainAssistMap(acctToFlexMap, acctId);
                    isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);
                    // Mode 6: chosen dimensions give all leaves with style 2; otherwise the
                    // account maps to itself alone with style 1.
                    if (isSelectAssist) {
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(acctId);
                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    } else {
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(acctId);
                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 科目是否挂有核算维度
     */
    private boolean acctIsContainAssistMap(Map<Long, Set<String>> acctToFlexMap, long acctId) {
        // True only when the account has at least one flex; a missing entry or empty set counts as
        // none.
        boolean isContainAssist = true;
        Set<String> flexs = acctToFlexMap.get(acctId);
        if (flexs == null || flexs.size() == 0) {
            isContainAssist = false;
        }
        return isContainAssist;
    }

    /**
     * 公式中该科目是否选择了核算维度
     */
    private boolean isSelectAssist(Map<Long, Map<String, Set<Object>>> acctIdToAssistMap, long acctId) {
        Map<String, Set<Object>> assistMap = acctIdToAssistMap.get(acctId);
        // True only when the formula attached a non-empty dimension map to this account, so an
        // empty value string or no pairs counts as not chosen.
        boolean isSelectAssist = assistMap != null && !assistMap.isEmpty();
        return isSelectAssist;
    }

    /**
     * 解析公共维度参数，若参数是范围编码，则查询下级成员id集合后，一起放入一个set中，这样就无需再对范围编码特殊处理
     *
     * @param tempComAssistStr               公共维度参数string
     * @param comAssistToValueIdTable        成员编码
     * @param comAssistToValRangeIdTable     成员范围编码
     * @return entry：维度编码：维度值成员id集合
     */
    private Map<String, Set<Long>> getComAssistIdMap(String tempComAssistStr, Table<String, String, Set<Long>> comAssistToValueIdTable, Table<String, String, Set<Long>> comAssistToValRangeIdTable) {
        // Resolves each common dimension in the string to a set of member ids for the report
        // filter, merging range and single member codes into one set.
        Map<String, Set<Long>> comAssistIdMap = new HashMap<>(8);
        Map<String, Set<String>> comAssistKeyToNumMap = AcctUtil.parseComAssistStr(tempComAssistStr);
        for (Map.Entry<String, Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {
            String comAssistKey = comAssistKeyToNumEntry.getKey();
            Set<String> valueNumberSet = comAssistKeyToNumEntry.getValue();
            // A dimension listed with no values maps to an empty id set; a null value set adds no
            // entry at all.
            if (Objects.nonNull(valueNumberSet) && valueNumberSet.isEmpty()) {
                comAssistIdMap.put(comAssistKey, new HashSet<>(8));
                continue;
            }
            if (Objects.nonNull(valueNumberSet)) {
                String tempValueNumber = valueNumberSet.iterator().next();
                // Whether values are ranges is decided from the first value in the set, and every
                // value of that dimension is handled the same way.
                if (AcctUtil.isRangeValueNumber(tempValueNumber)) {
                    for (String valueNumber : valueNumberSet) {
                        // The first and last character of a range value are removed before the
                        // range table lookup.
                        valueNumber = valueNumber.substring(1, valueNumber.length() - 1);
                        Set<Long> allValueIdSet = comAssistIdMap.computeIfAbsent(comAssistKey, e -> {return new HashSet<>(8);});
                        if (CollectionUtils.isNotEmpty(comAssistToValRangeIdTable.get(comAssistKey, valueNumber))) {
                            allValueIdSet.addAll(comAssistToValRangeIdTable.get(comAssistKey, valueNumber));
                        } else {
                            // An unresolved value adds id 0, so the dimension still gets a
                            // non-empty id set rather than being left out.
                            allValueIdSet.add(0L);
                        }
                    }
                } else {
                    for (String valueNumber : valueNumberSet) {
                        Set<Long> allValueIdSet = comAssistIdMap.computeIfAbsent(comAssistKey, e -> {return new HashSet<>(8);});
                        if (CollectionUtils.isNotEmpty(comAssistToValueIdTable.get(comAssistKey, valueNumber))) {
                            allValueIdSet.addAll(comAssistToValueIdTable.get(comAssistKey,valueNumber));
                        } else {
                            allValueIdSet.add(0L);
                        }
                    }
                }
            }
        }
        return comAssistIdMap;
    }

    /**
     * Records the failure twice: the formula key in the ordered list, and the message under the
     * formula text.
     */
    private void addErrorMessage(String formulaKey, String formulaStr, String message) {
        errorFormula.add(formulaKey);
        errorMessageMap.put(formulaStr, message);
    }
}
