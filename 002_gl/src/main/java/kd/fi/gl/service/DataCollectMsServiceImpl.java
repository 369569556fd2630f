/*
 * Turns general-ledger fetch formulas into report page parameters, so a user can drill into the
 * general ledger balance report or the auxiliary total report for each formula, and also serves
 * the formula definition and catalog JSON. getLinkParam parses the formula JSON and groups its
 * entries by organization, book type, year and period through getBookStrSet. For each group it
 * resolves numbers to ids, stores the organization, book type and account table ids in instance
 * fields, and checks every formula against that group. Each accepted formula adds one serialized
 * ReportShowParameter, and each rejected one adds a message keyed by its rebuilt formula text.
 * checkBook and getPeriodTypeId read those instance fields, so they are only meaningful after the
 * group loop has set them; cash-flow formulas go to CashFolwItemServiceImplHelper instead.
 */
package kd.fi.gl.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.buildparam.AssistIdCollectionType;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.acct.param.ReClassParam;
import kd.fi.gl.util.InterfacePermissionService;
import kd.fi.gl.util.PermissionType;
import kd.fi.gl.util.ReClassUtils;

import org.apache.commons.io.IOUtils;

public class DataCollectMsServiceImpl implements DataCollectMsService {

    private static final Log log = LogFactory.getLog(DataCollectMsServiceImpl.class);
    /**
     * Key in the parsed formula JSON whose value chooses the branch: "ACCT" or "acctcf", both
     * compared ignoring case. If the key is absent, getLinkParam throws inside its try block and
     * returns empty results.
     */
    private static final String FORMULA_NAME = "formulaName";
    private static final String FORMALA_ACCTCF = "acctcf";

    /**
     * 当前组织
     */
    private long acctOrgId;
    /**
     * 当前账簿类型
     */
    private long bookTypeId;
    /**
     * 科目表
     */
    private long acctTableId;
    // 需要显示数量的取数类型
    private static final String[] SHOW_TY = {"QC", "QY", "QJF", "QDF", "QJL", "QDL"};

    /**
     * Reads two JSON resources through the context class loader: the formula definitions and the
     * formula catalog. It returns them as one JSON object with the keys formula_def_list and
     * formula_catalog_list. Each stream is closed in its own finally block, even when reading
     * fails. If either resource is missing or empty, neither key is added, so the caller gets the
     * serialization of an empty map rather than a map holding only one of the two.
     */
    @Override
    public String getFormulaDef() throws IOException {
        InputStream formula_def_list = null;
        String formula_def = "";
        InputStream formula_catalog_list = null;
        String formula_catalog = "";

        try {
            formula_def_list = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("resources/glformula/rpt_formulas_list.json");
            // A missing resource gives a null stream, and the text then stays empty; that alone is
            // enough to drop both keys below.
            if (formula_def_list != null) {
                formula_def = IOUtils.toString(formula_def_list);
            }
        } finally {
            if (formula_def_list != null) {
                formula_def_list.close();
            }
        }
        try {
            formula_catalog_list = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("resources/glformula/rpt_formulas_catalog_list.json");
            if (formula_catalog_list != null) {
                formula_catalog = IOUtils.toString(formula_catalog_list);
            }
        } finally {
            if (formula_catalog_list != null) {
                formula_catalog_list.close();
            }
        }
        Map<String, String> configMap = new HashMap<String, String>();
        // Both texts must be non-empty. The catalog and the definitions are only returned as a
        // pair.
        if (StringUtils.isNotEmpty(formula_def) && StringUtils.isNotEmpty(formula_catalog)) {
            configMap.put("formula_catalog_list", formula_catalog);
            configMap.put("formula_def_list", formula_def);
        }
        String configStr = SerializationUtils.toJsonString(configMap);
        return configStr;

    }

