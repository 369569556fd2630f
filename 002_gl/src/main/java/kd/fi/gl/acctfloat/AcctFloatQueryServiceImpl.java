/*
 * Evaluates a batch of floating balance formulas against general-ledger balances and returns one
 * JSON result per formula key. getBalance parses the request into formula objects and records
 * format errors on them. It then submits one task to ThreadService. For each formula that passed
 * the format checks, that task runs the metadata checks, maps selected accounts to
 * reclassification target accounts and assist styles, queries balances through
 * BalanceQueryExecutor, and sums rows into maps held on the formula. Lookups shared by all
 * formulas come from one AcctFloatContext built before the task starts. getResult then turns each
 * formula's maps into amounts keyed by floating-dimension value numbers, or into its error
 * message.
 */
package kd.fi.gl.acctfloat;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.combination.AssistCombination;
import kd.fi.gl.acct.param.AcctReClassAmountKey;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.GLUtil;

/**
 * 获取所有公式的值
 */
public class AcctFloatQueryServiceImpl implements AcctQueryExecutor {
    /**
     * Logger used for timing lines, DebugTrace output and the failure message written before a
     * task error is rethrown.
     */
    private final Log log = LogFactory.getLog("AcctFloatQueryServiceImpl");

    /**
     * Returns a JSON string keyed by formula key. The order of steps matters: the count limit
     * throws for the whole request before any work is done, while format and metadata problems are
     * stored per formula and reported in the result instead of thrown.
     */
    @Override
    public String getBalance(String param) {
        // 解析参数
        AcctFloatQueryParam acctFloatQueryParam = new AcctFloatQueryParam(param);
        // 定位日志打印
        if (DebugTrace.enable()) {
            // The full parameter dump is written only while DebugTrace is enabled, so normal calls
            // skip iterating the formula map for logging.
            printLog(acctFloatQueryParam);
        }
        // 解析公式参数
        List<AcctFloatQueryFormula> formulas = parseFormulas(acctFloatQueryParam);
        // 校验公式数量限制
        checkFormulaSizeLimit(formulas);
        // 校验参数格式及是否为空
        checkFormulaFormat(formulas);
        // 后续多线程调用的参数
        List<AcctFloatQueryFormula> legalFormulas = new ArrayList<>(formulas.size());
        // The full formulas list is kept for getResult so failed formulas still appear in the
        // output; only error-free formulas feed the context and the worker task.
        formulas.forEach(formula -> {
            if (StringUtils.isBlank(formula.getErrorMsg())) {
                legalFormulas.add(formula);
            }
        });
        // 构建取数上下文
        AcctFloatContext ctx = new AcctFloatContext(acctFloatQueryParam, legalFormulas);
        // 在线程池中计算公式并等待结果
        List<Future<Boolean>> futures = new ArrayList<>(legalFormulas.size());
        // Only one task is submitted, so the legal formulas are evaluated one after another inside
        // it; the caller's RequestContext is handed to ThreadService along with the task.
        futures.add(ThreadService.submit(() -> {
            for (AcctFloatQueryFormula formula : legalFormulas) {
                // 校验其他元数据是否合法
                formula.setErrorMsg(checkFormula(ctx, formula));
                if (StringUtils.isNotBlank(formula.getErrorMsg())) {
                    continue;
                }
                // 科目维度汇总Map
                Map<Long, Integer> acctToAssistStyleMap = new HashMap<>();
                // 科目重分类Map
                Map<Long, Set<Long>> acctToReClassAcctIdsMap = new HashMap<>();
                // 处理重分类账户
                dealReClassAccount(ctx, formula, acctToAssistStyleMap, acctToReClassAcctIdsMap);
                // 基于核算维度和核算维度值取余额表数据(未重分类)
                DataSet balance = getBalanceByAssist(ctx, formula, acctToReClassAcctIdsMap);
                // 重分类
                reClassBalance(ctx, formula, balance, acctToReClassAcctIdsMap, acctToAssistStyleMap);
            }
            return true;
        }, TaskType.GL_FORMULA_GET_BALANCE, RequestContext.get()));
        for (Future<Boolean> future : futures) {
            try {
                // Blocks until the task finishes. Any exception thrown inside the task, for any
                // formula, is logged and rethrown as KDBizException, so the whole request fails
                // instead of only that formula.
                future.get();
            } catch (Exception e) {
                this.log.info(ResManager.loadKDString("总账acct浮动取数异常信息：", "AcctFloatQueryServiceImpl_15", "fi-gl-mservice", new Object[0]) + GLUtil.printError(e));
                throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
            }
        }
        // 封装结果
        return getResult(formulas);
    }

    /**
     * The limit comes from a bill parameter lookup with a default of 500. A request with 501
     * formulas under the default throws here, while exactly 500 passes. A null list is not
     * checked.
     */
    private void checkFormulaSizeLimit(List<AcctFloatQueryFormula> formulas) {
        int formulaSize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.acct.float.formula.size", 500);
        if (formulas != null && formulas.size() > formulaSize) {
            throw new KDBizException(String.format(ResManager.loadKDString("取数参数的浮动公式数量超出限制“%1$d”条", "AcccurrentParseAction_5", "fi-gl-mservice", new Object[0]), Integer.valueOf(formulaSize)));
        }
    }

    /**
     * Writes the org, period, reclass and reference parameters, then the formula map in batches.
     * For example, with 150 entries the first 101 are logged as "ACCT formula1", logIndex becomes
     * 2, and the remaining 49 are logged as "ACCT formula2". Because logCount starts at 1 and is
     * reset to 0, later batches hold 102 entries each.
     */
    private void printLog(AcctFloatQueryParam acctFloatQueryParam) {
        this.log.info(String.format("ACCT param：%s,org number：%s,period：%s,assist param：%s", new Object[]{Integer.valueOf(acctFloatQueryParam.getComAcctReClass()), acctFloatQueryParam.getComOrgNumber(), Integer.valueOf(acctFloatQueryParam.getComPeriod()), acctFloatQueryParam.getRefParamMap()}));
        Map<String, Object> formulaMap = acctFloatQueryParam.getAcctFormulaMap();
        int logIndex = 1, logCount = 1;
        StringBuilder logBuilder = new StringBuilder();
        // Above 1000 entries only the count is logged, which keeps very large requests from
        // flooding the log.
        if (formulaMap.size() > 1000) {
            this.log.info("ACCT formula size：" + formulaMap.size());
        } else {
            for (Map.Entry<String, Object> entry : formulaMap.entrySet()) {
                if (logCount > 100) {
                    logBuilder.append(entry);
                    this.log.info("ACCT formula" + logIndex + "：" + logBuilder);
                    logBuilder = new StringBuilder();
                    logIndex++;
                    logCount = 0;
                    continue;
                }
                logBuilder.append(entry);
                logCount++;
            }
            // When no batch was flushed inside the loop, everything is written once without an
            // index suffix.
            if (logIndex == 1) {
                this.log.info("ACCT formula：" + logBuilder);
            } else {
                this.log.info("ACCT formula" + logIndex + "：" + logBuilder);
            }
        }
    }

    /**
     * Creates one formula object per map entry, in the map's iteration order. Each entry's value
     * is cast unchecked to a list of parameter strings, so a non-list value throws
     * ClassCastException here rather than becoming a per-formula error.
     */
    private List<AcctFloatQueryFormula> parseFormulas(AcctFloatQueryParam acctParam) {
        Map<String, Object> formulaMap = acctParam.getAcctFormulaMap();
        ArrayList<AcctFloatQueryFormula> formulas = new ArrayList(formulaMap.size());
        for (Map.Entry<String, Object> formulaEntry : formulaMap.entrySet()) {
            String formulaKey = formulaEntry.getKey();
            List<String> formulaParam = (List) formulaEntry.getValue();
            formulas.add(new AcctFloatQueryFormula(acctParam, formulaKey, formulaParam));
        }
        return formulas;
    }

    /**
     * Runs the format checks in a fixed order: accounts, range values, fetch type, period, common
     * assist and floating assist. The first failure is stored as the formula's error and the
     * remaining checks are skipped, so each formula carries at most one message.
     */
    private void checkFormulaFormat(List<AcctFloatQueryFormula> formulas) {
        for (AcctFloatQueryFormula formula : formulas) {
            // The emptiness check covers both the individually listed account numbers and the
            // continuous-number set, so a formula that gives only a continuous set still passes.
            Set<String> accountNumberSet = new HashSet<>(formula.getAccountNumberToDynMap().keySet());
            accountNumberSet.addAll(formula.getAccountContinueNumberSet());
            String errorMsg = checkAccountFormat(accountNumberSet);
            if (StringUtils.isNotBlank(errorMsg)) {
                formula.setErrorMsg(errorMsg);
                continue;
            }
            errorMsg = checkAssistRangeValFormat(formula.getAssistToRangeValueMap());
            if (StringUtils.isNotBlank(errorMsg)) {
                formula.setErrorMsg(errorMsg);
                continue;
            }
            errorMsg = checkFetchTypeFormat(formula.getFetchType());
            if (StringUtils.isNotBlank(errorMsg)) {
                formula.setErrorMsg(errorMsg);
                continue;
            }
            errorMsg = checkPeriodFormat(formula.getPeriod());
            if (StringUtils.isNotBlank(errorMsg)) {
                formula.setErrorMsg(errorMsg);
                continue;
            }
            errorMsg = checkComAssistFormat(formula.getComAssistStr());
            if (StringUtils.isNotBlank(errorMsg)) {
                formula.setErrorMsg(errorMsg);
                continue;
            }
            errorMsg = checkFloatAssistFormat(formula.getFloatAssistNumberList(), formula.getAssistToValueNumberMap());
            if (StringUtils.isNotBlank(errorMsg)) {
                formula.setErrorMsg(errorMsg);
            }
        }
    }

