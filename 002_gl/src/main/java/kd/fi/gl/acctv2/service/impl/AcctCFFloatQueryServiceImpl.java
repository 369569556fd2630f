/*
 * Serves a cash-flow floating formula balance request and answers with JSON keyed by formula key.
 * The string parameter is parsed into formula objects, and a ThreadService task runs while the
 * caller waits for it. That task drops formulas that fail the format or existence checks
 * (recording their messages), then groups the rest by PeriodKey, by org batch, by CashFlowKey and
 * by matching service. Each of those groups builds its query inputs, makes one gl_cashflow query,
 * matches the rows into FormulaKey maps split by the currency flag, and then calculates amounts.
 * One KeyContext carries the current period and cash-flow key down through these nested loops.
 */
package kd.fi.gl.acctv2.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acctv2.AcctServiceFactory;
import kd.fi.gl.acctv2.business.AcctStrategyUtil;
import kd.fi.gl.acctv2.business.acctcffloat.batchprocess.CashFlowKey;
import kd.fi.gl.acctv2.business.acctcffloat.batchprocess.FormulaKey;
import kd.fi.gl.acctv2.business.acctcffloat.batchprocess.PeriodKey;
import kd.fi.gl.acctv2.business.acctcffloat.context.AcctCFFloatContext;
import kd.fi.gl.acctv2.business.acctcffloat.context.CFItemContext;
import kd.fi.gl.acctv2.business.acctcffloat.context.KeyContext;
import kd.fi.gl.acctv2.dto.AssistIdCollectionType;
import kd.fi.gl.acctv2.dto.ComAssistValueInfo;
import kd.fi.gl.acctv2.dto.FlexValInfo;
import kd.fi.gl.acctv2.dto.FloatFlexValInfo;
import kd.fi.gl.acctv2.dto.OrgAndBookInfo;
import kd.fi.gl.acctv2.dto.acctcffloat.AcctCFFetchTypeParam;
import kd.fi.gl.acctv2.dto.acctcffloat.AcctCFFloatCashflowInfo;
import kd.fi.gl.acctv2.dto.acctcffloat.AcctCFFloatFormulaInfo;
import kd.fi.gl.acctv2.dto.acctcffloat.AcctCFFloatFormulaParam;
import kd.fi.gl.acctv2.dto.acctcffloat.AcctCFFloatParam;
import kd.fi.gl.acctv2.service.IFormulaCheckService;
import kd.fi.gl.acctv2.service.IFormulaQueryService;
import kd.fi.gl.acctv2.service.IMatchAcctCFFormulasService;
import kd.fi.gl.cashflow.CashFlowQueryExecutor;
import kd.fi.gl.exception.BOSException;

import org.apache.commons.collections.MapUtils;

/**
 * 现金流量勾稽漂浮户平台查询接口实现
 */
public class AcctCFFloatQueryServiceImpl implements IFormulaQueryService {

    /**
     * logger
     */
    private static final Log LOG = ExtLogFactory.getLog(AcctCFFloatQueryServiceImpl.class);

    /**
     * 平台调用入口
     */
    @Override
    public String getBalance(String param) {
        // Parsing and conversion run on the calling thread, and the rest runs as a
        // GL_FORMULA_GET_BALANCE task with the current RequestContext. The list is wrapped by
        // Collections.synchronizedList because the worker fills in the same formula objects that
        // getResultMap reads here afterwards.
        try {
            // 解析参数
            AcctCFFloatParam acctCFFloatParam = parseParam(param);
            // 并转换为公式信息
            List<AcctCFFloatFormulaParam> acctCFFloatFormulaParams = Collections.synchronizedList(new ArrayList<>(parseFormula(acctCFFloatParam)));
            // 执行公式
            ThreadService.submit(() -> {
                // 打印日志
                printFormulaParamLog(acctCFFloatParam, acctCFFloatFormulaParams);
                // 针对公式格式的错误进行过滤,仅对正确的公式进行执行
                List<AcctCFFloatFormulaParam> correctFormatFormulas = filterCorrectFormulas(acctCFFloatFormulaParams);
                // 创建Context对象
                AcctCFFloatContext acctCFFloatContext = new AcctCFFloatContext(acctCFFloatParam, correctFormatFormulas);
                // 针对公式维值不存在，利润中心等特殊维度值异常的错误进行过滤，最终仅对正确的公式进行执行
                List<AcctCFFloatFormulaParam> correctExistFormulas = checkFormulaParamExistAndSetErrorMessage(acctCFFloatContext, correctFormatFormulas);
                // 公式执行和查询现金流量表
                executeFormulasQueryCashFlow(acctCFFloatContext, correctExistFormulas);
                // 公式取数结束信息日志
                printAcctCFFloatFormulaParams(correctExistFormulas, "formula end excute: ");
                // The returned Boolean is discarded, and get() blocks until the task ends. The
                // task's only output is the error messages and amounts set on the formula objects,
                // and any exception in it comes back through get() into the catch below.
                return true;
            }, TaskType.GL_FORMULA_GET_BALANCE, RequestContext.get()).get();
            // 返回结果信息
            Map<String, Map<String, Object>> resultMap = this.getResultMap(acctCFFloatFormulaParams);
            // Built from the full unfiltered list, so formulas rejected by either check still get
            // an entry that carries their failmsg.
            return JSONUtils.toString(resultMap);
        } catch (Exception e) {
            // Any failure, whether in parsing, in the worker or in serialising, is logged with its
            // stack trace and rethrown as BOSException, so the caller never receives a partial
            // result.
            LOG.error("ACCTCF Float getExceptionResult: " + ExceptionUtils.getExceptionStackTraceMessage(e));
            // 抛出异常
            throw new BOSException(e);
        }
    }

    /**
     * 解析参数
     *
     * @param param
     * @return
     */
    private AcctCFFloatParam parseParam(String param) {
        // All parsing of the raw string is left to the AcctCFFloatParam constructor.
        AcctCFFloatParam acctCFFloatParam = new AcctCFFloatParam(param);
        return acctCFFloatParam;
    }

    /**
     * 打印取数参数信息日志
     *
     * @param acctCFFloatParam
     * @param acctCFFloatFormulaParams
     */
    private void printFormulaParamLog(AcctCFFloatParam acctCFFloatParam, List<AcctCFFloatFormulaParam> acctCFFloatFormulaParams) {
        // 公式外部配置信息
        printLog(String.format("comparam : %s", acctCFFloatParam));
        // 现金流量表漂浮户公式信息
        printAcctCFFloatFormulaParams(acctCFFloatFormulaParams, "formula start excute: ");
    }

    /**
     * 打印漂浮户公式信息
     *
     * @param acctCFFloatFormulaParams
     * @param message
     */
    private void printAcctCFFloatFormulaParams(List<AcctCFFloatFormulaParam> acctCFFloatFormulaParams, String message) {
        // Above 20 formulas only the count is logged. At 20 or fewer, each formula's toString is
        // logged in batches.
        if (acctCFFloatFormulaParams.size() > 20) {
            printLog(message + "formula size：" + acctCFFloatFormulaParams.size());
            return;
        }
        StringBuilder logBuilder = new StringBuilder();
        // 表示一次打印多少条公式信息
        int formulaSize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.acct_log_formula_size", 5);
        // Lists.partition returns consecutive sublist views, and only the last one may be shorter
        // than formulaSize.
        List<List<AcctCFFloatFormulaParam>> batchFormulaList = Lists.partition(acctCFFloatFormulaParams, formulaSize);
        for (int i = 0; i < batchFormulaList.size(); i++) {
            for (AcctCFFloatFormulaParam formula : batchFormulaList.get(i)) {
                logBuilder.append(formula);
                logBuilder.append("\n");
            }
            printLog(message + "formula " + i + " ：" + logBuilder);
            // Resetting the builder keeps each log line limited to its own batch.
            logBuilder.setLength(0);
        }
    }

