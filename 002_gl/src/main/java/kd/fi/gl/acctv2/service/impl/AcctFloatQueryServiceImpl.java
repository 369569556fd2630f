/*
 * Answers a balance-formula request: the input string becomes one parameter object per formula,
 * formulas with a bad format or a reference to a deleted field get an error message, and the rest
 * are grouped and run against the balance service. Grouping goes by book type, account table and
 * periods, then by organization batch, then by balance key, then by matching strategy; each
 * innermost group makes one balance query whose rows every strategy matches into its formulas. The
 * formula objects carry shared state: results and error messages written on the worker thread are
 * read back by the caller to build a JSON map keyed by formula key.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.acctv2.AcctResultCheckUtil;
import kd.fi.gl.acctv2.AcctServiceFactory;
import kd.fi.gl.acctv2.business.AcctStrategyUtil;
import kd.fi.gl.acctv2.business.acctfloat.batchprocess.BalanceKey;
import kd.fi.gl.acctv2.business.acctfloat.batchprocess.FormulaKey;
import kd.fi.gl.acctv2.business.acctfloat.batchprocess.PeriodKey;
import kd.fi.gl.acctv2.business.acctfloat.context.AccountContext;
import kd.fi.gl.acctv2.business.acctfloat.context.AcctFloatContext;
import kd.fi.gl.acctv2.business.acctfloat.context.KeyContext;
import kd.fi.gl.acctv2.dto.AssistIdCollectionType;
import kd.fi.gl.acctv2.dto.ComAssistValueInfo;
import kd.fi.gl.acctv2.dto.FlexValInfo;
import kd.fi.gl.acctv2.dto.FloatFlexValInfo;
import kd.fi.gl.acctv2.dto.OrgAndBookInfo;
import kd.fi.gl.acctv2.dto.acctfloat.AcctFloatBalanceInfo;
import kd.fi.gl.acctv2.dto.acctfloat.AcctFloatFormulaInfo;
import kd.fi.gl.acctv2.dto.acctfloat.AcctFloatFormulaParam;
import kd.fi.gl.acctv2.dto.acctfloat.AcctFloatParam;
import kd.fi.gl.acctv2.service.IAcctReClassSerivce;
import kd.fi.gl.acctv2.service.IBalanceService;
import kd.fi.gl.acctv2.service.IFormulaCheckService;
import kd.fi.gl.acctv2.service.IFormulaQueryService;
import kd.fi.gl.acctv2.service.IMatchFormulasService;
import kd.fi.gl.business.service.olap.OlapConfigService;
import kd.fi.gl.business.service.olap.OlapSyncContext;
import kd.fi.gl.exception.BOSException;

import org.apache.commons.collections.MapUtils;

/**
 * Keeps no instance state; each call builds its own contexts, so separate requests share only the
 * static logger.
 */
public class AcctFloatQueryServiceImpl implements IFormulaQueryService {

    private static final Log LOG = ExtLogFactory.getLog(AcctFloatQueryServiceImpl.class);

    /**
     * 1.接口服务，查询数据，并封装数据
     *
     * @param param
     * @return
     */
    @Override
    public String getBalance(String param) {
        // The whole pipeline runs inside the supplier that
        // AcctResultCheckUtil.executeAndCheckOlapRes receives, so whatever that utility does with
        // the returned string covers every step below.
        return AcctResultCheckUtil.executeAndCheckOlapRes(() -> _getBalance(param));
    }

