/*
 * Reports which assist-dimension value numbers have opening balances for the given organisations,
 * book type, period and accounts, returning a JSON string with a code under "t" and a payload
 * under "v". Both public entry points feed one shared routine, differing only in the entity name
 * that controls account filtering. That routine parses the JSON parameter, resolves numbers to
 * ids, resolves one period and one account table, and collects leaf account master ids. It then
 * reads distinct flex values from gl_balance rows open in that period and maps those ids back to
 * value numbers. Each failed check returns a tip-coded result at once, and an exception returns an
 * error-coded result.
 */
package kd.fi.gl.service;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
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
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.account.AccountTreeModel;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.util.CodeType;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReClassUtils;
import kd.fi.gl.util.period.FormulaPeriodParam;
import kd.fi.gl.util.period.FormulaPeriodService;

/**
 * @Description 是否存在科目期初核算维度值 实现类
 */
public class BalanceExistAssistValueImpl {

    /**
     * Shared by the phase timer and by every result and failure log line.
     */
    private static final Log LOG = LogFactory.getLog(BalanceExistAssistValueImpl.class);

    /**
     * 根据期末余额表查询是否存在期初符合条件的核算维度值编码
     *
     * @param param {orgNumbers, bookTypeNumber, periodNumber, yearNumber, accountNumbers, assistNumber}
     * @return json字符串 {"t": 返回码, "v": Object}
     */
    public String getBalanceExistAssistValueNumber(String param) {
        // With gl_balance, an account lookup that finds nothing yields a tip message;
        // gl_acccurrent turns the same case into an empty success.
        return balanceExistAssistValue("gl_balance", param);
    }

    /**
     * 根据gl_acccurrent查询是否存在期初符合条件的核算维度值编码
     *
     * @param param {orgNumbers, bookTypeNumber, periodNumber, yearNumber, accountNumbers, assistNumber}
     * @return json字符串 {"t": 返回码, "v": Object}
     */
    public String getAcccurrentExistAssistValue(String param) {
        // 在同一个方法中切换不同会计数据
        return balanceExistAssistValue("gl_acccurrent", param);
    }