    /**
     * 日志打印,包装日志信息
     *
     * @param message
     */
    private void printLog(String message) {
        // Every log line of this class passes through here, so they all share one prefix.
        LOG.info("ACCTCF Float Log: " + message);
    }

    /**
     * 根据公式格式规则过滤出格式正确的公式
     *
     * @param acctCFFloatFormulaParams
     * @return
     */
    private List<AcctCFFloatFormulaParam> filterCorrectFormulas(List<AcctCFFloatFormulaParam> acctCFFloatFormulaParams) {
        // The format check returns messages keyed by formula key, and a formula passes when its
        // key has no message or a blank one.
        IFormulaCheckService formulaCheckService = AcctServiceFactory.getService(IFormulaCheckService.class);
        // 校验公式 以公式Key为维度，存储其错误信息，便于前端展示错误信息到取数结果
        Map<String, String> errorMessageMap = formulaCheckService.checkAcctFloatFormulasFormat(acctCFFloatFormulaParams);
        // The filter keeps list order and has a side effect: each rejected formula gets its
        // message set, which getResultMap later reports as failmsg.
        List<AcctCFFloatFormulaParam> correctFormulas = acctCFFloatFormulaParams.stream().filter(x -> {
            String formulaKey = x.getFormulaKey();
            String errorMessage = errorMessageMap.get(formulaKey);
            if (StringUtils.isBlank(errorMessage)) {
                return true;
            } else {
                // Because the map is keyed by formula key, formulas sharing a key all receive the
                // same message.
                x.setErrorMsg(errorMessage);
                return false;
            }
        }).collect(Collectors.toList());
        return correctFormulas;
    }

    /**
     * 验证公式中的基础资料是否存在，并返回对应的校验存在性信息
     *
     * @param acctCFFloatContext
     * @param acctCFFloatFormulaParams
     * @return
     */
    private List<AcctCFFloatFormulaParam> checkFormulaParamExistAndSetErrorMessage(AcctCFFloatContext acctCFFloatContext,
                                                                                   List<AcctCFFloatFormulaParam> acctCFFloatFormulaParams) {
        // Runs after the context is built, since checkFormulaParamExist takes the context as well
        // as the formula and is called once per formula.
        IFormulaCheckService formulaCheckService = AcctServiceFactory.getService(IFormulaCheckService.class);
        // Same pattern as the format filter: a blank message keeps the formula, otherwise the
        // message is stored on it and it is dropped from execution.
        List<AcctCFFloatFormulaParam> correctFormulas = acctCFFloatFormulaParams.stream().filter(x -> {
            String errorMessage = formulaCheckService.checkFormulaParamExist(acctCFFloatContext, x);
            if (StringUtils.isNotBlank(errorMessage)) {
                x.setErrorMsg(errorMessage);
                return false;
            }
            return true;
        }).collect(Collectors.toList());
        return correctFormulas;
    }

    /**
     * 根据参数信息转换为具体的公式信息
     *
     * @param acctCFFloatParam
     * @return
     */
    private List<AcctCFFloatFormulaParam> parseFormula(AcctCFFloatParam acctCFFloatParam) {
        // 获取所有的公式信息
        Map<String, Object> formulaMap = acctCFFloatParam.getFormulaMap();
        // One AcctCFFloatFormulaParam is built per map entry, and each entry value must be a List
        // of strings because of the cast below.
        List<AcctCFFloatFormulaParam> formulas = new ArrayList<>(formulaMap.size());
        for (Map.Entry<String, Object> formulaEntry : formulaMap.entrySet()) {
            String formulaKey = formulaEntry.getKey();
            List<String> formulaParam = (List<String>) formulaEntry.getValue();
            formulas.add(new AcctCFFloatFormulaParam(acctCFFloatParam, formulaKey, formulaParam));
        }
        // 清理外部信息
        clearInfo(formulaMap);
        // Empties the map returned by getFormulaMap once the formulas are built, so calling
        // parseFormula again on the same param would yield an empty list.
        return formulas;
    }

    /**
     * 清空Map
     *
     * @param infoMap
     */
    private void clearInfo(Map infoMap) {
        // Mutates the caller's map in place and returns nothing.
        infoMap.clear();
    }

    /**
     * 获取返回给平台的具体的结果信息
     *
     * @param formulas
     * @return
     */
    private Map<String, Map<String, Object>> getResultMap(List<AcctCFFloatFormulaParam> formulas) {
        // Each formula key maps to v, success and failmsg. A blank error message gives v set to
        // the formula's result map, success true and failmsg null; otherwise v is null, success is
        // false and failmsg holds the message.
        Map<String, Map<String, Object>> resultMap = new HashMap<>(8);
        for (AcctCFFloatFormulaParam formula : formulas) {
            Map<String, Object> acctValueMap = new HashMap<>(8);
            if (StringUtils.isBlank(formula.getErrorMsg())) {
                acctValueMap.put("v", formula.getResultMap());
                acctValueMap.put("success", true);
                acctValueMap.put("failmsg", null);
            } else {
                acctValueMap.put("v", null);
                acctValueMap.put("success", false);
                acctValueMap.put("failmsg", formula.getErrorMsg());
            }
            // HashMap.put overwrites, so if two formulas share a formula key, the later one in
            // list order decides the entry.
            resultMap.put(formula.getFormulaKey(), acctValueMap);
        }
        return resultMap;
    }

    /**
     * A single KeyContext is reused for all groups, and its period key is overwritten before each
     * PeriodKey group's batches run. Callees must therefore read it during their call and not keep
     * it for later.
     */
    private void executeFormulasQueryCashFlow(AcctCFFloatContext acctCFFloatContext, List<AcctCFFloatFormulaParam> formulas) {
        KeyContext keyContext = new KeyContext();
        // 获取取数周期map
        Map<PeriodKey, Set<AcctCFFloatFormulaParam>> cashFlowKeyFormulasMap = periodKeyBatchFormulasMap(acctCFFloatContext, formulas);
        // 结果收集
        for (Map.Entry<PeriodKey, Set<AcctCFFloatFormulaParam>> entry : cashFlowKeyFormulasMap.entrySet()) {
            keyContext.setPeriodKey(entry.getKey());
            // Splits one period group into batches, and each batch gets its own CFItemContext and
            // its own queries. An empty or null result skips the group.
            Collection<Set<AcctCFFloatFormulaParam>> batchProcessCollection = AcctStrategyUtil.orgBatchProcess(entry.getValue());
            if (CollectionUtils.isNotEmpty(batchProcessCollection)) {
                for (Set<AcctCFFloatFormulaParam> batchProcessFormulas : batchProcessCollection) {
                    excutePeriodKeyBatchProcess(acctCFFloatContext, keyContext, batchProcessFormulas);
                }
            }
        }
    }

