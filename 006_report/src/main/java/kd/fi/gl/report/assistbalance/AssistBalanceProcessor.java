/*
 * Accumulates ledger balance rows per assist-value combination and turns them into display
 * subtotals and grand totals, optionally arranged along an assist category tree. Each raw balance,
 * balance-log or profit/loss voucher row resolves its account and top-level account and builds a
 * combination key. Rows whose combination is admitted into limitedSubtotalKeys (while fewer than
 * showAssistLimit are admitted) go to BalanceSumUpService, directly or through the optional
 * aggregate cache. All other rows go to QuickTotalService, which only feeds the grand totals.
 * Callers feed every row first, then call computeAggregateCache, then computeSubTotalAndTotal or
 * _listAllAssistSubtotals, and may pass the results to calculateByAssist.
 */
package kd.fi.gl.report.assistbalance;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.account.AccountTreeModel;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.util.TreeNodeRelationFactory;
import kd.fi.gl.enums.AssistShowType;
import kd.fi.gl.enums.CurrencyType;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.assistbalance.model.AccountDistinctKey;
import kd.fi.gl.report.assistbalance.model.AccountVO;
import kd.fi.gl.report.assistbalance.model.AssistBalanceAmountRow;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.AssistSubtotalKey;
import kd.fi.gl.report.assistbalance.model.AssistTreeCategoryVO;
import kd.fi.gl.report.assistbalance.model.BalanceRow;
import kd.fi.gl.report.assistbalance.model.BalanceUnitVO;
import kd.fi.gl.report.assistbalance.model.RawBalanceRow;
import kd.fi.gl.report.assistbalance.model.RawPLVoucherRow;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.FastKey;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.fi.gl.vo.AssistTreeStyleVO;
import kd.fi.gl.vo.RateBean;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance carries the state of one report run: the admitted combination keys, the sum-up and
 * quick-total services, the optional aggregate cache and a per-account cache of top-account keys.
 * The compute methods drain the sum-up service through collectAllAndClear, and
 * computeSubTotalAndTotal also clears the quick totals, so rows must all be fed before computing.
 */
public class AssistBalanceProcessor {

    private final static Log LOG = LogFactory.getLog(AssistBalanceProcessor.class);

    // 辅助核算列字段映射将放入缓存。
    public static final String CACHE_KEY_TREE_ASSIST_FIELD = "_tree_assist_field";

    /**
     * Id of the synthetic root that buildAssistTree adds when some category has parent 0. Tree
     * walks in calculateByAssist skip this id when they sum and collect, so it never shows as a
     * row.
     */
    private static final Long FAKE_GROUP_ROOT = 0L;

    /**
     * Report query parameters: period range, org type, and the show-leaf, show-org, quantity,
     * report-currency and same-currency flags read throughout the processing.
     */
    private final MulOrgQPRpt qParam;

    /**
     * Passed into every AssistBalanceAmountRow and BalanceUnitVO built here, together with the
     * account's own debit/credit direction.
     */
    private final Boolean isShowByDC;

    private final Boolean isShowOrigin;

    // 辅助属性：字段-属性
    private final List<Tuple<String, String>> assistFieldAndProps;

    /**
     * Report-currency rate per org id. It is read only when qParam.isShowRpt() is true. An org
     * with no entry gives a null rate bean to the amount row.
     */
    private final Map<Long, RateBean> orgRptRateMap;

    /**
     * Resolves accounts by org and master id, by account id, and to the top-level account of a
     * given account.
     */
    private final AccountIndex accountIndex;

    /**
     * Account index for virtual-org books, looked up by account number segment when
     * computeSubTotalAndTotal re-keys rows to virtual-org accounts.
     */
    private final AccountIndex virtualOrgAccountIndex;

    /**
     * Receives the detailed rows of admitted combinations, keyed by AssistBalanceKey. It rolls
     * them up the account tree before they are collected.
     */
    private final BalanceSumUpService sumUpService;

    /**
     * Receives rows of combinations beyond showAssistLimit, keyed only by AssistSubtotalKey. Its
     * per-currency totals are merged into the grand totals and never produce page rows.
     */
    private final QuickTotalService quickTotalService;

    // 已要展示的总组合数（满足条件）
    private final Set<AssistSubtotalKey> limitedSubtotalKeys = new HashSet<>(1024);

    private final Set<AssistSubtotalKey> otherSubtotalKeys = new HashSet<>(1024);

    /**
     * Used only in export-all mode by feedByRoute. False marks the first pass over the data, which
     * records the combinations it handles. True marks the final pass, which takes only
     * combinations not handled before.
     */
    private boolean finalDataSetBatch;

    /**
     * When true, feedByRoute switches from the showAssistLimit admission rule to the two-pass
     * scheme driven by finalDataSetBatch.
     */
    private boolean exportAll;
    // 聚合的rawbalance
    private final AssistBalanceAggregateCache aggregateRawBalanceCache;

    // 展示多少项数据:初始化控制
    private final int showAssistLimit;

    // 展示条数
    private int showRowSize = 0;

    // 当前行
    private int _rowIndex;

    /**
     * Selects which export-all pass feedByRoute performs. It has effect only after
     * setExportAll(true).
     */
    @SdkDeprecated
    public void setFinalDataSetBatch(boolean finalDataSetBatch) {
        this.finalDataSetBatch = finalDataSetBatch;
    }

    /**
     * @param showAssistLimit   展示的辅助项目组合上线
     * @param qParam            prerequites
     * @param isShowByDC        是否借贷分列
     * @param isShowOrigin      是否原币核算
     * @param assistFieldAndProps 触发账套的动态属性（动态属性是因为要构造动态列：需知道辅助核算的种类以及字段长度，以此构造列）
     * */
    @SdkDeprecated
    public AssistBalanceProcessor(
        int showAssistLimit,
        MulOrgQPRpt qParam,
        boolean isShowByDC,
        boolean isShowOrigin,
        List<Tuple<String, String>> assistFieldAndProps,
        IAccountTreeModel accTreeModel,
        List<Object[]> accountTreeData) {

        // The assist field/property list must be non-empty, or Guava throws
        // IllegalArgumentException. getTreeAssistIndex and the ThreadCache entry in
        // calculateByAssist index into this list.
        Preconditions.checkArgument(!CollectionUtils.isEmpty(assistFieldAndProps));

        LOG.info("show assist size: {}", showAssistLimit);

        this.showAssistLimit = showAssistLimit;
        this.qParam = qParam;
        // The rate map is taken once here, so orgs added to qParam afterwards are not seen by
        // buildBalanceRow or the voucher paths.
        this.orgRptRateMap = qParam.getOrgRateMap();

        if (DebugTrace.enable()) {
            for (Map.Entry<Long, RateBean> entry : orgRptRateMap.entrySet()) {
                LOG.info("orgRptRateMap: org[{}] -> RateVO: [{}]", entry.getKey(), entry.getValue());
            }
        }
        this.isShowByDC = isShowByDC;
        this.isShowOrigin = isShowOrigin;

        // The account parent/child relations are built once and shared by the sum-up service,
        // which rolls balances up to parent accounts, and by the account index.
        Map<AccountTreeModel.OrgAccMidKey, BiTreeNode.TreeNodeRelation<Long>> accRelations = accTreeModel.toMap();
        LOG.info("load account size:" + accRelations.size());
        this.sumUpService = new BalanceSumUpService(accRelations);

        this.assistFieldAndProps = assistFieldAndProps;
        this.accountIndex = new AccountIndex(accRelations, accountTreeData, qParam.isShowAccountFullName(), sumUpService);
        // Built after accountIndex because it takes that index as an argument, together with the
        // tree model, query parameters and the sum-up service.
        this.virtualOrgAccountIndex = new AccountIndex(accTreeModel, qParam, sumUpService, accountIndex);
        // Publishes the index to the context, where getAccountDistinctKeyFromCache and
        // _listAllAssistSubtotals read it back. The constructor therefore has to run before any
        // row is fed in that context.
        AssistBalanceContext.get().setAccountIndex(this.accountIndex);

        // System switch, default true. When it is off the aggregate cache stays null and every
        // admitted row goes straight to the sum-up service.
        boolean isEnableRawBalanceAggegateCache = BillParamUtil.getBooleanValue("83bfebc8000017ac",
            "fi.gl.report.assistbalance.aggegatecache.enable", true);

        this.aggregateRawBalanceCache = isEnableRawBalanceAggegateCache ? new AssistBalanceAggregateCache() : null;
        LOG.info("aggegatecache.enable =  {}", (null != aggregateRawBalanceCache));
        // The quick-total service gets the same query parameters, so its totals follow the
        // report's currency and quantity options.
        this.quickTotalService = new QuickTotalService(qParam);
    }