    /**
     * Returns a JSON string with two parts: pageParam, a list of serialized report show
     * parameters, and error, a map from rebuilt formula text to message. A blank argument instead
     * returns a bare localized message, not JSON. Any exception raised while processing is caught
     * at the end, including the KDBizException thrown for a missing main book type, and the method
     * still returns JSON holding whatever was collected before the failure.
     */
    @Override
    public String getLinkParam(String formula) {
        JSONObject resultJson = new JSONObject();
        long beforeTime = System.currentTimeMillis();
        log.info("总账重分类取数开始：" + beforeTime);
        log.info("总账重分类取数参数：" + formula);
        if (StringUtils.isBlank(formula)) {
            return ResManager.loadKDString("取数参数为空。", "DataCollectMsServiceImpl_0", "fi-gl-mservice");
        }
        // 错误信息
        List<String> errorFormula = new ArrayList<>();
        Map<String, String> errorMessageMap = new HashMap<>(8);
        List<String> params = new ArrayList<>(8);
        try {
            // Every space is stripped before parsing, including spaces inside codes or numbers in
            // the formula. The same stripped text is later passed to ReClassParam and to the
            // cash-flow helper.
            formula = formula.replace(" ", "");
            Map<String, Object> acctMap = (Map<String, Object>) JSONUtils.cast(formula, Map.class);
            // The ACCT test and the acctcf test run one after the other. An ACCT formula finishes
            // its loop, fails the second test and reaches the JSON return at the end. A formula
            // that is neither leaves both lists empty.
            if ("ACCT".equalsIgnoreCase(acctMap.get(FORMULA_NAME).toString())) {
                // 重分类公式解析
                ReClassParam reClassParam = new ReClassParam(formula);
                printLog(reClassParam);
                // 组织值
                String comOrgNumber = reClassParam.getOrgNumber();
                // 账簿
                Map<String, Long> mainBookTypeMap = getMainBookType();
                String mainBookTypeNumber = "";
                if (mainBookTypeMap.size() > 0) {
                    mainBookTypeNumber = mainBookTypeMap.keySet().iterator().next();
                }
                // 当前组织未找到主账簿
                if (StringUtils.isBlank(mainBookTypeNumber)) {
                    String mess = ResManager.loadKDString("取数参数的组织取不到主账簿类型。", "DataCollectMsServiceImpl_1",
                            "fi-gl-mservice");
                    log.info("Don't get mainBook for current org: " + comOrgNumber);
                    errorMessageMap.put("", mess);
                    throw new KDBizException(mess);
                }

                // 当前期间
                int comFy = reClassParam.getFy();
                int comPeriod = reClassParam.getPeriod();
                String comAdjustPeriod = reClassParam.getAdjustPeriod();
                List<String> scopePeriods = reClassParam.getScopePeriods();
                // An adjust period made of exactly two comma-separated values, for example "1,3",
                // becomes the scope periods [1, 3] when none were supplied. It is written back
                // into reClassParam so that later period lookups see the same range. Any other
                // number of parts is left as it is.
                if (!StringUtils.isBlank(comAdjustPeriod)) {
                    String[] periodList = comAdjustPeriod.split(",");
                    if (periodList.length == 2 && (scopePeriods == null || scopePeriods.isEmpty())) {
                        scopePeriods = new ArrayList<>(2);
                        scopePeriods.add(periodList[0]);
                        scopePeriods.add(periodList[1]);
                        reClassParam.setScopePeriods(scopePeriods);
                    }
                }
                // 辅助项
                String comAssistStr = "";
                Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
                // Holds the per-formula errors found while grouping and checking; each entry has a
                // "v" message and a "type". A formula found here is reported by every group whose
                // key differs from its own, and a later entry for the same key overwrites an
                // earlier one.
                Map<String, Map<String, Object>> resultMap = new HashMap<>(paramMap.size());
                // 组织+账簿类型+年度+期间为key，相同的key下放在一起处理
                Map<String, Map<String, List<String>>> bookStrToFormulasMap = getBookStrSet(paramMap, mainBookTypeNumber,
                        comOrgNumber, scopePeriods, resultMap);
                // 所有具有科目权限的组织信息
                HasPermOrgResult permOrgResult = InterfacePermissionService.getAllPermOrgs(PermissionType.ACCT);
                String permName = InterfacePermissionService.getPermName(PermissionType.ACCT);
                // For each group, ReClassNumberIDParam turns the group's numbers into ids. The
                // three fields set next must be assigned before checkBook and getPeriodTypeId run
                // in the same iteration, because both read them.
                for (Map.Entry<String, Map<String, List<String>>> bookEntry : bookStrToFormulasMap.entrySet()) {
                    String bookStr = bookEntry.getKey();
                    Map<String, List<String>> formulasMap = bookEntry.getValue();
                    ReClassNumberIDParam numberIDParam = new ReClassNumberIDParam(reClassParam, formulasMap, bookStr);
                    // 组织、账簿类型，科目表准备数据
                    acctOrgId = numberIDParam.getOrgId();
                    bookTypeId = numberIDParam.getBookTypeId();
                    acctTableId = numberIDParam.getAcctTableId();
                    // 校验逻辑
                    String bookErrorMessage = checkBook(bookStr);
                    // The first part of the group key is the organization number. The code treats
                    // a non-blank result as a permission failure for that organization.
                    String orgPermMsg = AcctUtil.checkPermByOrgId(bookStr.split(",")[0], permName, acctOrgId,
                            permOrgResult);
                    // 一个一个判断是否合法。
                    Map<String, Map<String, Object>> errorInfoMap = numberIDParam.getErrorInfoMap();

                    // 组装数据(1.判定组织是否有权限、2.判定科目是否有权限)
                    formulaLoop:
                    for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                        // A new show parameter and filter are created for each formula, so filter
                        // items from one formula never carry over to the next.
                        ReportShowParameter formShowParameter = new ReportShowParameter();
                        FilterInfo filter = new FilterInfo();
                        String acctKeyId = entry.getKey();
                        List<String> paramFields = (List<String>) entry.getValue();
                        // 如果是错误的公式组
                        if (errorInfoMap.containsKey(acctKeyId)) {
                            errorFormula.add(entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields),
                                    (String) errorInfoMap.get(acctKeyId).get("v"));
                            continue;
                        }
                        // 组织编码
                        String tmpOrgNumber = paramFields.get(0);
                        if (StringUtils.isBlank(tmpOrgNumber)) {
                            // 不带组织就取参数中当前组织
                            tmpOrgNumber = comOrgNumber;
                        }
                        // 账簿编码
                        String tmpBookTypeNumber = paramFields.get(1);
                        if (StringUtils.isBlank(tmpBookTypeNumber)) {
                            // 不带账簿编码就取参数中主账簿编码
                            tmpBookTypeNumber = mainBookTypeNumber;
                        }
                        // The group key is rebuilt exactly as getBookStrSet built it, including
                        // replacing a blank or "0" period with the second scope period, so that
                        // the comparison below matches the grouping. For example, with scope
                        // periods [1, 3] and year field y, a formula for O1 and B1 with period 0
                        // compares equal to "O1,B1,y,3".
                        String periodParam = AcctUtil.getPeriodParam(paramFields.get(5));
                        if ((StringUtils.isBlank(periodParam) || periodParam.equals("0"))
                                && CollectionUtils.isNotEmpty(scopePeriods)) {
                            periodParam = String.valueOf(scopePeriods.get(1));
                        }
                        // 判定公式的组织、账簿类型、年度、期间是否属于当前分组
                        if (!bookStr.equals(tmpOrgNumber + "," + tmpBookTypeNumber + "," + paramFields.get(4) + ","
                                + periodParam)) {
                            // a formula of another group is handled with its own group
                            if (!resultMap.containsKey(entry.getKey())) {
                                continue;
                            }
                            log.info("check this fomula org and bookStr is falied : " + entry.getKey());
                            errorFormula.add(entry.getKey());
                            Map<String, Object> tipsMap = resultMap.get(entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields), tipsMap.get("v").toString());
                            continue;
                        }
                        // 公式参数
                        if (!AcctUtil.checkPeriodFormat(periodParam)) {
                            String mess = ResManager.loadKDString("公式的期间格式不正确", "DataCollectMsServiceImpl_16",
                                    "fi-gl-mservice");
                            setErrorMessage(resultMap, mess, entry.getKey());
                            errorFormula.add(entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields), mess);
                            continue;
                        }

                        // 公式参数
                        if (!StringUtils.isEmpty(bookErrorMessage)) {
                            setErrorMessage(resultMap, bookErrorMessage, entry.getKey());
                            errorFormula.add(entry.getKey());
                            log.info("check this fomula org and booktype is falied : " + entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields), bookErrorMessage);
                            continue;
                        }
                        // 当前用户对当前组织是否有权限
                        if (StringUtils.isNotBlank(orgPermMsg)) {
                            setErrorMessage(resultMap, orgPermMsg, entry.getKey());
                            errorFormula.add(entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields), orgPermMsg);
                            continue;
                        }

                        // 获取科目及其辅助项。科目|1|01.01:2,01.02:2...
                        String acctToAssistList = paramFields.get(2);

                        // 科目辅助维度值校验，从对象中获取。一个一个判断是否合法。
                        AcctUtil acctUtil = new AcctUtil();
                        Map<Long, Map<String, Set<Object>>> assistToAcctMap = acctUtil.parseAcctAssistList(
                                acctToAssistList, numberIDParam, acctKeyId);
                        // 存在具体到科目编码的
                        Set<Long> accountIds = new HashSet<>(8);

                        // The blank-account check comes after parsing, so the parser has already
                        // been called with the blank text by the time the formula is rejected
                        // here.
                        if (StringUtils.isBlank(acctToAssistList)) {
                            String mess = ResManager.loadKDString("当前公式缺少科目，请检查。", "DataCollectMsServiceImpl_2",
                                    "fi-gl-mservice");
                            setErrorMessage(resultMap, mess, entry.getKey());
                            errorFormula.add(entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields), mess);
                            continue;
                        }

                        // accLevel is the level of the first row of a query sorted by level
                        // descending, which is the highest level among the named accounts. It
                        // becomes the accountlevel filter item. When the parser found no accounts,
                        // the comma-separated list is matched by number within the current account
                        // table, and the ids found become accountIds.
                        DynamicObjectCollection levelCollection;
                        int accLevel = 0;
                        if (!assistToAcctMap.isEmpty()) {
                            QFilter levelFilter = new QFilter("id", "in", assistToAcctMap.keySet());
                            // 展示的科目是等级值最大的科目
                            levelCollection = QueryServiceHelper.query("bd_accountview", "level", new QFilter[] {
                                    levelFilter
                            }, "level desc");
                        } else {
                            QFilter levelFilter = new QFilter("number", "in", Arrays.asList(acctToAssistList.split(",")));
                            levelFilter.and("accounttable.id", "=", acctTableId);
                            levelCollection = QueryServiceHelper.query("bd_accountview", "id,level", new QFilter[] {
                                    levelFilter
                            }, "level desc");
                            for (DynamicObject dynamicObject : levelCollection) {
                                accountIds.add(dynamicObject.getLong("id"));
                            }
                            // No account number matched in this account table. The formula is
                            // rejected without a resultMap entry, so only the error map reports
                            // it.
                            if (levelCollection.isEmpty()) {
                                // 没有查询到对应科目
                                log.info("query Acc is Failed ,No those Acc ");
                                errorFormula.add(entry.getKey());
                                errorMessageMap.put(buildFormula(paramFields), ResManager
                                        .loadKDString("科目数据不存在。", "DataCollectMsServiceImpl_17", "fi-gl-mservice"));
                                continue;
                            }
                        }
                        accLevel = levelCollection.get(0).getInt("level");
                        String formId = "gl_rpt_generalledger"; // 总账余额查询
                        // 科目与辅助核算项
                        List<FilterItemInfo> ass = new ArrayList<>(assistToAcctMap.size());
                        Map<String, Set<Object>> flexToValueIdMap = new HashMap<>(10); // 辅助核算维度及其值
                        // Any account with at least one auxiliary dimension switches the report to
                        // gl_assisttotal. Accounts with an empty dimension map are skipped and
                        // leave the report as gl_rpt_generalledger. Values for the same dimension
                        // key coming from different accounts are merged into one set.
                        for (Entry<Long, Map<String, Set<Object>>> isAssit : assistToAcctMap.entrySet()) {
                            // 根据辅助核算判断使用使用明细账页面
                            Map<String, Set<Object>> value = isAssit.getValue();
                            // 不包含辅助核算项使用明细账查询对象总账余额查询，否则使用辅助核算项总账
                            if (isAssit.getValue().isEmpty()) {
                                continue;
                            }
                            // 切换到辅助核算项总账
                            formId = "gl_assisttotal";
                            // 存在维度NUMBER
                            for (Entry<String, Set<Object>> assist : value.entrySet()) {
                                Set<Object> assVals = assist.getValue();
                                Set<Object> allAssists = new HashSet<>(8);
                                // Values are flattened into one set. A Collection adds its
                                // elements, an AssistIdCollectionType adds its mids, and anything
                                // else is added as it is. For example, {A, [B, C]} becomes {A, B,
                                // C}, and its size 3 is what gets checked.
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
                                // The limit applies to each dimension of each account separately.
                                // Exceeding it rejects the whole formula through the labeled
                                // continue, even if other dimensions were already merged.
                                String assistValueSizeMsg = checkAssistValueSize(allAssists.size());
                                if (StringUtils.isNotBlank(assistValueSizeMsg)) {
                                    setErrorMessage(resultMap, assistValueSizeMsg, entry.getKey());
                                    errorFormula.add(entry.getKey());
                                    errorMessageMap.put(buildFormula(paramFields), assistValueSizeMsg);
                                    continue formulaLoop;
                                }
                                flexToValueIdMap
                                        .computeIfAbsent(assist.getKey(), k -> new HashSet<>(10))
                                        .addAll(allAssists);
                            }
                        }

                        // Null values are dropped here, after the size check, so they count toward
                        // the limit but never reach the filter.
                        for (Entry<String, Set<Object>> flexToValue : flexToValueIdMap.entrySet()) {
                            ass.add(new FilterItemInfo(flexToValue.getKey(), flexToValue.getValue().stream()
                                    .filter(Objects::nonNull).collect(Collectors.toSet()), "in"));
                        }
                        // 取数类型
                        String fetchType = paramFields.get(3);
                        if (StringUtils.isBlank(fetchType)) {
                            String mess = ResManager.loadKDString("取数类型不能为空。", "DataCollectMsServiceImpl_3",
                                    "fi-gl-mservice");
                            setErrorMessage(resultMap, mess, entry.getKey());
                            errorFormula.add(entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields), mess);
                            continue;
                        }

                        // Upper-casing makes the SHOW_TY comparison case-insensitive. The
                        // upper-cased value is also the one passed to the BCMBalanceIndexParam
                        // lookups.
                        fetchType = fetchType.toUpperCase();
                        // 多本位币取数不支持联查
                        if (isMulCur(fetchType)) {
                            String mess = ResManager.loadKDString("总分类账和辅助总账暂不支持多本位币联查。",
                                    "DataCollectMsServiceImpl_20", "fi-gl-mservice");
                            setErrorMessage(resultMap, mess, entry.getKey());
                            errorFormula.add(entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields), mess);
                            continue;
                        }

                        // The subtract-profit-and-loss flag and the quantity flag are added to the
                        // filter only when true, so a false flag never appears as a filter item.
                        boolean issubstractpl = false;
                        if (BCMBalanceIndexParam.getSubPlFetchType().contains(fetchType)) {
                            issubstractpl = true;
                        }
                        boolean showqty = false;
                        if (Arrays.asList(SHOW_TY).contains(fetchType)) {
                            showqty = true;
                        }
                        // 获取期间
                        int fy = -1;
                        String periodStr = StringUtils.isNotBlank(comAdjustPeriod) ? comAdjustPeriod
                                : String.valueOf(comPeriod);

                        String yearAndPeriodKey = AcctUtil.dealYearAndPeriod(AcctUtil.getPeriodParam(paramFields.get(5)),
                                comPeriod, comAdjustPeriod, paramFields.get(4), comFy,
                                numberIDParam.getPeriodFromYearMap());
                        String[] yearAndPeriod = yearAndPeriodKey.split("-");
                        if (yearAndPeriod.length == 2) {
                            fy = Integer.parseInt(yearAndPeriod[0]);
                            periodStr = yearAndPeriod[1];
                        }
                        Long startPeriodId, endPeriodId;
                        // The period is re-read from field 5 without the scope substitution.
                        // Because && binds before ||, the single-period branch runs when the
                        // period is explicit (neither blank nor "0") or when there are no scope
                        // periods. Otherwise the two scope periods give a range.
                        periodParam = AcctUtil.getPeriodParam(paramFields.get(5));
                        if (!StringUtils.isBlank(periodParam) && !periodParam.equals("0")
                                || !CollectionUtils.isNotEmpty(scopePeriods)) {
                            // An unresolved year (fy still -1) rejects the formula, unless
                            // periodStr ends with "T".
                            if (!periodStr.endsWith("T") && fy == -1) {
                                String mess = ResManager.loadKDString("期间负数不能跨度两年。", "DataCollectMsServiceImpl_4",
                                        "fi-gl-mservice");
                                setErrorMessage(resultMap, mess, entry.getKey());
                                errorFormula.add(entry.getKey());
                                errorMessageMap.put(buildFormula(paramFields), mess);
                                continue;
                            }

                            // Single periods are looked up in periodIdsMap under the key
                            // "fy,period". Ranges use seasonPeriodIdMap with both scope periods.
                            // Only a missing start id is reported below; the end id is not
                            // checked.
                            startPeriodId = numberIDParam.getPeriodIdsMap().get(fy + "," + periodStr);
                            endPeriodId = startPeriodId;
                        } else {
                            startPeriodId = numberIDParam.getSeasonPeriodIdMap().get(fy + "," + scopePeriods.get(0));
                            endPeriodId = numberIDParam.getSeasonPeriodIdMap().get(fy + "," + scopePeriods.get(1));
                        }
                        if (startPeriodId == null) {
                            String mess = ResManager.loadKDString("请检查公式期间设置是否正确。",
                                    "DataCollectMsServiceImpl_5", "fi-gl-mservice");
                            setErrorMessage(resultMap, mess, entry.getKey());
                            errorFormula.add(entry.getKey());
                            log.info("don't get period :" + entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields), mess);
                            continue;
                        }

                        // 期间类型id
                        long periodTypeId = 0;

                        // The period type comes from the account book of the current organization
                        // and book type. It is 0 when no book matches.
                        periodTypeId = getPeriodTypeId(periodTypeId);
                        // 币别
                        String currencyNumber = paramFields.get(6);

                        // A currency number that cannot be resolved filters on id 0. A blank
                        // currency filters on "basecurrency".
                        long currencyId = 0L;
                        if (!StringUtils.isBlank(currencyNumber)) {
                            currencyId = numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber) == null ? 0L
                                    : numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber);
                            filter.addFilterItem("currency", currencyId);
                        } else {
                            // 未指定币别时取本位币
                            filter.addFilterItem("currency", "basecurrency");
                        }
                        Map<Long, Integer> acctToAssistStyleMap = new HashMap<>();
                        Map<Long, Set<Long>> acctToRCAcctIdsMap = new HashMap<>();
                        // 重分类策略
                        int acctReClass = reClassParam.getAcctReClass();

                        // 如果重分类是1到6的，根据重分类辅助维度策略
                        if (BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType)) {
                            if (paramFields.size() > 7 && StringUtils.isNotBlank(paramFields.get(7))) {
                                acctReClass = Integer.parseInt(paramFields.get(7));
                            }
                            acctReClassDeal(acctReClass, assistToAcctMap, acctToAssistStyleMap, acctToRCAcctIdsMap,
                                    numberIDParam);
                            int type = 0;
                            // accountIds becomes the union of all id sets chosen by
                            // acctReClassDeal. The style value read into type is not used
                            // afterwards.
                            for (Entry<Long, Set<Long>> acctToRAcctIdsMap : acctToRCAcctIdsMap.entrySet()) {
                                type = acctToAssistStyleMap.get(acctToRAcctIdsMap.getKey());
                                Set<Long> accIds = acctToRAcctIdsMap.getValue();
                                accountIds.addAll(accIds);
                            }
                        } else {
                            // Without reclassification, each parsed account gets style 2 and all
                            // its leaves, and the account ids themselves go into accountIds. When
                            // the parser returned no accounts, both branches leave the style map
                            // empty and the formula is rejected just below.
                            Map<Long, Set<Long>> leafMap = numberIDParam.getAcctToAllLeafMap();
                            Set<Long> acctIds = assistToAcctMap.keySet();
                            for (Long acctId : acctIds) {
                                acctToAssistStyleMap.put(acctId, 2);
                                acctToRCAcctIdsMap.put(acctId, leafMap.get(acctId));
                            }
                            accountIds.addAll(acctIds);
                        }
                        // An empty style map is reported as the organization lacking permission
                        // for the accounts. The message names the text before the first "|" in
                        // field 2. It is also stored in errorInfoMap, so other groups reject this
                        // formula at their first check.
                        if (acctToAssistStyleMap.isEmpty()) {
                            String[] accountValues = acctToAssistList.split("\\|");
                            String acctsStr = accountValues[0];
                            Map<String, Object> message = new HashMap<>(8);
                            message.put("type", -1);
                            message.put("v", String.format(ResManager.loadKDString("%1$s组织没有分配%2$s科目权限。",
                                    "DataCollectMsServiceImpl_6", "fi-gl-mservice"), tmpOrgNumber, acctsStr));
                            errorInfoMap.put(entry.getKey(), message);
                            numberIDParam.setErrorInfoMap(errorInfoMap);
                            errorFormula.add(entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields), String
                                    .format(ResManager.loadKDString("%1$s组织没有分配%2$s科目权限。", "DataCollectMsServiceImpl_6",
                                            "fi-gl-mservice"), tmpOrgNumber, acctsStr));
                            continue;
                        }

                        // 公式中公共辅助维度部分
                        Map<String, Set<Long>> comAssistIdMap = new HashMap<>(8);
                        // 转换为ID的公式公共维度
                        String tempComAssistStr = comAssistStr;
                        // 如果公式中自带得有，则使用公式自带的
                        if (paramFields.size() > 9 && StringUtils.isNotBlank(paramFields.get(9))) {
                            tempComAssistStr = paramFields.get(9);
                        }
                        if (StringUtils.isNotBlank(tempComAssistStr)) {
                            errorFormula.add(entry.getKey());
                            errorMessageMap.put(buildFormula(paramFields), ResManager.loadKDString(
                                    "“公共维度”不支持“数据联查”功能。", "DataCollectMsServiceImpl_19",
                                    "fi-gl-mservice"));
                            continue;
                        }
                        for (Entry<String, Set<Long>> comAssistIdEntry : comAssistIdMap.entrySet()) {
                            filter.addFilterItem(comAssistIdEntry.getKey(), comAssistIdEntry.getValue());
                        }

                        // 组织
                        filter.addFilterItem("org", acctOrgId);
                        // 账簿
                        filter.addFilterItem("booktype", bookTypeId);
                        // 期间类型
                        filter.addFilterItem("periodtype", periodTypeId);
                        // 起始期间
                        filter.addFilterItem("startperiod", startPeriodId);
                        // 结束期间
                        filter.addFilterItem("endperiod", endPeriodId);
                        // 科目表
                        filter.addFilterItem("accounttable", numberIDParam.getAcctTableId());
                        // The auxiliary total report keeps only accounts that have auxiliary
                        // dimensions in acctToFlexsMap. This can leave the account filter empty.
                        if ("gl_assisttotal".equals(formId)) {
                            // 辅助总账只保留带辅助核算的科目
                            accountIds = accountIds.stream().filter(accountId -> {
                                return CollectionUtils.isNotEmpty(numberIDParam.getAcctToFlexsMap().get(accountId));
                            }).collect(Collectors.toSet());
                        }
                        // 科目
                        filter.addFilterItem("account", accountIds, "in");
                        // 科目级次
                        filter.addFilterItem("accountlevel", accLevel);
                        if (issubstractpl) {
                            filter.addFilterItem("issubstractpl", issubstractpl);
                        }
                        if (showqty) {
                            filter.addFilterItem("showqty", showqty);
                        }

                        // 辅助核算过滤条件
                        if (!ass.isEmpty()) {
                            filter.setFlexFilterItems(ass);
                        }

                        // 获取授权组织的查询对象相应的页面
                        ReportQueryParam queryParam = new ReportQueryParam();
                        queryParam.setFilter(filter);
                        OpenStyle openStyle = new OpenStyle();
                        openStyle.setShowType(ShowType.MainNewTabPage);
                        formShowParameter.setOpenStyle(openStyle);
                        formShowParameter.setQueryParam(queryParam);
                        formShowParameter.setFormId(formId);

                        params.add(ReportShowParameter.toJsonString(formShowParameter));
                    }
                }
                // errorFormula is only used in this log line. The caller sees rejections through
                // errorMessageMap.
                log.info("this query result pageParam size : " + params.size() + "thses formulas don't meet query criteria : " + JSON
                        .toJSON(errorFormula));
            }
            // The cash-flow branch returns the helper's result directly, bypassing the pageParam
            // and error JSON built by this method.
            if (FORMALA_ACCTCF.equalsIgnoreCase(acctMap.get(FORMULA_NAME).toString())) {
                CashFolwItemServiceImplHelper cashFolwItemServiceImplHelper = new CashFolwItemServiceImplHelper();
                String acctCfResult = cashFolwItemServiceImplHelper.getLinkParam(formula);
                return acctCfResult;
            }
        } catch (Exception e) {
            // Returns everything gathered before the exception. Formulas that were not reached
            // appear in neither list.
            log.error("parse formula exception: " + e.getMessage(), e);
            resultJson.put("pageParam", params);
            resultJson.put("error", errorMessageMap);
            return resultJson.toJSONString();
        }
        resultJson.put("pageParam", params);
        resultJson.put("error", errorMessageMap);
        return resultJson.toJSONString();
    }

    /**
     * 检查取数维度限制
     */
    private String checkAssistValueSize(int formulaAssistValueSize) {
        // The limit is read from a bill parameter, with 10000 as the default. A count equal to the
        // limit passes; for example, 10000 values pass and 10001 are rejected, with the limit
        // named in the message.
        Integer attributeAssistValueSize = (Integer) BillParamUtil.getIntegerValue("83bfebc8000017ac",
                "kd.fi.gl.service.AcctFormulaLinkServiceImpl.checkAttributeAssistValueSize", 10000);

        if (formulaAssistValueSize > attributeAssistValueSize) {
            return String.format(ResManager.loadKDString("公式解析的维度值超过了%1$s个，不支持联查。",
                    "DataCollectMsServiceImpl_15", "fi-gl-mservice"), attributeAssistValueSize);
        }
        return "";
    }

    /**
     * 是否多本位币
     */
    private boolean isMulCur(String fetchType) {
        // Only a fetch type mapped to "LocalCurrency" counts as single-currency. Any other value,
        // null included, counts as multi-currency.
        String mulCur = BCMBalanceIndexParam.getMulCurConsByFetchType(fetchType);
        return !"LocalCurrency".equals(mulCur);
    }

    /**
     * Queries the account books of the organization and book type held in the instance fields. If
     * several rows match, the last one read wins; with none, the argument is returned unchanged (0
     * from getLinkParam). The DataSet is closed in finally.
     */
    private long getPeriodTypeId(long periodTypeId) {
        DataSet resDataSet = DB.queryDataSet("DataCollectMsServiceImpl", DBRoute.of("gl"),
                String.format("select forgid,fbookstypeid,faccounttableid,fperiodtypeid from t_bd_accountbooks "
                        + " where forgid = %s and fbookstypeid = %s", this.acctOrgId, bookTypeId));
        try {
            while (resDataSet.hasNext()) {
                Row row = resDataSet.next();
                periodTypeId = row.getLong("fperiodtypeid");
            }
        } finally {
            if (resDataSet != null)
                resDataSet.close();
        }
        return periodTypeId;
    }

    /**
     * 考虑重分类取数值的策略 分为三种情况： 全部为未选辅助核算项 or 含有全选辅助核算的 or 部分选定了辅助核算项的
     * 经过此方法，acctToAssistStyleMap和acctToRCAcctIdsMap这两个变量会被赋值
     * acctToAssistStyleMap中每个key科目会被赋一个对应的策略值，acctToRCAcctIdsMap中每个key科目会被赋一个对应的科目ids
     *
     * @param acctReClass
     *            ：重分类策略，为1--6的值
     * @param acctIdToAssistMap
     *            ：由用户录入公式解析出来的（科目id到辅助组合对象的映射）的map
     * @param acctToAssistStyleMap
     *            ：空的（科目id到重分类StyleID的映射）的map
     * @param acctToRCAcctIdsMap
     *            ：空的（科目id到重分类科目idSet的映射）的map
     * @param numberIDParam
     *            ：此次取数的组织、账簿类型编码等值转换成ID的参数对象
     */
    private void acctReClassDeal(int acctReClass, Map<Long, Map<String, Set<Object>>> acctIdToAssistMap,
            Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToRCAcctIdsMap,
            ReClassNumberIDParam numberIDParam) {
        // Leaf sets and auxiliary dimension sets resolved by ReClassNumberIDParam for this group.
        // Each account maps either to its direct leaves or to all its leaves.
        Map<Long, Set<Long>> directLeafMap = numberIDParam.getAcctToDirectLeafMap();
        Map<Long, Set<Long>> allLeafMap = numberIDParam.getAcctToAllLeafMap();
        Map<Long, Set<String>> acctToFlexMap = numberIDParam.getAcctToFlexsMap();
        // Copy used only by case 1. The loop only reads the map, so iterating the copy or the
        // original gives the same result.
        Map<Long, Map<String, Set<Object>>> acctIdToAssistMapFor = new HashMap<>();
        acctIdToAssistMapFor.putAll(acctIdToAssistMap);
        // Records a style (1, 2 or 3) and the account ids to fetch for each account. Case 1:
        // selected dimensions give the account itself with 2; no dimensions in the account table
        // give direct leaves with 1; otherwise all leaves with 3. Case 2: all leaves, 2 if
        // selected, else 3. Case 3: direct leaves, 2, 1 or 3 as in case 1. Case 4: all leaves, 2
        // if selected, else 1. Case 5: direct leaves, 2 or 1. Case 6: selected dimensions give all
        // leaves with 2; otherwise the account itself with 1.
        switch (acctReClass) {
            case 1:
                for (Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMapFor.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    if (isSelectAssist) { // 情况3：部分选定了辅助核算项
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(acctId);
                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) { // 情况1：全部为未选辅助核算项
                        Set<Long> directLeafIds = directLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    } else { // 情况2：含有全选辅助核算的
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 3);
                    }
                }
                break;
            case 2:
                for (Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    if (isSelectAssist) { // 情况3：部分选定了辅助核算项
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) { // 情况1：全部为未选辅助核算项
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 3);
                    } else { // 情况2：含有全选辅助核算的
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 3);
                    }
                }
                break;
            case 3:
                for (Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    Set<Long> directLeafIds = directLeafMap.get(acctId);
                    if (isSelectAssist) { // 情况3：部分选定了辅助核算项
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) { // 情况1：全部为未选辅助核算项
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    } else { // 情况2：含有全选辅助核算的
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 3);
                    }
                }
                break;
            case 4:
                for (Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId, allLeafIds);
                    if (isSelectAssist) { // 情况3：部分选定了辅助核算项
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) { // 情况1：全部为未选辅助核算项
                        acctToAssistStyleMap.put(acctId, 1);
                    } else { // 情况2：含有全选辅助核算的
                        acctToAssistStyleMap.put(acctId, 1);
                    }
                }
                break;
            case 5:
                for (Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    Set<Long> directLeafIds = directLeafMap.get(acctId);
                    if (isSelectAssist) { // 情况3：部分选定了辅助核算项
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) { // 情况1：全部为未选辅助核算项
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    } else { // 情况2：含有全选辅助核算的
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    }
                }
                break;
            case 6:
                for (Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    if (isSelectAssist) { // 情况3：部分选定了辅助核算项
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) { // 情况1：全部为未选辅助核算项
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(acctId);
                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    } else { // 情况2：含有全选辅助核算的
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(acctId);
                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    }
                }
                break;
            // A strategy outside 1 to 6 leaves both maps empty, which getLinkParam reports as the
            // organization lacking account permission.
            default:
                break;
        }
    }

    /**
     * 此id科目在科目表中是否包含属性辅助核算
     */
    private boolean acctIsContainAssistMap(Map<Long, Set<String>> acctToFlexMap, long acctId) {
        // An account with no entry or an empty set in acctToFlexMap counts as having no auxiliary
        // dimensions in the account table.
        boolean isContainAssist = true;
        Set<String> flexs = acctToFlexMap.get(acctId);
        if (flexs == null || flexs.size() == 0) {
            isContainAssist = false;
        }
        return isContainAssist;
    }

    /**
     * 有无为该ID科目选定属性辅助核算项
     */
    private boolean isSelectAssist(Map<Long, Map<String, Set<Object>>> acctIdToAssistMap, long acctId) {
        // True only when the formula gave this account at least one dimension. A missing or empty
        // map means nothing was selected.
        Map<String, Set<Object>> assistMap = acctIdToAssistMap.get(acctId);
        // 暂时考虑部分选定了辅助核算项也可以联查
        boolean isSelectAssist = assistMap != null && !assistMap.isEmpty();
        return isSelectAssist;
    }

    /**
     * Stores the message under the formula key as "v", with an integer type of -1, replacing any
     * earlier entry for that key. The message text is passed as the first argument of
     * loadKDString.
     */
    private void setErrorMessage(Map<String, Map<String, Object>> resultMap, String errorMessage, String key) {
        Map<String, Object> map = new HashMap<>();
        map.put("v", ResManager.loadKDString(errorMessage,
                "BCMBalanceParamParseUtils", "DataCollectMsServiceImpl_8", new Object[0]));
        map.put("type", -1);
        resultMap.put(key, map);
    }

    /**
     * 按组织、账簿类型、年度、期间对公式分组
     */
    private Map<String, Map<String, List<String>>> getBookStrSet(Map<String, Object> paramMap,
            String comBookTypeNumber, String comOrgNumber, List<String> scopePeriods,
            Map<String, Map<String, Object>> resultMap) {
        // Formulas whose organization or book type cannot be resolved get a resultMap entry whose
        // type is the string "-1", and join no group. The key joins organization, book type, year
        // field and period with commas, for example "O1,B1,y,3". Formulas with equal keys share
        // one inner map keyed by formula key.
        Map<String, Map<String, List<String>>> bookStrToFormulasMap = new HashMap<>(8);
        for (Entry<String, Object> entry : paramMap.entrySet()) {
            String key = entry.getKey();
            List<String> paramFields = (List<String>) entry.getValue();
            // 组织编码
            String tmpOrgNumber = paramFields.get(0);
            if (StringUtils.isBlank(tmpOrgNumber)) {
                // 不带组织就取参数中当前组织,没有获取到组织的公式组无法校验。
                if (StringUtils.isBlank(comOrgNumber)) {
                    String tip =
                            ResManager.loadKDString("找不到组织", "DataCollectMsServiceImpl_9", "fi-gl-mservice");
                    Map<String, Object> tipMap = new HashMap<>();
                    tipMap.put("v", tip);
                    tipMap.put("type", "-1");
                    resultMap.put(key, tipMap);
                    continue;
                }
                tmpOrgNumber = comOrgNumber;
            }
            // 账簿编码
            String tmpBookTypeNumber = paramFields.get(1);
            if (StringUtils.isBlank(tmpBookTypeNumber)) {
                // 不带账簿编码就取参数中主账簿编码
                if (StringUtils.isBlank(comBookTypeNumber)) {
                    String tip = ResManager.loadKDString("无法找到账簿类型。", "DataCollectMsServiceImpl_10",
                            "fi-gl-mservice");
                    Map<String, Object> tipMap = new HashMap<>();
                    tipMap.put("v", tip);
                    tipMap.put("type", "-1");
                    resultMap.put(key, tipMap);
                    continue;
                }
                tmpBookTypeNumber = comBookTypeNumber;
            }

            String periodParam = AcctUtil.getPeriodParam(paramFields.get(5));

            if ((StringUtils.isBlank(periodParam) || periodParam.equals("0"))
                    && CollectionUtils.isNotEmpty(scopePeriods)) {
                // With scope periods [1, 3], a blank or "0" period is grouped under "3", the
                // second scope period.
                periodParam = String.valueOf(scopePeriods.get(1));
            }

            String bookStr = tmpOrgNumber + "," + tmpBookTypeNumber + "," + paramFields.get(4) + "," + periodParam;
            Map<String, List<String>> formulasMap = bookStrToFormulasMap.computeIfAbsent(bookStr, x -> {
                return new HashMap<>(64);
            });
            formulasMap.put(key, paramFields);

        }
        return bookStrToFormulasMap;
    }

    /**
     * get main book types by acctountType 1
     */
    private Map<String, Long> getMainBookType() {
        // Reads every book type whose accounttype is "1" into a number → id map; a duplicate
        // number keeps the last id. An empty map means no main book type, which getLinkParam
        // treats as fatal.
        Map<String, Long> numberToIdMap = new HashMap<>();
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

    private void printLog(ReClassParam reClassParam) {
        log.info("REACCT，report param：" + reClassParam.getAcctReClass()
                + ",orgNum：" + reClassParam.getOrgNumber() + ",period：" + reClassParam.getPeriod());
        Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
        int logIndex = 1;
        int logCount = 1;
        StringBuilder logBuilder = new StringBuilder();
        // With more than 1000 formulas, only the label is logged, because the builder is still
        // empty at that point.
        if (paramMap.size() > 1000) {
            log.info("REACCT FORMULA：" + logBuilder);
        } else {
            // Logs in chunks. The first chunk is written when the 101st entry arrives, so it holds
            // 101 entries. logCount then restarts at 0, so each later chunk holds 102 entries. The
            // remainder is logged after the loop.
            for (Entry<String, Object> entry : paramMap.entrySet()) {
                if (logCount > 100) {
                    logBuilder.append(entry);
                    log.info("REACCT FORMULA" + logIndex + "：" + logBuilder);
                    logBuilder = new StringBuilder();
                    logIndex++;
                    logCount = 0;
                } else {
                    logBuilder.append(entry);
                    logCount++;
                }
            }
            // When no chunk was written, the whole list goes out in one unnumbered line. Otherwise
            // the remainder is logged under the next index.
            if (logIndex == 1) {
                log.info("REACCT FORMULA：" + logBuilder);
            } else {
                log.info("REACCT FORMULA" + logIndex + "：" + logBuilder);
            }
        }
    }

    /**
     * check the org and booktype is vaild
     */
    private String checkBook(String bookStr) {
        // Reports the first id that is 0, checked in this order: organization, book type, account
        // table. The message uses the number parts of the group key, because the ids are unknown
        // at that point.
        String bookErrorMessage = "";
        String[] orgBookTypes = bookStr.split(",");
        String orgNumber = orgBookTypes[0];
        String bookTypeNumber = orgBookTypes[1];
        if (acctOrgId == 0) {
            bookErrorMessage = String.format(ResManager.loadKDString("组织编码“%s”未找到相应组织信息。",
                    "DataCollectMsServiceImpl_11", "fi-gl-mservice"), orgNumber);
        } else if (bookTypeId == 0) {
            bookErrorMessage = String.format(ResManager.loadKDString("账簿类型编码“%s”未找到相应组织信息。",
                    "DataCollectMsServiceImpl_12", "fi-gl-mservice"), bookTypeNumber);
        } else if (acctTableId == 0) {
            bookErrorMessage = String.format(
                    ResManager.loadKDString("组织：%1$s，账簿类型：%2$s，尚未建立账簿。", "DataCollectMsServiceImpl_13",
                            "fi-gl-mservice"),
                    orgNumber, bookTypeNumber);
        }
        return bookErrorMessage;

    }

    /**
     * Rebuilds readable formula text to use as the error key. Year and period stay unquoted; every
     * other field is quoted. For example, ["O1","B1","1001","QC","1","3","CNY"] gives
     * acct("O1","B1","1001","QC",1,3,"CNY"). An empty list gives "".
     */
    private String buildFormula(List<String> paramFields) {
        StringBuilder formulaStr = new StringBuilder();
        if (CollectionUtils.isNotEmpty(paramFields)) {
            formulaStr.append("acct(");
            for (int i = 0; i < paramFields.size(); i++) {
                if (i == 4 || i == 5) {
                    formulaStr.append(paramFields.get(i)).append(",");
                } else {
                    formulaStr.append("\"").append(paramFields.get(i)).append("\"").append(",");
                }

            }
            // Removes the trailing comma left by the loop before closing the parenthesis.
            return formulaStr.deleteCharAt(formulaStr.length() - 1).append(")").toString();
        }
        return formulaStr.toString();
    }

}