    /**
     * 根据参数：组织编码， 账簿编码， 期间编码， 年度编码， 科目编码， 核算维度类型编码，
     * 从余额表中查询是否存在科目期初符合的核算维度值编码
     *
     * @param queryEntityName 要查询的实体名称： gl_balance/gl_acccurrent
     * @param paramStr 请求参数
     * @return json字符串 {"t": 返回码, "v": Object}
     */
    private String balanceExistAssistValue(String queryEntityName, String paramStr) {
        // This check sits before the try block, so a null or blank parameter gives a tip result
        // without any JSON parsing.
        if (StringUtils.isBlank(paramStr)) {
            return returnTipResult(ResManager.loadKDString("接口参数不能为空。", "BalanceExistAssistValueImpl_11", "fi-gl-mservice"));
        }
        try {
            // The watch times three phases: parameter resolution, the balance query and the number
            // lookup. Its summary is logged only on the path that reaches the final number lookup,
            // so the other returns skip it.
            PerformanceWatch watchCostTime = new PerformanceWatch(LOG, "BalanceExistAssistValueImpl balanceExistAssistValue", true);
            watchCostTime.start("start query param number! paramStr: " + paramStr);
            // Malformed JSON throws here and lands in the catch block, which returns an
            // error-coded result echoing the raw parameter.
            AssistValueExistParam assistValueExistParam = JSONUtils.cast(paramStr, AssistValueExistParam.class);
            List<String> orgNumbers = assistValueExistParam.getOrgNumbers();
            String bookTypeNumber = assistValueExistParam.getBookTypeNumber();

            String periodNumber = assistValueExistParam.getPeriodNumber();
            String yearNumber = assistValueExistParam.getYearNumber();
            List<String> accountNumbers = assistValueExistParam.getAccountNumbers();

            String assistNumber = assistValueExistParam.getAssistNumber();
            // comFy, comPeriod, isAdjustPeriod and scopePeriods are used only in building the
            // formula period parameter below.
            int comFy = assistValueExistParam.getComFy();
            String comPeriod = assistValueExistParam.getComPeriod();

            boolean isAdjustPeriod = assistValueExistParam.isAdjustPeriod();
            List<String> scopePeriods = assistValueExistParam.getScopePeriods();

            // Only null lists and a blank assist number are rejected here. An empty org list
            // passes, and if it resolves to no ids it is rejected later by mustCheckIdAndPrintLog.
            String nonNumberMessage = mustCheckNumberAndPrintLog(orgNumbers, accountNumbers, assistNumber);
            if (StringUtils.isNotEmpty(nonNumberMessage)) {
                return returnTipResult(nonNumberMessage);
            }
            // 根据组织的基础资料编码查组织id
            Set<Long> orgIds = queryOrgIdByNumbers(orgNumbers);
            // 根据账簿的基础资料编码查账簿id
            long bookTypeId = getBookTypeIdByNumber(bookTypeNumber);
            // A null tuple covers two cases: an assist type number not found under flexid 2, or a
            // found type whose valuetype is neither 1 nor 2.
            Tuple<String, String> flexAndEntityNameTuple = queryFlexToEntityNameByAssistNumber(assistNumber);
            if (Objects.isNull(flexAndEntityNameTuple)) {
                return returnTipResult(ResManager.loadKDString("“核算维度”类型编码“%s”不存在。", "BalanceExistAssistValueImpl_18", "fi-gl-mservice", assistNumber));
            }
            String flex = flexAndEntityNameTuple.item1;
            String assistEntityName = flexAndEntityNameTuple.item2;
            // Id validation waits until the tuple is known, so the flex field can be checked
            // together with the org and book type ids.
            String nonIDMessage = mustCheckIdAndPrintLog(orgIds, bookTypeId, flex);
            if (StringUtils.isNotEmpty(nonIDMessage)) {
                return returnTipResult(nonIDMessage);
            }
            // The books of all requested orgs must share exactly one period type, because a single
            // period id is resolved against that type. If no books are found the set size is 0,
            // and the same tip is returned.
            List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(orgIds, bookTypeId);
            Set<Long> periodTypeIds = bookInfoList.stream().map(x -> x.getPeriodTypeId()).collect(Collectors.toSet());
            if (periodTypeIds.size() != 1) {
                return returnTipResult(ResManager.loadKDString("不支持多期间类型查询，期间类型ID: %s。",
                        "BalanceExistAssistValueImpl_20", "fi-gl-mservice", periodTypeIds));
            }
            // 兼容公式配置的期间
            FormulaPeriodParam formulaPeriodParam =
                new FormulaPeriodParam(yearNumber, periodNumber, comFy, comPeriod, isAdjustPeriod, scopePeriods, periodTypeIds.iterator().next());
            FormulaPeriodService formulaPeriodService = new FormulaPeriodService();
            // Both null and 0 mean that no period matched the year, period and formula settings.
            Long periodId = formulaPeriodService.querySingleFormualPeriod(formulaPeriodParam);
            if (Objects.isNull(periodId) || periodId.equals(0L)) {
                return returnTipResult(ResManager.loadKDString("“期间”编码不存在。", "BalanceExistAssistValueImpl_19", "fi-gl-mservice"));
            }
            watchCostTime.stop();
            watchCostTime.start("start query balance exist assistbd!");
//          为获得效率，禁止跨科目表查询:先找出需要查询的科目表
            Set<Long> accountTableIds = orgIds.stream().map(x -> AccSysUtil.getCurPeriodAccountTableId(x, bookTypeId, periodId)).collect(Collectors.toSet());
            if (accountTableIds.size() != 1) {
                return returnTipResult(ResManager.loadKDString("禁止多个“科目表”共同查询，科目表ID“ %s”。", "BalanceExistAssistValueImpl_21", "fi-gl-mservice", accountTableIds));
            }
            Long accountTableId = accountTableIds.iterator().next();
//          从期末余额表中查询当前条件的核算维度值
            Set<Long> accountMasterids =
                queryAccountMasteridByNumber(orgIds, accountTableId, periodId, queryEntityName, accountNumbers, assistNumber);
            // gl_acccurrent has already limited accounts to those with this assist type enabled,
            // so finding none is a valid empty answer rather than a bad account number.
            if (CollectionUtils.isEmpty(accountMasterids)) {
                if ("gl_acccurrent".equals(queryEntityName)) {
                    return returnResult(new HashSet<>(0));
                }
                return returnTipResult(ResManager.loadKDString("科目编码“ %s”不存在。", "BalanceExistAssistValueImpl_17", "fi-gl-mservice", accountNumbers));
            }

            // An empty set means either no matching balance rows or more than 20000 distinct
            // values; both return an empty success.
            Set<Long> assistValSet = queryExistAssistValueByBalance(orgIds, bookTypeId, accountTableId, periodId, accountMasterids, flex);
            if (CollectionUtils.isEmpty(assistValSet)) {
                return returnResult(new HashSet<>(0));
            }
            watchCostTime.stop();
            watchCostTime.start("start query assist value number!");
            Set<String> assistNumbers = queryAssistNumberByEntityNameAndId(assistEntityName, assistValSet);
            watchCostTime.stop();
            LOG.info(watchCostTime.show());
            return returnResult(assistNumbers);
        } catch (Exception e) {
            LOG.info("BalanceExistAssistValueImpl balanceExistAssistValue is exception! param is : " + paramStr);
            LOG.info("BalanceExistAssistValueImpl balanceExistAssistValue is exception! print error : " + GLUtil.printError(e));
            return returnErrorResult(ResManager.loadKDString("“输入参数”校验未通过，请检查接口参数“ %s”。",
                "BalanceExistAssistValueImpl_22", "fi-gl-mservice", paramStr));
        }
    }