    /*
     * 确定借贷标志方向：是否需要借贷分列...
     * 辅助组合生成阶段
     * 毕竟核算信息未做处理，因此对于重复出现的情况，要能识别出来，然后做累加操作
     * */
    @SdkDeprecated
    public void processBalance(RawBalanceRow rawRow) {

        // Row counter shared by processBalance, processBalanceLog and subtractPLVoucher.
        _rowIndex ++;
        // Resolves the account id from org and master id, then the account itself, whose
        // debit/credit direction shapes the amount row.
        Long accId = accountIndex.getAccountVOByOrgAndMid(rawRow.orgId, rawRow.accMid);
        AccountVO accountVO = accountIndex.getAccountVO(accId);
        // The combination is keyed by the top-level account, not the row's own account. Rows on
        // different child accounts under one top account with equal assist values (and equal
        // currency when currency grouping is on) count as one combination against showAssistLimit.
        AccountDistinctKey accDistinctKey = getAccountDistinctKeyFromCache(rawRow.orgId, accId);
        AssistSubtotalKey assistSubtotalKey = buildAssistSubtotalKey(rawRow, accDistinctKey);

        // A combination that was admitted earlier always takes the detailed path, even after the
        // limit is reached. All of its rows therefore stay in one place.
        boolean isInShow = limitedSubtotalKeys.contains(assistSubtotalKey);
        if (isInShow) {
            if (null == aggregateRawBalanceCache) {
                AssistBalanceKey balanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(rawRow.orgId, accId,rawRow.measureUnitId,
                    rawRow.currencyId, rawRow.comAssistVals, rawRow.assistValues);
                AssistBalanceAmountRow balanceRow = buildBalanceRow(rawRow, isShowOrigin, accountVO.getDc());

                if (DebugTrace.enable()) {
                    LOG.info("detail_debug: processor: {}, compose key: {}, balanceKey {}, Amount: {} go to showin Process", this,
                        assistSubtotalKey, balanceKey, balanceRow);
                }
                sumUpService.accept(balanceKey, balanceRow);
            } else {
                // The cache may refuse a row by returning false. The row is then converted and
                // accepted at once, so nothing is lost. Rows the cache accepts reach the sum-up
                // service only in computeAggregateCache.
                boolean isCacheSuccess = aggregateRawBalanceCache.push(rawRow);
                if (!isCacheSuccess) {
                    AssistBalanceKey balanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(rawRow.orgId, accId,rawRow.measureUnitId,
                        rawRow.currencyId, rawRow.comAssistVals, rawRow.assistValues);
                    AssistBalanceAmountRow balanceRow = buildBalanceRow(rawRow, isShowOrigin, accountVO.getDc());
                    if (DebugTrace.enable()) {
                        LOG.info("detail_debug: processor: {}, aggregate cached, balanceKey {}, Amount: {} go to showin Process",
                            this,
                            balanceKey, balanceRow);
                    }
                    sumUpService.accept(balanceKey, balanceRow);
                }
            }
        } else {
            // New combinations are admitted only while the admitted count is below the limit.
            // Example with limit 2: keys A and B are admitted, the first row of C goes to quick
            // totals, and later rows of A still take the detailed path.
            if (getCurrentShowPageComposeCount() < showAssistLimit) {
                if (null == aggregateRawBalanceCache) {
                    AssistBalanceKey balanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(rawRow.orgId, accId,rawRow.measureUnitId,
                        rawRow.currencyId, rawRow.comAssistVals, rawRow.assistValues);
                    AssistBalanceAmountRow balanceRow = buildBalanceRow(rawRow, isShowOrigin, accountVO.getDc());
                    sumUpService.accept(balanceKey, balanceRow);
                    if (DebugTrace.enable()) {
                        LOG.info("detail_debug: processor: {}, compose key: {}, balanceKey {}, Amount: {} go to showin Process",
                            this,
                            assistSubtotalKey, balanceKey, balanceRow);
                    }
                } else {
                    boolean isCacheSuccess = aggregateRawBalanceCache.push(rawRow);
                    if (!isCacheSuccess) {
                        AssistBalanceKey balanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(rawRow.orgId, accId,rawRow.measureUnitId,
                            rawRow.currencyId, rawRow.comAssistVals, rawRow.assistValues);
                        AssistBalanceAmountRow balanceRow = buildBalanceRow(rawRow, isShowOrigin, accountVO.getDc());
                        sumUpService.accept(balanceKey, balanceRow);
                    }
                }
                // Adding is idempotent because limitedSubtotalKeys is a set. The size checked at
                // the line above is taken before this add, so exactly showAssistLimit combinations
                // can be admitted.
                limitedSubtotalKeys.add(assistSubtotalKey);
            } else {
                // Overflow path: no AssistBalanceKey is built. The amount is summed per
                // combination key in the quick-total service and later reaches only the grand
                // totals.
                AssistBalanceAmountRow balanceRow = buildBalanceRow(rawRow, isShowOrigin, accountVO.getDc());
                quickTotalService.accept(assistSubtotalKey, balanceRow);
                if (DebugTrace.enable()) {
                    LOG.info("detail_debug: processor: {}, compose key: {}, balanceKey {}, Amount: {} go to quick Process",
                        this,
                        assistSubtotalKey, assistSubtotalKey, balanceRow);
                }
            }
        }
    }

    /**
     * 计算聚合缓存中的数据集
     * */
    @SdkDeprecated
    public void computeAggregateCache() {
        // Has to be called after the last processBalance call and before any compute method.
        // Otherwise rows held in the aggregate cache never reach the sum-up service and drop out
        // of subtotals and totals.
        if (null != aggregateRawBalanceCache) {
            Collection<RawBalanceRow> aggregatedRawRows = aggregateRawBalanceCache.listRowsAndClear();
            LOG.info("compute aggregate rawBalance cache sie: {}, merge times: {}, _outLimitTimes: {}",
                aggregatedRawRows.size(), aggregateRawBalanceCache.getMergeTimes(), aggregateRawBalanceCache.getOutLimitTimes());
            LOG.info("compute aggregate rawBalance cache :" + aggregatedRawRows.size());
            // Each cached row is resolved to its account again and converted exactly as
            // processBalance would convert it. The direct and cached paths therefore give equal
            // amount rows.
            for (RawBalanceRow rawRow : aggregatedRawRows) {
                Long accId = accountIndex.getAccountVOByOrgAndMid(rawRow.orgId, rawRow.accMid);
                AccountVO accountVO = accountIndex.getAccountVO(accId);
                AssistBalanceKey balanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(rawRow.orgId, accId,rawRow.measureUnitId,
                    rawRow.currencyId, rawRow.comAssistVals, rawRow.assistValues);
                AssistBalanceAmountRow balanceRow = buildBalanceRow(rawRow, isShowOrigin, accountVO.getDc());
                if (DebugTrace.enable()) {
                    LOG.info("computeAggregateCache row: key - {}, row: {}", balanceKey, balanceRow);
                }
                sumUpService.accept(balanceKey, balanceRow);
            }
        }
    }

    /**
     * 将所有计算结果根据顶级科目编码构造：
     * assistid -> acc -> AssistBalanceAmountRow
     * */
    public Map<List<Object>, Map<AccountDistinctKey, AssistBalanceAmountRow>> _listAllAssistSubtotals() {

        // Unlike computeSubTotalAndTotal, this variant always runs the account roll-up. It applies
        // no virtual-org re-keying, org merging, direction adjustment or zero filtering, and
        // returns amounts indexed first by assist values and then by account key.
        SubTotalCalculator subtotalCalculator = new SubTotalCalculator(qParam);
        // 汇总科目余额表
        sumUpService.executeSumUp();
        List<BalanceRow> showBalanceRows = sumUpService.collectAllAndClear();
        // 所有计算出来的最细小计，即需要展示的
        List<AssistBalanceSubtotal> showSubtotals = subtotalCalculator.calculateSubtotal(showBalanceRows);

        Map<List<Object>, Map<AccountDistinctKey, AssistBalanceAmountRow>> indexCache = new HashMap<>();
        for (AssistBalanceSubtotal subtotal : showSubtotals) {
            AssistBalanceKey balanceKey = subtotal.getSampleBalanceKey();
            List<Object> assists = balanceKey.getAssistValues();
            if (!indexCache.containsKey(assists)) {
                indexCache.put(assists, new HashMap<>());
            }

            // The account key comes from the subtotal's sample balance key through the index
            // stored in the context. That index has to be set, which the constructor does.
            AccountDistinctKey accNum = AssistBalanceContext.get().getAccountIndex().getAccountVO(balanceKey.getAccountId())
                .convertTo();
            indexCache.get(assists).put(accNum, subtotal.getAmount());
        }

        Map<AssistSubtotalKey, AssistBalanceAmountRow> quickSubtotals = quickTotalService.getDimensionBalances();
        for (Map.Entry<AssistSubtotalKey, AssistBalanceAmountRow> entry : quickSubtotals.entrySet()) {
            AccountDistinctKey accKey = entry.getKey().getAccountKey();
            List<Object> assists = entry.getKey().getAssistValues();
            if (!indexCache.containsKey(assists)) {
                indexCache.put(assists, new HashMap<>());
            }
            // Quick-total entries are added after the display subtotals. An account key already
            // present under the same assist values raises a KDBizException, so the displayed and
            // quick-total data for one assist/account pair never add together silently.
            if (null != indexCache.get(assists).get(accKey)) {
                String assistMsg = String.join(",", assists.stream().map(x -> String.valueOf(x)).collect(Collectors.toList()));
                throw new KDBizException("assist: " + assistMsg + ", account number: " + accKey + " had existed, logic error");
            }
            indexCache.get(assists).put(accKey, entry.getValue());
        }
        return indexCache;
    }