    /**
     * Parsing runs on the calling thread and the heavy work runs on a ThreadService task. The
     * caller then builds the result from the unfiltered list, so every parsed formula gets an
     * entry, either with a value or with its failure message.
     */
    public String _getBalance(String param) {
        try {
            // 2.解析参数 并 封装为AcctFloatParam类
            AcctFloatParam acctFloatParam = parseParam(param);

            // 3.解析计算公式 封装为List<AcctFloatFormulaParam> formulas
            List<AcctFloatFormulaParam> acctFloatFormulaParams = Collections
                .synchronizedList(new ArrayList<>(parseFormula(acctFloatParam)));
            // The Olap sync context is taken on the calling thread so the task can install the
            // same context with copyAndSet before any query runs on the worker thread.
            OlapSyncContext olapSyncContext = OlapSyncContext.getOrCreate();

            // The task is submitted with the caller's RequestContext, and the trailing get()
            // blocks until it finishes. An exception thrown there is caught below, logged and
            // rethrown as a BOSException.
            ThreadService.submit(() -> {
                OlapSyncContext.copyAndSet(olapSyncContext);
                // 打印输入参数信息
                printFormulaParamLog(acctFloatParam, acctFloatFormulaParams);

                // 监控性能
                PerformanceWatch watch =
                    new PerformanceWatch(AcctFloatQueryServiceImpl.class, "AcctFloatQueryServiceImpl.getBalance", true);
                // Each start/stop pair times one stage, and watch.show() is logged once all three
                // stages have finished.
                watch.start("AcctFloatQueryServiceImpl.parseParam");

                // 过滤掉公式中错误的公式表达式
                List<AcctFloatFormulaParam> correctFormatFormulas = filterCorrectFormulas(acctFloatFormulaParams);

                watch.stop();

                watch.start("AcctFloatQueryServiceImpl.AcctFloatContext");
                // The context is built only from format-correct formulas, so the lookups it
                // prepares cover just those formulas.
                AcctFloatContext acctFloatContext = new AcctFloatContext(acctFloatParam, correctFormatFormulas);
                // 检验表达式中的存在的一些字段，是否已经被删除
                List<AcctFloatFormulaParam> correctExistFormulas =
                    checkFormulaParamExistAndSetErrorMessage(acctFloatContext, correctFormatFormulas);
                watch.stop();

                watch.start("AcctFloatQueryServiceImpl.executeFormulasQueryBalance");
                // 执行公式查询余额和计算公式
                executeFormulasQueryBalance(acctFloatContext, correctExistFormulas);
                printAcctFloatFormulaParams(correctExistFormulas, "formula end excute: ");
                watch.stop();
                LOG.info(watch.show());

                // The value true only satisfies the task's return type; nothing reads it.
                return true;
            }, TaskType.GL_FORMULA_GET_BALANCE, RequestContext.get()).get();

            // 封装结果
            Map<String, Map<String, Object>> resultMap = getResultMap(acctFloatFormulaParams);

            return JSONUtils.toString(resultMap);
        } catch (Exception e) {
            // The stack trace is logged before wrapping, so the cause is recorded even if an outer
            // layer discards the BOSException detail.
            LOG.error("acctFloat_getResult:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new BOSException(e);
        }
    }

    /**
     * 过滤公式格式错误的公式
     * 
     * @param acctFloatFormulaParams
     * @return
     */
    private List<AcctFloatFormulaParam> filterCorrectFormulas(List<AcctFloatFormulaParam> acctFloatFormulaParams) {
        // The service returns a map from formula key to error text. A key that is missing or maps
        // to blank text means the formula passed. Example: for keys A and B with the map {B:
        // "bad"}, A is kept, while B gets "bad" as its error and is dropped.
        IFormulaCheckService formulaCheckService = AcctServiceFactory.getService(IFormulaCheckService.class);
        Map<String, String> errorMessageMap = formulaCheckService.checkAcctFloatFormulasFormat(acctFloatFormulaParams);

        List<AcctFloatFormulaParam> correctFormulas = acctFloatFormulaParams.stream().filter(x -> {
            String formulaKey = x.getFormulaKey();
            String errorMessage = errorMessageMap.get(formulaKey);
            if (StringUtils.isBlank(errorMessage)) {
                return true;
            }
            setFormulaErrorMessage(errorMessage, x);
            return false;
        }).collect(Collectors.toList());

        return correctFormulas;
    }

    /**
     * 检验表达式中的存在的一些字段，是否已经被删除
     * 
     * @param acctFloatContext
     * @param acctFloatFormulaParams
     * @return
     */
    private List<AcctFloatFormulaParam> checkFormulaParamExistAndSetErrorMessage(AcctFloatContext acctFloatContext,
        List<AcctFloatFormulaParam> acctFloatFormulaParams) {
        IFormulaCheckService formulaCheckService = AcctServiceFactory.getService(IFormulaCheckService.class);
        // Each formula is checked on its own against the shared context. Any non-blank message
        // marks it failed and removes it from the returned list, while the input list is left as
        // it was.
        List<AcctFloatFormulaParam> correctFormulas = acctFloatFormulaParams.stream().filter(x -> {
            String errorMessage = formulaCheckService.checkFormulaParamExist(acctFloatContext, x);
            if (StringUtils.isNotBlank(errorMessage)) {
                setFormulaErrorMessage(errorMessage, x);
                return false;
            }
            return true;
        }).collect(Collectors.toList());
        return correctFormulas;
    }


    /**
     * 2.解析参数并转换为AcctFloatParam
     *
     * @param param
     */
    private AcctFloatParam parseParam(String param) {
        // All parsing of the raw string happens in the AcctFloatParam constructor.
        AcctFloatParam acctFloatParam = new AcctFloatParam(param);
        return acctFloatParam;
    }

    /**
     * 3.解析计算公式
     *
     * @param acctFloatParam
     */
    private List<AcctFloatFormulaParam> parseFormula(AcctFloatParam acctFloatParam) {
        // Each formula map entry becomes one AcctFloatFormulaParam. The entry value is cast to
        // List<String>, so a value of any other type fails here with a ClassCastException.
        Map<String, Object> formulaMap = acctFloatParam.getFormulaMap();
        List<AcctFloatFormulaParam> formulas = new ArrayList<>(formulaMap.size());

        for (Map.Entry<String, Object> formulaEntry : formulaMap.entrySet()) {
            String formulaKey = formulaEntry.getKey();
            List<String> formulaParam = (List<String>)formulaEntry.getValue();
            formulas.add(new AcctFloatFormulaParam(acctFloatParam, formulaKey, formulaParam));
        }
        // The map obtained from acctFloatParam is emptied once the params are built, so a second
        // parseFormula on the same acctFloatParam yields no formulas.
        clearInfo(formulaMap);
        return formulas;
    }

    /**
     * 删除formulaMap数据
     *
     * @param infoMap
     */
    private void clearInfo(Map infoMap) {
        infoMap.clear();
    }

    /**
     * 输出AcctFloat参数值及公式
     *
     * @param acctFloatParam
     * @param acctFloatFormulaParams
     */
    private void printFormulaParamLog(AcctFloatParam acctFloatParam,
        List<AcctFloatFormulaParam> acctFloatFormulaParams) {
        // The parameter object is logged through its own toString, which runs after parseFormula
        // has already cleared its formula map.
        printAcctFloatLog(String.format("comparam: %s", acctFloatParam));
        printAcctFloatFormulaParams(acctFloatFormulaParams, "formula start excute: ");
    }

    private void printAcctFloatLog(String message) {
        LOG.info("ACCT Float Log : " + message);
    }

    /**
     * 输出公式容器里的所有公式
     *
     * @param acctFloatFormulaParams
     * @param message
     */
    private void printAcctFloatFormulaParams(List<AcctFloatFormulaParam> acctFloatFormulaParams, String message) {
        // More than 20 formulas log only their count. Otherwise they are logged in batches, one
        // line per batch. Example: 12 formulas with the default batch size 5 give lines "formula
        // 0", "formula 1" and "formula 2", holding 5, 5 and 2 formulas.
        if (acctFloatFormulaParams.size() > 20) {
            printAcctFloatLog(message + "formula size：" + acctFloatFormulaParams.size());
            return;
        }

        // 不超过 20 个的公式才逐条打印
        StringBuilder logBuilder = new StringBuilder();

        // The batch size comes from a bill parameter and defaults to 5. It must be positive,
        // because Guava's Lists.partition rejects zero or negative sizes.
        int formulaSize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.acct_log_formula_size", 5);
        List<List<AcctFloatFormulaParam>> batchFormulaList = Lists.partition(acctFloatFormulaParams, formulaSize);

        for (int i = 0; i < batchFormulaList.size(); i++) {
            for (AcctFloatFormulaParam formula : batchFormulaList.get(i)) {
                logBuilder.append(formula);
                logBuilder.append("\n");
            }

            printAcctFloatLog(message + "formula " + i + " ：" + logBuilder);
            // The builder is reset after each batch so that every log line holds only its own
            // batch.
            logBuilder.setLength(0);

        }
    }

    /**
     * 4.封装每个公式返回值
     *
     * @param formulas
     * @return
     */
    private Map<String, Map<String, Object>> getResultMap(List<AcctFloatFormulaParam> formulas) {
        // Each formula key maps to an object with "v", "success" and "failmsg". A blank error
        // message means success, with the formula's result map as "v". Otherwise "v" is null and
        // the message is returned. Keys come from the parsed formula map, so no entry overwrites
        // another.
        Map<String, Map<String, Object>> resultMap = new HashMap<>(8);
        for (AcctFloatFormulaParam formula : formulas) {
            Map<String, Object> acctValueMap = new HashMap<>(8);
            if (StringUtils.isBlank(formula.getErrorMsg())) {
                Object formulaMap = formula.getResultMap();
                // 开启结果校验时对结果排序
                if (OlapConfigService.OLAP_RESULT_CHECK.getBoolean()) {
                    formulaMap = AcctResultCheckUtil.getSortedFloatAcctResMap(formulaMap);
                }
                acctValueMap.put("v", formulaMap);
                acctValueMap.put("success", true);
                acctValueMap.put("failmsg", null);
            } else {
                // 如果不为空，说明是异常
                acctValueMap.put("v", null);
                acctValueMap.put("success", false);
                acctValueMap.put("failmsg", formula.getErrorMsg());
            }
            resultMap.put(formula.getFormulaKey(), acctValueMap);
        }
        return resultMap;
    }


    /**
     * 4.执行所有已经解析的公式，查询数据，存放到formula中
     *
     * @param acctFloatContext
     * @param formulas
     */
    public void executeFormulasQueryBalance(AcctFloatContext acctFloatContext, List<AcctFloatFormulaParam> formulas) {

        // One KeyContext is reused for every group. The period key is set here and the balance key
        // in excutePeriodKeyBatchProcess, and queryBalance reads both, so groups must run one
        // after another in this order.
        KeyContext keyContext = new KeyContext();
        // 按账簿、账套、期间分组公式
        Map<PeriodKey, Set<AcctFloatFormulaParam>> balanceKeyFormulasMap =
            this.periodKeyBatchFormulasMap(acctFloatContext, formulas);

        for (Map.Entry<PeriodKey, Set<AcctFloatFormulaParam>> entry : balanceKeyFormulasMap.entrySet()) {

            keyContext.setPeriodKey(entry.getKey());

            // 按组织分批
            Collection<Set<AcctFloatFormulaParam>> batchProcessCollection = AcctStrategyUtil.orgBatchProcess(entry.getValue());

            if (CollectionUtils.isNotEmpty(batchProcessCollection)) {
                for (Set<AcctFloatFormulaParam> batchProcessFormulas : batchProcessCollection) {
                    this.excutePeriodKeyBatchProcess(acctFloatContext, keyContext, batchProcessFormulas);
                }
            }
        }
    }

    /**
     * 获取账簿、账套、期间与公式集合对应关系
     *
     * @param context
     * @param formulas
     * @return
     */
    private Map<PeriodKey, Set<AcctFloatFormulaParam>> periodKeyBatchFormulasMap(AcctFloatContext context,
        List<AcctFloatFormulaParam> formulas) {
        // A book type number or formula key with no mapped id contributes 0, and a formula with no
        // mapped periods gets an empty period array. Such formulas still join a group, keyed by
        // those defaults.
        Map<PeriodKey, Set<AcctFloatFormulaParam>> balanceKeyMap = new HashMap<PeriodKey, Set<AcctFloatFormulaParam>>(64);
        OrgAndBookInfo orgAndBookInfo = context.getOrgAndBookInfo();
        for (AcctFloatFormulaParam formula : formulas) {
            long bookTypeId = orgAndBookInfo.getBookTypeNumberToIdMap().get(formula.getBookTypeNumber()) == null ? 0
                : orgAndBookInfo.getBookTypeNumberToIdMap().get(formula.getBookTypeNumber());
            long accountTableId = context.getKeyToAccountTableIdMap().get(formula.getFormulaKey()) == null ? 0
                : context.getKeyToAccountTableIdMap().get(formula.getFormulaKey());
            List<Long> periodIds = context.getFormulaKeyToPeriodMap().get(formula.getFormulaKey()) == null
                ? new ArrayList<>(0) : context.getFormulaKeyToPeriodMap().get(formula.getFormulaKey());
            // 账簿、账套、期间
            PeriodKey periodKey = new PeriodKey(bookTypeId, accountTableId, periodIds.toArray(new Long[periodIds.size()]));
            // Each set starts with capacity 32. It is created on the first formula for a key and
            // reused for later ones.
            Set<AcctFloatFormulaParam> formulaSet = balanceKeyMap.computeIfAbsent(periodKey, x -> new HashSet<>(32));
            formulaSet.add(formula);
        }
        return balanceKeyMap;
    }

    /**
     * 获取核算项相同的公式集合
     * 
     * @param formulas
     * @return
     */
    private Map<BalanceKey, Set<AcctFloatFormulaParam>> balanceKeyBatchFormulasMap(Set<AcctFloatFormulaParam> formulas) {
        // Formulas are split by whether their fetch type is in the subtract-profit-and-loss list
        // and by their assist number set. The profit-and-loss flag is applied to the whole query,
        // so formulas that differ in it cannot share one.
        Map<BalanceKey, Set<AcctFloatFormulaParam>> balanceKeyToFormulaMap = new HashMap<>(8);
        for (AcctFloatFormulaParam formula : formulas) {
            String fetchType = formula.getFetchType();
            boolean isSubPL = BCMBalanceIndexParam.getSubPlFetchType().contains(fetchType);
            Set<String> assistNumberSet = formula.getAssistNumberSet();
            // 是否扣减损益、核算项
            BalanceKey balanceKey = new BalanceKey(isSubPL, assistNumberSet);
            Set<AcctFloatFormulaParam> formulaSet = balanceKeyToFormulaMap.computeIfAbsent(balanceKey, x -> new HashSet<>(8));
            formulaSet.add(formula);
        }
        return balanceKeyToFormulaMap;
    }

    /**
     * 按核算项分组执行查询
     * 
     * @param acctFloatContext
     * @param keyContext
     * @param formulas
     */
    private void excutePeriodKeyBatchProcess(AcctFloatContext acctFloatContext, KeyContext keyContext,
        Set<AcctFloatFormulaParam> formulas) {
        // The account context is built once per org batch and shared by every balance-key group
        // and matching strategy in that batch.
        AccountContext accountContext =
            new AccountContext(acctFloatContext.getOrgAndBookInfo().getOrgNumberToIdMap(), keyContext.getPeriodKey(), formulas);

        Map<BalanceKey, Set<AcctFloatFormulaParam>> balanceKeyToFormulasMap = this.balanceKeyBatchFormulasMap(formulas);
        for (Map.Entry<BalanceKey, Set<AcctFloatFormulaParam>> balanceKeySetEntry : balanceKeyToFormulasMap.entrySet()) {
            // The balance key must be set before querying, because queryBalance takes the
            // profit-and-loss flag from keyContext.getBalanceKey().
            keyContext.setBalanceKey(balanceKeySetEntry.getKey());
            Set<AcctFloatFormulaParam> balanceKeyFormulaSet = balanceKeySetEntry.getValue();

            // AcctStrategyUtil assigns each formula to the IMatchFormulasService that will build
            // and match its conditions. Each service's formulas are then queried and computed
            // separately.
            Map<IMatchFormulasService, Set<AcctFloatFormulaParam>> matchFromulaStyleMap =
                AcctStrategyUtil.acctFloatMatchBuildFormulaMapStyle(balanceKeyFormulaSet);

            for (Map.Entry<IMatchFormulasService, Set<AcctFloatFormulaParam>> entry : matchFromulaStyleMap.entrySet()) {
                this.executeMatchFormulasService(entry.getKey(), entry.getValue(), acctFloatContext, accountContext,
                    keyContext);
            }
        }
    }

    /**
     * 按匹配方式查询余额并计算公式
     * 
     * @param matchFormulasService
     * @param formulas
     * @param acctFloatContext
     * @param accountContext
     * @param keyContext
     */
    private void executeMatchFormulasService(IMatchFormulasService matchFormulasService,
        Set<AcctFloatFormulaParam> formulas, AcctFloatContext acctFloatContext, AccountContext accountContext,
        KeyContext keyContext) {

        // Formulas are split into base-currency and foreign-currency condition maps because rows
        // are matched with a different currency flag for each. Both maps are filled from one
        // AcctFloatBalanceInfo, so a single query serves them both.
        Map<FormulaKey, Set<AcctFloatFormulaParam>> formulaBaseCurrencyMap = new HashMap<>(8);
        Map<FormulaKey, Set<AcctFloatFormulaParam>> formulaMulCurrencyMap = new HashMap<>(8);
        // 提取公式部分中的查询条件，查询余额，利用余额、公式条件匹配结果
        AcctFloatBalanceInfo acctFloatBalanceInfo = new AcctFloatBalanceInfo();

        // 收集查询余额需要的信息和构造公式条件
        this.collectFormulaInfoAndBuildMap(matchFormulasService, formulas, acctFloatContext, accountContext,
            acctFloatBalanceInfo, formulaBaseCurrencyMap, formulaMulCurrencyMap);

        // Index rebuilding runs after every formula's info is collected and before any row is
        // matched.
        AssistIdCollectionType.rebuildIndex();

        // 查询余额，匹配公式
        this.queryBalanceAndMatchFormulas(matchFormulasService, formulaBaseCurrencyMap, formulaMulCurrencyMap,
            acctFloatBalanceInfo, keyContext);

        // 计算公式结果
        this.calculateFormulaAmountAndClearMap(acctFloatContext, formulas);
    }

    /**
     * 计算公式结果
     * 
     * @param acctFloatContext
     * @param formulas
     */
    private void calculateFormulaAmountAndClearMap(AcctFloatContext acctFloatContext,
        Set<AcctFloatFormulaParam> formulas) {
        // Every formula receives the same flex to value-id to number map from the context for its
        // final computation.
        FloatFlexValInfo floatFlexValInfo = acctFloatContext.getFlexValInfo().getFloatFlexValInfo();
        Map<String, Map<Object, String>> flexToValueIdToNumberMap = floatFlexValInfo.getFloatFlexToValueIdToNumberMap();
        for (AcctFloatFormulaParam formulaInfo : formulas) {
            formulaInfo.calculateFormulaAmountAndClearMap(flexToValueIdToNumberMap);
        }
    }

    /**
     * 收集公式的余额查询信息并构造公式条件
     * 
     * @param matchFormulasService
     * @param formulas
     * @param acctFloatContext
     * @param accountContext
     * @param acctFloatBalanceInfo
     * @param formulaBaseCurrencyMap
     * @param formulaMulCurrencyMap
     */
    private void collectFormulaInfoAndBuildMap(IMatchFormulasService matchFormulasService,
        Set<AcctFloatFormulaParam> formulas, AcctFloatContext acctFloatContext, AccountContext accountContext,
        AcctFloatBalanceInfo acctFloatBalanceInfo, Map<FormulaKey, Set<AcctFloatFormulaParam>> formulaBaseCurrencyMap,
        Map<FormulaKey, Set<AcctFloatFormulaParam>> formulaMulCurrencyMap) {

        // Formulas are processed one at a time. Each one's query info is merged into the shared
        // AcctFloatBalanceInfo, and its conditions go into the map for its currency kind.
        for (AcctFloatFormulaParam formula : formulas) {
            AcctFloatFormulaInfo acctFloatFormulaInfo = this.getBalanceInfoByFormula(acctFloatContext, formula, accountContext);

            // 组织下没有科目信息时返回null
            if (Objects.isNull(acctFloatFormulaInfo)) {
                continue;
            }

            // The info is attached before matching, so the formula can use it when its amount is
            // calculated.
            formula.setFormulaAmountInfo(acctFloatFormulaInfo);

            // 字段信息收集
            acctFloatBalanceInfo.addAcctFloatFormulaInfo(acctFloatFormulaInfo);
            // The same FloatFlexValInfo from the context is added once per formula.
            acctFloatBalanceInfo.addFloatFlexInfo(acctFloatContext.getFlexValInfo().getFloatFlexValInfo());
            // 是否本位币
            boolean isBaseCurrency = acctFloatFormulaInfo.isBaseCurrency();
            // A formula counts as foreign currency only when getBalanceInfoByFormula resolved a
            // currency number to an id.
            if (isBaseCurrency) {
                this.putAll(formulaBaseCurrencyMap,
                    matchFormulasService.buildFormulaMap(acctFloatFormulaInfo, formula));
            } else {
                this.putAll(formulaMulCurrencyMap,
                    matchFormulasService.buildFormulaMap(acctFloatFormulaInfo, formula));
            }
        }
    }

    private void queryBalanceAndMatchFormulas(IMatchFormulasService matchFormulasService,
        Map<FormulaKey, Set<AcctFloatFormulaParam>> formulaBaseCurrencyMap,
        Map<FormulaKey, Set<AcctFloatFormulaParam>> formulaMulCurrencyMap, AcctFloatBalanceInfo acctFloatBalanceInfo,
        KeyContext keyContext) {
        // Emptiness is checked once, so each row is matched only against the maps that hold
        // conditions.
        boolean baseCurrencyMap = !formulaBaseCurrencyMap.isEmpty();
        boolean mulCurrencyMap = !formulaMulCurrencyMap.isEmpty();

        // 输出日志
        printFormulaMap(formulaBaseCurrencyMap);
        printFormulaMap(formulaMulCurrencyMap);

        // 查询余额，遍历得出计算结果
        try (DataSet balSet = queryBalance(acctFloatBalanceInfo, keyContext)) {
            for (Row row : balSet) {
                if (baseCurrencyMap) {
                    matchFormulasService.matchFormulaMap(row, true,
                        acctFloatBalanceInfo.getHashValFlexSet(), acctFloatBalanceInfo.getHashValComAssistSet(),
                        formulaBaseCurrencyMap);
                }
                if (mulCurrencyMap) {
                    matchFormulasService.matchFormulaMap(row, false,
                        acctFloatBalanceInfo.getHashValFlexSet(), acctFloatBalanceInfo.getHashValComAssistSet(),
                        formulaMulCurrencyMap);
                }
            }
        }
    }

    private void printFormulaMap(Map<FormulaKey, Set<AcctFloatFormulaParam>> formulaMap) {
        // Output is built only when DebugTrace is enabled. Example: one key holding formulas a and
        // b logs the key text, then " formulaKeyStr:[a,, b,]; ".
        if (DebugTrace.enable()) {
            StringBuilder messageBuilder = new StringBuilder();
            formulaMap.entrySet().forEach(x -> {
                messageBuilder.append(x.getKey().toString());
                messageBuilder.append(" formulaKeyStr:");
                messageBuilder.append(x.getValue().stream().map(f -> f.getFormulaKey() + ",").collect(Collectors.toList()));
                messageBuilder.append("; ");
            });
            printAcctFloatLog(messageBuilder.toString());
        }
    }

    /**
     * 收集公式列表，用于查询
     * 
     * @param formulaCurrencyMap
     * @param singleFormulaMap
     */
    private void putAll(Map<FormulaKey, Set<AcctFloatFormulaParam>> formulaCurrencyMap,
        Map<FormulaKey, Set<AcctFloatFormulaParam>> singleFormulaMap) {
        // Sets are merged, not replaced, so different formulas whose conditions share a FormulaKey
        // accumulate in one set and are matched together.
        for (Map.Entry<FormulaKey, Set<AcctFloatFormulaParam>> keyToFormulasEntry : singleFormulaMap.entrySet()) {
            FormulaKey key = keyToFormulasEntry.getKey();
            Set<AcctFloatFormulaParam> formulaSet = formulaCurrencyMap.computeIfAbsent(key, x -> new HashSet<>(8));
            formulaSet.addAll(keyToFormulasEntry.getValue());
        }
    }

    /**
     * 查询期间余额
     * 
     * @param acctFloatBalanceInfo
     * @param keyContext
     * @return
     */
    private DataSet queryBalance(AcctFloatBalanceInfo acctFloatBalanceInfo, KeyContext keyContext) {
        // 字段选择
        Set<String> nonAmountFields = acctFloatBalanceInfo.getNonAmountFields();
        // The select list is the union of filter fields and the amount fields for the fetch types.
        // Because it comes from a HashSet, its column order is not fixed.
        Set<String> amountFields = acctFloatBalanceInfo.getAmountFieldsByFetchType();
        Set<String> selSet = new HashSet<>(8);
        selSet.addAll(nonAmountFields);
        selSet.addAll(amountFields);
        // Currency is selected for foreign-currency queries, so rows can be matched against the
        // currency in each formula condition.
        if (!acctFloatBalanceInfo.isBaseCurrency()) {
            selSet.add("currency");
        }
        String sel = String.join(",", selSet);

        // 组织过滤条件
        Set<Long> orgIds = acctFloatBalanceInfo.getOrgIds();

        PeriodKey periodKey = keyContext.getPeriodKey();
        BalanceKey balanceKey = keyContext.getBalanceKey();

        // 其他过滤条件
        BalanceQueryParam queryParam = this.getQueryParam(acctFloatBalanceInfo);
        // The profit-and-loss flag is shared by every formula in this call, since all of them have
        // the same balance key.
        queryParam.setSubstractPL(balanceKey.isSubPL());

        // 根据公式行中的核算项信息，设置flex值参数
        this.setFlexValueByParam(queryParam, acctFloatBalanceInfo);

        // 期间范围
        long startPeriodId = periodKey.getStartPeriodId();
        // The period range is taken from the PeriodKey, so every formula in the group is queried
        // over the same start and end periods.
        long endPeriodId = periodKey.getEndPeriodId();

        IBalanceService balanceService = AcctServiceFactory.getService(IBalanceService.class);
        DataSet balSet = balanceService.queryBalance(sel, orgIds.toArray(new Long[orgIds.size()]),
            periodKey.getBookTypeId(), periodKey.getAccountTableId(), startPeriodId, endPeriodId,
            queryParam);
        return balSet;
    }

    /**
     * 根据公式行中的核算项信息，设置flex取值
     *
     * @param queryParam
     * @param acctFloatBalanceInfo
     */
    private void setFlexValueByParam(BalanceQueryParam queryParam, AcctFloatBalanceInfo acctFloatBalanceInfo) {
        // Non-float flexes keep their resolved id sets, except flexes marked include-none, which
        // get an empty set.
        Map<String, Set<Object>> noFloatFlexToValsMap = acctFloatBalanceInfo.getNoFloatFlexToValsMap();
        Set<String> includeNoneFlexSet = acctFloatBalanceInfo.getInclueNoneFlexSet();
        Map<String, Set<Object>> balanceFlexToValsMap = noFloatFlexToValsMap.entrySet().stream()
            .collect(Collectors.toMap(x -> x.getKey(), x -> {
                if (includeNoneFlexSet.contains(x.getKey())) {
                    return new HashSet<Object>(0);
                }
                return x.getValue();
            }));
        // 取数类核算项：取值个数在限制内时按取值过滤，否则不限定取值
        Set<String> floatFlexs = acctFloatBalanceInfo.getFloatFlexs();
        FloatFlexValInfo floatFlexValInfo = acctFloatBalanceInfo.getFloatFlexValInfo();
        // A float flex is filtered by its known value ids only when its map is non-empty, it is
        // not include-none, and it has fewer than 1999 values. Example: 500 ids filter by those
        // 500, while 2500 ids, or a flex with no map, get an empty set.
        for (String floatFlex : floatFlexs) {
            Map<Object, String> floatFlexToValueIdToNumberMap = floatFlexValInfo.getFloatFlexToValueIdToNumberMap().get(floatFlex);
            if (MapUtils.isNotEmpty(floatFlexToValueIdToNumberMap) && !includeNoneFlexSet.contains(floatFlex)) {
                Set<Object> floatVals = floatFlexToValueIdToNumberMap.keySet();
                if (CollectionUtils.isNotEmpty(floatVals) && isLimitFloatValueSize(floatVals.size())) {
                    balanceFlexToValsMap.put(floatFlex, floatVals);
                    continue;
                }
            }
            balanceFlexToValsMap.put(floatFlex, new HashSet<>(0));
        }
        // This replaces the flex value map on the query param in a single call, after every flex
        // has been decided.
        queryParam.setAssistflexToValsMap(balanceFlexToValsMap);
    }

    /**
     * 取数类核算项取值个数是否在限制内
     * 
     * @param size
     * @return
     */
    private boolean isLimitFloatValueSize(int size) {
        // A size of 1998 passes and 1999 fails.
        return size < 1999;
    }

    /**
     * 设置余额查询公共过滤信息，科目+币别+自定义维度
     * 
     * @param acctFloatBalanceInfo
     * @return
     */
    private BalanceQueryParam getQueryParam(AcctFloatBalanceInfo acctFloatBalanceInfo) {
        // The currency filter is skipped when the set is empty or holds only 0. That 0 is the
        // currencyId that getBalanceInfoByFormula gives base-currency formulas. Example: {0} adds
        // no filter, while {0, 7} is passed as it stands.
        BalanceQueryParam queryParam = new BalanceQueryParam();

        // 币别控制过滤
        Set<Long> currencyIds = acctFloatBalanceInfo.getCurrencyIds();
        if (!CollectionUtils.isEmpty(currencyIds)
            && !(currencyIds.size() == 1 && currencyIds.iterator().next() == 0L)) {
            queryParam.setCurrencyIds(currencyIds);
        }

        // 末级科目
        queryParam.setAccountIds(acctFloatBalanceInfo.getBalanceLeafAccoutIds());
        queryParam.setSpecialAccount(false);

        // 自定义维度取值过滤
        Map<String, Set<Long>> comAssistToValsMap = acctFloatBalanceInfo.getComassistFlexToValsMap();
        queryParam.setComassitToValsMap(comAssistToValsMap);
        return queryParam;
    }


    /**
     * 自定义维度取值过滤条件
     * 
     * @param formula
     * @param ctx
     * @return
     */
    private List<QFilter> getComAssistFilters(AcctFloatFormulaParam formula, AcctFloatContext ctx) {
        // Each common assist key is handled only when it has a value source for this formula and a
        // non-empty set of value numbers. Range-style numbers are resolved through the range table
        // and others through the dispersed table, both keyed by (org number, value source).
        // Numbers with no ids add nothing, and each handled key yields an "in" filter over its id
        // set, which may be empty.
        List<QFilter> comAssistFilterList = new ArrayList<>(8);
        String formulaKey = formula.getFormulaKey();
        String orgNumber = formula.getOrgNumber();

        ComAssistValueInfo comAssistValueInfo = ctx.getComAssistValInfo();
        Table<String, String, Map<String, Set<Long>>> comAssistDispersedValIdTable =
            comAssistValueInfo.getComAssistDispersedValIdTable();
        Table<String, String, Map<String, Set<Long>>> comAssistRangeValIdTable =
            comAssistValueInfo.getComAssistRangeValIdTable();

        Table<String, String, String> comAssistToValSourceTable = comAssistValueInfo.getComAssistToValSourceTable();

        for (Map.Entry<String, Set<String>> comAssistToValNumEntry : formula.getComAssistToValNumberMap().entrySet()) {

            Set<Long> comAssistValIdSet = new HashSet<>(8);
            String comAssistKey = comAssistToValNumEntry.getKey();
            if (StringUtils.isNotBlank(comAssistKey)) {
                String valueSource = comAssistToValSourceTable.get(formulaKey, comAssistKey);
                if (StringUtils.isNotBlank(valueSource)) {
                    Set<String> comAssistValueNumSet = comAssistToValNumEntry.getValue();
                    if (CollectionUtils.isNotEmpty(comAssistValueNumSet)) {

                        for (String comAssistNum : comAssistValueNumSet) {
                            if (AcctUtil.isRangeValueNumber(comAssistNum)) {
                                Map<String, Set<Long>> comAssistNumToIdMap =
                                    comAssistRangeValIdTable.get(orgNumber, valueSource);
                                if (comAssistNumToIdMap != null) {
                                    Set<Long> valueIdSet = comAssistNumToIdMap.get(comAssistNum);
                                    if (CollectionUtils.isNotEmpty(valueIdSet))
                                        comAssistValIdSet.addAll(valueIdSet);
                                }
                            } else {
                                Map<String, Set<Long>> comAssistNumToIdMap =
                                    comAssistDispersedValIdTable.get(orgNumber, valueSource);
                                if (comAssistNumToIdMap != null) {
                                    Set<Long> valueIdSet = comAssistNumToIdMap.get(comAssistNum);
                                    if (CollectionUtils.isNotEmpty(valueIdSet))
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

    /**
     * 通过公式获取余额查询信息如：科目、组织、币别等
     *
     * @param acctFloatContext
     * @param formula
     * @param accountContext
     */
    private AcctFloatFormulaInfo getBalanceInfoByFormula(AcctFloatContext acctFloatContext,
        AcctFloatFormulaParam formula, AccountContext accountContext) {
        // Ids are resolved from the formula's org number through the org and book info built for
        // the request.
        OrgAndBookInfo orgAndBookInfo = acctFloatContext.getOrgAndBookInfo();
        long formulaOrgId = orgAndBookInfo.getOrgNumberToIdMap().get(formula.getOrgNumber());

        // 1.币别
        boolean isBaseCurrency = true;
        long currencyId = 0L;

        // 支持根据公式表达式获取外币币别的金额
        String currencyNumber = formula.getCurrency();
        // A currency number that is blank or unknown leaves the formula on base currency with id
        // 0, and no error is recorded.
        if (StringUtils.isNotBlank(currencyNumber)
            && acctFloatContext.getCurrencyNumberToIdMap().get(currencyNumber) != null) {
            currencyId = acctFloatContext.getCurrencyNumberToIdMap().get(currencyNumber);
            isBaseCurrency = false;
        }

        String fetchType = formula.getFetchType();
        // A reclassification fetch type changes the non-amount fields and clears value
        // restrictions for all-value assists.
        boolean isReClass = BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType);

        // 2.查询字段信息
        Set<String> nonAmountFields = this.getNonAmountFields(formula, isBaseCurrency, isReClass);
        Set<String> amountFields = this.getAmountFields(fetchType, isBaseCurrency);
        Set<String> valFlexSet = new HashSet<>(8);
        // 3、核算项取值内容编码集合
        Map<String, Set<Object>> noFloatFlexToValsMap =
            this.getFormulaNoFloatFlexToValsMap(formula, acctFloatContext, isReClass, valFlexSet);

        // The non-float flexes plus the float flexes make up every flex the formula needs.
        // dealLeafAcctNumbers uses the whole set to keep only leaf accounts that carry all of
        // them.
        Set<String> allFlexs = new HashSet(noFloatFlexToValsMap.keySet());

        // 取数类核算项
        Map<String, String> assistNumberToFlexMap = acctFloatContext.getFlexValInfo().getAssistNumberToFlexMap();
        List<String> floatAssistNumbers = formula.getFloatAssistNumberList();
        // Each float assist number is turned into its flex field. A number with no mapping becomes
        // a null entry.
        List<String> floatFlexList = floatAssistNumbers.stream().map(x -> assistNumberToFlexMap.get(x))
            .collect(Collectors.toList());
        allFlexs.addAll(floatFlexList);

        Map<String, String> flexToValNumberStrMap =
            this.flexToAssistValNumberStrMap(formula.getAssistNumberToValueNumberStrMap(), assistNumberToFlexMap);

        Map<String, String> comassistToValNumberStrMap = formula.getComAssistNumberToValueNumberStrMap();

        Map<String, Set<Long>> comAssistToValsMap = this.getComAssistToValsMap(formula, acctFloatContext);

        // 获取该公式的科目ID集合
        Set<Long> formulaAccountIds = this.getSingleFormulaAccountIds(formulaOrgId, accountContext, formula);
        // An empty account set records an error message but does not stop processing. The info is
        // still built, and the formula still goes through matching and calculation.
        if (CollectionUtils.isEmpty(formulaAccountIds)) {
            this.setFormulaErrorMessage(
                ResManager.loadKDString("组织：%s，没有分配科目权限。", "AcctFloatQueryServiceImpl_16", "fi-gl-mservice",
                    new Object[] {formula.getOrgNumber()}),
                formula);
        }
        Map<Long, Set<Long>> formulaAcctToReClassAcctIdsMap = new HashMap<>(8);
        Map<Long, AcctReClassServiceResult.AcctReClassStyle> reClassAccountIdToStyleMap = new HashMap<>(8);

        AcctReClassServiceResult acctReClassServiceResult =
            this.getFormulaAccountReclass(accountContext, formula, formulaAccountIds, formulaOrgId);

        // A null reclass result, returned when the org lacks its leaf maps, leaves both reclass
        // maps empty.
        if (Objects.nonNull(acctReClassServiceResult)) {
            formulaAcctToReClassAcctIdsMap = acctReClassServiceResult.getFormulaAcctToReClassAcctIdsMap();
            reClassAccountIdToStyleMap = acctReClassServiceResult.getReClassAcctIdToAssistStyleMap();
        }

        Map<Long, Set<Long>> accountIDToAllLeafIdsMap = accountContext.getOrgToAccountIDToAllLeafIdsMap().get(formulaOrgId);

        // No leaf map for the org means no accounts to query. The null return tells
        // collectFormulaInfoAndBuildMap to skip the formula.
        if (MapUtils.isEmpty(accountIDToAllLeafIdsMap)) {

            return null;
        }

        // 科目关联核算项下级处理并转换为leafAccountId集合
        Set<Long> balanceLeafAccoutIds = this.dealLeafAcctNumbers(allFlexs, accountContext.getAccountIdToFlexsMap(),
            formulaAccountIds, accountIDToAllLeafIdsMap);

        // 借贷方
        String accountDc = "1";

        // 获取科目借贷方
        if (CollectionUtils.isNotEmpty(formulaAccountIds)) {
            // The debit/credit direction defaults to "1" and otherwise comes from whichever
            // account the HashSet yields first. When the accounts differ in direction, which one
            // wins is not fixed.
            accountDc = accountContext.getAccountIdToDcMap().get(formulaAccountIds.stream().iterator().next());
        }

        // 获取含具体核算项取值的flex集合
        Set<String> hashVallFlexSet = this.getHashValFlexs(noFloatFlexToValsMap);
        hashVallFlexSet.addAll(floatFlexList);
        FloatFlexValInfo floatFlexValInfo = acctFloatContext.getFlexValInfo().getFloatFlexValInfo();

        Set<String> noFloatIncludeNoneAssistSet = formula.getNoFloatIncludeNoneAssistSet();
        // Include-none flexes are the non-float include-none assists mapped to flex fields, plus
        // those float flexes of this formula that the context marks include-none.
        Set<String> includeNoneFlexSet =
            noFloatIncludeNoneAssistSet.stream().map(x -> assistNumberToFlexMap.get(x)).collect(Collectors.toSet());

        Set<String> floatIncludeNoneFlexSet = new HashSet<>(floatFlexList);
        floatIncludeNoneFlexSet.retainAll(floatFlexValInfo.getFloatIncludeNoneFlexSet());

        includeNoneFlexSet.addAll(floatIncludeNoneFlexSet);

        AcctFloatFormulaInfo acctFloatFormulaInfo =
            new AcctFloatFormulaInfo(formulaOrgId, currencyId, accountDc, amountFields, nonAmountFields,
                hashVallFlexSet, includeNoneFlexSet, noFloatFlexToValsMap, comAssistToValsMap,
                floatFlexList, floatFlexValInfo, flexToValNumberStrMap, comassistToValNumberStrMap,
                reClassAccountIdToStyleMap, formulaAcctToReClassAcctIdsMap, balanceLeafAccoutIds);
        return acctFloatFormulaInfo;
    }

    /**
     * 设置公式错误信息
     * 
     * @param errorMessage
     * @param floatFormulaParam
     */
    private void setFormulaErrorMessage(String errorMessage, AcctFloatFormulaParam floatFormulaParam) {
        floatFormulaParam.setErrorMsg(errorMessage);
    }

    /**
     * 找到有具体取值的非取数类核算项
     * 
     * @param assistFlexToValsMap
     */
    public Set<String> getHashValFlexs(Map<String, Set<Object>> assistFlexToValsMap) {
        // Only flexes with a non-empty value set are kept. Example: {f1: {3}, f2: {}} gives {f1}.
        Set<String> hashVallFlexSet = new HashSet<>(4);
        assistFlexToValsMap.entrySet().stream().forEach(x -> {
            if (CollectionUtils.isNotEmpty(x.getValue())) {
                hashVallFlexSet.add(x.getKey());
            }
        });

        return hashVallFlexSet;
    }

    /**
     * 通过核算项编码转换为flex字段，余额查询需要的DB字段是flex_的
     * 
     * @param assistNumberToValNumberStrMap
     * @param assistNumberToFlexMap
     * @return
     */
    private Map<String, String> flexToAssistValNumberStrMap(Map<String, String> assistNumberToValNumberStrMap,
        Map<String, String> assistNumberToFlexMap) {
        // Keys are switched from assist numbers to flex fields. An unmapped number gives a null
        // key, and when two numbers map to the same flex, the later entry overwrites the earlier
        // one.
        Map<String, String> flexToValNumberStrMap = new HashMap<>(8);
        assistNumberToValNumberStrMap.entrySet().stream()
            .forEach(x -> flexToValNumberStrMap.put(assistNumberToFlexMap.get(x.getKey()), x.getValue()));
        return flexToValNumberStrMap;
    }

    /**
     * 根据取数类型获取金额字段
     * 
     * @param fetchType
     * @param isBaseCurrency
     */
    private Set<String> getAmountFields(String fetchType, boolean isBaseCurrency) {
        Set<String> amountFields = new HashSet<>();
        // Fetch types with no field list give an empty set, so such a formula selects no amount
        // columns of its own.
        List<String> fieldList = BCMBalanceIndexParam.getBalanceFieldsByFetchType(fetchType, isBaseCurrency);
        if (fieldList != null) {
            amountFields.addAll(fieldList);
        }

        return amountFields;
    }

    /**
     * 获取公式中科目的重分类信息
     * 
     * @param accountContext
     * @param formula
     * @param formulaAccountIds
     * @param formulaOrgId
     * @return
     */
    private AcctReClassServiceResult getFormulaAccountReclass(AccountContext accountContext,
        AcctFloatFormulaParam formula, Set<Long> formulaAccountIds, long formulaOrgId) {
        Map<Long, Set<Long>> accountIDToDirectLeafIdsMap =
            accountContext.getOrgToAccountIDToDirectLeafIdsMap().get(formulaOrgId);
        Map<Long, Set<Long>> accountIDToAllLeafIdsMap =
            accountContext.getOrgToAccountIDToAllLeafIdsMap().get(formulaOrgId);
        // Reclassification needs both the direct-leaf and all-leaf maps for the org. If either is
        // missing, null is returned and the caller uses empty maps.
        if (accountIDToDirectLeafIdsMap == null || accountIDToAllLeafIdsMap == null) {
            return null;
        }

        IAcctReClassSerivce reClassSerivce = AcctServiceFactory.getService(IAcctReClassSerivce.class);
        AcctReClassSerivceParam reClassSerivceParam = new AcctReClassSerivceParam(accountIDToDirectLeafIdsMap,
            accountIDToAllLeafIdsMap, accountContext.getAccountIdToFlexsMap(),
            formula.getReClassType(), formulaAccountIds, formula.getAssistNumberSet());
        // The service gets the formula's reclass type, accounts and assist numbers, and returns
        // the reclass account mappings and assist styles used by AcctFloatFormulaInfo.
        AcctReClassServiceResult acctReClassServiceResult = reClassSerivce.acctReClassDeal(reClassSerivceParam);

        return acctReClassServiceResult;
    }

    /**
     * 获取公式相关科目ID集合
     * 
     * @param formulaOrgId
     * @param accountContext
     * @param formula
     * @return
     */
    private Set<Long> getSingleFormulaAccountIds(long formulaOrgId, AccountContext accountContext,
        AcctFloatFormulaParam formula) {
        // Either map may be null for an org with no accounts. getFormulaAccountIds then resolves
        // nothing from it.
        Map<String, Long> numberToIdMap = accountContext.getOrgToAccountNumberToIDMap().get(formulaOrgId);
        Map<String, Set<Long>> rangeNumberToIdMap = accountContext.getOrgToRangeAccountNumberToIdsMap().get(formulaOrgId);
        Set<String> accountNumberSet = new HashSet<>(8);
        Set<String> accountRangeNumberSet = new HashSet<>(8);

        accountNumberSet.addAll(formula.getAccountNumberSet());
        accountRangeNumberSet.addAll(formula.getAccountContinueNumberSet());
        // 公式科目numbers/范围numbers转换ids
        Set<Long> formulaAccountIds =
            this.getFormulaAccountIds(numberToIdMap, rangeNumberToIdMap, accountNumberSet, accountRangeNumberSet);
        return formulaAccountIds;
    }

    private Set<Long> getFormulaAccountIds(Map<String, Long> numberToIdMap, Map<String, Set<Long>> rangeNumberToIdMap,
        Set<String> numberSet, Set<String> rangeNumberSet) {
        Set<Long> formulaAccountIds = new HashSet<>(8);
        // Exact account numbers take precedence: range numbers are used only when there are no
        // exact numbers or the exact-number map is empty. Example: numbers {"1001"} together with
        // a range resolves only 1001, and unknown numbers are skipped silently.
        if (MapUtils.isNotEmpty(numberToIdMap) && !numberSet.isEmpty()) {

            numberSet.stream().forEach(x -> {
                Long accountId = numberToIdMap.get(x);
                if (accountId != null) {
                    formulaAccountIds.add(accountId);
                }
            });
        } else if (MapUtils.isNotEmpty(rangeNumberToIdMap) && !rangeNumberSet.isEmpty()) {
            rangeNumberSet.stream().forEach(x -> {
                Set<Long> accountIds = rangeNumberToIdMap.get(x);
                if (accountIds != null) {
                    formulaAccountIds.addAll(accountIds);
                }
            });
        }
        return formulaAccountIds;
    }

    /**
     * 公式关联核算项不为空时，取包含全部核算项的末级科目
     * 
     * @param formulaAllFlexs
     * @param accountIdToFlexsMap
     * @param formulaAccountIds
     * @param accountIDToAllLeafIdsMap
     * @return
     */
    private Set<Long> dealLeafAcctNumbers(Set<String> formulaAllFlexs, Map<Long, Set<String>> accountIdToFlexsMap,
        Set<Long> formulaAccountIds, Map<Long, Set<Long>> accountIDToAllLeafIdsMap) {

        // With no flexes the formula's own account ids are returned unchanged rather than expanded
        // to leaves.
        if (formulaAllFlexs.isEmpty()) {
            return formulaAccountIds;
        }

        Set<Long> allLeafAccountId = new HashSet<>(8);
        // Each formula account is expanded to all its leaves, and a leaf is kept only if its flex
        // set contains every formula flex. Example: with formula flexes {f1, f2}, a leaf with {f1,
        // f2, f3} is kept and a leaf with {f1} is dropped.
        formulaAccountIds.stream().forEach(x -> {
            Set<Long> leafAccountIds = accountIDToAllLeafIdsMap.get(x);
            if (CollectionUtils.isNotEmpty(leafAccountIds)) {
                leafAccountIds.stream().forEach(leafAccountId -> {
                    Set<String> leafAccountFlexs = accountIdToFlexsMap.get(leafAccountId);

                    if (leafAccountFlexs.containsAll(formulaAllFlexs)) {
                        allLeafAccountId.add(leafAccountId);
                    }
                });
            }
        });
        return allLeafAccountId;
    }

    /**
     * 获取公式非取数类核算项的flex与取值id对应关系
     * 
     * @param formula
     * @param ctx
     * @param isReClass
     * @param valFlexSet
     * @return
     */
    private Map<String, Set<Object>> getFormulaNoFloatFlexToValsMap(AcctFloatFormulaParam formula,
        AcctFloatContext ctx, boolean isReClass, Set<String> valFlexSet) {
        // Exact and range value numbers are turned into id sets for each flex. For
        // reclassification fetch types, the all-value assists then override their flex with an
        // empty set.
        Map<String, Set<String>> assistToValueNumberMap = formula.getNonFloatAssistToValueNumberMap();
        Map<String, Set<String>> assistToRangeValueMap = formula.getNonFloatAssistToRangeValueNumberMap();
        Set<String> allValueAssistNumberSet = formula.getAllValueAssistNumberSet();

        FlexValInfo flexValInfo = ctx.getFlexValInfo();

        Map<String, String> assistNumberToFlexMap = flexValInfo.getAssistNumberToFlexMap();

        Map<String, Map<String, Set<Object>>> flexToAssistValueNumberToIdMap =
            flexValInfo.getFlexToAssistValueNumberToIdMap();
        Map<String, Map<String, Set<Object>>> flexToAssistRangeValToIdMap =
            flexValInfo.getFlexToAssistRangeValToIdMap();

        // 根据核算项编码获取flex字段，以及核算项取值的id
        Map<String, Set<Object>> noFloatFlexToValsMap = new HashMap<>(8);

        for (Map.Entry<String, Set<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
            String assistNumber = assistToValueNumberEntry.getKey();
            Set<String> assistValueNumberList = assistToValueNumberEntry.getValue();

            // Assist numbers with no flex field are skipped entirely and leave no entry in the
            // result.
            String flexField = assistNumberToFlexMap.get(assistNumber);

            if (StringUtils.isNotBlank(flexField)) {
                Set<Object> assistValueIdSet = new HashSet<>(assistValueNumberList.size());
                Map<String, Set<Object>> assistValueNumberToIdMap = flexToAssistValueNumberToIdMap.get(flexField);

                if (MapUtils.isNotEmpty(assistNumberToFlexMap)) {
                    for (String assistValueNumber : assistValueNumberList) {
                        Set<Object> assistValueId = assistValueNumberToIdMap == null ? null
                            : assistValueNumberToIdMap.get(assistValueNumber);

                        // 取值编码找不到id时加入0，保证查询不到余额
                        if (CollectionUtils.isNotEmpty(assistValueId)) {
                            assistValueIdSet.addAll(assistValueId);
                        } else {
                            // The placeholder 0 also makes the set non-empty, so the flex still
                            // counts as having values.
                            assistValueIdSet.add(0);
                        }
                    }
                }

                if (CollectionUtils.isNotEmpty(assistValueIdSet)) {
                    valFlexSet.add(flexField);
                }
                // The entry is stored even when the set is empty, so later steps still see the
                // flex in the key set.
                noFloatFlexToValsMap.put(flexField, assistValueIdSet);
            }
        }

        // 区间取值转换为id
        for (Map.Entry<String, Set<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
            String assistNumber = assistToRangeValueEntry.getKey();
            Set<String> rangeValueList = assistToRangeValueEntry.getValue();
            String flexField = assistNumberToFlexMap.get(assistNumber);

            if (StringUtils.isNotBlank(flexField)) {

                Set<Object> allRangeValueIdSet = new HashSet<>(rangeValueList.size());
                Map<String, Set<Object>> assistRangeValToIdMap = flexToAssistRangeValToIdMap.get(flexField);
                for (String rangeValue : rangeValueList) {
                    // Ranges are looked up by their exact string, and unresolved ranges add 0 in
                    // the same way as unresolved single values.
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
                noFloatFlexToValsMap.put(flexField, allRangeValueIdSet);
            }
        }

        // Since put replaces existing entries, values resolved above for these flexes are
        // discarded in favour of the empty set.
        if (isReClass) {
            for (String assistNumber : allValueAssistNumberSet) {
                String flexField = assistNumberToFlexMap.get(assistNumber);
                if (StringUtils.isNotBlank(flexField)) {
                    noFloatFlexToValsMap.put(flexField, new HashSet<>(0));
                }
            }
        }

        return noFloatFlexToValsMap;
    }

    /**
     * 获取公式自定义维度查询信息
     * 
     * @param formula
     * @param ctx
     * @return
     */
    private Map<String, Set<Long>> getComAssistToValsMap(AcctFloatFormulaParam formula, AcctFloatContext ctx) {
        // A common assist key gets an entry only when it is non-blank, has a value source for this
        // formula and has value numbers. Numbers that resolve to nothing leave that key with an
        // empty set.
        Map<String, Set<Long>> comAssistToValsMap = new HashMap<>(8);
        String formulaKey = formula.getFormulaKey();
        String orgNumber = formula.getOrgNumber();
        ComAssistValueInfo comAssistValueInfo = ctx.getComAssistValInfo();
        Table<String, String, Map<String, Set<Long>>> comAssistDispersedValIdTable =
            comAssistValueInfo.getComAssistDispersedValIdTable();
        Table<String, String, Map<String, Set<Long>>> comAssistRangeValIdTable =
            comAssistValueInfo.getComAssistRangeValIdTable();

        Table<String, String, String> comAssistToValSourceTable = comAssistValueInfo.getComAssistToValSourceTable();

        for (Map.Entry<String, Set<String>> comAssistToValNumEntry : formula.getComAssistToValNumberMap().entrySet()) {

            Set<Long> comAssistValIdSet = new HashSet<>(8);
            String comAssistKey = comAssistToValNumEntry.getKey();
            if (StringUtils.isNotBlank(comAssistKey)) {
                String valueSource = comAssistToValSourceTable.get(formulaKey, comAssistKey);
                if (StringUtils.isNotBlank(valueSource)) {
                    Set<String> comAssistValueNumSet = comAssistToValNumEntry.getValue();
                    if (CollectionUtils.isNotEmpty(comAssistValueNumSet)) {

                        for (String comAssistNum : comAssistValueNumSet) {
                            // Range-style numbers are resolved through the range table and the
                            // rest through the dispersed table, both looked up by (org number,
                            // value source).
                            if (AcctUtil.isRangeValueNumber(comAssistNum)) {
                                Map<String, Set<Long>> comAssistNumToIdMap =
                                    comAssistRangeValIdTable.get(orgNumber, valueSource);
                                if (comAssistNumToIdMap != null) {
                                    Set<Long> valueIdSet = comAssistNumToIdMap.get(comAssistNum);
                                    if (CollectionUtils.isNotEmpty(valueIdSet))
                                        comAssistValIdSet.addAll(valueIdSet);
                                }
                            } else {
                                Map<String, Set<Long>> comAssistNumToIdMap =
                                    comAssistDispersedValIdTable.get(orgNumber, valueSource);
                                if (comAssistNumToIdMap != null) {
                                    Set<Long> valueIdSet = comAssistNumToIdMap.get(comAssistNum);
                                    if (CollectionUtils.isNotEmpty(valueIdSet))
                                        comAssistValIdSet.addAll(valueIdSet);
                                }
                            }
                        }

                        comAssistToValsMap.put(comAssistKey, comAssistValIdSet);

                    }
                }
            }
        }

        // All-value common assists end up with an empty set, replacing any ids resolved above for
        // the same key.
        formula.getAllValueComAssistNumberSet().stream().forEach(x -> comAssistToValsMap.put(x, new HashSet<>(0)));
        return comAssistToValsMap;
    }

    /**
     * 非金额字段，用作过滤条件
     * 
     * @param formula
     * @param isBaseCurrency
     * @param isReClass
     * @return
     */
    private Set<String> getNonAmountFields(AcctFloatFormulaParam formula, boolean isBaseCurrency,
        boolean isReClass) {
        // Organization and account are always filter fields, and currency is added for
        // foreign-currency formulas.
        Set<String> balFields = new HashSet<>();

        balFields.add("org");

        if (!isBaseCurrency) {
            balFields.add("currency");
        }

        balFields.add("account");

        // "assgrp hg" is added only for reclassification formulas that name no assist numbers.
        if (isReClass && formula.getAssistNumberSet().isEmpty()) {
            balFields.add("assgrp hg");
        }

        // Common assist numbers are used directly as field names in the balance query.
        Set<String> comAssistFieldSet = formula.getComAssistNumberSet();
        if (CollectionUtils.isNotEmpty(comAssistFieldSet)) {
            balFields.addAll(comAssistFieldSet);
        }

        return balFields;
    }

}