    /**
     * Looks up the entity's number property, then fetches numbers in chunks of 1999 ids per "in"
     * filter. For example, 4500 ids run three queries of 1999, 1999 and 502 ids, and their results
     * are unioned.
     */
    private Set<String> queryAssistNumberByEntityNameAndId(String entityName, Set<Long> assistValSet) {
        String number = "number";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // Entities that are not base data keep the default field name "number".
        if (mainEntityType instanceof BasedataEntityType) {
            number = ((BasedataEntityType)mainEntityType).getNumberProperty();
        }
        Set<String> valNumberSet = new HashSet<>(128);
        List<List<Long>> listIds = Lists.partition(new ArrayList<>(assistValSet), 1999);
        for (List<Long> ids : listIds) {
            Set<String> numberSet = querySingleFieldNumber(entityName, new QFilter[] {new QFilter("id", "in", ids)}, number);
            valNumberSet.addAll(numberSet);
        }

        return valNumberSet;
    }

    /**
     * 在表gl_balance中，根据核算维度的名称和id找到存在核算维度值数据
     * @param orgIds 组织ids
     * @param bookTypeId 账簿类型id
     * @param accountTableId 科目表id
     * @param periodId 期间id
     * @param accountIds 科目ids
     * @param flex 核算维度
     * @return Set<Long>核算维度值id集合，超过20000条时返回空集合
     */
    // 适配实体字段的查询：根据核算维度值表名查询存在的值。
    private Set<Long> queryExistAssistValueByBalance(Set<Long> orgIds, long bookTypeId, Long accountTableId, Long periodId, Set<Long> accountIds, String flex) {
        // The map holds one flex key with an empty value set. FlexDynamicOrmBuildHelper turns it
        // into select fields, filters and a dynamic entity type for gl_balance, using a forced
        // inner join.
        Map<String, Set<Object>> flexToValMap = new HashMap<>(2);
        flexToValMap.put(flex, new HashSet<>(0));
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", flexToValMap, OrmJoinType.FORCE_INNER ,true);
        List<String> fieldList = flexDynamicOrmVO.getSelectFields();
        // Filter Part
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.addAll(flexDynamicOrmVO.getFilters());
        qFilters.add(new QFilter("org", "in", orgIds));
        qFilters.add(new QFilter("booktype", "=", bookTypeId));
        qFilters.add(new QFilter("accounttable", "=", accountTableId));
        // A balance row covers the periods from period up to, but not including, endperiod. For
        // period 5, a row with period 3 and endperiod 8 matches, while a row with endperiod 5 does
        // not.
        qFilters.add(new QFilter("period", "<=", periodId));
        qFilters.add(new QFilter("endperiod", ">", periodId));
        qFilters.add(new QFilter("account", "in", accountIds));
        Set<Long> valSet = new HashSet<>(128);
        // distinct() removes repeated rows across orgs and accounts before counting. The DataSet
        // is closed by try-with-resources even on the early return.
        try (DataSet assistBDSet = ormQueryBalance(fieldList, qFilters, flexDynamicOrmVO.getMainEntityType()).distinct()) {
            for (Row row : assistBDSet) {
                // The size is checked before each add, so the set can reach 20001 entries. The
                // next row then discards everything and returns an empty set.
                if (valSet.size() > 20000) {
                    return new HashSet<>(0);
                }
                valSet.add(row.getLong(flex));
            }
        }

        return valSet;
    }