    /**
     * 按显示维度计算最终展示的小计后开始汇总
     * 从而得到展示数据集，和合计数据集
     *
     * Tuple<List<ABSubtotal>, List<ABSubtotal>>
     * 第一个元素: 辅助汇总集合
     * 第二个元素: 合计集合
     * */
    @SdkDeprecated
    public Tuple<List<AssistBalanceSubtotal>, List<AssistBalanceSubtotal>> computeSubTotalAndTotal(boolean isZeroAmtNoDisplay) {

        SubTotalCalculator subtotalCalculator = new SubTotalCalculator(qParam);

        // In show-leaf mode the roll-up to parent accounts is skipped, so rows stay on the
        // accounts they were fed on.
        if (!qParam.isShowLeafAccount()) {
            // 汇总科目余额表
            sumUpService.executeSumUp();
        }

        List<BalanceRow> showBalanceRows = sumUpService.collectAllAndClear();
        // 兼容总账会计核算账簿
        boolean transVirtulOrg = BillParamUtil.getBooleanValue("83bfebc8000017ac","fi.gl.report.assistbalance.trans.virtualorg", false);
        if(qParam.getOrgType() != OrgType.ENTITY && transVirtulOrg) { //虚拟组织类型的账簿需要将组合key按照虚拟组织来进行拆分
            List<BalanceRow> transBalanceRows = new ArrayList<>(showBalanceRows.size());
            for (BalanceRow row : showBalanceRows) {
                AssistBalanceKey assistBalanceKey = row.getBalanceKey();
                AccountVO accountVO = accountIndex.getAccountVO(assistBalanceKey.getAccountId());
                //按科目长编码从末段向前查找虚拟组织下的科目，找到后拼装新的key
                String longNumber = accountVO.getLongNumber();
                // The account long number is split on "_" and walked from its last segment
                // backwards. The first segment found in virtualOrgAccountIndex becomes the row's
                // account; org, unit, currency and assist values are kept.
                String[] numbers = longNumber.split("_");
                for(int i=numbers.length-1; i >=0; i--) {
                    String showAccountNumber = numbers[i];
                    AccountVO virtualOrgAccountVO = virtualOrgAccountIndex.getAccountVO(showAccountNumber);
                    if(Objects.nonNull(virtualOrgAccountVO)) {
                        AssistBalanceKey newBalanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(assistBalanceKey.getOrgId(),
                            virtualOrgAccountVO.getId(), assistBalanceKey.getMeasureUnitId(),assistBalanceKey.getCurrencyId(),assistBalanceKey.getComAssistVals(), assistBalanceKey.getAssistValues());
                        BalanceRow balanceRow = new BalanceRow(newBalanceKey, row.getAmount());
                        transBalanceRows.add(balanceRow);
                        break;
                    }else if(qParam.isShowLeafAccount()) {
                        continue;
                    }else {
                        break;
                    }
                }

            }
            // The translated list replaces the original one, so rows that found no virtual-org
            // account take no further part.
            showBalanceRows = transBalanceRows;
        }

        // For non-entity books not shown by org, rows whose keys give the same buildObjectKey
        // string are merged. Per the grouping this collapses rows that differ only in parts that
        // string leaves out.
        if (qParam.getOrgType() != OrgType.ENTITY && !qParam.isShowOrg()) {
            Map<String, List<BalanceRow>> balanceRowsMap = showBalanceRows.stream().collect(
                Collectors.groupingBy(r -> r.getBalanceKey().buildObjectKey()));
            Map<String, BalanceRow> balanceRowMap = balanceRowsMap.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> {
                List<BalanceRow> balanceRows = e.getValue();
                // The first row of each group is the accumulator and is mutated in place. Every
                // later row is merged into it with the flag false.
                BalanceRow sumBalanceRow = balanceRows.get(0);
                if (balanceRows.size() > 1) {
                    for (int i = 1; i < balanceRows.size(); i++) {
                        BalanceRow balanceRow = balanceRows.get(i);
                        sumBalanceRow.merge(balanceRow, false);
                    }
                }
                return sumBalanceRow;
            }));
            showBalanceRows = balanceRowMap.values().stream().collect(Collectors.toList());
        }
        // 借贷分列
        showBalanceRows.stream().forEach(
            x -> x.getAmount().autoAdjustAmount(qParam.isShowDataByDC(), accountIndex.getAccountVO(x.getBalanceKey().getAccountId()).getDc()));

        // 增加过滤器
        List<BalanceRow> filteredBalanceRows = filterShowBalance(showBalanceRows, qParam.isNoZeroBalance(), isZeroAmtNoDisplay);

        if (DebugTrace.enable()) {
            for (BalanceRow balanceRow : filteredBalanceRows) {
                LOG.info("result subtotal item: {} - {}", balanceRow.getBalanceKey(), balanceRow.getAmount());
            }
        }

        // 生成小计
        List<AssistBalanceSubtotal> showSubtotals = subtotalCalculator.calculateSubtotal(filteredBalanceRows);
        LOG.info("collect assist compose {},  would generate {} page rows.", getCurrentShowPageComposeCount(),
            showSubtotals.stream().mapToInt(AssistBalanceSubtotal::estimateTargetRowCount).sum());
        // 生成合计
        List<AssistBalanceSubtotal> totals = subtotalCalculator.calculateTotalFromSubtotal(showSubtotals);

        // 如下逻辑同合计的构造方式一致（这一部分数据属于被舍弃展示的辅助项组合）
        Map<Long, AssistBalanceAmountRow> quickTotalMap = this.quickTotalService.calculatedTotal();

        if (DebugTrace.enable()) {
            LOG.info("quick calculated total result as : {}", StringUtils.join(new List[] { quickTotalMap.entrySet().stream().map(
                e -> e.getKey() + " [currency] -> " + e.getValue().toString()).collect(Collectors.toList()) }));
        }

        // In currency-group mode each total takes the quick amount of its own currency, and
        // matched entries are removed. Example: totals in currencies 1 and 2 with quick totals in
        // 1, 2 and 3 leave 3 unmatched, which raises the business error below.
        if (AssistBalanceContext.get().getIsEnableCurrencyGroup()) {
            // 分币别小计模式：根据币别合入
            for (AssistBalanceSubtotal total : totals) {
                Long currency = total.getSampleBalanceKey().getCurrencyId();
                if (quickTotalMap.containsKey(currency)) {
                    AssistBalanceAmountRow quickAmount = quickTotalMap.remove(currency);
                    total.getAmount().merge(quickAmount);
                }
            }
            if (!quickTotalMap.isEmpty()) {
                throw new KDBizException(GLErrorCode.BIZ_ERR);
            }
        } else {
            // With no display totals, each quick-total entry becomes its own Total row with an
            // all-zero key and empty group key. The report still shows totals when every
            // combination overflowed the limit.
            if (totals.isEmpty()) {
                totals = new ArrayList<>(8);
                for (Map.Entry<Long, AssistBalanceAmountRow> entry : quickTotalMap.entrySet()) {
                    AssistBalanceSubtotal subtotal = new AssistBalanceSubtotal(SubtotalType.Total,
                        new AssistBalanceKey(0L, 0L, 0L, 0L, new ArrayList<>(8), new ArrayList<>(8)), FastKey.EMPTY);
                    subtotal.setAmount(entry.getValue());
                    totals.add(subtotal);
                }
            } else {
                // Without currency grouping there has to be exactly one display total and at most
                // one quick total. Anything else fails with IllegalStateException before the
                // single quick amount is merged into the single total.
                Preconditions.checkState((totals.size() == 1) && (quickTotalMap.size() <= 1), "logic error");
                if (!quickTotalMap.isEmpty()) {
                    AssistBalanceAmountRow amountRow = totals.get(0).getAmount();
                    amountRow.merge(new ArrayList<>(quickTotalMap.values()).get(0), true);
                }
            }
        }

        // Logged for diagnosis: the real number of combinations is the displayed subtotals plus
        // the combinations that fell into quick totals.
        int showPageComposeCnt = showSubtotals.size(), quickTotalComposeCnt = this.quickTotalService.getTotalComposeAmount();
        LOG.warn("real assist compose should be : {}, show page count: {}, quick total compose count: {}",
            showPageComposeCnt + quickTotalComposeCnt, showPageComposeCnt, quickTotalComposeCnt);

        // Clearing the quick totals here means a second call does not merge the same overflow
        // amounts into the totals again.
        this.quickTotalService.clear();
        // 汇总和合计
        return Tuple.create(showSubtotals, totals);
    }

    // 过滤掉不需要展示出来的余额及行
    private static List<BalanceRow> filterShowBalance(List<BalanceRow> balanceRows, boolean isNoZeroBalance,
        boolean isZeroAmtNoDisplay) {

        if (DebugTrace.enable()) {
            LOG.info("options: isNoZeroBalance  - {}, isZeroAmtNoDisplay - {}", isNoZeroBalance, isZeroAmtNoDisplay);
        }

        // With both options off the same list instance is returned unfiltered. Otherwise each row
        // decides through filterNoDisplay whether it stays.
        if (!isNoZeroBalance && !isZeroAmtNoDisplay) {
            return balanceRows;
        }

        if (DebugTrace.enable()) {
            for (BalanceRow balanceRow : balanceRows) {
                LOG.info("subtotal item: {} - {}", balanceRow.getBalanceKey(), balanceRow.getAmount());
            }
        }

        return balanceRows.stream().filter(x -> x.filterNoDisplay(isNoZeroBalance, isZeroAmtNoDisplay)).collect(Collectors.toList());
    }

    // 根据位置构造出来的字段来做
    public AssistBalanceAmountRow buildBalanceRow(RawBalanceRow rawRow, final boolean isShowOrigin, final int accountDC) {
        // Builds the amount row for one raw row. A rate bean is attached only in report-currency
        // mode, looked up by the row's org; it is null if the org has no rate. ventryCount is
        // carried over as the row's voucher-entry count.
        boolean isShowQty = qParam.isShowQty();
        RateBean rateBean = null;
        if (qParam.isShowRpt()) {
            rateBean = orgRptRateMap.get(rawRow.orgId);
        }
        AssistBalanceAmountRow row = new AssistBalanceAmountRow(isShowByDC, accountDC, isShowOrigin, isShowQty, rawRow,
            rateBean, rawRow.ventryCount);
        if (DebugTrace.enable()) {
            LOG.info("assistbalancerow: {}", row);
        }
        return row;
    }

    /**
     * Balance-log variant of processBalance. Each row holds one period's debit and credit, and the
     * period decides where those amounts land. It uses its isShowOrigin argument rather than the
     * field, and routes through feedByRoute instead of the aggregate cache.
     */
    @SdkDeprecated
    public void processBalanceLog(RawBalanceRow rawRow, boolean isShowOrigin) {
        _rowIndex ++;
        // The end period's year marks which periods count toward the year-to-date debit and credit
        // columns.
        int endPeriodYear = (int) PeriodUtil.getYear(qParam.getEndPeriod());

        long accId = accountIndex.getAccountVOByOrgAndMid(rawRow.orgId, rawRow.accMid);
        AssistBalanceKey balanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(rawRow.orgId, accId,rawRow.measureUnitId,
            rawRow.currencyId, rawRow.comAssistVals, rawRow.assistValues);

        BalanceUnitVO originUnit = null, qtyUnit = null;

        AccountVO accountVO = accountIndex.getAccountVO(accId);
        if (isShowOrigin) {
            BigDecimal debitFor = rawRow.debitfor;
            BigDecimal creditFor =  rawRow.creditfor;
            // The six factors are, in order, period debit, period credit, opening, closing, year
            // debit and year credit. This order matches the BalanceUnitVO constructor arguments.
            BigDecimal[] originAmountFacts = extractAmountFactorForBalanceLog(rawRow.period, endPeriodYear, debitFor, creditFor);
            originUnit = new BalanceUnitVO(CurrencyType.Origin, isShowByDC, accountVO.getDc(), originAmountFacts[0], originAmountFacts[1],
                originAmountFacts[2], originAmountFacts[3], originAmountFacts[4], originAmountFacts[5]);
        }

        BigDecimal debitLocal = rawRow.debitlocal;
        BigDecimal creditLocal =  rawRow.creditlocal;
        BigDecimal[] localAmountFacts = extractAmountFactorForBalanceLog(rawRow.period, endPeriodYear, debitLocal, creditLocal);
        BalanceUnitVO localUnit = new BalanceUnitVO(CurrencyType.Local, isShowByDC, accountVO.getDc(), localAmountFacts[0], localAmountFacts[1],
            localAmountFacts[2], localAmountFacts[3], localAmountFacts[4], localAmountFacts[5]);

        if (qParam.isShowQty()) {
            BigDecimal debitQty = rawRow.debitqty;
            BigDecimal creditQty = rawRow.creditqty;
            BigDecimal[] qtyAmountFacts = extractAmountFactorForBalanceLog(rawRow.period, endPeriodYear, debitQty, creditQty);
            qtyUnit = new BalanceUnitVO(CurrencyType.Qty, isShowByDC, accountVO.getDc(), qtyAmountFacts[0], qtyAmountFacts[1],
                qtyAmountFacts[2], qtyAmountFacts[3], qtyAmountFacts[4], qtyAmountFacts[5]);
        }

        RateBean rateBean = null;
        if (qParam.isShowRpt()) {
            rateBean = orgRptRateMap.get(balanceKey.getOrgId());
        }

        // The combination key uses the top-level account, as in processBalance, so both feed paths
        // apply the limit to the same combinations.
        AccountDistinctKey accDistinctKey = getAccountDistinctKeyFromCache(rawRow.orgId, accId);
        AssistSubtotalKey assistSubtotalKey = buildAssistSubtotalKey(rawRow, accDistinctKey);

        AssistBalanceAmountRow amountRow = new AssistBalanceAmountRow(originUnit, localUnit, qtyUnit, rateBean, rawRow.ventryCount);
        feedByRoute(assistSubtotalKey, balanceKey, amountRow);
    }

    private void feedByRoute(AssistSubtotalKey assistSubtotalKey, AssistBalanceKey balanceKey,
        AssistBalanceAmountRow amountRow) {
        // Export-all runs two passes. The first pass accepts only admitted combinations and
        // records them in the context's plDealedSubtotalKeys. The final pass accepts rows of every
        // combination not recorded, so no combination is summed in both passes.
        if (exportAll) {
            if (finalDataSetBatch) { //维度明细级别的数据
                if (!AssistBalanceContext.get().getPlDealedSubtotalKeys().contains(assistSubtotalKey)) {
                    sumUpService.accept(balanceKey, amountRow);
                }
            } else {
                // 只接收要展示的组合，并记录已处理的组合
                if (limitedSubtotalKeys.contains(assistSubtotalKey)) {
                    AssistBalanceContext.get().getPlDealedSubtotalKeys().add(assistSubtotalKey);
                    sumUpService.accept(balanceKey, amountRow);
                }
            }
        } else {
            // Outside export-all, a new combination is admitted before the check below while the
            // count is under the limit. Rows of admitted combinations are summed in detail; the
            // rest go to quick totals.
            if (getCurrentShowPageComposeCount() < showAssistLimit) {
                limitedSubtotalKeys.add(assistSubtotalKey);
            }

            if (limitedSubtotalKeys.contains(assistSubtotalKey)) {
                sumUpService.accept(balanceKey, amountRow);
            } else {
                quickTotalService.accept(assistSubtotalKey, amountRow);
            }
        }
    }

    /**根据未结账凭证行的数据更新余额: 先取余额再到凭证里去取数
     * @param rawPLVouRow 未结账损益结转凭证行（含辅助项信息）
     * */
    @SdkDeprecated
    public void subtractPLVoucher(RawPLVoucherRow rawPLVouRow) {
        _rowIndex ++;

        long accId = accountIndex.getAccountVOByOrgAndMid(rawPLVouRow.orgId, rawPLVouRow.accMid);
        // The balance key keeps the measure unit only when quantities are shown. It drops the
        // currency when qParam.isSynCurrency() is true, so such rows match balance keys built
        // under the same convention.
        AssistBalanceKey balanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(rawPLVouRow.orgId, accId,
            qParam.isShowQty() ? rawPLVouRow.measureUnitId : null,
            (!qParam.isSynCurrency() ? rawPLVouRow.currencyId : null),
            rawPLVouRow.comAssistVals, rawPLVouRow.assistValues);

        BalanceUnitVO originUnit = null, qtyUnit = null;

        AccountVO accountVO = accountIndex.getAccountVO(accId);
        if (isShowOrigin) {
            // Closing equals opening plus debit minus credit. Example: opening 10, debit 5 and
            // credit 3 give a closing of 12. The same formula is used for local amounts and
            // quantities below.
            BigDecimal endFor = rawPLVouRow.vbeginfor.add(rawPLVouRow.vdebitfor.subtract(rawPLVouRow.vcreditfor));
            originUnit = new BalanceUnitVO(CurrencyType.Origin, isShowByDC, accountVO.getDc(), rawPLVouRow.vdebitfor,
                rawPLVouRow.vcreditfor, rawPLVouRow.vbeginfor, endFor, rawPLVouRow.yearvdebitfor,
                rawPLVouRow.yearvcreditfor);
            // adaptForPLVoucher is applied to every unit built from a voucher row before it is
            // fed.
            originUnit.adaptForPLVoucher();
        }

        BigDecimal endLocal = rawPLVouRow.vbeginlocal.add(rawPLVouRow.vdebitlocal.subtract(rawPLVouRow.vcreditlocal));
        BalanceUnitVO localUnit = new BalanceUnitVO(CurrencyType.Local, isShowByDC, accountVO.getDc(), rawPLVouRow.vdebitlocal,
            rawPLVouRow.vcreditlocal, rawPLVouRow.vbeginlocal, endLocal, rawPLVouRow.yearvdebitlocal,
            rawPLVouRow.yearvcreditlocal);
        localUnit.adaptForPLVoucher();

        if (qParam.isShowQty()) {
            BigDecimal endQty = rawPLVouRow.vbeginqty.add(rawPLVouRow.vdebitqty.subtract(rawPLVouRow.vcreditqty));
            qtyUnit = new BalanceUnitVO(CurrencyType.Qty, isShowByDC, accountVO.getDc(), rawPLVouRow.vdebitqty,
                rawPLVouRow.vcreditqty, rawPLVouRow.vbeginqty, endQty, rawPLVouRow.yearvdebitqty,
                rawPLVouRow.yearvcreditqty);
            qtyUnit.adaptForPLVoucher();

        }

        RateBean rateBean = null;
        if (qParam.isShowRpt()) {
            rateBean = orgRptRateMap.get(balanceKey.getOrgId());
        }

        AccountDistinctKey accDistinctKey = getAccountDistinctKeyFromCache(rawPLVouRow.orgId, accId);
        // The combination key is built from the voucher row's own currency id even when the
        // balance key above dropped the currency.
        AssistSubtotalKey assistSubtotalKey = buildAssistSubtotalKey(rawPLVouRow, accDistinctKey);

        // The voucher-entry count is passed negated, unlike the balance paths, which pass
        // ventryCount as it is.
        AssistBalanceAmountRow amountRow = new AssistBalanceAmountRow(originUnit, localUnit, qtyUnit, rateBean, -rawPLVouRow.getVentryCount());
        feedByRoute(assistSubtotalKey, balanceKey, amountRow);
    }

    /**
     * 按树结构进行计算
     *
     * 1-设置辅助核算特征数据集到ThreadCache里面
     * 2-确认使用哪个树类型
     * 3-根据辅助核算顺序（区别层级树常规做法）构造出树
     * 4-根据accAssistSubtotal重新生成计算后的辅助组合计
     * 5-根据展现逻辑，收集数据
     * */
    @SdkDeprecated
    public List<AssistBalanceSubtotal> calculateByAssist(List<AssistBalanceSubtotal> accSubtotals,
        List<AssistBalanceSubtotal> totals, Optional<AssistTreeStyleVO> treeStyle, BalanceSubtotalSorter sorter) {

        // Every total gets an empty category object, so later consumers find a category on totals
        // as well as on subtotals.
        totals.forEach(x -> x.setAssistTreeCategoryVO(new AssistTreeCategoryVO()));

        List<AssistBalanceSubtotal> allSubtotals = new ArrayList<>(8);

        // Without subtotals or a tree style, each subtotal is flattened with collect() into its
        // display rows, and the totals are appended at the end.
        if (accSubtotals.isEmpty() || !treeStyle.isPresent()) {
            // 树形配置无效
            allSubtotals.addAll(accSubtotals.stream().flatMap(x -> x.collect().stream()).collect(Collectors.toList()));
        } else {
            List<AssistBalanceSubtotal> rawSubtotals = new ArrayList<>(8);

            // Finds the position of the tree-style assist property among the assist values. The
            // matching assist field is put in ThreadCache under CACHE_KEY_TREE_ASSIST_FIELD for
            // code that runs later on this thread.
            int treeAssistIndex = getTreeAssistIndex(treeStyle.get().getAssistProp());
            ThreadCache.put(CACHE_KEY_TREE_ASSIST_FIELD, assistFieldAndProps.get(treeAssistIndex).item1);

            Map<Long, List<AssistBalanceSubtotal>> detailIdToSubtotalMap = new HashMap<>(8);
            for (AssistBalanceSubtotal subtotal : accSubtotals) {
                // The assist value at the tree position is cast to Long. A value of any other type
                // fails with ClassCastException. Only the distinct ids are wanted here; the map
                // values are never filled.
                long assistId = (Long) subtotal.getSampleBalanceKey().getAssistValues().get(treeAssistIndex);
                detailIdToSubtotalMap.putIfAbsent(assistId, new ArrayList<>(8));
            }

            // 查出辅助项的编号和名称
            Set<Long> assistIds = detailIdToSubtotalMap.keySet();
            // Fetches number and name for each used assist id from the tree style's entity. Ids
            // missing from the result have no entry in assistIdNumNameMap.
            DataSet _detailAssistInfoDS = QueryServiceHelper.queryDataSet(AssistBalanceProcessor.class.getName() + ".getDetailAssist",
                treeStyle.get().getEntityId(), "id,number,name", new QFilter("id", QCP.in, assistIds).toArray(), null);
            Map<Long, Tuple<String, String>> assistIdNumNameMap = new HashMap<>(8);
            for (; _detailAssistInfoDS.hasNext(); ) {
                Row row = _detailAssistInfoDS.next();
                assistIdNumNameMap.put(row.getLong("id"), new Tuple<>(row.getString("number"), row.getString("name")));
            }

            // assist Ids 在分组的辅助属性上对应的分组ID和具体的分组类型信息
            Map<Long, AssistTreeCategoryVO> assistTreeInfoIndex = new HashMap<>(8);

            // 科目分组树来自于辅助项分组信息：科目树上存放的是科目相关信息，在对应节点下挂上数据即可
            Optional<BiTreeNode<Long, AssistTreeCategoryVO>> assistTree = getTreeLevelSet(treeStyle.get(), assistIdNumNameMap);
            if (assistTree.isPresent()) {
                // 构建树分组信息
                assistTree.get().preTravel(x -> assistTreeInfoIndex.put(x.getId(), x.getData()));

                Set<Long> assistIdWithCategory = assistTreeInfoIndex.keySet();
                // Removing from a HashMap key set removes the mapping itself, so the synthetic
                // root id also disappears from assistTreeInfoIndex.
                assistIdWithCategory.remove(FAKE_GROUP_ROOT);

                Table<FastKey, Long, AssistBalanceSubtotal> assistSubtotalTable = HashBasedTable.create();

                SubTotalCalculator subtotalCalculator = new SubTotalCalculator(qParam);
                Function<AssistBalanceKey, FastKey> accGroupFunc = subtotalCalculator.getSubtotalFunctionByAccount().getGroupKeyFunc().get();
                // Each subtotal whose tree-position assist value is in the category tree is filed
                // under a group key. That key is built with org 0 and that position set to null,
                // so subtotals differing only in the tree assist value land in one table row.
                // Example: values [A, x, C] at tree index 1 are grouped as [A, null, C].
                for (AssistBalanceSubtotal subtotal : accSubtotals) {
                    AssistBalanceKey originAssitKey = subtotal.getSampleBalanceKey();
                    List<Object> excludedAssistValues = new ArrayList<>(2);
                    Long assistId = null;
                    for (int k = 0; k < originAssitKey.getAssistValues().size(); k++) {
                        if (k != treeAssistIndex) {
                            excludedAssistValues.add(originAssitKey.getAssistValues().get(k));
                        } else {
                            // 记录需要纳入树计算的辅助项信息
                            assistId = (Long) originAssitKey.getAssistValues().get(k);
                            excludedAssistValues.add(null);
                        }
                    }
                    if (null == assistId) {
                        throw new KDBizException("logic error: the assistId can not be null.");
                    }
                    // An assist value not in the category tree is shown as a plain leaf, with
                    // number and name when they were found and its number as long number, and
                    // skips the tree roll-up.
                    if (!assistIdWithCategory.contains(assistId)) {
                        // 本身没有维度的辅助项，直接放入 展示列表中！
                        AssistTreeCategoryVO categoryVO = new AssistTreeCategoryVO();
                        Tuple<String, String> numberAndName = assistIdNumNameMap.get(assistId);

                        if (null != numberAndName) {
                            categoryVO.setName(numberAndName.item2);
                            categoryVO.setNumber(numberAndName.item1);
                        }

                        categoryVO.setLongNumber(categoryVO.getNumber());
                        categoryVO.setIsLeaf(true);
                        subtotal.setAssistTreeCategoryVO(categoryVO);
                        rawSubtotals.add(subtotal);
                    } else {
                        // 此处只将原辅助属性中 treeAssistIndex 位置置为空
                        AssistBalanceKey excludedTreeAssitKey = AssistBalanceKey.retrievalFromCacheOrBuild(0L, originAssitKey.getAccountId(),
                            originAssitKey.getMeasureUnitId(), originAssitKey.getCurrencyId(), originAssitKey.getComAssistVals(),
                            excludedAssistValues);

                        // 处理消除之前的辅助项
                        assistSubtotalTable.put(accGroupFunc.apply(excludedTreeAssitKey), assistId, subtotal);
                    }
                }

                Set<FastKey> excludeBalanceKeyGroupSet = assistSubtotalTable.rowKeySet();
                // Each group gets its own copy of the category tree's shape, with the group's
                // subtotals attached to the nodes whose ids match their assist values.
                for (FastKey groupKey : excludeBalanceKeyGroupSet) {
                    // 相同assist
                    Map<Long, AssistBalanceSubtotal> assistSubtotalMap = assistSubtotalTable.row(groupKey);

                    long rootAssistId = assistTree.get().getId();

                    BiTreeNode<Long, AssistBalanceSubtotal> subtotalTree = new BiTreeNode<>(rootAssistId, null);
                    Map<Long, BiTreeNode<Long, AssistBalanceSubtotal>> subtotalTreeIndex = new HashMap<>(8);
                    subtotalTreeIndex.put(rootAssistId, subtotalTree);
                    // Pre-order visits parents before children, so the parent node exists in
                    // subtotalTreeIndex when a child is linked to it.
                    assistTree.get().preTravel(x -> {
                        long assistId = x.getId();
                        if (!subtotalTreeIndex.containsKey(assistId)) {
                            BiTreeNode<Long, AssistBalanceSubtotal> newNode = new BiTreeNode<>(assistId, null);
                            subtotalTreeIndex.put(assistId, newNode);
                            newNode.quickSetParent(subtotalTreeIndex.get(x.getParentId()));
                        }
                    });

                    for (Map.Entry<Long, AssistBalanceSubtotal> entry : assistSubtotalMap.entrySet()) {
                        long assistId = entry.getKey();
                        // An assist id missing from the copied tree raises a KDBizException after
                        // its ids are logged. The category check above lets only ids of the
                        // category tree get this far.
                        if (!subtotalTreeIndex.containsKey(assistId)) {
                            LOG.info("subtotalTreeIndex all IDs:" + StringUtils.join(subtotalTreeIndex.keySet(), ","));
                            throw new KDBizException("maybe logic error: subtotalTreeIndex does not contain assistId:" + assistId);
                        }
                        subtotalTreeIndex.get(assistId).setData(entry.getValue());
                    }

                    // 消除未分配部分的树结构
                    long disTick = System.currentTimeMillis();
                    // Post-order pruning removes empty leaves first. A parent whose children were
                    // all pruned is then itself empty and is removed when its own parent is
                    // visited.
                    subtotalTree.postTravel(x -> {
                        BiTreeNode<Long, AssistBalanceSubtotal> node = x;
                        node.batchRemoveChild(c -> null == c.getData() && CollectionUtils.isEmpty(c.getChild()));
                    });
                    if (DebugTrace.enable()) {
                        LOG.info("remove nonused nodes cost: {}.", System.currentTimeMillis() - disTick);
                    }
                    // 汇总 [subtotal]
                    subtotalTree.postTravel(_x -> {
                        if (_x.getId() == FAKE_GROUP_ROOT) {
                            return;
                        }
                        BiTreeNode<Long, AssistBalanceSubtotal> node = _x;
                        if (!CollectionUtils.isEmpty(node.getChild())) {
                            for (BiTreeNode<Long, AssistBalanceSubtotal> oneChild : node.getChild()) {
                                if (null == node.getData()) {
                                    // 第一次赋值
                                    try {
                                        AssistBalanceSubtotal subtotalClone = oneChild.getData().clone();
                                        node.setData(subtotalClone);
                                    } catch (CloneNotSupportedException e) {
                                        throw new KDBizException("AssistBalanceSubtotal clone failed.");
                                    }
                                } else {
                                    // 合并
                                    node.getData().merge(oneChild.getData());
                                }
                            }
                        }
                    });
                    // 收集数据:前序遍历（将数据关联属性传递）
                    subtotalTree.preTravel(x -> {

                        if (!FAKE_GROUP_ROOT.equals(x.getId())) {
                            rawSubtotals.add(x.getData());
                        }
                        // 关联对象与其父对象
                        if (!(null == x.getData())) {
                            x.getChild().forEach(c -> c.getData().setParentPoint(x.getData()));
                        }
                        if (!(null == x.getData())) {
                            AssistBalanceSubtotal subtotal = x.getData();
                            long assistId = x.getId();
                            subtotal.setAssistTreeCategoryVO(assistTreeInfoIndex.get(assistId));

                        }
                    });
                }

                // In follow-level mode every level is kept. Otherwise only nodes at or above the
                // configured level are kept. Subtotals with no level, such as the plain leaves
                // made above, are always kept.
                boolean isFollowLevel = AssistShowType.FollowLevel.getValue() == treeStyle.get().getShowType();
                int levelThreshold = isFollowLevel ? Integer.MAX_VALUE : treeStyle.get().getSpecificLevel();
                List<AssistBalanceSubtotal> sortedAccSubtotals = sorter.executeForTreeStyle(rawSubtotals, treeAssistIndex,
                    assistTree.get(),
                    !qParam.isSynCurrency());
                for (AssistBalanceSubtotal accSubtotal : sortedAccSubtotals) {
                    if (null == accSubtotal.getAssistTreeCategoryVO().getLevel()
                        || accSubtotal.getAssistTreeCategoryVO().getLevel() <= levelThreshold) {
                        allSubtotals.addAll(accSubtotal.collect());
                    }
                    // The limit is checked against collected display rows, not subtotals. With a
                    // limit of 100, collection stops after the first subtotal that brings the row
                    // count to 100 or more.
                    if (allSubtotals.size() >= showAssistLimit) {
                        break;
                    }
                }
            } else {
                LOG.warn("No available tree style to use.");
                allSubtotals
                    .addAll(accSubtotals.stream().flatMap(x -> x.collect().stream()).collect(Collectors.toList()));
            }
        }
        // Totals are appended after all subtotals, so they come last in every branch.
        allSubtotals.addAll(totals);
        return allSubtotals;
    }

    /**
     * Returns the first position whose property equals assistProp exactly. No match raises a
     * KDBizException instead of returning a sentinel.
     */
    private int getTreeAssistIndex(String assistProp) {
        for (int i = 0; i < assistFieldAndProps.size(); i++) {
            Tuple<String, String> item = assistFieldAndProps.get(i);
            if (item.item2.equals(assistProp)) {
                return i;
            }
        }
        throw new KDBizException("logic error, can not find assist index by prop:" + assistProp);
    }

    /**
     * Places one period's debit and credit into the six balance factors against the query range.
     * Example: debit 100 and credit 30 in a period before the start period, in the end period's
     * year, give period debit 0, credit 0, opening 70, closing 70, year debit 100 and year credit
     * 30.
     */
    private BigDecimal[] extractAmountFactorForBalanceLog(long period, int endPeriodYear, BigDecimal debitAmount, BigDecimal creditAmount) {

        BigDecimal debit = BigDecimal.ZERO, credit = BigDecimal.ZERO;
        if (period >= qParam.getStartPeriod() && period <= qParam.getEndPeriod()) {
            debit = debitAmount;
            credit = creditAmount;
        }
        BigDecimal yearDebit = BigDecimal.ZERO, yearCredit = BigDecimal.ZERO;
        if ((int) PeriodUtil.getYear(period) == endPeriodYear) {
            yearDebit = debitAmount;
            yearCredit = creditAmount;
        }
        // Closing always takes the net amount. Opening takes it only for periods before the start,
        // so in-range periods add to closing through debit and credit instead.
        BigDecimal diff = debitAmount.subtract(creditAmount);

        BigDecimal begin = BigDecimal.ZERO;
        if (period < qParam.getStartPeriod()) {
            begin = diff;
        }
        BigDecimal end = diff;

        return new BigDecimal[] { debit, credit, begin, end, yearDebit, yearCredit };
    }

    /**
     * True for a non-null style that carries a category id.
     */
    private static volatile Predicate<AssistTreeStyleVO> isMulTree = x -> null != x && null != x.getCategory();

    /**
     * Derives the name of the entity that maps assist details to their groups by appending
     * "groupdetail" to the assist entity id.
     */
    private static String buildGroupDetailEntity(String entityId) {
        return entityId + "groupdetail";
    }

    /**
     * Builds the category tree that holds the used assist ids. Org-type entities use the org
     * structure view, styles with a category use group records and their detail mapping, and all
     * others walk parent links of the assist records themselves. The result is empty when nothing
     * is found.
     */
    private Optional<BiTreeNode<Long, AssistTreeCategoryVO>> getTreeLevelSet(AssistTreeStyleVO treeStyle,
        Map<Long, Tuple<String, String>> usedAssistInfoMap) {

        Set<Long> usedAssistIds = usedAssistInfoMap.keySet();
        String entityId = treeStyle.getEntityId();
        // Org-type assist entities build their tree from the org structure rows of the view found
        // for this entity and property.
        if (FlexUtils.specialEntity.contains(entityId)) {
            // 组织类核算维度：根据组织结构视图构建树
            long viewId = SubsiDiaryHelper.getOrgViewId("1", entityId, treeStyle.getAssistProp());
            // 视图 = 该维度的视图范围ID
            QFilter fview = new QFilter("view", QCP.equals, viewId);
            String selStructure = "org treeid,parent treeparent,longnumber,level treelevel,isleaf";
            DataSet orgStructureDS = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.queryStructTree", FlexUtils.specialEntityMap.get(entityId), selStructure, new QFilter[] { fview }, null);

            Map<Long, AssistTreeCategoryVO> orgInfoMap = new HashMap<>(8);
            Map<Long, Long> orgToParentMap = new HashMap<>(8);
            for (; orgStructureDS.hasNext(); ) {
                Row row = orgStructureDS.next();
                AssistTreeCategoryVO vo = new AssistTreeCategoryVO();
                vo.setId(row.getLong("treeid"));
                vo.setParent(row.getLong("treeparent"));
                vo.setLongNumber(row.getString("longnumber"));
                vo.setLevel(row.getInteger("treelevel"));
                vo.setIsLeaf(row.getBoolean("isleaf"));
                orgInfoMap.put(vo.getId(), vo);
                orgToParentMap.put(vo.getId(), vo.getParent());
            }

            // 抽取出用到了的有效组织的信息
            Map<Long, AssistTreeCategoryVO> availableOrgs = new HashMap<>(8);
            // Each used org is walked up through its parents, and every org on the way that has
            // structure info is kept. The walk ends at an id with no parent entry, so only the
            // branches reaching used orgs stay.
            for (long usedOrgId : usedAssistIds) {
                Long curOrgId = usedOrgId;
                while (null != curOrgId) {
                    AssistTreeCategoryVO info = orgInfoMap.get(curOrgId);
                    if (!availableOrgs.containsKey(curOrgId) && null != info) {
                        availableOrgs.put(curOrgId, info);
                    }
                    curOrgId = orgToParentMap.get(curOrgId);
                }
            }

            // 取得 组织 名称和编号
            Set<Long> orgIds = availableOrgs.values().stream().map(AssistTreeCategoryVO::getId).collect(Collectors.toSet());
            String selOrg = "name treename,number treenumber,id";

            // Names and numbers are read for the kept orgs only. Each returned id comes from
            // availableOrgs, so its structure info exists in orgInfoMap.
            DataSet orgDetailSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, selOrg,
                new QFilter("id", QCP.in, orgIds).toArray(), null);
            while (orgDetailSet.hasNext()) {
                Row row = orgDetailSet.next();
                long orgId = row.getLong("id");
                AssistTreeCategoryVO categoryVO = orgInfoMap.get(orgId);
                categoryVO.setName(row.getString("treename"));
                categoryVO.setNumber(row.getString("treenumber"));
            }

            Map<Long, BiTreeNode<Long, AssistTreeCategoryVO>> assistCategoryTreeIndex = new HashMap<>(8);
            // 构建树
            Optional<BiTreeNode<Long, AssistTreeCategoryVO>> assistTree;
            if (!availableOrgs.isEmpty()) {
                Map<Long, AssistTreeCategoryVO> categoryIndex = availableOrgs.values().stream()
                    .collect(Collectors.toMap(x -> x.getId(), x -> x));
                // The tree is built from the kept orgs, and each node then gets the category info
                // with its own id.
                assistTree = Optional.of(buildAssistTree(availableOrgs.values()));
                assistTree.get().preTravel(x -> {
                    x.setData(categoryIndex.get(x.getId()));
                    assistCategoryTreeIndex.put(x.getId(), x);
                });
            } else {
                assistTree = Optional.empty();
            }
            if (DebugTrace.enable()) {
                LOG.info("assit_category_details：" + String.join("\n",
                    assistCategoryTreeIndex.entrySet().stream()
                        .map(x -> String.format("assistId: %s -> category: %s", x.getKey(), x.getValue()))
                        .collect(Collectors.toList())));
            }
            return assistTree;
        } else if (null != treeStyle.getCategory()) {
            // 基础资料 (存在多个分组)
            if (isMulTree.test(treeStyle)) {
                // 多分组辅助项
                entityId = entityId + "group";
            }

            Long standardId = treeStyle.getCategory();
            String groupSelectFields = "id treeid,parent treeparent,name treename,number treenumber,longnumber,level treelevel";

            // Loads every group of the chosen grouping standard with its parent, name, number,
            // long number and level. Groups are marked non-leaf so pruning can tell them from the
            // details hung below.
            DataSet groupDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, groupSelectFields,
                new QFilter("standard", QCP.equals, standardId).toArray(), null);
            if (DebugTrace.enable()) {
                LOG.info("query tree category info with: entityId: {}, group fields: {}, standard id:{}", entityId,
                    groupSelectFields, standardId);
            }
            List<AssistTreeCategoryVO> assistGroupVOs = new ArrayList<>(8);
            for (; groupDS.hasNext(); ) {
                Row row = groupDS.next();
                AssistTreeCategoryVO vo = new AssistTreeCategoryVO();
                vo.setId(row.getLong("treeid"));
                vo.setParent(row.getLong("treeparent"));
                vo.setName(row.getString("treename"));
                vo.setNumber(row.getString("treenumber"));
                vo.setLongNumber(row.getString("longnumber"));
                vo.setLevel(row.getInteger("treelevel"));
                vo.setIsLeaf(false);
                assistGroupVOs.add(vo);
            }

            Map<Long, AssistTreeCategoryVO> categoryIndex = assistGroupVOs.stream()
                .collect(Collectors.toMap(x -> x.getId(), x -> x));

            Optional<BiTreeNode<Long, AssistTreeCategoryVO>> assistTree = Optional.empty();
            if (!assistGroupVOs.isEmpty()) {
                assistTree = Optional.of(buildAssistTree(assistGroupVOs));
                Map<Long, BiTreeNode<Long, AssistTreeCategoryVO>> assistCategoryTreeIndex = new HashMap<>(8);

                assistTree.get().preTravel(x -> {
                    x.setData(categoryIndex.get(x.getId()));
                    assistCategoryTreeIndex.put(x.getId(), x);
                });

                if (DebugTrace.enable()) {
                    LOG.info("assit_category_details：" + String.join("\n",
                        assistCategoryTreeIndex.entrySet().stream()
                            .map(x -> String.format("assistId: %s -> category: %s", x.getKey(), x.getValue()))
                            .collect(Collectors.toList())));
                }

                // The detail field name is the part of the entity id after its first underscore,
                // so the entity id needs at least one "_" or this throws.
                String detailPropName = treeStyle.getEntityId().split("_")[1];
                QFilter standardIdQfilter = new QFilter("standard", QCP.equals, standardId);
                // 分批查询明细所属的分组，并挂到分组节点下
                Lists.partition(new ArrayList<>(usedAssistIds), 999).forEach(detailIds -> {
                    QFilter detailIdsQfilter = new QFilter(detailPropName, QCP.in, detailIds);
                    DataSet detailGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "groupdetail",
                        buildGroupDetailEntity(treeStyle.getEntityId()),
                        "group, " + detailPropName + " detail", new QFilter[] { standardIdQfilter, detailIdsQfilter },
                        null);
                    if (DebugTrace.enable()) {
                        LOG.info("processing category with standard ID: {} on detail ids: {}", standardId, detailIds);
                        DataSetHelper.logDataSet("detail_with_category_dataset", detailGroupDs);
                    }
                    while (detailGroupDs.hasNext()) {
                        Row detailGroupRow = detailGroupDs.next();
                        long detailId = detailGroupRow.getLong("detail"), groupId = detailGroupRow.getLong("group");

                        // A detail mapped to a group that is not in the tree is logged and
                        // skipped, so it does not appear under any group.
                        BiTreeNode<Long, AssistTreeCategoryVO> parentNode = assistCategoryTreeIndex.get(groupId);
                        if (null == parentNode) {
                            LOG.warn("assit_category_details：" + String.join("\n",
                                assistCategoryTreeIndex.entrySet().stream()
                                    .map(x -> String.format("assistId: %s -> category: %s", x.getKey(), x.getValue()))
                                    .collect(Collectors.toList())));
                            LOG.warn("failed to get assist category info by assist:" + groupId);
                            continue;
                        }
                        AssistTreeCategoryVO categoryVO = new AssistTreeCategoryVO();
                        categoryVO.setId(detailId);
                        categoryVO.setParent(groupId);

                        // Number and name come from the map built by the caller. The filter above
                        // uses only its keys, so each detail id returned here is one of them.
                        Tuple<String, String> numberAndName = usedAssistInfoMap.get(detailId);
                        categoryVO.setName(numberAndName.item2);
                        categoryVO.setNumber(numberAndName.item1);

                        AssistTreeCategoryVO parentCategoryVO = parentNode.getData();
                        // A detail extends its group's long number and level by one step. Example:
                        // group long number "01.02" at level 2 with detail number "A" gives
                        // "01.02.A" at level 3.
                        categoryVO.setLongNumber(parentCategoryVO.getLongNumber() + "." + categoryVO.getNumber());
                        categoryVO.setLevel(parentCategoryVO.getLevel() + 1);
                        categoryVO.setIsLeaf(true);

                        BiTreeNode<Long, AssistTreeCategoryVO> newNode = new BiTreeNode<>(detailId, categoryVO);
                        newNode.quickSetParent(parentNode);
                    }
                });

                // 最后一次遍历：移除没有挂上明细的分组节点
                long tick = System.currentTimeMillis();
                // Post-order removal of non-leaf groups without children cascades upward, so
                // branches with no used detail disappear. The synthetic root is kept even when it
                // ends up empty.
                assistTree.get().postTravel(x -> {
                    BiTreeNode<Long, AssistTreeCategoryVO> node = x;
                    node.batchRemoveChild(
                        c -> !FAKE_GROUP_ROOT.equals(c.getId()) && !c.getData().getIsLeaf() && CollectionUtils.isEmpty(c.getChild()));
                });

                if (DebugTrace.enable()) {
                    LOG.info("remove assist tree node in last cycle cost: {}", System.currentTimeMillis() - tick);
                    LOG.info("assist_tree_as: \n" + assistTree.get().showFormatTree("\n"));
                }
            }

            return assistTree;
        } else {
            // 从辅助项开始逐层向上查询父分组
            Map<Long, AssistTreeCategoryVO> allCategories = new HashMap<>(8);
            // Walks up the assist records in rounds. Each round queries the current ids and moves
            // on to their positive parent ids until none are left.
            Set<Long> parentAssistIds = usedAssistIds;
            int cycle = 0;
            while (!parentAssistIds.isEmpty()) {
                Tuple<List<AssistTreeCategoryVO>, Set<Long>> oneCategoryResult = queryParentCategoryInfo(entityId,
                    parentAssistIds);
                for (AssistTreeCategoryVO vo : oneCategoryResult.item1) {
                    // The first record seen for an id wins, so an id met again in a later round
                    // does not replace its info.
                    if (!allCategories.containsKey(vo.getId())) {
                        allCategories.put(vo.getId(), vo);
                    }
                }
                parentAssistIds = oneCategoryResult.item2;

                // The check runs after each round and breaks once the counter before incrementing
                // exceeds 2000, which ends the walk after at most 2002 rounds.
                if (cycle++ > 2000) {
                    LOG.error("loop cycle exceed max times, abort");
                    break;
                }
            }

            Optional<BiTreeNode<Long, AssistTreeCategoryVO>> assistTree = Optional.empty();
            if (!allCategories.isEmpty()) {
                assistTree = Optional.of(buildAssistTree(allCategories.values()));
                // Each node of the built tree gets the record with its id. The synthetic root,
                // when present, has no record and keeps null data.
                assistTree.get().preTravel(x -> x.setData(allCategories.get(x.getId())));
            }

            return assistTree;
        }
    }

    /**
     * Returns the category records of the given ids and the set of their parent ids. Only parent
     * ids greater than 0 are returned, so the walk stops at records whose parent is 0.
     */
    private Tuple<List<AssistTreeCategoryVO>, Set<Long>> queryParentCategoryInfo(String entityId, Set<Long> assistIds) {

        String selectFields = "id treeid,parent treeparent,name treename,number treenumber,longnumber,level treelevel,isleaf";
        DataSet groupDS = QueryServiceHelper.queryDataSet("queryParentCategoryInfo", entityId, selectFields,
            new QFilter("id", QCP.in, assistIds).toArray(), null);
        List<AssistTreeCategoryVO> assistGroupVOs = new ArrayList<>(8);
        Set<Long> parentIds = new HashSet<>(8);
        for (; groupDS.hasNext(); ) {
            Row row = groupDS.next();
            AssistTreeCategoryVO vo = new AssistTreeCategoryVO();
            vo.setId(row.getLong("treeid"));
            long parentId = row.getLong("treeparent");
            vo.setParent(parentId);

            if (parentId > 0) {
                // 有效的父节点
                parentIds.add(parentId);
            }
            vo.setName(row.getString("treename"));
            vo.setNumber(row.getString("treenumber"));
            vo.setLongNumber(row.getString("longnumber"));
            vo.setLevel(row.getInteger("treelevel"));
            vo.setIsLeaf(row.getBoolean("isleaf"));

            assistGroupVOs.add(vo);
        }

        return Tuple.create(assistGroupVOs, parentIds);
    }

    private BiTreeNode<Long, AssistTreeCategoryVO> buildAssistTree(Collection<AssistTreeCategoryVO> assistGroupVOs) {
        List<BiTreeNode.TreeNodeRelation<Long>> treeRelations = assistGroupVOs.stream()
            .map(x -> TreeNodeRelationFactory.get().getTreeNodeRelation(x.getId(), x.getParent()))
            .collect(Collectors.toList());
        // When any category hangs on parent 0, a relation for node 0 with no parent is added, so
        // all top-level categories share one synthetic root.
        if (treeRelations.stream().anyMatch(x -> 0L == x.getParent())) {
            treeRelations.add(TreeNodeRelationFactory.get().getTreeNodeRelation(0L, null));
        }
        BiTreeNode<Long, AssistTreeCategoryVO> assistTree = null;
        // A failure to build the tree from the relations is logged with the full relation list and
        // rethrown as a KDBizException.
        try {
            assistTree = BiTreeNode.quickBuildTree(treeRelations, AssistTreeCategoryVO.class);
        } catch (Exception e) {
            LOG.error("failed to build assist tree category info:" + e.getMessage(), e);
            LOG.error("treeRelations as below:" + treeRelations);
            throw new KDBizException("there is possible that there is dirty data on assist category, please check monitor log.");
        }
        return assistTree;
    }

    /**
     * Caches the top-level account key per account id (row) and org id (column), so each
     * account/org pair is resolved only once for all rows fed.
     */
    private Table<Long, Long, AccountDistinctKey> accountTopAccCache = HashBasedTable.create();

    private AccountDistinctKey getAccountDistinctKeyFromCache(long orgId, long accId) {
        AccountDistinctKey accDistinctKey = accountTopAccCache.get(accId, orgId);
        if (null == accDistinctKey) {
            // Uses the index stored in the context, which the constructor sets to this processor's
            // accountIndex.
            AccountIndex accountIndex = AssistBalanceContext.get().getAccountIndex();
            long topAccId = accountIndex.getTopAccountId(orgId, accId);
            accDistinctKey = accountIndex.getAccountVO(topAccId).convertTo();
            accountTopAccCache.put(accId, orgId, accDistinctKey);
        }
        return accDistinctKey;
    }

    private AssistSubtotalKey buildAssistSubtotalKey(RawBalanceRow rawBalanceRow, AccountDistinctKey accDistinctKey) {
        // With currency grouping on, the currency is part of the combination, so one
        // assist/account pair in two currencies counts as two combinations against
        // showAssistLimit. Otherwise null is passed and the currencies share one combination.
        if (AssistBalanceContext.get().getIsEnableCurrencyGroup()) {
            return AssistSubtotalKey.retrievalFromCacheOrBuild(rawBalanceRow.assistValues, accDistinctKey, rawBalanceRow.currencyId);
        } else {
            return AssistSubtotalKey.retrievalFromCacheOrBuild(rawBalanceRow.assistValues, accDistinctKey, null);
        }
    }

    /**
     * Voucher-row counterpart of the balance-row overload, with the same currency rule. Only the
     * source row type differs.
     */
    private AssistSubtotalKey buildAssistSubtotalKey(RawPLVoucherRow rawPLVoucherRow, AccountDistinctKey accDistinctKey) {
        if (AssistBalanceContext.get().getIsEnableCurrencyGroup()) {
            return AssistSubtotalKey.retrievalFromCacheOrBuild(rawPLVoucherRow.assistValues, accDistinctKey, rawPLVoucherRow.currencyId);
        } else {
            return AssistSubtotalKey.retrievalFromCacheOrBuild(rawPLVoucherRow.assistValues, accDistinctKey, null);
        }
    }

    /**
     * Number of admitted combinations, which is what processBalance and feedByRoute compare with
     * showAssistLimit.
     */
    public int getCurrentShowPageComposeCount() {
        return limitedSubtotalKeys.size();
    }

    /**
     * Turns on the two-pass export routing in feedByRoute. It does not change how processBalance
     * routes rows.
     */
    @SdkDeprecated
    public void setExportAll(boolean exportAll) {
        this.exportAll = exportAll;
    }

}