    /**
     * If a format error is already present it is returned unchanged. Otherwise the checks run in
     * order (org, permission, book type, account book, period, account, assist) and stop at the
     * first non-empty message. The order matters because later checks assume that earlier ones
     * passed.
     */
    private String checkFormula(AcctFloatContext ctx, AcctFloatQueryFormula formula) {
        if (StringUtils.isNotBlank(formula.getErrorMsg())) {
            return formula.getErrorMsg();
        }
        String orgNumber = formula.getOrgNumber();
        String errorMsg = checkOrg(ctx.getOrgNumberToIdMap(), orgNumber);
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // The org id is read from the context map here; checkOrg has just guaranteed that the key
        // exists, so the id passed to the permission check is not missing.
        errorMsg = AcctUtil.checkPermByOrgId(orgNumber, ctx.getPermName(), ctx.getOrgNumberToIdMap().get(orgNumber), ctx.getAllPermOrgIdSet());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        errorMsg = checkBookType(ctx.getBookTypeNumberToIdMap(), formula.getBookTypeNumber());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // The account book is looked up under the composite key org number, '*', book type number.
        // For example, org "100" with book type "BT1" gives "100*BT1". queryBalanceByORM reads the
        // book with the same key.
        errorMsg = checkAccountBook(ctx.getAccountBookMap(), orgNumber, formula.getBookTypeNumber());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // Periods are looked up by formula key, not by the period text, because the context
        // resolves them per formula.
        errorMsg = checkPeriod(ctx.getPeriodMap(), formula.getFormulaKey());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // This check also removes unresolved accounts from the formula's own map. getBalanceDc and
        // the account filters later read every remaining value without a null check.
        errorMsg = checkAccount(formula.getAccountNumberToDynMap());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // Runs last, so its assist lookups only happen for formulas whose accounts and periods
        // have already resolved.
        errorMsg = checkAssist(formula, ctx.getAssistMap());
        return errorMsg;
    }

    /**
     * Collects the ids of the resolved accounts, then fills both output maps. Fetch types outside
     * the reclass set map every account to all of its detailed accounts. Reclass fetch types are
     * handed to acctReClassDeal, which decides by reclass type.
     */
    private void dealReClassAccount(AcctFloatContext ctx, AcctFloatQueryFormula formula, Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
        int reClassType = formula.getReClassType();
        Map<String, DynamicObject> accountNumberMap = formula.getAccountNumberToDynMap();
        Set<Long> accountIdSet = new HashSet<>(accountNumberMap.size());
        for (Map.Entry<String, DynamicObject> accountDynEntry : accountNumberMap.entrySet()) {
            DynamicObject accountDyn = accountDynEntry.getValue();
            if (accountDyn != null) {
                accountIdSet.add(Long.valueOf(accountDyn.getLong("id")));
            }
        }
        // For a non-reclass fetch type the style written below is never read, because
        // sumBalanceByAssist only consults the style map on its reclass path. In that case only
        // the account-id sets affect the query and its filters.
        if (!BCMBalanceIndexParam.getFetchTypeReclass().contains(formula.getFetchType())) {
            Map<Long, Set<Long>> allDetailedAccountMap = ctx.getAllDetailedAccountMap();
            for (Long accountId : accountIdSet) {
                acctToAssistStyleMap.put(accountId, Integer.valueOf(2));
                acctToReClassAcctIdsMap.put(accountId, allDetailedAccountMap.get(accountId));
            }
        } else {
            // Only dimensions with explicit value numbers are passed, so a formula that uses only
            // ranges or all-value dimensions counts as having no selected assist.
            acctReClassDeal(reClassType, accountIdSet, acctToAssistStyleMap, acctToReClassAcctIdsMap, ctx, formula.getAssistToValueNumberMap().keySet());
        }
        // Dumps both maps so the chosen targets and styles can be checked against the reclass type
        // when tracing.
        if (DebugTrace.enable()) {
            this.log.info("AcctFloatQueryServiceImpl_dealReClassAccount acctToReClassAcctIdsMap：" + acctToReClassAcctIdsMap);
            this.log.info("AcctFloatQueryServiceImpl_dealReClassAccount acctToAssistStyleMap：" + acctToAssistStyleMap);
        }
    }

    /**
     * Adds an info-level timing line around the ORM query. This line is not gated by DebugTrace,
     * so it is written for every evaluated formula.
     */
    private DataSet getBalanceByAssist(AcctFloatContext ctx, AcctFloatQueryFormula formula, Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
        long startTime = System.currentTimeMillis();
        DataSet balance = queryBalanceByORM(ctx, formula, acctToReClassAcctIdsMap);
        long endTime = System.currentTimeMillis();
        this.log.info("get balance cost time：" + (endTime - startTime));
        return balance;
    }

    /**
     * Sums the queried rows into the formula's maps. The value-id-to-number lookup is narrowed to
     * the formula's org row of the context table. When getBalanceFieldIndex finds no index for the
     * fetch type it records an error and summing is skipped, so getResult reports the formula as
     * failed.
     */
    private void reClassBalance(AcctFloatContext ctx, AcctFloatQueryFormula formula, DataSet balance, Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, Integer> acctToAssistStyleMap) {
        long startTime = System.currentTimeMillis();
        Table<String, String, Map<Object, Set<String>>> assistValIdToNumTable = ctx.getAssistValIdToNumTable();
        Map<String, Map<Object, Set<String>>> assistValIdToNumMap = assistValIdToNumTable.row(formula.getOrgNumber());
        Object[] balanceFieldIndex = getBalanceFieldIndex(formula, ctx.getCurrencyNumberToIdMap());
        if (Objects.nonNull(balanceFieldIndex)) {
            sumBalanceByAssist(balance, formula, ctx.getAssistMap(), balanceFieldIndex, assistValIdToNumMap, acctToAssistStyleMap, acctToReClassAcctIdsMap, ctx.getAccountIdToNumberMap());
        }
        long endTime = System.currentTimeMillis();
        this.log.info("sum balance cost all time：" + (endTime - startTime));
    }