    /**
     * Groups flex value ids by org across all gl_balance rows of the given orgs. There is no book
     * type, period or account filter, the join type is AUTO, and there is no distinct; the per-org
     * sets absorb duplicates.
     */
    public Map<Long, Set<Long>> queryExistAssistValueByBalance(Collection<Long> orgIds, String flex) {
        Map<String, Set<Object>> flexToValMap = new HashMap<>(2);
        flexToValMap.put(flex, new HashSet<>(0));
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", flexToValMap, OrmJoinType.AUTO ,true);
        List<String> fieldList = flexDynamicOrmVO.getSelectFields();
        // The org column is appended so each row can be keyed by organisation.
        fieldList.add("org");
        // Filter Part
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.addAll(flexDynamicOrmVO.getFilters());
        qFilters.add(new QFilter("org", "in", orgIds));

        Map<Long, Set<Long>> orgTovalSetMap = new HashMap<>(128);
        try (DataSet assistBDSet = ormQueryBalance(fieldList, qFilters, flexDynamicOrmVO.getMainEntityType())) {
            for (Row row : assistBDSet) {
                long valId = row.getLong(flex);
                long orgId = row.getLong("org");
                // Creates each org's set on first sight, so only orgs that actually have rows
                // appear as keys.
                Set<Long> valIds = orgTovalSetMap.computeIfAbsent(orgId, x -> new HashSet<>(8));
                valIds.add(valId);
            }
        }

        return orgTovalSetMap;
    }

    /**
     * Registers the entity type built by the flex helper under gl_balance before querying, so the
     * select fields and filters are read against that type. The caller must close the returned
     * DataSet.
     */
    private DataSet ormQueryBalance(List<String> fieldList, List<QFilter> qFilters, MainEntityType mainEntityType) {
        ORM orm = ORM.create();
        orm.setDataEntityType("gl_balance", mainEntityType);
        String selFields = String.join(",", fieldList);
        return orm.queryDataSet(this.getClass().getName(), "gl_balance", selFields, qFilters.toArray(new QFilter[qFilters.size()]));
    }

    /**
     * 返回提示结果
     * @param errorMessage 错误提示
     * @return json字符串 { "t": CODE_TYPE_TIP, "v": Object }
     */
    private String returnTipResult(String errorMessage) {
        // Tip results carry a user-facing message under "v" for input that is valid in form but
        // does not resolve.
        return returnResultStr(errorMessage, CodeType.CODE_TYPE_TIP);
    }

    /**
     * 返回错误结果
     * @param errorMessage 错误
     * @return json字符串 { "t": CODE_TYPE_ERROR, "v": Object }
     */
    private String returnErrorResult(String errorMessage) {
        // In this class, error results are produced only by the exception handler in
        // balanceExistAssistValue.
        return returnResultStr(errorMessage, CodeType.CODE_TYPE_ERROR);
    }