    /**
     * 按账簿类型和公式取数期间构建PeriodKey,并对公式进行分组
     *
     * @param context
     * @param formulas
     */
    private Map<PeriodKey, Set<AcctCFFloatFormulaParam>> periodKeyBatchFormulasMap(AcctCFFloatContext context, List<AcctCFFloatFormulaParam> formulas) {
        // 按照取数期间和账簿类型分组
        Map<PeriodKey, Set<AcctCFFloatFormulaParam>> cashFlowKeyMap = new HashMap<PeriodKey, Set<AcctCFFloatFormulaParam>>(64);
        // Groups formulas by equal PeriodKey. A book type number missing from the map gives id 0,
        // and a formula key with no period list gives an empty period array.
        OrgAndBookInfo orgAndBookInfo = context.getOrgAndBookInfo();
        for (AcctCFFloatFormulaParam formula : formulas) {
            long bookTypeId = orgAndBookInfo.getBookTypeNumberToIdMap().get(formula.getBookTypeNumber()) == null ? 0L
                    : orgAndBookInfo.getBookTypeNumberToIdMap().get(formula.getBookTypeNumber());
            List<Long> periodList = context.getFormulaKeyToPeriodMap().get(formula.getFormulaKey()) == null ? new ArrayList<>(0)
                    : context.getFormulaKeyToPeriodMap().get(formula.getFormulaKey());
            // For example, two formulas on book type id 10 with periods [101, 103] share one key
            // and set, while a third with [101] gets its own. queryCashflow later reads the start
            // and end period ids from this key.
            PeriodKey periodKey = new PeriodKey(bookTypeId, periodList.toArray(new Long[periodList.size()]));
            // Since a HashSet backs each group, a formula equal to one already in the set is kept
            // once.
            Set<AcctCFFloatFormulaParam> formulaSet = cashFlowKeyMap.computeIfAbsent(periodKey, x -> new HashSet<>(32));
            formulaSet.add(formula);
        }
        return cashFlowKeyMap;
    }

    /**
     * 根据公式的辅助核算编号组合对公式进行分类,相同组合的公式归为一组
     *
     * @param formulas
     * @return
     */
    private Map<CashFlowKey, Set<AcctCFFloatFormulaParam>> cashFlowKeyBatchFormulasMap(Set<AcctCFFloatFormulaParam> formulas) {
        // Formulas whose assist number sets produce equal CashFlowKey objects share one set, and
        // every such set is queried and matched separately.
        Map<CashFlowKey, Set<AcctCFFloatFormulaParam>> cashFlowKeyToFormulaMap = new HashMap<>(8);
        for (AcctCFFloatFormulaParam formula : formulas) {
            Set<String> assistNumberSet = formula.getAssistNumberSet();
            CashFlowKey cashFlowKey = new CashFlowKey(assistNumberSet);
            Set<AcctCFFloatFormulaParam> formulaSet = cashFlowKeyToFormulaMap.computeIfAbsent(cashFlowKey, x -> new HashSet<>(8));
            formulaSet.add(formula);
        }
        return cashFlowKeyToFormulaMap;
    }

    /**
     * The CFItemContext is built once per batch from the org number-to-id map, the current period
     * key and the batch. All cash-flow-key groups and matching services below share it, and the
     * key context's cash-flow key is reset for each group before its work runs.
     */
    private void excutePeriodKeyBatchProcess(AcctCFFloatContext acctCFFloatContext, KeyContext keyContext,
                                             Set<AcctCFFloatFormulaParam> formulas) {
        CFItemContext cfItemContext = new CFItemContext(acctCFFloatContext.getOrgAndBookInfo().getOrgNumberToIdMap(),
                keyContext.getPeriodKey(), formulas);
        // 按照封装的CashFlowKey对公式进行分组
        Map<CashFlowKey, Set<AcctCFFloatFormulaParam>> cashFlowKeyToFormulasMap = cashFlowKeyBatchFormulasMap(formulas);
        // 针对相同的组合关系，进行匹配返回对应的map
        for (Map.Entry<CashFlowKey, Set<AcctCFFloatFormulaParam>> cashFlowKeySetEntry : cashFlowKeyToFormulasMap.entrySet()) {
            // 设置当前分组的CashFlowKey
            keyContext.setCashFlowKey(cashFlowKeySetEntry.getKey());
            // 匹配Service
            Set<AcctCFFloatFormulaParam> cashFlowKeyFormulaSet = cashFlowKeySetEntry.getValue();
            // Each matching service gets the subset of formulas it handles, so one batch can cause
            // one query per CashFlowKey group and service pair.
            Map<IMatchAcctCFFormulasService, Set<AcctCFFloatFormulaParam>> matchFromulaStyleMap = AcctStrategyUtil
                    .acctCFFloatMatchBuildFormulaMapStyle(cashFlowKeyFormulaSet);
            // 循环遍历,查询现金流量并更新公式对应的结果值
            for (Map.Entry<IMatchAcctCFFormulasService, Set<AcctCFFloatFormulaParam>> entry : matchFromulaStyleMap
                    .entrySet()) {
                // Calls run one after another, and each one builds, queries, matches and
                // calculates its own formula subset.
                executeMatchFormulasService(entry.getKey(), entry.getValue(), acctCFFloatContext, cfItemContext, keyContext);
            }
        }
    }

    /**
     * 针对相同的公式，进行分组后进行查询和匹配
     *
     * @param matchFormulasService
     * @param formulas
     * @param acctCFFloatContext
     * @param cfItemContext
     * @param keyContext
     */
    private void executeMatchFormulasService(IMatchAcctCFFormulasService matchFormulasService, Set<AcctCFFloatFormulaParam> formulas,
                                             AcctCFFloatContext acctCFFloatContext, CFItemContext cfItemContext, KeyContext keyContext) {
        // 本位币是否进行区分的公式集合
        Map<FormulaKey, Set<AcctCFFloatFormulaParam>> formulaBaseCurrencyMap = new HashMap<>(8);
        // The order of steps matters: collecting fills the query info and the FormulaKey maps, the
        // index is rebuilt, matching stores row values on the formulas, and only then does the
        // calculation read and clear them. Base and multi-currency keys are kept apart so
        // matchFormulaMap can be given the right currency flag per row.
        Map<FormulaKey, Set<AcctCFFloatFormulaParam>> formulaMulCurrencyMap = new HashMap<>(8);
        // 查询的相关数据
        AcctCFFloatCashflowInfo acctFloatCashflowInfo = new AcctCFFloatCashflowInfo();
        // 遍历每个公式并构建结果集Key,放入map中,方便后续匹配使用
        collectFormulaInfoAndBuildMap(matchFormulasService, formulas, acctCFFloatContext, cfItemContext, acctFloatCashflowInfo,
                formulaBaseCurrencyMap, formulaMulCurrencyMap);
        // 设置取数索引
        AssistIdCollectionType.rebuildIndex();
        // 查询现金流量并匹配公式
        queryCashflowAndMatchFormulas(matchFormulasService, formulaBaseCurrencyMap, formulaMulCurrencyMap, acctFloatCashflowInfo,
                keyContext);
        // 计算金额并重置临时存储的结果集键值对
        calculateFormulaAmountAndClearMap(acctCFFloatContext, formulas);
    }