    /**
     * Builds a map keyed by formula key, where each value holds "v", "success" and "failmsg". For
     * example, a passing formula "F1" becomes
     * {"F1":{"v":{"D01|P02":150},"success":true,"failmsg":null}}, and a failing one has a null "v"
     * and its message. Serialization errors are wrapped in BOSException.
     */
    private String getResult(List<AcctFloatQueryFormula> formulas) {
        try {
            Map<String, Map<String, Object>> resultMap = new HashMap<>(8);
            for (AcctFloatQueryFormula formula : formulas) {
                Map<String, Object> acctValueMap = new HashMap<>(8);
                if (StringUtils.isBlank(formula.getErrorMsg())) {
                    // The amount map is built only for formulas without an error. getAmountResult
                    // can also return null, in which case "v" is null while success stays true.
                    acctValueMap.put("v", getAmountResult(formula));
                    acctValueMap.put("success", Boolean.valueOf(true));
                    acctValueMap.put("failmsg", null);
                } else {
                    acctValueMap.put("v", null);
                    acctValueMap.put("success", Boolean.valueOf(false));
                    acctValueMap.put("failmsg", formula.getErrorMsg());
                }
                resultMap.put(formula.getFormulaKey(), acctValueMap);
            }
            return JSONUtils.toString(resultMap);
        } catch (IOException e) {
            this.log.error("acctFloat_getResult:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new BOSException(e);
        }
    }

    /**
     * Every check below follows the same convention: an empty string means valid, and callers test
     * the result with isNotBlank.
     */
    private String checkAccountFormat(Set<String> accountNumberSet) {
        if (accountNumberSet.isEmpty()) {
            return ResManager.loadKDString("公式科目数参数为空。", "AcctFloatQueryServiceImpl_4", "fi-gl-mservice", new Object[0]);
        }
        return "";
    }

    /**
     * Each range value must split into exactly two parts, either on ',' or on '#'. For example,
     * "1001,1005" passes, "1001" fails both splits, and "a,b,c" gives three parts on ',' and one
     * on '#', so it fails. Since String.split drops trailing empty strings, "1001," yields one
     * part and is rejected.
     */
    private String checkAssistRangeValFormat(Map<String, List<String>> assistToRangeValueMap) {
        for (List<String> rangeValueList : assistToRangeValueMap.values()) {
            for (String rangeValue : rangeValueList) {
                if (rangeValue.split(",").length != 2 && rangeValue.split("#").length != 2) {
                    return String.format(ResManager.loadKDString("核算维度值“%s”格式不正确。", "AcctFloatQueryServiceImpl_8", "fi-gl-mservice", new Object[0]), new Object[]{rangeValue});
                }
            }
        }
        return "";
    }

    /**
     * A blank fetch type and an unrecognised one produce different messages, and the blank check
     * runs first so validateFetchType never sees a blank value.
     */
    private String checkFetchTypeFormat(String fetchType) {
        if (StringUtils.isBlank(fetchType)) {
            return ResManager.loadKDString("取数类型不能为空。", "AcctFloatQueryServiceImpl_6", "fi-gl-mservice", new Object[0]);
        }
        if (!BCMBalanceIndexParam.validateFetchType(fetchType)) {
            return ResManager.loadKDString("取数类型不正确。", "AcctFloatQueryServiceImpl_14", "fi-gl-mservice", new Object[0]);
        }
        return "";
    }

    private String checkPeriodFormat(String period) {
        if (!AcctUtil.checkPeriodFormat(period)) {
            return ResManager.loadKDString("期间格式不正确。", "AcctFloatQueryServiceImpl_11", "fi-gl-mservice", new Object[0]);
        }
        return "";
    }

    /**
     * The period and common-assist syntax rules live in AcctUtil. Here the common-assist check is
     * called with the flag set to false, and any failure becomes a per-formula message.
     */
    private String checkComAssistFormat(String comAssistStr) {
        if (!AcctUtil.checkComAssistFormat(comAssistStr, Boolean.valueOf(false))) {
            return ResManager.loadKDString("公共维度参数格式不正确。", "AcctFloatQueryServiceImpl_12", "fi-gl-mservice", new Object[0]);
        }
        return "";
    }

    /**
     * Every floating dimension number must have a non-empty value list in assistToValueNumberMap,
     * and the first one without values is reported. This also makes each floating dimension a key
     * of that map, so checkAssist later resolves all of them and buildAssistValueKeys can
     * dereference their assist records.
     */
    private String checkFloatAssistFormat(List<String> floatAssistNumberList, Map<String, List<String>> assistToValueNumberMap) {
        for (String floatAssistNum : floatAssistNumberList) {
            if (CollectionUtils.isEmpty(assistToValueNumberMap.get(floatAssistNum))) {
                return String.format(ResManager.loadKDString("编码为%s的浮动类型对应的浮动参数为空。", "AcctFloatQueryServiceImpl_13", "fi-gl-mservice", new Object[0]), new Object[]{floatAssistNum});
            }
        }
        return "";
    }

    /**
     * Org and book type numbers must be present as keys in the context's lookup maps; a missing
     * key yields a message that names the number.
     */
    private String checkOrg(Map<String, Long> orgNumberToIdMap, String orgNumber) {
        if (!orgNumberToIdMap.containsKey(orgNumber)) {
            return String.format(ResManager.loadKDString("组织编码“%s”未找到相应组织信息。", "AcctFloatQueryServiceImpl_1", "fi-gl-mservice", new Object[0]), new Object[]{orgNumber});
        }
        return "";
    }

    private String checkBookType(Map<String, Long> bookTypeNumberToIdMap, String bookTypeNumber) {
        if (!bookTypeNumberToIdMap.containsKey(bookTypeNumber)) {
            return String.format(ResManager.loadKDString("账簿类型编码“%s”未找到相应账簿类型信息。", "AcctFloatQueryServiceImpl_2", "fi-gl-mservice", new Object[0]), new Object[]{bookTypeNumber});
        }
        return "";
    }

    /**
     * An org and a book type can each exist on their own and still have no account book together,
     * so this check is separate from checkOrg and checkBookType.
     */
    private String checkAccountBook(Map<String, DynamicObject> accountBookMap, String orgNumber, String bookTypeNumber) {
        DynamicObject accountBookInfo = accountBookMap.get(orgNumber + '*' + bookTypeNumber);
        if (accountBookInfo == null) {
            return String.format(ResManager.loadKDString("找不到组织编码“%1$s”，账簿类型编码“%2$s”，对应的账簿信息。", "AcctFloatQueryServiceImpl_3", "fi-gl-mservice", new Object[0]), new Object[]{orgNumber, bookTypeNumber});
        }
        return "";
    }

    /**
     * Fails when the map is empty, when the formula key has no list or an empty list, or when any
     * entry in the list is null. queryBalanceByORM later reads the first and last entries as the
     * begin and end periods, so both must exist.
     */
    private String checkPeriod(Map<String, List<DynamicObject>> periodMap, String formulaKey) {
        if (periodMap.isEmpty() || CollectionUtils.isEmpty(periodMap.get(formulaKey)) || periodMap.get(formulaKey).stream().anyMatch(Objects::isNull)) {
            return ResManager.loadKDString("取不到期间，请查看公式期间设置是否正确", "AcctFloatQueryServiceImpl_7", "fi-gl-mservice", new Object[0]);
        }
        return "";
    }

    /**
     * Modifies the formula's map in place, so after this call it holds only resolved accounts. A
     * formula whose accounts all failed to resolve is rejected.
     */
    private String checkAccount(Map<String, DynamicObject> accountNumberToDynMap) {
        accountNumberToDynMap.entrySet().removeIf(accountNumberToDynEntry -> (accountNumberToDynEntry.getValue() == null));
        if (accountNumberToDynMap.isEmpty()) {
            return ResManager.loadKDString("公式设置的科目不存在，请检查公式。", "AcctFloatQueryServiceImpl_9", "fi-gl-mservice", new Object[0]);
        }
        return "";
    }

    /**
     * Collects dimension numbers from explicit values, ranges and all-value dimensions, and each
     * must resolve in the context assist map. dealLeafAcctNumbers and sumBalanceByAssist later
     * call getString on these assist records without a null check, so they depend on this.
     */
    private String checkAssist(AcctFloatQueryFormula formula, Map<String, DynamicObject> assistMap) {
        Set<String> allAssistNumber = new HashSet<>(formula.getAssistToValueNumberMap().keySet());
        allAssistNumber.addAll(formula.getAssistToRangeValueMap().keySet());
        allAssistNumber.addAll(formula.getAllValueAssistNumberSet());
        for (String assistNumber : allAssistNumber) {
            if (assistMap.get(assistNumber) == null) {
                return String.format(ResManager.loadKDString("无法解析编码为%s的核算维度，请检查公式。", "AcctFloatQueryServiceImpl_10", "fi-gl-mservice", new Object[0]), new Object[]{assistNumber});
            }
        }
        return "";
    }

    /**
     * For each account, chooses the target account ids and a style code from three inputs: the
     * reclass type (1 to 6), whether explicit assist values were given, and whether the account
     * has flex fields. Style 1 groups amounts by leaf account, style 2 by account plus flex field
     * values, and style 3 by account plus assist group id.
     */
    private void acctReClassDeal(int reClassType, Set<Long> accountIdSet, Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToReClassAcctIdsMap, AcctFloatContext ctx, Set<String> assistNumberSet) {
        Map<Long, Set<Long>> directChildAccountMap = ctx.getDirectChildAccountMap();
        Map<Long, Set<Long>> allDetailedAccountMap = ctx.getAllDetailedAccountMap();
        Map<Long, Set<String>> accountToAssistMap = ctx.getAccountIdToFlexFieldMap();
        boolean isSelectAssist = !assistNumberSet.isEmpty();
        // Any reclass type outside 1 to 6 falls to default and adds no entries, so neither map
        // gets keys for these accounts.
        switch (reClassType) {
            // Type 1: with selected assist, the account itself and style 2. Without flex fields,
            // its direct children and style 1. With flex fields, all of its detailed accounts and
            // style 3.
            case 1:
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    if (isSelectAssist) {
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(accountId);
                        acctToReClassAcctIdsMap.put(accountId, acctIds);
                        acctToAssistStyleMap.put(accountId, Integer.valueOf(2));
                        continue;
                    }
                    if (!isContainAssist) {
                        Set<Long> directLeafIds = directChildAccountMap.get(accountId);
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, Integer.valueOf(1));
                        continue;
                    }
                    Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                    acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                    acctToAssistStyleMap.put(accountId, Integer.valueOf(3));
                }
                return;
            // Type 2: every branch uses all detailed accounts. The style is 2 when assist values
            // are selected and 3 otherwise, whether or not the account has flex fields.
            case 2:
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    if (isSelectAssist) {
                        Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                        acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                        acctToAssistStyleMap.put(accountId, Integer.valueOf(2));
                        continue;
                    }
                    if (!isContainAssist) {
                        Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                        acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                        acctToAssistStyleMap.put(accountId, Integer.valueOf(3));
                        continue;
                    }
                    Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                    acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                    acctToAssistStyleMap.put(accountId, Integer.valueOf(3));
                }
                return;
            // Type 3: every branch uses the direct children. The style is 2 with selected assist,
            // 1 without flex fields, and 3 with flex fields.
            case 3:
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    Set<Long> directLeafIds = directChildAccountMap.get(accountId);
                    if (isSelectAssist) {
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, Integer.valueOf(2));
                        continue;
                    }
                    if (!isContainAssist) {
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, Integer.valueOf(1));
                        continue;
                    }
                    acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                    acctToAssistStyleMap.put(accountId, Integer.valueOf(3));
                }
                return;
            // Type 4: every branch uses all detailed accounts. The style is 2 with selected assist
            // and 1 in both other branches.
            case 4:
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                    acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                    if (isSelectAssist) {
                        acctToAssistStyleMap.put(accountId, Integer.valueOf(2));
                        continue;
                    }
                    if (!isContainAssist) {
                        acctToAssistStyleMap.put(accountId, Integer.valueOf(1));
                        continue;
                    }
                    acctToAssistStyleMap.put(accountId, Integer.valueOf(1));
                }
                return;
            // Type 5: every branch uses the direct children. The style is 2 with selected assist
            // and 1 otherwise.
            case 5:
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    Set<Long> directLeafIds = directChildAccountMap.get(accountId);
                    if (isSelectAssist) {
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, Integer.valueOf(2));
                        continue;
                    }
                    if (!isContainAssist) {
                        acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                        acctToAssistStyleMap.put(accountId, Integer.valueOf(1));
                        continue;
                    }
                    acctToReClassAcctIdsMap.put(accountId, directLeafIds);
                    acctToAssistStyleMap.put(accountId, Integer.valueOf(1));
                }
                return;
            // Type 6: with selected assist, all detailed accounts and style 2. Otherwise a
            // one-element set holding the account itself and style 1.
            case 6:
                for (Long accountId : accountIdSet) {
                    boolean isContainAssist = acctIsContainAssistMap(accountToAssistMap, accountId);
                    if (isSelectAssist) {
                        Set<Long> allLeafIds = allDetailedAccountMap.get(accountId);
                        acctToReClassAcctIdsMap.put(accountId, allLeafIds);
                        acctToAssistStyleMap.put(accountId, Integer.valueOf(2));
                        continue;
                    }
                    if (!isContainAssist) {
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(accountId);
                        acctToReClassAcctIdsMap.put(accountId, acctIds);
                        acctToAssistStyleMap.put(accountId, Integer.valueOf(1));
                        continue;
                    }
                    Set<Long> acctIds = new HashSet<>();
                    acctIds.add(accountId);
                    acctToReClassAcctIdsMap.put(accountId, acctIds);
                    acctToAssistStyleMap.put(accountId, Integer.valueOf(1));
                }
                return;
            default:
                return;
        }
    }

    /**
     * Returns false when the account has no entry in the flex field map or an empty set, and true
     * otherwise. The primitive id is boxed for the lookup.
     */
    private boolean acctIsContainAssistMap(Map<Long, Set<String>> accountToAssistMap, long accountId) {
        boolean isContainAssist = true;
        Set<String> flexFields = accountToAssistMap.get(Long.valueOf(accountId));
        if (flexFields == null || flexFields.isEmpty()) {
            isContainAssist = false;
        }
        return isContainAssist;
    }

    /**
     * Builds the selector, the query parameters and the period range, runs the balance query, then
     * narrows the rows by account number and, when needed, by empty-assist rules. A currency
     * counts as foreign only if it is non-blank and resolves to an id. buildGetBalanceParamByORM
     * and getBalanceFieldIndex apply the same rule, so the selected fields, the currency filter
     * and the field index agree.
     */
    private DataSet queryBalanceByORM(AcctFloatContext ctx, AcctFloatQueryFormula formula, Map<Long, Set<Long>> acctToReClassAcctIdsMap) {
        boolean isBaseCurrency = true;
        String currencyNumber = formula.getCurrency();
        if (StringUtils.isNotBlank(currencyNumber) && ctx.getCurrencyNumberToIdMap().get(currencyNumber) != null) {
            isBaseCurrency = false;
        }
        Set<String> sumFields = new HashSet<>();
        String fetchType = formula.getFetchType();
        // A fetch type with no configured field list adds no amount columns, which leaves only the
        // org, account, assist and common-assist columns.
        List<String> fieldList = BCMBalanceIndexParam.getBalanceFieldsByFetchType(fetchType, isBaseCurrency);
        if (fieldList != null) {
            sumFields.addAll(fieldList);
        }
        boolean isReClass = BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType);
        // Passing true selects the ORM variant of buildSelectFields, which adds the "hg" column
        // only for reclass fetch types that give no explicit assist values.
        String selector = buildSelectFields(formula, isBaseCurrency, sumFields, isReClass, Boolean.valueOf(true));
        Long[] orgIds = {ctx.getOrgNumberToIdMap().get(formula.getOrgNumber())};
        DynamicObject accountBookInfo = ctx.getAccountBookMap().get(formula.getOrgNumber() + '*' + formula.getBookTypeNumber());
        // The book is known to exist because checkAccountBook has already passed for this formula;
        // the book type id is read from the book record.
        long bookTypeId = accountBookInfo.getLong("bookstype.id");
        Long accountTableId = ctx.getAccountTableIdMap().get(formula.getFormulaKey());
        List<DynamicObject> periodDyns = ctx.getPeriodMap().get(formula.getFormulaKey());
        // The begin and end ids are taken from the first and last entries of the formula's period
        // list, so a single-period list gives the same id for both.
        long beginPeriodId = periodDyns.get(0).getLong("id");
        long endPeriodId = periodDyns.get(periodDyns.size() - 1).getLong("id");
        Set<String> allAssistNumberSet = new HashSet<>(formula.getAssistToValueNumberMap().keySet());
        allAssistNumberSet.addAll(formula.getAssistToRangeValueMap().keySet());
        // All-value dimensions are queried only for reclass fetch types, where reClassAmount needs
        // their value columns. For other fetch types they are not joined or selected.
        if (isReClass) {
            allAssistNumberSet.addAll(formula.getAllValueAssistNumberSet());
        }
        // This call must run before the empty-assist check below, because setAssistFilter, reached
        // from it, adds every dimension whose value list contains "None" to the formula's
        // includeNoneAssistSet.
        QueryParam param = buildGetBalanceParamByORM(ctx, formula, acctToReClassAcctIdsMap, isReClass, allAssistNumberSet);
        Map<String, DynamicObject> assistMap = ctx.getAssistMap();
        StringBuilder assgrpStr = new StringBuilder();
        // Each resolved dimension adds a column ", assgrp_<flex>.assval <flex>". For example, flex
        // field "f0001" gives ", assgrp_f0001.assval f0001", so each row exposes that dimension's
        // value id under the flex field name, which buildAssistValueKeys and dealAssgrpToAmt read.
        // The assgrp_ paths exist because registerProperty adds matching properties to the entity
        // type set on the param.
        for (String assistNumber : allAssistNumberSet) {
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn != null) {
                assgrpStr.append(",");
                assgrpStr.append(" assgrp_");
                assgrpStr.append(assistDyn.getString("flexfield"));
                assgrpStr.append(".assval ");
                assgrpStr.append(assistDyn.getString("flexfield"));
            }
        }
        selector = selector + assgrpStr;
        if (DebugTrace.enable()) {
            this.log.info("AcctFloatQueryServiceImpl_queryBalanceByORM getBalance param：selector=" + selector + " ,orgIds=" + Arrays.toString(orgIds) + " ,accountTableId=" + accountTableId + " ,beginPeriodId=" + beginPeriodId + " ,endPeriodId=" + endPeriodId + " ,param=" + param);
        }
        DataSet balance = BalanceQueryExecutor.getInstance().getBalance(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);
        // Keeps only rows whose account number belongs to one of the reclass target sets. This
        // also ensures that every remaining row's account has a style in getAssistStyleMap.
        balance = filterBalanceByAcctNumber(balance, acctToReClassAcctIdsMap, ctx.getAccountIdToNumberMap());
        if (CollectionUtils.isNotEmpty(formula.getIncludeNoneAssistSet())) {
            balance = filterBalanceByEmptyAssist(balance, formula, ctx);
        }
        return balance;
    }

    /**
     * Applies the expression from getIncludeEmptyAssistFilter as a DataSet filter after the query
     * rather than in the ORM filters.
     */
    private DataSet filterBalanceByEmptyAssist(DataSet balance, AcctFloatQueryFormula formula, AcctFloatContext ctx) {
        String filter = getIncludeEmptyAssistFilter(formula, ctx);
        return balance.filter(filter);
    }

    /**
     * For each dimension listed in includeNoneAssistSet, resolves its listed value numbers to ids
     * under its flex field, and a number with no ids adds -1 instead. It then joins one clause per
     * flex field with " and ". For example, flex f1 with ids {11, 12} and flex f2 with {-1} gives
     * "f1 in (11, 12) and f2 in (-1)", with the clause order following the HashMap.
     */
    private String getIncludeEmptyAssistFilter(AcctFloatQueryFormula formula, AcctFloatContext ctx) {
        StringBuilder filter = new StringBuilder();
        Map<String, Set<Object>> filterAssistValueIdMap = new HashMap<>(8);
        Map<String, List<String>> assistToValueNumberMap = formula.getAssistToValueNumberMap();
        Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable = ctx.getAssistValueNumberToIdTable();
        Map<String, DynamicObject> assistMap = ctx.getAssistMap();
        String orgNumber = formula.getOrgNumber();
        for (String assistNum : formula.getIncludeNoneAssistSet()) {
            DynamicObject assistDyn = assistMap.get(assistNum);
            if (Objects.nonNull(assistDyn)) {
                String assistFlexField = assistDyn.getString("flexfield");
                // The set is created before the value-id map is checked, so a dimension whose org
                // has no value-id map ends with an empty set and is skipped when the clauses are
                // built.
                Set<Object> allValueIdSet = filterAssistValueIdMap.computeIfAbsent(assistFlexField, key -> new HashSet<>(8));
                List<String> assistValueNumList = assistToValueNumberMap.get(assistNum);
                Map<String, Set<Object>> assistValNumToIdMap = (Map)assistValueNumberToIdTable.get(orgNumber, assistNum);
                if (Objects.nonNull(assistValNumToIdMap)) {
                    for (String assistValueNum : assistValueNumList) {
                        Set<? extends Object> assistValIdSet = assistValNumToIdMap.get(assistValueNum);
                        if (CollectionUtils.isNotEmpty(assistValIdSet)) {
                            allValueIdSet.addAll(assistValIdSet);
                            continue;
                        }
                        allValueIdSet.add(-1L);
                    }
                }
            }
        }
        for (Map.Entry<String, Set<Object>> filterAssistValueIdEntry : filterAssistValueIdMap.entrySet()) {
            String assistFlexField = filterAssistValueIdEntry.getKey();
            Set<Object> valueIdSet = filterAssistValueIdEntry.getValue();
            if (CollectionUtils.isNotEmpty(valueIdSet)) {
                // Set.toString gives "[11, 12]", and cutting the first and last characters leaves
                // "11, 12" for the in-list.
                String valueStr = valueIdSet.toString().substring(1, valueIdSet.toString().length() - 1);
                if (filter.length() == 0) {
                    filter.append(assistFlexField).append(" in (").append(valueStr).append(")");
                    continue;
                }
                filter.append(" and ").append(assistFlexField).append(" in (").append(valueStr).append(")");
            }
        }
        return filter.toString();
    }

    /**
     * Collects field expressions in a HashSet and joins them through its toString, so column order
     * in the selector is not fixed and duplicates collapse. In ORM mode "assgrp hg" is selected
     * only for reclass fetch types without explicit values. In the other mode it is selected for
     * reclass or explicit values. This file only calls the ORM mode.
     */
    private String buildSelectFields(AcctFloatQueryFormula formula, boolean isBaseCurrency, Set<String> sumFields, boolean isReClass, boolean isORMQuery) {
        Set<String> balFields = new HashSet<>();
        balFields.add("org");
        if (!isBaseCurrency) {
            balFields.add("currency");
        }
        balFields.add("account.number account");
        if (isORMQuery) {
            if (isReClass && formula.getAssistToValueNumberMap().isEmpty()) {
                balFields.add("assgrp hg");
            }
        } else if (isReClass || !formula
                .getAssistToValueNumberMap().isEmpty()) {
            balFields.add("assgrp hg");
        }
        balFields.addAll(sumFields);
        // Common-assist field names are selected as plain columns, and buildComAssistKey later
        // reads them from each row by the same names.
        Set<String> comAssistFieldSet = formula.getComAssistToValNumMap().keySet();
        if (CollectionUtils.isNotEmpty(comAssistFieldSet)) {
            balFields.addAll(comAssistFieldSet);
        }
        // For example, {"org", "account.number account", "amt"} becomes "org, account.number
        // account, amt" after the brackets are stripped, with the order set by the HashSet.
        String selFields = balFields.toString();
        selFields = selFields.substring(1, selFields.length() - 1);
        return selFields;
    }

    /**
     * Fills QueryParam in this order: the subtract-PL flag from the fetch type, the account number
     * filter, the currency id, a cloned balance entity type with assgrp properties, then the
     * assist filters and the common-assist filters. The currency rule matches queryBalanceByORM,
     * so the selected currency column and the filter agree.
     */
    private QueryParam buildGetBalanceParamByORM(AcctFloatContext ctx, AcctFloatQueryFormula formula, Map<Long, Set<Long>> acctToReClassAcctIdsMap, boolean isReClass, Set<String> allAssistNumberSet) {
        QueryParam queryParam = new QueryParam();
        queryParam.setSpecialAccount(false);
        String fetchType = formula.getFetchType();
        boolean isSubPL = BCMBalanceIndexParam.getSubPlFetchType().contains(fetchType);
        queryParam.setSubstractPL(isSubPL);
        Set<String> accountNumberSet = formula.getAccountNumberToDynMap().keySet();
        // After checkAccount passes, this key set is non-empty, so an evaluated formula always
        // gets an account number filter. The filter covers either the selected accounts or the
        // narrowed detailed accounts.
        if (!accountNumberSet.isEmpty()) {
            Set<String> allAccountNumberSet = dealLeafAcctNumbers(formula
                    .getAssistToValueNumberMap().keySet(), ctx.getAssistMap(), formula.getAccountNumberToDynMap(), acctToReClassAcctIdsMap, ctx
                    .getAccountIdToFlexFieldMap(), ctx.getAccountIdToNumberMap(), ctx
                    .getAllDetailedAccountMap());
            queryParam.setOnlyLeafAcctBal(false);
            queryParam.setAccountFilter(new QFilter("number", "in", allAccountNumberSet));
        }
        boolean isBaseCurrency = true;
        String currencyNumber = formula.getCurrency();
        if (StringUtils.isNotBlank(currencyNumber) && ctx.getCurrencyNumberToIdMap().get(currencyNumber) != null) {
            isBaseCurrency = false;
        }
        if (!isBaseCurrency) {
            queryParam.setCurrencyIds(new Long[]{ctx.getCurrencyNumberToIdMap().get(currencyNumber)});
        }
        // A non-null type is returned whenever the metadata clone succeeds, even when no
        // dimensions are registered; a failed clone throws BOSException.
        MainEntityType balanceMainEntityType = getBalMainEntityType(allAssistNumberSet, ctx.getAssistMap());
        if (balanceMainEntityType != null) {
            queryParam.setBalEntityType(balanceMainEntityType);
        }
        List<QFilter> customFilters = (queryParam.getCustomFilter() == null) ? new ArrayList<>() : queryParam.getCustomFilter();
        // Assist filters are added before the common-assist filters; both go into the same custom
        // filter list that the query receives.
        setAssistFilter(customFilters, formula, ctx, isReClass);
        queryParam.setCustomFilter(customFilters);
        List<QFilter> comAssistFilterList = getComAssistFilters(formula, ctx);
        queryParam.getCustomFilter().addAll(comAssistFilterList);
        return queryParam;
    }

    /**
     * Builds an expression on the selected alias "account". For example, the numbers 1001 and 1002
     * give account in ("1001","1002"); the trailing comma is removed before the closing
     * parenthesis. An empty number set returns the rows unfiltered.
     */
    private DataSet filterBalanceByAcctNumber(DataSet balance, Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, String> accountIdToNumberMap) {
        Set<String> accountNumberSet = getAccountNumber(acctToReClassAcctIdsMap, accountIdToNumberMap);
        if (!accountNumberSet.isEmpty()) {
            StringBuilder accountNumberFilter = new StringBuilder();
            accountNumberFilter.append("account in (");
            accountNumberSet.forEach(number -> accountNumberFilter.append("\"").append(number).append("\"").append(","));
            if (accountNumberFilter.length() > 0) {
                accountNumberFilter.delete(accountNumberFilter.length() - 1, accountNumberFilter.length()).append(")");
            }
            return balance.filter(accountNumberFilter.toString());
        }
        return balance;
    }

    /**
     * Properties are added to a clone of the cached gl_balance type, not to the instance returned
     * by EntityMetadataCache.
     */
    private MainEntityType getBalMainEntityType(Set<String> allAssistNumberSet, Map<String, DynamicObject> assistMap) {
        try {
            MainEntityType balEntity = (MainEntityType) EntityMetadataCache.getDataEntityType("gl_balance").clone();
            registerProperty(balEntity, allAssistNumberSet, assistMap);
            return balEntity;
        } catch (CloneNotSupportedException e) {
            throw new BOSException(e);
        }
    }

    /**
     * For each resolvable dimension, adds a base-data property named "assgrp_<flex>" with alias
     * "fassgrpid" whose complex type is the assist value table. The "id" property of that type
     * gets the alias "fid". These names are what the selector and setAssistFilter reference.
     * Dimensions missing from the assist map are skipped.
     */
    private void registerProperty(MainEntityType balEntity, Set<String> allAssistNumberSet, Map<String, DynamicObject> assistMap) {
        for (String assistNumber : allAssistNumberSet) {
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn == null) {
                continue;
            }
            String valueSource = assistDyn.getString("valuesource");
            String flexField = assistDyn.getString("flexfield");
            DynamicObjectType type = getFlexDataType(valueSource);
            BasedataProp prop = new BasedataProp();
            prop.setAlias("fassgrpid");
            prop.setName("assgrp_" + flexField);
            prop.setComplexType(type);
            ((LongProp) type.getProperties().get("id")).setAlias("fid");
            balEntity.addProperty(prop);
        }
    }

    /**
     * A blank value source selects the gl_assist_txt type, and any other value selects
     * gl_assist_bd. Both are cloned so that changing the id alias in registerProperty acts on a
     * copy.
     */
    private DynamicObjectType getFlexDataType(String valueSource) {
        String tableName;
        if (StringUtils.isBlank(valueSource)) {
            tableName = "gl_assist_txt";
        } else {
            tableName = "gl_assist_bd";
        }
        try {
            return (DynamicObjectType)EntityMetadataCache.getDataEntityType(tableName).clone();
        } catch (CloneNotSupportedException e) {
            throw new BOSException(e);
        }
    }

    /**
     * Adds ORM filters for explicit-value dimensions, then for range dimensions, then, for reclass
     * fetch types only, left joins for all-value dimensions. Explicit and range dimensions with
     * resolved ids get an asstype filter plus an assval in-filter on "assgrp_<flex>". A dimension
     * whose list contains "None" is added to the formula's includeNoneAssistSet and gets only a
     * left join, leaving value filtering to filterBalanceByEmptyAssist.
     */
    private void setAssistFilter(List<QFilter> customFilters, AcctFloatQueryFormula formula, AcctFloatContext ctx, boolean isReClass) {
        String orgNumber = formula.getOrgNumber();
        Map<String, List<String>> assistToValueNumberMap = formula.getAssistToValueNumberMap();
        Map<String, List<String>> assistToRangeValueMap = formula.getAssistToRangeValueMap();
        Set<String> allValueAssistNumberSet = formula.getAllValueAssistNumberSet();
        Set<String> includeNoneAssistSet = formula.getIncludeNoneAssistSet();
        Map<String, DynamicObject> assistMap = ctx.getAssistMap();
        Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable = ctx.getAssistValueNumberToIdTable();
        Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable = ctx.getAssistRangeValToIdTable();
        String assgrpPrefix = "assgrp_";
        for (Map.Entry<String, List<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
            String assistNumber = assistToValueNumberEntry.getKey();
            List<String> assistValueNumberList = assistToValueNumberEntry.getValue();
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn != null) {
                String flexField = assistDyn.getString("flexfield");
                Set<Object> assistValueIdSet = new HashSet<>(assistValueNumberList.size());
                if (!assistValueNumberList.contains("None")) {
                    for (String assistValueNumber : assistValueNumberList) {
                        Set<Object> assistValueId = (Set)((Map)assistValueNumberToIdTable.get(orgNumber, assistNumber)).get(assistValueNumber);
                        if (CollectionUtils.isNotEmpty(assistValueId)) {
                            assistValueIdSet.addAll(assistValueId);
                            continue;
                        }
                        // A value number without ids adds 0, so the id set is non-empty whenever
                        // the list is, and the in-filter is still built.
                        assistValueIdSet.add(Integer.valueOf(0));
                    }
                } else {
                    includeNoneAssistSet.add(assistNumber);
                }
                if (!assistValueIdSet.isEmpty()) {
                    QFilter fflex = new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField);
                    QFilter fvalue = new QFilter(assgrpPrefix + flexField + ".assval", "in", assistValueIdSet);
                    customFilters.add(fflex);
                    customFilters.add(fvalue);
                    continue;
                }
                // Reached when the id set is empty, which happens for a list containing "None" or
                // an empty list. The dimension is joined on its asstype alone, without restricting
                // values.
                customFilters.add(QFilter.join(assgrpPrefix + flexField, assgrpPrefix + flexField + ".hg", new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField), ORMHint.JoinHint.LEFT, false));
            }
        }
        // Range values follow the same pattern but resolve through the range table, keyed by the
        // range text as written in the formula, such as "1001,1005".
        for (Map.Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
            String assistNumber = assistToRangeValueEntry.getKey();
            List<String> rangeValueList = assistToRangeValueEntry.getValue();
            DynamicObject assistDyn = assistMap.get(assistNumber);
            if (assistDyn != null) {
                String flexField = assistDyn.getString("flexfield");
                Set<Object> allRangeValueIdSet = new HashSet<>(rangeValueList.size());
                for (String rangeValue : rangeValueList) {
                    Set<Object> rangeValueIdSet = (Set)((Map)assistRangeValToIdTable.get(orgNumber, assistNumber)).get(rangeValue);
                    if (CollectionUtils.isNotEmpty(rangeValueIdSet)) {
                        allRangeValueIdSet.addAll(rangeValueIdSet);
                        continue;
                    }
                    allRangeValueIdSet.add(Integer.valueOf(0));
                }
                if (!allRangeValueIdSet.isEmpty()) {
                    QFilter fflex = new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField);
                    QFilter fvalue = new QFilter(assgrpPrefix + flexField + ".assval", "in", allRangeValueIdSet);
                    customFilters.add(fflex);
                    customFilters.add(fvalue);
                    continue;
                }
                customFilters.add(QFilter.join(assgrpPrefix + flexField, assgrpPrefix + flexField + ".hg", new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField), ORMHint.JoinHint.LEFT, false));
            }
        }
        // All-value dimensions get only the join, so their value columns can be selected and
        // grouped without restricting rows.
        if (isReClass) {
            for (String assistNumber : allValueAssistNumberSet) {
                DynamicObject assistDyn = assistMap.get(assistNumber);
                if (assistDyn != null) {
                    String flexField = assistDyn.getString("flexfield");
                    customFilters.add(QFilter.join(assgrpPrefix + flexField, assgrpPrefix + flexField + ".hg", new QFilter(assgrpPrefix + flexField + ".asstype", "=", flexField), ORMHint.JoinHint.LEFT, false));
                }
            }
        }
    }

    /**
     * With no explicit-value dimensions, returns the formula's own account numbers. Otherwise it
     * gathers the detailed accounts under every reclass target and keeps those whose flex field
     * set contains all of the selected dimensions' flex fields. For example, with flex fields {f1,
     * f2}, an account having {f1, f2, f3} is kept and one having {f1} is dropped.
     */
    private Set<String> dealLeafAcctNumbers(Set<String> assistNumberSet, Map<String, DynamicObject> assistMap, Map<String, DynamicObject> accountNumberMap, Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, Set<String>> accountIdToFlexFieldMap, Map<Long, String> accountIdToNumberMap, Map<Long, Set<Long>> detailAccountIdMap) {
        if (!assistNumberSet.isEmpty()) {
            Set<String> flexFieldSet = new HashSet<>(assistNumberSet.size());
            for (String assistNumber : assistNumberSet) {
                DynamicObject assistDyn = assistMap.get(assistNumber);
                // The assist record is dereferenced without a null check, which relies on
                // checkAssist having resolved every explicit-value dimension.
                String flexField = assistDyn.getString("flexfield");
                flexFieldSet.add(flexField);
            }
            Set<Long> allReClassAccountIdSet = new HashSet<>(8);
            for (Map.Entry<String, DynamicObject> accountEntry : accountNumberMap.entrySet()) {
                DynamicObject accountDyn = accountEntry.getValue();
                if (accountDyn != null) {
                    Set<Long> reClassAccountIdSet = acctToReClassAcctIdsMap.get(Long.valueOf(accountDyn.getLong("id")));
                    allReClassAccountIdSet.addAll(reClassAccountIdSet);
                }
            }
            Set<Long> allDetailAccountIdSet = new HashSet<>(8);
            for (Long reClassAccountId : allReClassAccountIdSet) {
                allDetailAccountIdSet.addAll(detailAccountIdMap.get(reClassAccountId));
            }
            Set<Long> detailAccountIdSet = new HashSet<>(allDetailAccountIdSet.size());
            for (Long detailAccountId : allDetailAccountIdSet) {
                Set<String> accountToFlexFieldSet = accountIdToFlexFieldMap.get(detailAccountId);
                if (accountToFlexFieldSet != null && accountToFlexFieldSet.containsAll(flexFieldSet)) {
                    detailAccountIdSet.add(detailAccountId);
                }
            }
            // Ids are translated to numbers because the account filter in
            // buildGetBalanceParamByORM compares on "number".
            Set<String> accountNumberSet = new HashSet<>(detailAccountIdSet.size());
            for (Long accountId : detailAccountIdSet) {
                accountNumberSet.add(accountIdToNumberMap.get(accountId));
            }
            return accountNumberSet;
        }
        // Returns the key set view of the formula's map itself, not a copy.
        return accountNumberMap.keySet();
    }

    /**
     * Returns the union of the numbers of all target accounts across all selected accounts, so a
     * target shared by two selected accounts appears once.
     */
    private Set<String> getAccountNumber(Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, String> accountIdToNumberMap) {
        Set<String> accountNumberSet = new HashSet<>(8);
        for (Set<Long> accountSet : acctToReClassAcctIdsMap.values()) {
            accountSet.forEach(id -> accountNumberSet.add(accountIdToNumberMap.get(id)));
        }
        return accountNumberSet;
    }

    /**
     * Uses the same currency rule as the query to pick the field index for the fetch type. When no
     * index exists, an error is set only if none is present yet, and null is returned so that
     * reClassBalance skips summing.
     */
    private Object[] getBalanceFieldIndex(AcctFloatQueryFormula formula, Map<String, Long> currencyNumberToIdMap) {
        boolean isBaseCurrency = true;
        String currencyNumber = formula.getCurrency();
        if (StringUtils.isNotBlank(currencyNumber) && currencyNumberToIdMap.get(currencyNumber) != null) {
            isBaseCurrency = false;
        }
        String fetchType = formula.getFetchType();
        Object[] balanceFieldIndex = BCMBalanceIndexParam.getFetchTypeIndex(fetchType, isBaseCurrency);
        if (balanceFieldIndex == null && StringUtils.isBlank(formula.getErrorMsg())) {
            formula.setErrorMsg(String.format(ResManager.loadKDString("%s取数类型不支持", "AcctFloatQueryServiceImpl_0", "fi-gl-mservice", new Object[0]), new Object[]{fetchType}));
        }
        return balanceFieldIndex;
    }

    /**
     * Non-reclass fetch types add each row directly into resultMap. Reclass fetch types first
     * collect the flex fields of all explicit, range and all-value dimensions, which
     * dealAssgrpToAmt uses as the style-2 grouping columns, and then route rows through
     * sumBalanceReClass.
     */
    private void sumBalanceByAssist(DataSet balance, AcctFloatQueryFormula formula, Map<String, DynamicObject> assistMap, Object[] balanceFieldIndex, Map<String, Map<Object, Set<String>>> assistValIdToNumMap, Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, String> accountIdToNumberMap) {
        long startTime = System.currentTimeMillis();
        List<String> floatAssistNumberList = formula.getFloatAssistNumberList();
        boolean isReClass = BCMBalanceIndexParam.getFetchTypeReclass().contains(formula.getFetchType());
        Map<Map<String, Object>, BigDecimal> resultMap = formula.getResultMap();
        if (!isReClass) {
            sumBalanceNoReClass(balance, resultMap, floatAssistNumberList, balanceFieldIndex, assistMap, assistValIdToNumMap);
        } else {
            Set<String> allAssistNunSet = new HashSet<>(formula.getAssistToValueNumberMap().keySet());
            allAssistNunSet.addAll(formula.getAssistToRangeValueMap().keySet());
            allAssistNunSet.addAll(formula.getAllValueAssistNumberSet());
            Set<String> allFlexFiledSet = new HashSet<>(8);
            for (String assistNumber : allAssistNunSet) {
                DynamicObject assistDyn = assistMap.get(assistNumber);
                allFlexFiledSet.add(assistDyn.getString("flexfield"));
            }
            sumBalanceReClass(balance, floatAssistNumberList, balanceFieldIndex, assistMap, assistValIdToNumMap, formula, acctToAssistStyleMap, acctToReClassAcctIdsMap, accountIdToNumberMap, allFlexFiledSet);
        }
        long endTime = System.currentTimeMillis();
        this.log.info("sum balance cost time：" + (endTime - startTime));
    }

    /**
     * For each row, computes its amount with rowCountByFetchType and adds it to every combination
     * key the row maps to. For example, an existing 20 under {DEPT=D01} plus a row amount of 50
     * gives 70. executeTime counts additions, not milliseconds. A row that maps to no key
     * contributes nothing.
     */
    private void sumBalanceNoReClass(DataSet balance, Map<Map<String, Object>, BigDecimal> resultMap, List<String> floatAssistNumberList, Object[] balanceFieldIndex, Map<String, DynamicObject> assistMap, Map<String, Map<Object, Set<String>>> assistValIdToNumMap) {
        long startTime = System.currentTimeMillis();
        long executeTime = 0L;
        for (Row row : balance) {
            Set<Map<String, Object>> assistValueKeys = buildAssistValueKeys(floatAssistNumberList, assistMap, row, assistValIdToNumMap);
            BigDecimal amtRow = BCMBalanceIndexParam.rowCountByFetchType(row, balanceFieldIndex);
            for (Map<String, Object> assistValueKey : assistValueKeys) {
                // BigDecimal is immutable, so the sum must be put back; computeIfAbsent only
                // supplies the starting zero.
                BigDecimal amount = resultMap.computeIfAbsent(assistValueKey, key -> new BigDecimal("0"));
                amount = amount.add(amtRow);
                resultMap.put(assistValueKey, amount);
                executeTime++;
            }
        }
        long endTime = System.currentTimeMillis();
        this.log.info("sum balance by no reclass execute time：" + executeTime);
        this.log.info("sum balance by no reclass cost time：" + (endTime - startTime));
    }

    /**
     * Builds the account-number-to-style map once, then for each row and combination key ensures
     * that both per-combination containers exist on the formula and hands the row to
     * reClassAmount. The containers are created here even for combinations whose amounts later net
     * to zero.
     */
    private void sumBalanceReClass(DataSet balance, List<String> floatAssistNumberList, Object[] balanceFieldIndex, Map<String, DynamicObject> assistMap, Map<String, Map<Object, Set<String>>> assistValIdToNumMap, AcctFloatQueryFormula formula, Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, String> accountIdToNumberMap, Set<String> allFlexFiledSet) {
        long startTime = System.currentTimeMillis();
        Map<String, Integer> acctNumToAssistStyleMap = getAssistStyleMap(formula, acctToReClassAcctIdsMap, acctToAssistStyleMap, accountIdToNumberMap);
        long executeTime = 0L;
        for (Row row : balance) {
            Set<Map<String, Object>> assistValueKeys = buildAssistValueKeys(floatAssistNumberList, assistMap, row, assistValIdToNumMap);
            BigDecimal amtRow = BCMBalanceIndexParam.rowCountByFetchType(row, balanceFieldIndex);
            for (Map<String, Object> assistValueKey : assistValueKeys) {
                Table<String, String, BigDecimal> accountToAmountTable = formula.getCombinationToAmountByAccountTable().computeIfAbsent(assistValueKey, key -> HashBasedTable.create());
                Map<AcctReClassAmountKey, BigDecimal> assgrpToAmountMap = formula.getCombinationToAmountByAssgrpMap().computeIfAbsent(assistValueKey, key -> new HashMap<>(8));
                reClassAmount(assistValueKey, row, amtRow, acctNumToAssistStyleMap, accountToAmountTable, assgrpToAmountMap, formula, allFlexFiledSet);
                executeTime++;
            }
        }
        long endTime = System.currentTimeMillis();
        this.log.info("sum balance by reclass execute time：" + executeTime);
        this.log.info("sum balance by reclass cost time：" + (endTime - startTime));
    }

    /**
     * For each floating dimension, reads the row's value id from the flex field column and maps it
     * to value numbers through the org's lookup. If any dimension has no lookup, or the id has no
     * numbers, the row belongs to no combination and an empty set is returned. The per-dimension
     * number sets are then handed to AssistCombination.parts, which feeds each produced map into
     * the result set.
     */
    private Set<Map<String, Object>> buildAssistValueKeys(List<String> floatAssistNumberList, Map<String, DynamicObject> assistMap, Row row, Map<String, Map<Object, Set<String>>> assistValIdToNumMap) {
        Map<String, Set<Object>> combineAssistMap = new HashMap<>(8);
        for (String assistNumber : floatAssistNumberList) {
            String flexField = assistMap.get(assistNumber).getString("flexfield");
            Object assistValueId = row.get(flexField);
            Map<Object, Set<String>> valueIdToNumMap = assistValIdToNumMap.get(assistNumber);
            if (valueIdToNumMap != null && !valueIdToNumMap.isEmpty()) {
                Set<String> valueNumberSet = valueIdToNumMap.get(assistValueId);
                if (CollectionUtils.isNotEmpty(valueNumberSet)) {
                    combineAssistMap.put(assistNumber, new HashSet<>(valueNumberSet));
                    continue;
                }
                return Collections.emptySet();
            }
            return Collections.emptySet();
        }
        Set<Map<String, Object>> assistCombinationSet = new HashSet<>(8);
        // Each produced map is one combination key; resultMap and both reclass containers are
        // keyed by these maps, so equal combinations from different rows accumulate together.
        AssistCombination.parts(combineAssistMap, assistCombinationSet::add);
        return assistCombinationSet;
    }

    /**
     * Converts styles from selected-account ids to target account numbers, because balance rows
     * carry account numbers. If two selected accounts share a target, whichever is processed later
     * decides that target's style. Selected accounts with an empty target set add nothing.
     */
    private Map<String, Integer> getAssistStyleMap(AcctFloatQueryFormula formula, Map<Long, Set<Long>> acctToReClassAcctIdsMap, Map<Long, Integer> acctToAssistStyleMap, Map<Long, String> accountIdToNumberMap) {
        Map<String, Integer> acctNumToAssistStyleMap = new HashMap<>(8);
        for (Map.Entry<String, DynamicObject> accountEntry : formula.getAccountNumberToDynMap().entrySet()) {
            DynamicObject accountDyn = accountEntry.getValue();
            if (accountDyn != null) {
                long accountId = accountDyn.getLong("id");
                Set<Long> reClassAccountIdSet = acctToReClassAcctIdsMap.get(Long.valueOf(accountId));
                Integer assistStyle = acctToAssistStyleMap.get(Long.valueOf(accountId));
                if (reClassAccountIdSet.isEmpty()) {
                    continue;
                }
                reClassAccountIdSet.forEach(id -> acctNumToAssistStyleMap.put(accountIdToNumberMap.get(id), assistStyle));
            }
        }
        return acctNumToAssistStyleMap;
    }

    /**
     * Routes a row's amount to one of the formula's containers for this combination. For contra
     * accounts, style 1 goes to the leaf-account table and other styles go to the assist-group map
     * without the account. Otherwise style 1 goes to the leaf table, style 2 goes to the leaf
     * table for reclass types 4 and 5 and to the assist-group map otherwise, and style 3 goes to
     * the assist-group map. resultMap only gets a starting value here; reClassSum adds the
     * containers later.
     */
    private void reClassAmount(Map<String, Object> assistCombinationMap, Row rowData, BigDecimal amtRow, Map<String, Integer> acctNumToAssistStyleMap, Table<String, String, BigDecimal> accountToAmountTable, Map<AcctReClassAmountKey, BigDecimal> assgrpToAmountMap, AcctFloatQueryFormula formula, Collection<String> allFlexField) {
        Map<Map<String, Object>, BigDecimal> resultMap = formula.getResultMap();
        BigDecimal resultAmount = resultMap.computeIfAbsent(assistCombinationMap, key -> new BigDecimal(0));
        // The "account" column holds the account number, because the selector aliases
        // account.number as account, so this key matches the style map built by number.
        String accountId = rowData.getString("account");
        boolean contraAccount = formula.isContraAccount();
        int reClassType = formula.getReClassType();
        int assistStyle = acctNumToAssistStyleMap.get(accountId).intValue();
        if (contraAccount) {
            if (assistStyle == 1) {
                dealLeafAcctToAmt(accountToAmountTable, formula, accountId, rowData, amtRow);
            } else {
                dealAssgrpToAmt(allFlexField, formula, assgrpToAmountMap, false, assistStyle, rowData, amtRow);
            }
        } else if (assistStyle == 1) {
            dealLeafAcctToAmt(accountToAmountTable, formula, accountId, rowData, amtRow);
        } else if (assistStyle == 2) {
            if (reClassType == 4 || reClassType == 5) {
                dealLeafAcctToAmt(accountToAmountTable, formula, accountId, rowData, amtRow);
            } else {
                dealAssgrpToAmt(allFlexField, formula, assgrpToAmountMap, true, assistStyle, rowData, amtRow);
            }
        } else if (assistStyle == 3) {
            dealAssgrpToAmt(allFlexField, formula, assgrpToAmountMap, true, assistStyle, rowData, amtRow);
        }
        resultMap.put(assistCombinationMap, resultAmount);
    }

    /**
     * Accumulates per account number and common-assist key, so rows of the same leaf account net
     * together before reClassSum applies its sign rule. For example, rows of 30 and -10 for
     * account "1122" with key "" leave 20 in that cell.
     */
    private void dealLeafAcctToAmt(Table<String, String, BigDecimal> leafAcctToAmtTable, AcctFloatQueryFormula formula, String accountKey, Row rowData, BigDecimal amount) {
        String comAssistKey = "";
        if (formula.isHaveComAssist()) {
            comAssistKey = buildComAssistKey(formula.getComAssistToValNumMap().keySet(), rowData);
        }
        BigDecimal amtAcct = (leafAcctToAmtTable.get(accountKey, comAssistKey) != null) ? leafAcctToAmtTable.get(accountKey, comAssistKey) : new BigDecimal("0");
        amtAcct = amtAcct.add(amount);
        leafAcctToAmtTable.put(accountKey, comAssistKey, amtAcct);
    }

    /**
     * Builds a key from the account number (or "" when no account is needed), a flex map and the
     * common-assist key, then adds the amount under it. Style 2 maps each flex field to the row's
     * value id. Style 3 stores only the row's "hg" id with a null value, so rows with the same
     * assist group combine. Other styles leave the flex map empty.
     */
    private void dealAssgrpToAmt(Collection<String> allFlexField, AcctFloatQueryFormula formula, Map<AcctReClassAmountKey, BigDecimal> assgrpToAmountMap, boolean isNeedAccount, int assistStyle, Row rowData, BigDecimal amount) {
        String accountKey = "";
        if (isNeedAccount) {
            accountKey = rowData.getString("account");
        }
        Map<String, Object> flexMap = new HashMap<>(8);
        if (assistStyle == 2) {
            for (String flexField : allFlexField) {
                Object value = rowData.get(flexField);
                flexMap.put(flexField, value);
            }
        } else if (assistStyle == 3) {
            String hgId = rowData.getString("hg");
            flexMap.put(hgId, null);
        }
        String comAssistKey = "";
        if (formula.isHaveComAssist()) {
            comAssistKey = buildComAssistKey(formula.getComAssistToValNumMap().keySet(), rowData);
        }
        AcctReClassAmountKey acctReClassAmountKey = new AcctReClassAmountKey(accountKey, flexMap, comAssistKey);
        BigDecimal bigDecimal = assgrpToAmountMap.computeIfAbsent(acctReClassAmountKey, x -> new BigDecimal("0"));
        bigDecimal = bigDecimal.add(amount);
        assgrpToAmountMap.put(acctReClassAmountKey, bigDecimal);
    }

    /**
     * Reads each common-assist column as a long and joins the values with "-". For example, values
     * 5 and 7 give "5-7", with the order following the key set's iteration. No fields gives "".
     */
    private String buildComAssistKey(Collection<String> comAssistKeys, Row dataRow) {
        List<String> valueList = new ArrayList<>(8);
        for (String comAssistFiled : comAssistKeys) {
            valueList.add(String.valueOf(dataRow.getLong(comAssistFiled)));
        }
        if (CollectionUtils.isNotEmpty(valueList)) {
            return String.join("-", (Iterable<? extends CharSequence>)valueList);
        }
        return "";
    }

    /**
     * For each combination in resultMap, folds the formula's two reclass containers into the base
     * amount through reClassSum. The floating value numbers are then joined with "|" in
     * floating-dimension order. For example, dimensions [DEPT, PROJ] with {DEPT: "D01", PROJ:
     * "P02"} give "D01|P02". Non-reclass formulas have no containers, and reClassSum accepts the
     * null lookups.
     */
    public Map<String, BigDecimal> getAmountResult(AcctFloatQueryFormula formula) {
        Map<Map<String, Object>, BigDecimal> resultMap = formula.getResultMap();
        Map<Map<String, Object>, Table<String, String, BigDecimal>> combinationToAmountByAccountTable = formula.getCombinationToAmountByAccountTable();
        Map<Map<String, Object>, Map<AcctReClassAmountKey, BigDecimal>> combinationToAmountByAssgrpMap = formula.getCombinationToAmountByAssgrpMap();
        Map<String, BigDecimal> assistToResultMap = new HashMap<>(resultMap.size());
        // The debit/credit multiplier is computed once per formula and applied to every
        // combination through reClassSum.
        String balanceDc = getBalanceDc(formula);
        List<String> floatAssistNumberList = formula.getFloatAssistNumberList();
        for (Map.Entry<Map<String, Object>, BigDecimal> resultEntry : resultMap.entrySet()) {
            Map<String, Object> assistCombinationMap = resultEntry.getKey();
            BigDecimal resultAmount = resultEntry.getValue();
            Table<String, String, BigDecimal> leafAcctToAmtTable = combinationToAmountByAccountTable.get(assistCombinationMap);
            Map<AcctReClassAmountKey, BigDecimal> assgrpToAmountMap = combinationToAmountByAssgrpMap.get(assistCombinationMap);
            // If a stored amount is null and both containers are empty, the whole method returns
            // null, which getResult writes as a null "v".
            if (resultAmount == null) {
                if (leafAcctToAmtTable.isEmpty() && assgrpToAmountMap.isEmpty()) {
                    return null;
                }
                resultAmount = new BigDecimal("0");
                resultEntry.setValue(resultAmount);
            }
            resultAmount = reClassSum(leafAcctToAmtTable, assgrpToAmountMap, formula, resultAmount, balanceDc);
            StringBuilder assistKey = new StringBuilder();
            for (String assistNumber : floatAssistNumberList) {
                String assistValueNumber = (String) assistCombinationMap.get(assistNumber);
                assistKey.append(assistValueNumber);
                assistKey.append("|");
            }
            // Removes the trailing "|" appended after the last dimension value.
            assistKey.delete(assistKey.length() - 1, assistKey.length());
            // Different combinations can yield the same joined text, and their amounts are added
            // instead of overwritten.
            assistToResultMap.put(assistKey.toString(), assistToResultMap.containsKey(assistKey.toString()) ? assistToResultMap.get(assistKey.toString()).add(resultAmount) : resultAmount);
        }
        return assistToResultMap;
    }

    /**
     * Returns the "dc" text shared by all of the formula's accounts. If the accounts differ, it
     * falls back to "1". The result is used as a BigDecimal multiplier in reClassSum, so it must
     * parse as a number.
     */
    private String getBalanceDc(AcctFloatQueryFormula formula) {
        Collection<DynamicObject> accounts = formula.getAccountNumberToDynMap().values();
        Set<String> balanceDcSet = new HashSet<>(8);
        for (DynamicObject account : accounts) {
            String balanceDc = account.getString("dc");
            balanceDcSet.add(balanceDc);
        }
        if (balanceDcSet.size() == 1) {
            return balanceDcSet.iterator().next();
        }
        return "1";
    }

    /**
     * For fetch types outside the D set, only positive container amounts are added; for fetch
     * types in that set, only negative ones. Reclass fetch types in the D set then negate the
     * total, and fetch types in the y set are multiplied by the dc value. For example, a base of
     * 100 with containers 40 and -15 gives 140 in the first case, and -85 for a reclass D fetch
     * type.
     */
    private BigDecimal reClassSum(Table<String, String, BigDecimal> leafAcctToAmtTable, Map<AcctReClassAmountKey, BigDecimal> assgrpToAmountMap, AcctFloatQueryFormula formula, BigDecimal resultAmount, String balanceDc) {
        String fetchType = formula.getFetchType();
        boolean isReClass = BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType);
        boolean isJBal = !BCMBalanceIndexParam.getFetchTypeD().contains(fetchType);
        boolean isBalDc = BCMBalanceIndexParam.getFetchType_y().contains(fetchType);
        List<BigDecimal> amountList = new ArrayList<>(8);
        if (leafAcctToAmtTable != null) {
            amountList.addAll(leafAcctToAmtTable.values());
        }
        if (assgrpToAmountMap != null) {
            amountList.addAll(assgrpToAmountMap.values());
        }
        // Zero amounts never match either sign test, so they are never added.
        for (BigDecimal amount : amountList) {
            if (isJBal && amount.compareTo(BigDecimal.ZERO) > 0 || (
                    !isJBal && amount.compareTo(BigDecimal.ZERO) < 0)) {
                resultAmount = resultAmount.add(amount);
            }
        }
        if (isReClass && !isJBal) {
            resultAmount = resultAmount.negate();
        }
        // The dc multiplier is applied whether or not the fetch type is a reclass type, as long as
        // the fetch type is in the y set.
        if (isBalDc) {
            resultAmount = resultAmount.multiply(new BigDecimal(balanceDc));
        }
        return resultAmount;
    }

    /**
     * Builds one filter per common-assist field that has a value source in the context and a
     * non-empty set of value numbers. Each number is resolved through the range table when
     * AcctUtil treats it as a range, and through the dispersed table otherwise; both tables are
     * keyed by org and value source. Numbers that resolve to nothing add no ids, and the in-filter
     * is built from whatever ids were collected.
     */
    private List<QFilter> getComAssistFilters(AcctFloatQueryFormula formula, AcctFloatContext ctx) {
        List<QFilter> comAssistFilterList = new ArrayList<>(8);
        String formulaKey = formula.getFormulaKey();
        String orgNumber = formula.getOrgNumber();
        Table<String, String, Map<String, Set<Long>>> comAssistDispersedValIdTable = ctx.getComAssistDispersedValIdTable();
        Table<String, String, Map<String, Set<Long>>> comAssistRangeValIdTable = ctx.getComAssistRangeValIdTable();
        Table<String, String, String> comAssistToValSourceTable = ctx.getComAssistToValSourceTable();
        for (Map.Entry<String, Set<String>> comAssistToValNumEntry : formula.getComAssistToValNumMap().entrySet()) {
            Set<Long> comAssistValIdSet = new HashSet<>(8);
            String comAssistKey = comAssistToValNumEntry.getKey();
            if (StringUtils.isNotBlank(comAssistKey)) {
                String valueSource = comAssistToValSourceTable.get(formulaKey, comAssistKey);
                if (StringUtils.isNotBlank(valueSource)) {
                    Set<String> comAssistValueNumSet = comAssistToValNumEntry.getValue();
                    if (CollectionUtils.isNotEmpty(comAssistValueNumSet)) {
                        for (String comAssistNum : comAssistValueNumSet) {
                            // A range number only consults the range table and then continues, so
                            // it is never also looked up in the dispersed table.
                            if (AcctUtil.isRangeValueNumber(comAssistNum)) {
                                Map<String, Set<Long>> comAssistNumToIdMap = (Map)comAssistRangeValIdTable.get(orgNumber, valueSource);
                                if (comAssistNumToIdMap != null) {
                                    Set<Long> valueIdSet = comAssistNumToIdMap.get(comAssistNum);
                                    if (CollectionUtils.isNotEmpty(valueIdSet)) {
                                        comAssistValIdSet.addAll(valueIdSet);
                                    }
                                }
                                continue;
                            }
                            Map<String, Set<Long>> comAssistNumToIdMap = (Map)comAssistDispersedValIdTable.get(orgNumber, valueSource);
                            if (comAssistNumToIdMap != null) {
                                Set<Long> valueIdSet = comAssistNumToIdMap.get(comAssistNum);
                                if (CollectionUtils.isNotEmpty(valueIdSet)) {
                                    comAssistValIdSet.addAll(valueIdSet);
                                }
                            }
                        }
                        comAssistFilterList.add(new QFilter(comAssistKey, "in", comAssistValIdSet));
                    }
                }
            }
        }
        return comAssistFilterList;
    }
}