    /**
     * 将 消息填充 Map 返回json字符串
     * @param value 消息
     * @param codeType 返回码
     */
    private String returnResultStr(Object value, CodeType codeType) {
        // "v" holds either a message string or a set of value numbers, depending on the caller.
        // The log line labels every result as returnErrorResult, including successes.
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("t", codeType.getCode());
        resultMap.put("v", value);
        LOG.info(String.format("BalanceExistAssistValueImpl balanceExistAssistValue returnErrorResult codeType : %s; errorMessage : %s", codeType.getCode(), value));
        return returnToJsonStr(resultMap);
    }

    /**
     * 使用存在核算维度值编码 assistValNumbers进行返回
     * @param assistValNumbers 存在核算维度值编码（可能多个）
     * @return json字符串 { "t": CODE_TYPE_CORRECT, "v": Object }
     **/
    private String returnResult(Set<String> assistValNumbers) {
        return returnResultStr(assistValNumbers, CodeType.CODE_TYPE_CORRECT);
    }

    /**
     * 将返回结果Map转为json字符串
     * @param resultMap 返回map
     * @return json字符串
     **/
    private String returnToJsonStr(Map<String, Object> resultMap) {
        // On a serialization failure this returns null, so the public methods can hand null to
        // their callers.
        try {
            return JSONUtils.toString(resultMap);
        } catch (IOException e) {
            LOG.info("BalanceExistAssistValueImpl balanceExistAssistValue returnToJsonStr is exception! resultMap is : " + resultMap);
            LOG.error(e);
            return null;
        }
    }

    /**
     * 验证编码不能为空
     * @param orgNumbers 组织编码
     * @param accountNumbers 科目编码
     * @param assistNumber 核算维度类型编码
     */
    private String mustCheckNumberAndPrintLog(List<String> orgNumbers, List<String> accountNumbers, String assistNumber) {
        // The checks run in order and each overwrites the message, so only the last failing check
        // is reported. For example, null orgNumbers together with a blank assistNumber report only
        // the assist type message.
        String errorMessage = "";
        if (Objects.isNull(orgNumbers)) {
            errorMessage = ResManager.loadKDString("组织编码不能为空。", "BalanceExistAssistValueImpl_12", "fi-gl-mservice");
        }
        if (Objects.isNull(accountNumbers)) {
            errorMessage = ResManager.loadKDString("“科目编码”不能为空。", "BalanceExistAssistValueImpl_13", "fi-gl-mservice");
        }
        if (StringUtils.isBlank(assistNumber)) {
            errorMessage = ResManager.loadKDString("“核算维度”类型编码不能为空。", "BalanceExistAssistValueImpl_14", "fi-gl-mservice");
        }
        return errorMessage;
    }

    /**
     * 验证编码对应ID不能为空，并打印ID日志
     * @param orgIds 组织ids
     * @param bookTypeId 账簿类型id
     * @param flex 核算维度
     * @return 错误及其信息
     */
    private String mustCheckIdAndPrintLog(Set<Long> orgIds, long bookTypeId, String flex) {
        // The same overwrite order applies here. The resolved ids are logged on every call,
        // whether or not a check fails.
        String errorMessage = "";
        if (CollectionUtils.isEmpty(orgIds)) {
            errorMessage = ResManager.loadKDString("“组织编码”不存在。", "BalanceExistAssistValueImpl_15", "fi-gl-mservice");
        }
        if (bookTypeId == 0L) {
            errorMessage = ResManager.loadKDString("“账簿类型”编码不存在，请检查相关参数设置。", "BalanceExistAssistValueImpl_16", "fi-gl-mservice");
        }
        if (StringUtils.isEmpty(flex)) {
            errorMessage = ResManager.loadKDString("“核算维度”类型“flex”不存在。", "BalanceExistAssistValueImpl_23", "fi-gl-mservice");
        }
        LOG.info(String.format("BalanceExistAssistValueImpl balanceExistAssistValue param id, orgid : %s, bookTypeid : %s, assist flex : %s", orgIds, bookTypeId, flex));
        return errorMessage;
    }