    /**
     * 重新计算金额并重置临时存储的结果集键值对
     *
     * @param acctCFFloatContext
     * @param formulas
     */
    private void calculateFormulaAmountAndClearMap(AcctCFFloatContext acctCFFloatContext, Set<AcctCFFloatFormulaParam> formulas) {
        // All formulas in the group receive the same floating flex value id-to-number map,
        // including any that were skipped during collection because their info was null.
        FloatFlexValInfo floatFlexValInfo = acctCFFloatContext.getFlexValInfo().getFloatFlexValInfo();
        Map<String, Map<Object, String>> flexToValueIdToNumberMap = floatFlexValInfo.getFloatFlexToValueIdToNumberMap();
        // 集合遍历
        for (AcctCFFloatFormulaParam formulaInfo : formulas) {
            // Each formula computes its own amount from what matching stored on it and then resets
            // that temporary store.
            formulaInfo.calculateFormulaAmountAndClearMap(flexToValueIdToNumberMap);
        }
    }

    /**
     * 收集公式参数信息到查询参数中
     *
     * @param matchFormulasService
     * @param formulas
     * @param acctCFFloatContext
     * @param cfItemContext
     * @param acctCFFloatCashflowInfo
     * @param formulaBaseCurrencyMap
     * @param formulaMulCurrencyMap
     */
    private void collectFormulaInfoAndBuildMap(IMatchAcctCFFormulasService matchFormulasService, Set<AcctCFFloatFormulaParam> formulas,
                                               AcctCFFloatContext acctCFFloatContext, CFItemContext cfItemContext,
                                               AcctCFFloatCashflowInfo acctCFFloatCashflowInfo,
                                               Map<FormulaKey, Set<AcctCFFloatFormulaParam>> formulaBaseCurrencyMap,
                                               Map<FormulaKey, Set<AcctCFFloatFormulaParam>> formulaMulCurrencyMap
    ) {
        // For each formula this builds its info, attaches it to the formula, and merges it into
        // the shared cashflow info that the single query later reads (org ids, leaf items, flex
        // values, fields). It then merges the FormulaKey map built by the service into one of the
        // two currency maps.
        for (AcctCFFloatFormulaParam formula : formulas) {
            // 根据公式对象构建信息对象
            AcctCFFloatFormulaInfo acctFloatFormulaInfo = getCashFlowInfoByFormula(acctCFFloatContext, formula, cfItemContext);
            // 获取到的信息为null,舍弃该公式
            if (Objects.isNull(acctFloatFormulaInfo)) {
                // A null info leaves the formula with no amount info, no query contribution and no
                // FormulaKey entries.
                continue;
            }
            boolean isBaseCurrency = acctFloatFormulaInfo.isBaseCurrency();
            // Stored on the formula so the later calculation step can use it.
            formula.setFormulaAmountInfo(acctFloatFormulaInfo);
            // 设置公式公式信息到现金流量对象中
            acctCFFloatCashflowInfo.addAcctCFFloatFormulaInfo(acctFloatFormulaInfo);
            // 设置所有的浮动过公式使用的浮动属性信息到现金流量对象中
            acctCFFloatCashflowInfo.addFloatFlexInfo(acctCFFloatContext.getFlexValInfo().getFloatFlexValInfo());
            // 根据本位币标志对公式结果LIST进行初始化
            if (isBaseCurrency) {
                // putAll merges instead of replacing, so when two formulas yield the same
                // FormulaKey, both stay in that key's set and both receive the matched values.
                putAll(formulaBaseCurrencyMap, matchFormulasService.buildFormulaMap(acctFloatFormulaInfo, formula));
            } else {
                putAll(formulaMulCurrencyMap, matchFormulasService.buildFormulaMap(acctFloatFormulaInfo, formula));
            }
        }
    }

    /**
     * 查询现金流量表并进行匹配
     *
     * @param matchFormulasService
     * @param formulaBaseCurrencyMap
     * @param formulaMulCurrencyMap
     * @param acctFloatCashflowInfo
     * @param keyContext
     */
    private void queryCashflowAndMatchFormulas(IMatchAcctCFFormulasService matchFormulasService,
                                               Map<FormulaKey, Set<AcctCFFloatFormulaParam>> formulaBaseCurrencyMap,
                                               Map<FormulaKey, Set<AcctCFFloatFormulaParam>> formulaMulCurrencyMap,
                                               AcctCFFloatCashflowInfo acctFloatCashflowInfo,
                                               KeyContext keyContext) {
        // Both flags are computed once before the scan. Each row is offered to the base map with
        // true and to the multi-currency map with false whenever that map is non-empty, so one row
        // can feed both.
        boolean baseCurrencyMap = !formulaBaseCurrencyMap.isEmpty();
        boolean mulCurrencyMap = !formulaMulCurrencyMap.isEmpty();
        DataSet balSet = queryCashflow(acctFloatCashflowInfo, keyContext);
        // try-with-resources closes the DataSet after the scan, even when matching throws.
        try (DataSet balSetFinal = balSet) {
            for (Row row : balSetFinal) {
                if (baseCurrencyMap) {
                    // 按照公式解析的结果进行结果集汇总
                    matchFormulasService.matchFormulaMap(row, true,
                            acctFloatCashflowInfo.getHashValFlexSet(),
                            acctFloatCashflowInfo.getHashValComAssistSet(),
                            formulaBaseCurrencyMap);
                }
                if (mulCurrencyMap) {
                    // 按照公式解析的结果进行结果集汇总
                    matchFormulasService.matchFormulaMap(row, false,
                            acctFloatCashflowInfo.getHashValFlexSet(),
                            acctFloatCashflowInfo.getHashValComAssistSet(),
                            formulaMulCurrencyMap);
                }
            }
        }
    }

    /**
     * 将新匹配的公式Map加入到存储公式的Map中
     *
     * @param formulaCurrencyMap
     * @param singleFormulaMap
     */
    private void putAll(Map<FormulaKey, Set<AcctCFFloatFormulaParam>> formulaCurrencyMap,
                        Map<FormulaKey, Set<AcctCFFloatFormulaParam>> singleFormulaMap) {
        // For example, a target of {K1:{f1}} merged with {K1:{f2}, K2:{f2}} becomes {K1:{f1, f2},
        // K2:{f2}}.
        for (Map.Entry<FormulaKey, Set<AcctCFFloatFormulaParam>> keyToFormulasEntry : singleFormulaMap.entrySet()) {
            FormulaKey key = keyToFormulasEntry.getKey();
            Set<AcctCFFloatFormulaParam> formulaSet = formulaCurrencyMap.computeIfAbsent(key, x -> new HashSet<>(8));
            formulaSet.addAll(keyToFormulasEntry.getValue());
        }
    }

    /**
     * 查询现金流量表的动态表
     *
     * @param acctFloatCashflowInfo
     * @param keyContext
     * @return
     */
    private DataSet queryCashflow(AcctCFFloatCashflowInfo acctFloatCashflowInfo, KeyContext keyContext) {
        // The org ids are the union gathered from every formula in the current group, while the
        // period range and book type come from the current PeriodKey.
        Set<Long> orgIds = acctFloatCashflowInfo.getOrgIds();
        long[] orgIdList = orgIds.stream().mapToLong(x -> x).toArray();
        PeriodKey periodKey = keyContext.getPeriodKey();
        long startPeriodId = periodKey.getStartPeriodId();
        long endPeriodId = periodKey.getEndPeriodId();
        long bookTypeId = periodKey.getBookTypeId();
        List<QFilter> filters = buildCashFlowQFilters(acctFloatCashflowInfo);
        Map<String, Set<Object>> allFlexToValsMap = getAllFlexToValsMap(acctFloatCashflowInfo);
        // The flex value sets become extra filters, select fields and the main entity type for
        // gl_cashflow, joined with OrmJoinType.AUTO.
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_cashflow", allFlexToValsMap,
                OrmJoinType.AUTO, true);
        // Dynamic flex filters are appended after the cfitem and com-assist filters from
        // buildCashFlowQFilters.
        filters.addAll(flexDynamicOrmVO.getFilters());
        Set<String> nonAmountFields = acctFloatCashflowInfo.getNonAmountFields();
        Set<String> amountFields = acctFloatCashflowInfo.getAmountFieldsByFetchType();
        Set<String> selSet = new HashSet<>(8);
        selSet.addAll(nonAmountFields);
        selSet.addAll(amountFields);
        // The cash flow item's direction is selected under the alias direction, next to the org,
        // item, assist and amount fields.
        selSet.add(String.format("%s.%s %s", "cfitem", "direction", "direction"));
        selSet.addAll(flexDynamicOrmVO.getSelectFields());
        // Because the select set is a HashSet, field order in the select string is unspecified and
        // duplicate field expressions collapse to one.
        String sel = String.join(",", selSet);
        // This class's name is passed as the first argument. The book type, the period range from
        // start to end, the org ids and the filters restrict the cash-flow rows returned.
        DataSet cashflowData = CashFlowQueryExecutor.getInstance().getCashFlowEntity(this.getClass().getName(), sel, orgIdList,
                bookTypeId, startPeriodId, endPeriodId, filters.toArray(new QFilter[0]), flexDynamicOrmVO.getMainEntityType());
        return cashflowData;
    }

    /**
     * 获取基础资料维度对应的查询值，含浮动属性维度
     *
     * @param acctCFFloatCashflowInfo
     * @return
     */
    private Map<String, Set<Object>> getAllFlexToValsMap(AcctCFFloatCashflowInfo acctCFFloatCashflowInfo) {
        // Starts from the non-floating flex values. Any flex whose scope includes none is given an
        // empty set, the same form used for take-all-values dimensions in getFormulaFlexToValsMap.
        Map<String, Set<Object>> noFloatFlexToValsMap = acctCFFloatCashflowInfo.getAssistflexToValsMap();
        Set<String> includeNoneFlexSet = acctCFFloatCashflowInfo.getInclueNoneFlexSet();
        Map<String, Set<Object>> balanceFlexToValsMap = noFloatFlexToValsMap.entrySet().stream()
                .collect(Collectors.toMap(x -> x.getKey(), x -> {
                    if (includeNoneFlexSet.contains(x.getKey())) {
                        return new HashSet<>(0);
                    }
                    return x.getValue();
                }));
        // 获取浮动属性对应的维度
        Set<String> floatFlexs = acctCFFloatCashflowInfo.getFloatFlexs();
        FloatFlexValInfo floatFlexValInfo = acctCFFloatCashflowInfo.getFloatFlexValInfo();
        // Floating flexes are set last, so they replace any non-floating entry with the same flex
        // name.
        for (String floatFlex : floatFlexs) {
            Map<Object, String> floatFlexToValueIdToNumberMap = floatFlexValInfo.getFloatFlexToValueIdToNumberMap().get(floatFlex);
            // 浮动属性对应的维度存在且管理范围中不包含无
            if (MapUtils.isNotEmpty(floatFlexToValueIdToNumberMap) && !includeNoneFlexSet.contains(floatFlex)) {
                // Known value ids are used only when the scope excludes none and the count is
                // between 1 and 1998. For example, 500 ids go into the query as values, while 2500
                // ids or an include-none scope give an empty set.
                Set<Object> floatVals = floatFlexToValueIdToNumberMap.keySet();
                // 只有具体的有限量的维度值，才重新设置，否则采用不变动的方式。
                if (CollectionUtils.isNotEmpty(floatVals) && isLimitFloatValueSize(floatVals.size())) {
                    balanceFlexToValsMap.put(floatFlex, floatVals);
                } else {
                    // 当维度值为0 或者动态匹配时，使其下面的维度值集合为0值
                    balanceFlexToValsMap.put(floatFlex, new HashSet<>(0));
                }
            } else {
                // 当维度值为0 或者动态匹配时，使其下面的维度值集合为0值
                balanceFlexToValsMap.put(floatFlex, new HashSet<>(0));
            }
        }
        return balanceFlexToValsMap;
    }

    /**
     * 判断浮动属性对应的维度值数量是否小于1999
     *
     * @param size
     * @return
     */
    private boolean isLimitFloatValueSize(int size) {
        // The bound is exclusive: 1998 values pass and 1999 do not.
        return size < 1999;
    }

    /**
     * 构建现金流量项目及辅助核算维度的过滤条件
     *
     * @param acctFloatCashflowInfo
     * @return
     */
    private List<QFilter> buildCashFlowQFilters(AcctCFFloatCashflowInfo acctFloatCashflowInfo) {
        List<QFilter> cfQFilters = new ArrayList<>(8);
        // Cash flow items are restricted to the leaf item ids gathered from all formulas in the
        // group.
        cfQFilters.add(new QFilter("cfitem", "in", acctFloatCashflowInfo.getCashFlowLeafCFItemIds()));
        // 辅助核算动态维度单独处理
        Map<String, Set<Long>> comAssistToValsMap = acctFloatCashflowInfo.getComassistFlexToValsMap();
        comAssistToValsMap.entrySet().stream().forEach(x -> {
            // A com-assist dimension with an empty value set, as produced for take-all-values
            // numbers, adds no filter.
            if (CollectionUtils.isNotEmpty(x.getValue())) {
                cfQFilters.add(new QFilter(x.getKey(), "in", x.getValue()));
            }
        });
        return cfQFilters;
    }

    /**
     * 根据公式信息构建查询现金流量所需的公式信息对象
     *
     * @param acctCFFloatContext
     * @param formula
     * @param cfItemContext
     * @return
     */
    private AcctCFFloatFormulaInfo getCashFlowInfoByFormula(AcctCFFloatContext acctCFFloatContext, AcctCFFloatFormulaParam formula,
                                                            CFItemContext cfItemContext) {
        // The org number-to-id map resolves the formula's org into the org id used for the item
        // lookups below.
        OrgAndBookInfo orgAndBookInfo = acctCFFloatContext.getOrgAndBookInfo();
        // 处理公式中的组织信息
        long formulaOrgId = orgAndBookInfo.getOrgNumberToIdMap().get(formula.getOrgNumber());
        // 默认采用本位币，意味着币别过滤时会加上本位币的过滤条件
        boolean isBaseCurrency = true;
        // Base currency is always true here and the currency id always 0, so the non-amount fields
        // built below never include currency.
        long currencyId = 0;
        // 获取取数字段信息
        String fetchType = formula.getFetchType();
        // 非金额字段信息
        Set<String> nonAmountFields = getNonAmountFields(formula, isBaseCurrency);
        // 金额字段信息
        Set<String> amountFields = getAmountFields(fetchType);
        // 构建基础资料维度,剔除浮动属性的值
        Set<String> valFlexSet = new HashSet<>(8);
        // Holds only non-floating dimensions, and fills valFlexSet with the flexes that received
        // values.
        Map<String, Set<Object>> assistFlexToValsMap = getFormulaFlexToValsMap(formula, acctCFFloatContext, valFlexSet);
        // 构建浮动属性的信息
        Map<String, String> assistNumberToFlexMap = acctCFFloatContext.getFlexValInfo().getAssistNumberToFlexMap();
        List<String> floatAssistNumbers = formula.getFloatAssistNumberList();
        // Floating assist numbers are turned into flex fields through the context map, and a
        // number missing from that map becomes a null entry.
        List<String> floatFlexList = floatAssistNumbers.stream().map(x -> assistNumberToFlexMap.get(x)).collect(Collectors.toList());
        // K-V映射信息，flexNumber-assistValueNumber
        Map<String, String> flexToValNumberStrMap = flexToAssistValNumberStrMap(formula.getAssistNumberToValueNumberStrMap(), assistNumberToFlexMap);
        // K-V映射信息，comassistNumber-comassistValueNumber
        Map<String, String> comassistToValNumberStrMap = formula.getComAssistNumberToValueNumberStrMap();
        // 构建辅助核算维度的数组值集合
        Map<String, Set<Long>> comAssistToValsMap = getComAssistToValsMap(formula, acctCFFloatContext);
        // 获取对应的现金流量项目集合
        Set<Long> formulaCFItems = getSingleFormulaCFItemIds(formulaOrgId, cfItemContext, formula);
        // 根据组合的维度对现金流量项目进行过滤
        Set<String> allFlexs = new HashSet<>(assistFlexToValsMap.keySet());
        allFlexs.addAll(floatFlexList);
        // The formula's items are narrowed to the leaves that carry every flex it uses, floating
        // or not. With no flexes at all, the formula's items are kept as they are.
        Set<Long> cashFlowLeafCFItems = dealLeafAcctNumbers(allFlexs, cfItemContext.getCFItemIdToFlexsMap(), formulaCFItems, cfItemContext.getOrgToCFItemIDToAllLeafIdsMap().get(formulaOrgId));
        // The default direction i is used when the formula resolves to no cash flow item.
        String cfItemDc = "i";
        // 取第一个现金流量项目的方向
        if (CollectionUtils.isNotEmpty(formulaCFItems)) {
            // Takes the direction of the first item in set iteration order, which for a HashSet is
            // not ordered by number when several items are present.
            cfItemDc = cfItemContext.getCFItemIdToDcMap().get(formulaCFItems.iterator().next());
        }
        // 存在的值维度
        Set<String> hashVallFlexSet = getHashValFlexs(assistFlexToValsMap);
        // 包含的浮动属性维度
        hashVallFlexSet.addAll(floatFlexList);
        // 浮动属性信息
        FloatFlexValInfo floatFlexValInfo = acctCFFloatContext.getFlexValInfo().getFloatFlexValInfo();
        // 获取管理范围包含无的维度
        Set<String> noFloatIncludeNoneAssistSet = formula.getNoFloatIncludeNoneAssistSet();
        // The include-none set combines the non-floating assists whose scope includes none,
        // translated to flex names, with the floating flexes listed in the float info's
        // include-none set.
        Set<String> includeNoneFlexSet = noFloatIncludeNoneAssistSet.stream().map(x -> assistNumberToFlexMap.get(x)).collect(Collectors.toSet());
        // 获取那些维度对应的浮动属性管理范围包含无
        Set<String> floatIncludeNoneFlexSet = new HashSet<>(floatFlexList);
        // Intersection: floating flexes {f1, f2} against a context set of {f2, f3} gives {f2}.
        floatIncludeNoneFlexSet.retainAll(floatFlexValInfo.getFloatIncludeNoneFlexSet());
        includeNoneFlexSet.addAll(floatIncludeNoneFlexSet);
        // 公式相关信息对象
        AcctCFFloatFormulaInfo acctFloatFormulaInfo = new AcctCFFloatFormulaInfo(formulaOrgId, currencyId, cfItemDc,
                amountFields, nonAmountFields, hashVallFlexSet, includeNoneFlexSet, assistFlexToValsMap, comAssistToValsMap, floatFlexList,
                floatFlexValInfo,
                flexToValNumberStrMap, comassistToValNumberStrMap, cashFlowLeafCFItems);
        // Currency id 0 is passed along with the direction, the fields, the value maps and the
        // narrowed leaf item ids.
        return acctFloatFormulaInfo;
    }

    /**
     * 公式未指定维度时,返回原来的现金流量项目集合;
     * 否则返回其下级中包含公式所有维度的末级现金流量项目集合
     *
     * @param formulaAllFlexs
     * @param cfItemIdToFlexsMap
     * @param formulaCFItemIds
     * @param cfItemIDToAllLeafIdsMap
     * @return
     */
    private Set<Long> dealLeafAcctNumbers(Set<String> formulaAllFlexs, Map<Long, Set<String>> cfItemIdToFlexsMap,
                                          Set<Long> formulaCFItemIds, Map<Long, Set<Long>> cfItemIDToAllLeafIdsMap) {
        // No dimensions means the formula's own items are returned unchanged, with no expansion to
        // leaves.
        if (formulaAllFlexs.isEmpty()) {
            return formulaCFItemIds;
        }
        // For example, item 100 with leaves 101 (flexes {a, b}) and 102 (flexes {a}), filtered by
        // formula flexes {a, b}, gives {101}. An item with no leaf entry contributes nothing.
        Set<Long> allLeafAccountId = new HashSet<>(8);
        formulaCFItemIds.stream().forEach(x -> {
            Set<Long> leafCFItemIds = cfItemIDToAllLeafIdsMap.get(x);
            if (CollectionUtils.isNotEmpty(leafCFItemIds)) {
                leafCFItemIds.stream().forEach(leafAccountId -> {
                    Set<String> leafAccountFlexs = cfItemIdToFlexsMap.get(leafAccountId);
                    // A leaf qualifies only when its flexes contain every formula flex; extra
                    // flexes on the leaf are allowed.
                    if (leafAccountFlexs.containsAll(formulaAllFlexs)) {
                        allLeafAccountId.add(leafAccountId);
                    }
                });
            }
        });
        return allLeafAccountId;
    }

    /**
     * 获取指定了具体值的维度
     *
     * @param assistFlexToValsMap
     * @return
     */
    private Set<String> getHashValFlexs(Map<String, Set<Object>> assistFlexToValsMap) {
        // Collects the flexes whose value set is non-empty, meaning discrete or range values
        // including the 0 placeholder, and leaves out take-all-values flexes that map to an empty
        // set.
        Set<String> hashVallFlexSet = new HashSet<>(4);
        assistFlexToValsMap.entrySet().stream().forEach(x -> {
            if (CollectionUtils.isNotEmpty(x.getValue())) {
                hashVallFlexSet.add(x.getKey());
            }
        });
        return hashVallFlexSet;
    }

    /**
     * 将辅助核算编号的KV映射信息转换为基础资料维度的KV信息
     *
     * @param assistNumberToValNumberStrMap
     * @param assistNumberToFlexMap
     * @return
     */
    private Map<String, String> flexToAssistValNumberStrMap(Map<String, String> assistNumberToValNumberStrMap,
                                                            Map<String, String> assistNumberToFlexMap) {
        Map<String, String> flexToValNumberStrMap = new HashMap<>(8);
        assistNumberToValNumberStrMap.entrySet().stream().forEach(x -> {
            // Keys move from assist number to flex name. Two assist numbers on the same flex keep
            // the last value, and an unknown assist number becomes a null key.
            flexToValNumberStrMap.put(assistNumberToFlexMap.get(x.getKey()), x.getValue());
        });
        return flexToValNumberStrMap;
    }

    /**
     * 金额字段信息取决于取数类型
     *
     * @param fetchType
     * @return
     */
    private Set<String> getAmountFields(String fetchType) {
        // Yields at most one amount field. A fetch type not found in the fetch-type map gives an
        // empty set, so that formula adds no amount column to the query.
        Set<String> amountFields = new HashSet<>();
        Map<String, String> fetchTypeFieldMap = AcctCFFetchTypeParam.getFetchTypeFieldMap();
        String field = fetchTypeFieldMap.get(fetchType);
        if (field != null) {
            amountFields.add(field);
        }
        return amountFields;
    }

    /**
     * 获取公式对应的现金流量项目集合
     *
     * @param formulaOrgId
     * @param cfItemContext
     * @param formula
     * @return
     */
    private Set<Long> getSingleFormulaCFItemIds(long formulaOrgId, CFItemContext cfItemContext, AcctCFFloatFormulaParam formula) {
        // Either map is null when the org has no entry, and getFormulaCFItems handles a null or
        // empty map by skipping that pass.
        Map<String, Long> numberToIdMap = cfItemContext.getOrgToCFItemNumberToIDMap().get(formulaOrgId);
        Map<String, Set<Long>> rangeNumberToIdMap = cfItemContext.getOrgToRangeCFItemNumberToIdsMap().get(formulaOrgId);
        Set<String> formulaNumberSet = new HashSet<>(8);
        formulaNumberSet.addAll(formula.getAccountNumberSet());
        // Plain numbers and continue numbers are resolved together as one set.
        formulaNumberSet.addAll(formula.getAccountContinueNumberSet());
        // 获取现金流量项目集合
        Set<Long> formulaCFItemIds = getFormulaCFItems(numberToIdMap, rangeNumberToIdMap, formulaNumberSet);
        return formulaCFItemIds;
    }

    /**
     * A number that is a key of the range map is resolved only as a range, and every other number
     * is resolved as a discrete number. Discrete lookup is skipped entirely when numberToIdMap is
     * empty, even if range numbers resolve.
     */
    private Set<Long> getFormulaCFItems(Map<String, Long> numberToIdMap, Map<String, Set<Long>> rangeNumberToIdMap, Set<String> numberSet) {
        Set<Long> formulaCFItemIds = new HashSet<>(8);
        // 针对离散编号
        if (MapUtils.isNotEmpty(numberToIdMap) && !numberSet.isEmpty()) {
            // An unknown discrete number adds id 0 instead of being dropped, so the formula stays
            // restricted to an id that no item carries.
            numberSet.stream()
                    .filter(x -> rangeNumberToIdMap == null || rangeNumberToIdMap.get(x) == null)
                    .forEach(x -> formulaCFItemIds.add(numberToIdMap.get(x) != null ? numberToIdMap.get(x) : 0L));
        }
        if (MapUtils.isNotEmpty(rangeNumberToIdMap) && !numberSet.isEmpty()) {
            // 针对范围编号
            numberSet.stream().forEach(x -> {
                if (rangeNumberToIdMap.get(x) != null) {
                    // Adds every id listed for the range number.
                    formulaCFItemIds.addAll(rangeNumberToIdMap.get(x));
                }
            });
        }
        return formulaCFItemIds;
    }

    /**
     * 获取当前公式对应的各个分析维度
     *
     * @param formula
     * @param ctx
     * @param valFlexSet
     * @return
     */
    private Map<String, Set<Object>> getFormulaFlexToValsMap(AcctCFFloatFormulaParam formula, AcctCFFloatContext ctx,
                                                             Set<String> valFlexSet) {
        // 从公式对象中获取辅助核算离散编号-离散值
        Map<String, Set<String>> assistToValueNumberMap = formula.getNonFloatAssistToValueNumberMap();
        // 从公式对象中获取辅助核算范围编号-范围值
        Map<String, Set<String>> assistToRangeValueMap = formula.getNonFloatAssistToRangeValueNumberMap();
        // 从公式对象中获取取全部值的辅助核算编号
        Set<String> allValueAssistNumberSet = formula.getAllValueAssistNumberSet();
        // Runs three passes in order: discrete values, range values, then take-all assists. A
        // later pass overwrites an earlier entry for the same flex, so a take-all assist ends with
        // an empty set.
        FlexValInfo flexValInfo = ctx.getFlexValInfo();
        // 基础资料编码-基础资料编号的映射信息
        Map<String, String> assistNumberToFlexMap = flexValInfo.getAssistNumberToFlexMap();
        // 基础资料维度-基础资料离散值编号-基础资料离散值Id
        Map<String, Map<String, Set<Object>>> flexToAssistValueNumberToIdMap = flexValInfo.getFlexToAssistValueNumberToIdMap();
        // 基础资料维度-基础资料范围值编号-基础资料离散值Id
        Map<String, Map<String, Set<Object>>> flexToAssistRangeValToIdMap = flexValInfo.getFlexToAssistRangeValToIdMap();
        // 基础资料维度值Map: 其中辅助核算浮动属性需要另外处理,这里先排除到
        Map<String, Set<Object>> flexToValsMap = new HashMap<>(8);
        // 处理离散编号
        for (Map.Entry<String, Set<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
            String assistNumber = assistToValueNumberEntry.getKey();
            Set<String> assistValueNumberList = assistToValueNumberEntry.getValue();
            // An assist number with no flex mapping is skipped in every pass.
            String flexField = assistNumberToFlexMap.get(assistNumber);
            // flexField如果为null,则表示无维度,不进行处理
            if (StringUtils.isNotBlank(flexField)) {
                // 对于离散
                Set<Object> assistValueIdSet = new HashSet<>(assistValueNumberList.size());
                // 离散编号与Id
                Map<String, Set<Object>> assistValueNumberToIdMap = flexToAssistValueNumberToIdMap.get(flexField);
                if (MapUtils.isNotEmpty(assistNumberToFlexMap)) {
                    for (String assistValueNumber : assistValueNumberList) {
                        // Discrete value numbers are looked up in the flex's own number-to-id map.
                        Set<Object> assistValueId = assistValueNumberToIdMap.get(assistValueNumber);
                        if (CollectionUtils.isNotEmpty(assistValueId)) {
                            assistValueIdSet.addAll(assistValueId);
                        } else {
                            // An unresolved value adds the placeholder 0, which keeps the flex
                            // restricted instead of turning it into a take-all dimension with an
                            // empty set.
                            assistValueIdSet.add(0);
                        }
                    }
                }
                if (CollectionUtils.isNotEmpty(assistValueIdSet)) {
                    valFlexSet.add(flexField);
                }
                // The flex is stored even when its set is empty, and getHashValFlexs then treats
                // that empty set as take-all.
                flexToValsMap.put(flexField, assistValueIdSet);
            }

        }
        // 处理范围编号
        for (Map.Entry<String, Set<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
            String assistNumber = assistToRangeValueEntry.getKey();
            Set<String> rangeValueList = assistToRangeValueEntry.getValue();
            String flexField = assistNumberToFlexMap.get(assistNumber);
            // flexField如果为null,则表示无维度,不进行处理
            if (StringUtils.isNotBlank(flexField)) {
                Set<Object> allRangeValueIdSet = new HashSet<>(rangeValueList.size());
                Map<String, Set<Object>> assistRangeValToIdMap = flexToAssistRangeValToIdMap.get(flexField);
                for (String rangeValue : rangeValueList) {
                    // Range values are resolved through the flex's range map, and an unresolved
                    // range also adds 0.
                    Set<Object> rangeValueIdSet = assistRangeValToIdMap.get(rangeValue);
                    if (CollectionUtils.isNotEmpty(rangeValueIdSet)) {
                        allRangeValueIdSet.addAll(rangeValueIdSet);
                    } else {
                        allRangeValueIdSet.add(0);
                    }
                }
                if (CollectionUtils.isNotEmpty(allRangeValueIdSet)) {
                    valFlexSet.add(flexField);
                }
                // Replaces any discrete entry already stored for the same flex.
                flexToValsMap.put(flexField, allRangeValueIdSet);
            }
        }
        // 处理取全部值的辅助核算编号
        for (String assistNumber : allValueAssistNumberSet) {
            String flexField = assistNumberToFlexMap.get(assistNumber);
            // flexField如果为null,则表示无维度,不进行处理
            if (StringUtils.isNotBlank(flexField)) {
                // The empty set marks the flex as taking all values, and it replaces anything the
                // earlier passes stored.
                flexToValsMap.put(flexField, new HashSet<>(0));
            }
        }
        return flexToValsMap;
    }

    /**
     * 获取辅助核算维度/属性/自定义相关维度对应的集合
     *
     * @param formula
     * @param ctx
     * @return
     */
    private Map<String, Set<Long>> getComAssistToValsMap(AcctCFFloatFormulaParam formula, AcctCFFloatContext ctx) {
        // For each com-assist key, the value source is looked up by formula key and com-assist
        // key. Each value number is then resolved by org number and source in the range table when
        // AcctUtil classes it as a range number, and in the dispersed table otherwise.
        Map<String, Set<Long>> comAssistToValsMap = new HashMap<>(8);
        String formulaKey = formula.getFormulaKey();
        String orgNumber = formula.getOrgNumber();
        ComAssistValueInfo comAssistValueInfo = ctx.getComAssistValInfo();
        // 第一个参数:组织编码,第二个参数为值来源,第三个值为离散值编号及对应离散值ID的映射信息
        Table<String, String, Map<String, Set<Long>>> comAssistDispersedValIdTable = comAssistValueInfo
                .getComAssistDispersedValIdTable();
        // 第一个参数:组织编码,第二个参数为值来源,第三个值为范围值编号及对应范围值ID的映射信息
        Table<String, String, Map<String, Set<Long>>> comAssistRangeValIdTable = comAssistValueInfo
                .getComAssistRangeValIdTable();
        // 获取公式+辅助核算维度对应的值来源
        Table<String, String, String> comAssistToValSourceTable = comAssistValueInfo.getComAssistToValSourceTable();
        for (Map.Entry<String, Set<String>> comAssistToValNumEntry : formula.getComAssistToValNumberMap().entrySet()) {
            Set<Long> comAssistValIdSet = new HashSet<>(8);
            String comAssistKey = comAssistToValNumEntry.getKey();
            // 先判断值来源是否存在，存在时才处理
            if (StringUtils.isNotBlank(comAssistKey)) {
                String valueSource = comAssistToValSourceTable.get(formulaKey, comAssistKey);
                // With a blank key, no value source or an empty number set, the dimension gets no
                // entry in the result.
                if (StringUtils.isNotBlank(valueSource)) {
                    Set<String> comAssistValueNumSet = comAssistToValNumEntry.getValue();
                    if (CollectionUtils.isNotEmpty(comAssistValueNumSet)) {
                        for (String comAssistNum : comAssistValueNumSet) {
                            if (AcctUtil.isRangeValueNumber(comAssistNum)) {
                                Map<String, Set<Long>> comAssistNumToIdMap = comAssistRangeValIdTable.get(orgNumber,
                                        valueSource);
                                if (comAssistNumToIdMap != null) {
                                    // Numbers that are not found add nothing here.
                                    Set<Long> valueIdSet = comAssistNumToIdMap.get(comAssistNum);
                                    if (CollectionUtils.isNotEmpty(valueIdSet)) {
                                        comAssistValIdSet.addAll(valueIdSet);
                                    }
                                }
                            } else {
                                Map<String, Set<Long>> comAssistNumToIdMap = comAssistDispersedValIdTable
                                        .get(orgNumber, valueSource);
                                if (comAssistNumToIdMap != null) {
                                    Set<Long> valueIdSet = comAssistNumToIdMap.get(comAssistNum);
                                    if (CollectionUtils.isNotEmpty(valueIdSet)) {
                                        comAssistValIdSet.addAll(valueIdSet);
                                    }
                                }
                            }
                        }
                        // 更新comAssistToValsMap
                        comAssistToValsMap.put(comAssistKey, comAssistValIdSet);
                    }
                }
            }

        }
        // 取全部值的辅助核算编号对应空值集合
        formula.getAllValueComAssistNumberSet().stream().forEach(x -> comAssistToValsMap.put(x, new HashSet<>(0)));
        // Take-all com-assist numbers are put last as empty sets, replacing any ids gathered above
        // for the same key.
        return comAssistToValsMap;
    }

    /**
     * 获取金额字段以外的字段
     *
     * @param formula
     * @param isBaseCurrency 非本位币时查询字段加上币别
     * @return
     */
    private Set<String> getNonAmountFields(AcctCFFloatFormulaParam formula, boolean isBaseCurrency) {
        // Org and cfitem are always selected, and currency only when isBaseCurrency is false.
        Set<String> balFields = new HashSet<>();
        balFields.add("org");
        balFields.add("cfitem");
        if (!isBaseCurrency) {
            balFields.add("currency");
        }
        // 组合编号为空，需要加上组合的分组
        if (formula.getAssistNumberSet().isEmpty()) {
            // With no assist numbers, the assgrp field is selected under the alias hg.
            balFields.add("assgrp hg");
        }
        Set<String> comAssistFieldSet = formula.getComAssistNumberSet();
        if (CollectionUtils.isNotEmpty(comAssistFieldSet)) {
            // Com-assist numbers are added to the select as field names exactly as given.
            balFields.addAll(comAssistFieldSet);
        }
        return balFields;
    }

}