    /**
     * 通过组织的基础资料编码批量查组织的ID
     * @param orgNumbers 组织编号
     * @return 组织ids
     */
    private Set<Long> queryOrgIdByNumbers(List<String> orgNumbers) {
        // Duplicate org numbers collapse into one id, and unknown numbers simply yield no id.
        Set<Long> orgIds = querySingleFieldLong("bos_org", new QFilter[] {new QFilter("number", "in", orgNumbers)}, "id");
        return orgIds;
    }

    /**
     * 通过账簿的基础资料编码查账簿的ID
     * @param bookTypeNumber 账簿编码
     * @return 账簿id
     */
    private long getBookTypeIdByNumber(String bookTypeNumber) {
        // With no book type number, the book type whose accounttype is "1" is loaded instead.
        boolean defaultMainBookTypeNumber = StringUtils.isEmpty(bookTypeNumber);
        QFilter numberQFilter;
        if (defaultMainBookTypeNumber) {
            numberQFilter = new QFilter("accounttype", "=", "1");
        }
        else {
            numberQFilter = new QFilter("number", "=", bookTypeNumber);
        }

        DynamicObject bookTypeDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype",
            "id", new QFilter[] {numberQFilter});
        if (Objects.isNull(bookTypeDyn)) {
            // 0 signals "not found", and mustCheckIdAndPrintLog rejects it.
            return 0L;
        }
        return bookTypeDyn.getLong("id");
    }

    /**
     * 通过科目表id和期间id及科目编码 查询末级科目的主id
     * @param orgIds 组织ids
     * @param accountTableId 科目表
     * @param periodId 期间
     * @param entityName 实体名称(gl_balance 或 gl_acccurrent)
     * @param formulaAccountStrList 科目编码
     * @param assistNumber 核算维度类型编码
     */
    private Set<Long> queryAccountMasteridByNumber(Set<Long> orgIds, long accountTableId, long periodId, String entityName, List<String> formulaAccountStrList, String assistNumber) {

        Set<Long> resultMIds = new HashSet<>(8);

        // item1 holds single account numbers, which are matched with one "in" filter. item2 holds
        // range strings, and each range is queried separately. All resulting master ids are
        // unioned into one set.
        Tuple<Set<String>, Set<String>> accountTuple = AcctUtil.parseAccountNumbers(formulaAccountStrList);
        Set<String> accountNumbers = accountTuple.item1;
        QFilter accountFilter = new QFilter("number", "in", accountNumbers);
        resultMIds.addAll(queryLeafAccountMIdsByModel(orgIds, accountTableId, periodId, entityName, accountFilter, assistNumber));

        Set<String> rangeAccountNumbers = accountTuple.item2;
        for (String rangeAccountStr : rangeAccountNumbers) {
            // The first two elements are used as inclusive lower and upper bounds, compared on the
            // number field.
            String[] rangeAccountNumberList = ReClassUtils.rangeNumberStrToArrays(rangeAccountStr, true);
            QFilter rangeAccountFilter = new QFilter("number", ">=", rangeAccountNumberList[0])
                .and(new QFilter("number", "<=", rangeAccountNumberList[1]));
            resultMIds.addAll(queryLeafAccountMIdsByModel(orgIds, accountTableId, periodId, entityName, rangeAccountFilter, assistNumber));
        }
        return resultMIds;
    }

    private Set<Long> queryLeafAccountMIdsByModel(Set<Long> orgIds, long accountTableId, long periodId,
                                                  String entityName, QFilter accountFilter, String assistNumber) {
        QueryParam param = new QueryParam();
        // Only leaf accounts that are not special accounts are returned, so parent account numbers
        // contribute through their leaves.
        param.setSpecialAccount(false);
        // 只查询末级
        param.setOnlyLeafAcctBal(true);
        param.setAccountFilter(accountFilter);
        // 如果是gl_acccurrent，要根据核算维度做过滤
        if ("gl_acccurrent".equals(entityName)) {
            QFilter numberFilter = param.getAccountFilter();
            numberFilter.and(new QFilter("checkitementry.enaccheck", "=", "1"));
            numberFilter.and(new QFilter("checkitementry.asstactitem.number", "=", assistNumber));
        }
        // AccountTreeModel is built from all orgs at once, for the single account table and period
        // resolved by the caller.
        AccountTreeModel model = new AccountTreeModel(orgIds.toArray(new Long[orgIds.size()]), accountTableId, periodId, param);

        // 遍历 model 取到acctId；
        Set<Long> resultMIds = new HashSet<>(8);
        List<Object[]> accountsList = model.getAccountTreeData();
        for (Object[] accounts : accountsList) {
            // Column 1 of each tree row is taken as the master id; a null value is stored as 0.
            resultMIds.add(accounts[1] == null? 0L : Long.valueOf(accounts[1].toString()));
        }

        return resultMIds;
    }

    /**
     * 通过核算维度类型编码查核算维度类型在表中的基础资料标识 与 核算维度值表名
     * valuetype为1时, 查valuesource字段
     * @param assistNumber 要查询的核算维度类型编号
     * @return Tuple<String, String>(表中的基础资料标识, 核算维度值表名)
     */
    private Tuple<String, String> queryFlexToEntityNameByAssistNumber(String assistNumber) {
        // The lookup is fixed to flexid 2 as well as the given number.
        QFilter fnumber = new QFilter("number", "=", assistNumber);
        QFilter fflexid = new QFilter("flexid", "=", 2L);
        DynamicObject asstactDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype",
                "number, valuetype, valuesource, flexfield", new QFilter[] {fnumber, fflexid});
        if (Objects.isNull(asstactDyn)) {
            return null;
        }
        // flexfield names the flex column of gl_balance that holds the value id, and it is later
        // read from each row as a long.
        String flex = asstactDyn.getString("flexfield");
        String valType = asstactDyn.getString("valuetype");
        String entityName;
        // Valuetype 2 reads values from bos_assistantdata_detail. Valuetype 1 uses the number of
        // the entity referenced by valuesource.
        if ("2".equals(valType)) {
            entityName = "bos_assistantdata_detail";
        } else if ("1".equals(valType)) {
            entityName = asstactDyn.getDynamicObject("valuesource").getString("number");
        } else {
            return null;
        }
        return new Tuple<>(flex, entityName);
    }

    /**
     * <code>querySingleFieldLong( 实体名称, 查询条件, 查询的字段)</code>
     * @param entityName 实体名称
     * @param qFilters 查询条件
     * @param singleField 查询字段
     * @return id Set
     */
    private Set<Long> querySingleFieldLong(String entityName, QFilter[] qFilters, String singleField) {
        // Results come from the cache keyed by primary key, and an empty or null map gives an
        // empty set.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityName, singleField, qFilters);
        if (CollectionUtils.isEmpty(dynamicObjectMap)) {
            return new HashSet<>(0);
        }
        // Values are gathered into a set, so two records sharing the same field value yield one
        // entry.
        Set<Long> resultIds = dynamicObjectMap.entrySet().stream().map(x -> x.getValue().getLong(singleField)).collect(Collectors.toSet());

        return resultIds;
    }

    /**
     * <code>querySingleFieldNumber( 实体名称, 查询条件, 查询的字段)</code>
     * @param entityName 实体名称
     * @param qFilters 查询条件
     * @param singleField 查询字段
     * @return 编码 Set
     */
    private Set<String> querySingleFieldNumber(String entityName, QFilter[] qFilters, String singleField) {
        Set<String> resultNumbers = new HashSet<>(8);
        // The query passes no ordering, so number order in the result carries no meaning. The
        // DataSet is closed by the try-with-resources below.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, singleField, qFilters, null);
        try (DataSet myDataSet = dataSet) {
            for (Row row : myDataSet) {
                resultNumbers.add(row.getString(singleField));
            }
        }

        return resultNumbers;
    }

}
