/*
 * Works out which reciprocal (current-account) entries of one account are still open at a booked
 * date, and returns them as an aging detail or as age-range totals. executeSimulate picks the
 * route. It can recompute every dimension from the balance, recompute only changed assist groups,
 * or read stored open records as they are. AssgrpFeed gathers the changed groups per currency from
 * stored origin points, the balance log and the status table. The balance path reads the
 * period-end balance minus amounts booked after the date and caches it per dimension key.
 * deductAllBal then walks entries newest first, in widening month ranges, feeding each entry to
 * UnAcccurrentProcessor until no balance is left. Both paths build their keys in the same
 * currency, flex values, common-assist order.
 */
package kd.fi.gl.business.service.reciprocal.baldeduct;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.BookVersion;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.dao.recip.AcccurrentDAO;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.business.service.reciprocal.ReciprocalDateDiffService;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.business.service.reciprocal.baldeduct.result.AgingDetailResult;
import kd.fi.gl.business.service.reciprocal.baldeduct.result.AgingResult;
import kd.fi.gl.business.service.reciprocal.baldeduct.result.AgingSumarryResult;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.business.vo.reciprocal.AgeRangeVO;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.reciprocal.UnAcccurrent;
import kd.fi.gl.enums.FiFoSimulateCalScene;
import kd.fi.gl.interfaces.service.reciprocal.IFifoSimulateService;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.simulate.balance.vo.BalanceVO;
import kd.fi.gl.util.AssistEntityQueryHelper;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DataSetUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MultiIndexTreeCache;
import kd.fi.gl.voucher.util.VoucherUtils;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Its three public entry points all funnel into executeSimulate and differ only in the age ranges
 * and assist groups they pass.
 */
public class FifoSimulateServiceImpl implements IFifoSimulateService {

    protected static final Log LOG = LogFactory.getLog(FifoSimulateServiceImpl.class);

    /**
     * These are the base columns read from reciprocal entries. trimResults strips the padding, so
     * "amount " becomes "amount". The common-assist columns are appended per account table through
     * CommonAssistUtil.appendComAssistField before each query.
     */
    protected static final List<String> ACCCURALLFILEDS = Splitter.on(",").trimResults()
            .splitToList("id, org, booktype, account, assgrp, sourcetype, currency, localcurrency, amountfor, "
                    + "amount , amountbalfor, amountbal, voucherid, voucherentry, description, biznum, entrydc,"
                    + "bizdate,expiredate, bookeddate, status,accounttable,masterid,period");

    /**
     * A non-empty rangeVOs makes buildAgingResult return a summary by age range. The null
     * assgrpIds leaves the changed groups to be worked out from stored data.
     */
    @Override
    public DataSet executeSimulateSumResult(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, List<AgeRangeVO> rangeVOs) {
        return executeSimulate(fifoParam, flexProps, rangeVOs, null);
    }

    /**
     * 倒算
     *
     * @param flexProps 科目辅助项
     */
    @Override
    public DataSet executeSimulateDetailResult(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps) {
        // The empty range list makes buildAgingResult build an AgingDetailResult, so every open
        // entry is returned as its own row.
        return executeSimulate(fifoParam, flexProps, Collections.emptyList(), null);
    }

    /**
     * The assist groups are first turned into flex-field filters, so the balance and entry queries
     * are limited to their values. The ids are then passed on, which makes them count as changed
     * and stops the merge with stored records.
     */
    @Override
    public DataSet executeSimulateDetailResult(FiFoSimulateParam fifoParam, Set<Long> assgrpIds) {
        List<AccountFlexVO> flexProps = assgrpConvertFlexFieldValues(fifoParam.getOrgId(), fifoParam.getAcctTableId(), fifoParam.getAccountId(), assgrpIds);
        return executeSimulate(fifoParam, flexProps, Collections.emptyList(), assgrpIds);
    }

    /**
     * @param flexProps 科目辅助项
     * @param assgrpIds 指定的辅助维度
     */
    public DataSet executeSimulate(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, List<AgeRangeVO> rangeVOs, Set<Long> assgrpIds) {
        // Null param, flexProps or booked date throw IllegalArgumentException here, before any
        // query. Later steps read fifoParam.getBookedDate() without checking it again.
        validateParameters(fifoParam, flexProps);
        DebugTrace.action(() -> {
            LOG.info("FifoSimulateServiceImpl.executeSimulate_fifoParam:{} flexProps:{} rangeVOs:{} assgrpIds:{}", fifoParam, flexProps, rangeVOs, assgrpIds);
            LOG.info("FifoSimulateServiceImpl.executeSimulate_isEnableRealTimeWriteOff:{} isRuningRealTimeWriteOff:{}",
                    BillParamService.isEnableRealTimeWriteOff(), UnAcccurrentUpdateUtil.isRuningRealTimeWriteOff(fifoParam.getOrgId(),
                            fifoParam.getBookTypeId(), fifoParam.getAccountId()));
        });
        // 未启用实时核销或实时核销正在执行时，全部维度倒算
        if (!BillParamService.isEnableRealTimeWriteOff() || UnAcccurrentUpdateUtil.isRuningRealTimeWriteOff(fifoParam.getOrgId(),
                fifoParam.getBookTypeId(), fifoParam.getAccountId())) {
            LOG.info("FifoSimulateServiceImpl.executeSimulate 全部维度倒算");
            // When real-time write-off is off, or is running for this org, book type and account,
            // the stored open records can't be relied on. The balance is therefore deducted for
            // all dimensions, with null assgrpIds and the caller's assist groups ignored.
            return balanceWriteOff(fifoParam, flexProps, null, rangeVOs);
        }
        // step.1 根据未核销往来构建需计算的维度
        AssgrpFeed<Long> assgrpFeed = buildUnAccurrentAssgrp(fifoParam, flexProps);
        // Requested groups are fed as changes under every requested currency. If getCurrencyIds()
        // is empty, the loop feeds nothing, so they add no changed groups.
        if (CollectionUtils.isNotEmpty(assgrpIds)) {
            for (Long currencyId : fifoParam.getCurrencyIds()) {
                for (Long assgrpId : assgrpIds) {
                    assgrpFeed.feedChangeRecord(currencyId, assgrpId);
                }
            }
        }
        DebugTrace.action(() -> LOG.info("FifoSimulateServiceImpl.executeSimulate_assgrpFeed:{}", assgrpFeed));
        // 未指定维度且无需全量重算时，补充变动的维度
        if (null == assgrpIds && !assgrpFeed.isFullReCalculate()) {
            // step.2 余额日志中未计算的维度
            setUnCalBalAssgrpValue(fifoParam, assgrpFeed);
            // step.3 状态表中未计算的维度
            setUnCalStatusAssgrpValue(fifoParam, assgrpFeed);
        }
        DebugTrace.action(() -> LOG.info("FifoSimulateServiceImpl.executeSimulate_assgrpFeed:{}", assgrpFeed));
        // A full recalculation deducts the whole balance. It is limited to assgrpIds only when the
        // caller gave them; when they are null, all dimensions are covered.
        if (assgrpFeed.isFullReCalculate()) {
            return balanceWriteOff(fifoParam, flexProps, assgrpIds, rangeVOs);
        }
        //step.1过滤需要核销金额的数据（维度、币别）
        Set<Long> needCalAssgrpIds = assgrpFeed.getCalculateAssgrp().entrySet().stream().flatMap(x -> x.getValue().stream()).collect(Collectors.toSet());
        DebugTrace.action(() -> LOG.info("FifoSimulateServiceImpl.executeSimulate_needCalAssgrpIds：{}", needCalAssgrpIds));
        // With no changed group, the stored open records are returned as they stand, with no
        // currency or group exclusion.
        if (needCalAssgrpIds.size() == 0) {
            LOG.info("FifoSimulateServiceImpl.executeSimulate 未核销往来账查询");
            return queryUnAcccurrent(fifoParam, flexProps, null, null, rangeVOs);
        }
        //step.2核销金额
        DataSet dataSet = balanceWriteOff(fifoParam, flexProps, needCalAssgrpIds, rangeVOs);
        // 未指定维度时，合并其余维度的未核销往来
        if (Objects.isNull(assgrpIds)) {
            // For each currency, stored records are read with that currency's recomputed groups
            // excluded and appended to the deducted result. Example: if currency 1 changed groups
            // {5, 9}, its stored rows for groups other than 5 and 9 are added. This runs only when
            // no assist groups were specified; otherwise only the recomputed rows are returned.
            for (Map.Entry<Long, Set<Long>> entry : assgrpFeed.getCalculateAssgrp().entrySet()) {
                DataSet unAcccurrentDs = queryUnAcccurrent(fifoParam, flexProps, entry.getKey(), entry.getValue(), rangeVOs);
                // Empty stored result sets are skipped. A null deducted result is replaced by the
                // first non-empty one instead of being unioned.
                if (Objects.nonNull(unAcccurrentDs) && unAcccurrentDs.hasNext()) {
                    dataSet = (Objects.isNull(dataSet)) ? unAcccurrentDs : dataSet.union(unAcccurrentDs);
                }
            }
        }
        return dataSet;
    }


    /**
     * 余额核销查询
     */
    protected static DataSet balanceWriteOff(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, Set<Long> assgrpIds,
                                             List<AgeRangeVO> rangeVOs) {
        //step.1 查询余额
        PerformanceWatch watch = new PerformanceWatch(FifoSimulateServiceImpl.class, "balanceWriteOff", false);
        // The watch times the three phases (balance query, cache build, deduction) and logs them
        // after deductAllBal returns.
        watch.reset();
        watch.start("queryBalance");
        // The balance comes from queryBalance, which is already netted to the booked date and
        // filtered to rows where foreign or local balance is non-zero.
        DataSet balanceData = queryBalance(fifoParam, flexProps, assgrpIds);
        if (DebugTrace.enable()) {
            LOG.info("FifoSimulateServiceImpl.balanceWriteOff_fifoParam：{}", fifoParam);
            DataSetHelper.logDataSet("FifoSimulateServiceImpl.balanceWriteOff_balanceData:", balanceData);
        }
        watch.stop();
        watch.start("balanceToTreeCache");
        //step.2 余额转树缓存
        List<BalanceVO> dimensionList = new ArrayList<>(8);
        // Each balance row is indexed in the tree cache under its dimension key, so deductAllBal
        // can find the balance an entry draws on. The cache is named "balance_deposit" and created
        // with capacity 10000000.
        MultiIndexTreeCache<BalanceVO> balanceCache = new MultiIndexTreeCache<>("balance_deposit", 10000000);
        while (balanceData.hasNext()) {
            Row row = balanceData.next();
            BigDecimal amountbalfor = row.getBigDecimal("amountbalfor");
            BigDecimal amountbal = row.getBigDecimal("amountbal");
            // Multiplication binds before the comparison, so the sign is acctDc times compareTo.
            // It gives 1 when the balance sign matches the account direction and -1 otherwise,
            // including zero. Example: acctDc 1 and amountbalfor -50 give 1 * -1 = -1, not > 0, so
            // dcFor is -1.
            int dcFor = fifoParam.getAcctDc() * amountbalfor.compareTo(BigDecimal.ZERO) > 0 ? 1 : -1;
            int dc = fifoParam.getAcctDc() * amountbal.compareTo(BigDecimal.ZERO) > 0 ? 1 : -1;
            // Balances are stored as absolute values with the direction kept apart in dcFor and
            // dc, so foreign and local amounts can point different ways.
            BalanceVO balanceVO = new BalanceVO(amountbalfor.abs(), amountbal.abs(), dcFor, dc);
            // The key layout here must match the one deductAllBal builds for entries, or entries
            // won't find their balance.
            Object[] com = comAssgrpKey(fifoParam, row, flexProps);
            balanceCache.addData(balanceVO, com);
            // The same BalanceVO goes into both the cache and the list handed to
            // UnAcccurrentProcessor, so the processor sees one object per dimension through both.
            dimensionList.add(balanceVO);
        }
        // The balance DataSet is closed once copied into the cache, since deductAllBal works only
        // from the cache and list.
        balanceData.close();
        watch.stop();
        watch.start("deductAllBal");
        DataSet dataSet = deductAllBal(fifoParam, flexProps, assgrpIds, balanceCache, dimensionList, rangeVOs);
        watch.stop();
        DebugTrace.action(() ->
                DataSetHelper.logDataSet("FifoSimulateServiceImpl.balanceWriteOff_dataSet:", dataSet));
        LOG.info("FifoSimulateServiceImpl.balanceWriteOff_cost:{}",watch.show(true));
        return dataSet;
    }

    /**
     * 根据未核销往来的起点记录构建需计算的维度
     */
    private AssgrpFeed<Long> buildUnAccurrentAssgrp(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps) {
        // The query applies the common filter, the requested currencies and the flex-field values.
        // It reads only origin-point records, whose write-off dates tell the feed which groups
        // must be recomputed.
        QFilter filter = fifoParam.buildCommonQFilter();
        if (fifoParam.getCurrencyIds().size() > 0) {
            filter.and(new QFilter("currency", "in", fifoParam.getCurrencyIds()));
        }
        Map<String, Set<Long>> flexFieldToValues = getFlexFieldToValues(flexProps);
        filter.and(new QFilter(UnAcccurrent.ISORIGINPOINT, "=", "1"));
        String selectFields = "currency,assgrp,forwriteoffdate,localwriteoffdate";
        AssgrpFeed<Long> assgrpFeed = new AssgrpFeed<>(fifoParam.getBookedDate(), fifoParam.getAccountId(), 1000);
        try (DataSet dataSet = AssistEntityQueryHelper.queryWithORM(UnAcccurrent.ENTITY, flexFieldToValues, Arrays.asList(filter.toArray()), Arrays.asList(selectFields.split(",")), null, null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long currency = next.getLong("currency");
                Long assgrp = next.getLong("assgrp");
                // Both the foreign and the local write-off dates are fed. The feed compares them
                // against the booked date it was built with.
                assgrpFeed.feedUnAcccurrentRecord(next.getDate("forwriteoffdate"), next.getDate("localwriteoffdate"), currency, assgrp);
                // Once a full recalculation is requested, the remaining rows can't change the
                // outcome, so reading stops.
                if (assgrpFeed.isFullReCalculate()) {
                    return assgrpFeed;
                }
            }
        }
        return assgrpFeed;
    }

    /**
     * This merges flex values by field, skipping entries whose field or values are null. Duplicate
     * fields add their values to one set. An empty flexProps gives an empty map.
     */
    private static Map<String, Set<Long>> getFlexFieldToValues(List<AccountFlexVO> flexProps) {
        Map<String, Set<Long>> flexFieldToValues = new HashMap<>(flexProps.size());
        for (AccountFlexVO acctFlexVO : flexProps) {
            if (Objects.nonNull(acctFlexVO.getFlexField()) && Objects.nonNull(acctFlexVO.getValues())) {
                flexFieldToValues.computeIfAbsent(acctFlexVO.getFlexField(), x -> new HashSet<>()).addAll(acctFlexVO.getValues());
            }
        }
        return flexFieldToValues;
    }

    /**
     * Groups whose balance-log rows aren't yet calculated (acccalculated 0) count as changed. Rows
     * with accassgrp 0 or less are left out. distinct keeps each account, currency and group once.
     */
    private void setUnCalBalAssgrpValue(FiFoSimulateParam fifoParam, AssgrpFeed<Long> assgrpFeed) {
        QFilter filter = fifoParam.buildCommonQFilter();
        if (fifoParam.getCurrencyIds().size() > 0) {
            filter.and(new QFilter("currency", "in", fifoParam.getCurrencyIds()));
        }
        filter.and(new QFilter("acccalculated", "=", "0"));
        filter.and(new QFilter("accassgrp", ">", 0L));
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet(FifoSimulateServiceImpl.class.getName(), "gl_balance_log",
                        "account,currency,accassgrp", filter.toArray(), null).distinct()) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long currency = next.getLong("currency");
                Long accassgrp = next.getLong("accassgrp");
                assgrpFeed.feedChangeRecord(currency, accassgrp);
            }
        }
    }

    /**
     * Every distinct currency and group in the status table for this account is treated as
     * changed, with no status condition in the filter.
     */
    private void setUnCalStatusAssgrpValue(FiFoSimulateParam fifoParam, AssgrpFeed<Long> assgrpFeed) {
        QFilter filter = fifoParam.buildCommonQFilter();
        if (fifoParam.getCurrencyIds().size() > 0) {
            filter.and(new QFilter("currency", "in", fifoParam.getCurrencyIds()));
        }
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet(FifoSimulateServiceImpl.class.getName(), "gl_unacccurrent_status",
                        "account,currency,assgrp", filter.toArray(), " assgrp asc").distinct()) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long currency = next.getLong("currency");
                Long accassgrp = next.getLong("assgrp");
                assgrpFeed.feedChangeRecord(currency, accassgrp);
            }
        }
    }

    /**
     * @param needCalAssgrpIds 需排除的维度id
     */
    protected static DataSet queryUnAcccurrent(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps,
                                               Long currencyId, Set<Long> needCalAssgrpIds, List<AgeRangeVO> rangeVOs) {
        //step.1 维度下所有的 未核销往来
        List<QFilter> filter = new ArrayList<>(8);
        // This reads stored open records up to the booked date. If both currency filters apply,
        // the "in" list and the single currencyId are ANDed, so a currencyId outside the list
        // yields no rows.
        filter.add(fifoParam.buildCommonQFilter());
        filter.add(new QFilter("bookeddate", "<=", fifoParam.getBookedDate()));
        //step.2 过滤币别
        if (fifoParam.getCurrencyIds().size() > 0) {
            filter.add(new QFilter("currency", "in", fifoParam.getCurrencyIds()));
        }
        if (Objects.nonNull(currencyId)) {
            filter.add(new QFilter("currency", "=", currencyId));
        }
        if (Objects.nonNull(needCalAssgrpIds)) {
            // These are the groups being recomputed by balance deduction; they are excluded so the
            // later union doesn't repeat them.
            filter.add(new QFilter("assgrp", "not in", needCalAssgrpIds));
        }
        DebugTrace.action(() ->
                LOG.info("FifoSimulateServiceImpl.queryUnAcccurrent_filter:{}", filter));
        Map<String, Set<Long>> flexFieldToValues = getFlexFieldToValues(flexProps);
        // The aging result gets the same range and detail choice as the deduction path, so both
        // branches of executeSimulate can be unioned.
        AgingResult agingResult = buildAgingResult(fifoParam, flexProps, rangeVOs);
        List<String> selFields = Splitter.on(",").splitToList(CommonAssistUtil
                .appendComAssistField(false, fifoParam.getAcctTableId(), ACCCURALLFILEDS.toArray(new String[0])));
        try (DataSet dataSet = AssistEntityQueryHelper.queryWithORM(UnAcccurrent.ENTITY, flexFieldToValues, filter, selFields, null, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // No deduction happens on this path. The leaving amounts are set to the stored
                // balances, so the aging result ages the full stored balance.
                ReciprocalRecord acccurrent = AcccurrentDAO.createAcccurrent(row, fifoParam.getAccountId());
                acccurrent.setLeavingAmountFor(acccurrent.getAmountBalFor());
                acccurrent.setLeavingAmount(acccurrent.getAmountBal());
                agingResult.add(acccurrent);
            }
        }
        return agingResult.getAgingResult();
    }

    /**
     * Non-empty age ranges select the summary result, which totals amounts per range. Otherwise
     * the detail result is used, which also receives the calculation scene.
     */
    protected static AgingResult buildAgingResult(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, List<AgeRangeVO> rangeVOs) {
        if (CollectionUtils.isNotEmpty(rangeVOs)) {
            return new AgingSumarryResult(fifoParam.getAcctTableId(), rangeVOs, flexProps, fifoParam.isShowByExpireDate(),
                    fifoParam.getExpiredate(),fifoParam.isSynCurrency());
        }
        return new AgingDetailResult(Long.valueOf(fifoParam.getAcctTableId()), flexProps,
                fifoParam.isShowByExpireDate(), fifoParam.getExpiredate(),fifoParam.isSynCurrency(),
                fifoParam.getScene());
    }

    /**
     * @param assgrpIds        指定的辅助维度
     * @param rangeVOs         账龄区间，不为空时按区间汇总
     * @param balanceCache     余额树
     * @param dimensionList    余额维度列表，关联balanceCache
     */
    protected static DataSet deductAllBal(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, Set<Long> assgrpIds,
                                          MultiIndexTreeCache<BalanceVO> balanceCache, List<BalanceVO> dimensionList,
                                          List<AgeRangeVO> rangeVOs) {
        //往来初始化结束期间的开始日期
        Date reciInitBeginDate = reciInitBeginDate(fifoParam);
        //账龄结果
        AgingResult agingResult = buildAgingResult(fifoParam, flexProps, rangeVOs);
        //余额扣减处理器
        UnAcccurrentProcessor processor = new UnAcccurrentProcessor(balanceCache, dimensionList);
        // This maps assist group id and flex field to a value. It is only filled when assist
        // groups are given, because queryAccCurrentByDate then uses a plain query that doesn't
        // expand flex columns, and the key must be built from this table instead.
        Table<Long, String, String> assistRetrievalTable = HashBasedTable.create();
        boolean assgrpNotEmpty = CollectionUtils.isNotEmpty(assgrpIds);
        if (assgrpNotEmpty) {
            //查询所有辅助项组 的辅助项
            DataSet assgrpDs = BatchProcessUtil.batchQueryDataSet(1999, assgrpIds, batchIds -> {
                SqlBuilder sql = new SqlBuilder();
                sql.append("select fid,fflexfield,fvalue from t_gl_assist_bd where ");
                sql.appendIn(" fid  ", batchIds.toArray());
                return DB.queryDataSet("assistAccCurrent", DBRoute.of("fi"), sql);
            });
            while (assgrpDs.hasNext()) {
                Row row = assgrpDs.next();
                assistRetrievalTable.put(row.getLong("fid"), row.getString("fflexfield"), row.getString("fvalue"));
            }
        }
        //包含新旧科目表中对应的科目
        List<Long> acctIds = new ArrayList<>(1);
        // The account list starts with the requested account. The book-version loop below may add
        // its counterpart in a newer account table.
        acctIds.add(fifoParam.getAccountId());
        QFilter qforg = new QFilter("org", "=", fifoParam.getOrgId());
        QFilter qfBooktype = new QFilter("booktype", "=", fifoParam.getBookTypeId());
        // Book versions are loaded from cache for the org and book type. Only a version whose old
        // account table equals the requested table adds anything.
        Map<Object, DynamicObject> versionDOs = BusinessDataServiceHelper.loadFromCache("gl_book_version",
                new QFilter[]{qforg, qfBooktype});
        for (DynamicObject tableVersion : versionDOs.values()) {
            long oldAccountTableId = tableVersion.getLong(BookVersion.id_("oldaccttab"));
            long newAccountTableId = tableVersion.getLong(BookVersion.id_("accounttable"));
            // When the query runs on the old account table, the mapped account in the new table is
            // added, so entries booked after the change are found by the later-entry and write-off
            // queries.
            if (fifoParam.getAcctTableId() == oldAccountTableId) {
                AccountTableRef accountTableRef = AccountRefUtils.getMasterAccountTableRef(
                        fifoParam.getOrgId(), oldAccountTableId, newAccountTableId,
                        new long[]{fifoParam.getAccountId()});
                Long newAccountId = accountTableRef.getNewAccountId(fifoParam.getAccountId());
                acctIds.add(newAccountId);
            }
        }
        // 获取大于账簿日期的最小创建时间
        Pair<Date, Set<Long>> pair = getLargeBookDateMinCreateTime(fifoParam, acctIds);
        // This is the earliest creation time among entries booked after the booked date with
        // status 1 or 2. It is null when there are none, and then no write-off records are looked
        // up.
        Date minCreateTime = pair.getLeft();
        Set<Long> acccurrentIds = pair.getRight();
        Map<Long, List<CompositeValue>> refoundAmtMap = new HashMap<>(0);
        // Without later entries, refoundAmtMap stays empty and entry balances are used as stored.
        if (Objects.nonNull(minCreateTime)) {
            // 大于账簿日期的核销记录集合
            refoundAmtMap = writeOffRefoundRecord(fifoParam, minCreateTime, acccurrentIds, acctIds);
        }
        // 按masterid分组的往来分录id
        Map<Long, Set<Long>> acccuIdToMasterId = getAcccurrentMapping(fifoParam, refoundAmtMap.keySet());

        //按日期区间逐段向前查询往来分录，扣减余额得到未核销分录
        List<Pair<Date, Date>> dateRanges = getCurrentDateRange(reciInitBeginDate, fifoParam.getBookedDate());
        // Ranges run from the booked date backwards. Within each, entries are read newest first,
        // so balance is used up by the latest entries and the older ones count as written off
        // (first in, first out).
        for (Pair<Date, Date> dateRange : dateRanges) {
            Date startDate = dateRange.getLeft();
            Date endDate = dateRange.getRight();
            // endDate limits bizdate. transferDate derives the bookeddate bound from it and the
            // booked date.
            Date endBookDate = ReciprocalDateDiffService.transferDate(endDate, fifoParam.getBookedDate());
            // The range keeps start < bizdate <= end, so adjacent ranges sharing a boundary never
            // read the same entry twice.
            QFilter filter = new QFilter("bookeddate", ">=", startDate);
            filter.and(new QFilter("bookeddate", "<=", endBookDate));
            filter.and(new QFilter("bizdate", ">", startDate));
            filter.and(new QFilter("bizdate", "<=", endDate));
            // Sorting by currency and group before bizdate keeps each dimension's entries
            // together. Newest bizdate, then highest id, comes first within a dimension.
            String orderBy = "currency asc, assgrp asc, bizdate desc, id desc ";
            LOG.info("==deductAllBal begin:" + filter);
            //查询区间内的往来分录
            List<String> selFields = Splitter.on(",").splitToList(CommonAssistUtil.appendComAssistField(false,
                    fifoParam.getAcctTableId(), ACCCURALLFILEDS.toArray(new String[0])));
            // The entry query is closed after each range. An early return inside the loop still
            // closes it through try-with-resources.
            try (DataSet beforeAccCur = queryAccCurrentByDate(fifoParam, flexProps, assgrpIds, selFields, filter, orderBy)) {
                if (DebugTrace.enable()) {
                    DataSetHelper.logDataSet("FifoSimulateServiceImpl.deductAllBal_beforeResult:", beforeAccCur);
                }
                while (beforeAccCur.hasNext()) {
                    Row row = beforeAccCur.next();
                    Object[] curGroupKey;
                    // When assist groups are given, flex values come from the lookup table by the
                    // row's assgrp. Otherwise they are read from the row's own flex columns.
                    if (assgrpNotEmpty) {
                        curGroupKey = comAssgrpKey(fifoParam, row, flexProps, assistRetrievalTable);
                    } else {
                        curGroupKey = comAssgrpKey(fifoParam, row, flexProps);
                    }
                    //分录余额
                    BigDecimal amountbalfor = row.getBigDecimal("amountbalfor");
                    BigDecimal amountbal = row.getBigDecimal("amountbal");
                    // 报表余额加回核销记录的金额
                    Long acccuId = row.getLong("id");
                    // 分录余额相关的核销记录
                    List<CompositeValue> writeOffRelation = new ArrayList<>(Optional.ofNullable(refoundAmtMap.get(acccuId))
                            .orElseGet(() -> new ArrayList<>(0)));
                    // 同一masterid下的往来分录
                    Set<Long> acccuMasterIds = acccuIdToMasterId.get(row.getLong("masterid"));
                    // 将这些分录相关的核销记录添加进来
                    if (Objects.nonNull(acccuMasterIds)) {
                        // The own list was copied, so adding the write-offs of sibling entries
                        // under the same masterid doesn't change refoundAmtMap. The entry itself
                        // is skipped so its own write-offs aren't counted twice.
                        for (Long acccurrentId : acccuMasterIds) {
                            if (acccurrentId.equals(acccuId)) {
                                continue;
                            }
                            writeOffRelation.addAll(Optional.ofNullable(refoundAmtMap.get(acccurrentId))
                                    .orElseGet(() -> new ArrayList<>(0)));
                        }
                    }
                    // 还原核销时的分录余额
                    for (CompositeValue compositeValue : writeOffRelation) {
                        // Each later write-off is added back to undo its effect, using the sign of
                        // the entry's original amount. Example: amountfor 100 with amountbalfor 30
                        // and a later write-off of 70 restores 100. For amountfor -100 with
                        // balance -30, subtracting 70 gives -100. Foreign and local amounts are
                        // restored separately.
                        if (row.getBigDecimal("amountfor").compareTo(BigDecimal.ZERO) >= 0) {
                            amountbalfor = amountbalfor.add(compositeValue.amountfor);
                        } else {
                            amountbalfor = amountbalfor.subtract(compositeValue.amountfor);
                        }
                        if (row.getBigDecimal("amount").compareTo(BigDecimal.ZERO) >= 0) {
                            amountbal = amountbal.add(compositeValue.amount);
                        } else {
                            amountbal = amountbal.subtract(compositeValue.amount);
                        }
                    }
                    // The processor receives the key, the restored balances and the booked date.
                    // The supplier delays building the ReciprocalRecord, and a null return means
                    // nothing is added to the result.
                    ReciprocalRecord unAcccurrent = processor.feed(curGroupKey, amountbalfor, amountbal, row.getDate("bookeddate"),
                            () -> AcccurrentDAO.createAcccurrent(row, fifoParam.getAccountId()));
                    if (Objects.nonNull(unAcccurrent)) {
                        agingResult.add(unAcccurrent);
                    }

                    //余额已扣减完，直接返回
                    if (!processor.existBalanceVO()) {
                        // When no balance remains in any dimension, older entries can't be open,
                        // so the result is returned without reading further ranges.
                        return agingResult.getAgingResult();
                    }
                }
            }
            //已处理到初始化之前的区间，结束
            if (preInitBeginDate().compareTo(startDate) == 0) {
                // The last range starts the day before the system init begin date, so once it is
                // processed there is nothing older to read.
                break;
            }
        }
        return agingResult.getAgingResult();
    }

    /**
     * The result pairs the earliest createtime with the ids of all entries booked after the date
     * across the given accounts. The sharding hint limits t_gl_acccurrent to the org and those
     * booked dates. With no rows, the date is null and the set is empty.
     */
    protected static Pair<Date, Set<Long>> getLargeBookDateMinCreateTime(FiFoSimulateParam fifoParam, List<Long> acctIds) {
        Date minCreateTime = null;
        Set<Long> acccurrentIds = new HashSet<>(1024);
        QFilter filter = new QFilter("org", "=", fifoParam.getOrgId())
                .and(new QFilter("booktype", "=", fifoParam.getBookTypeId()))
                .and(new QFilter("account", "in", acctIds))
                .and(new QFilter("bookeddate", ">", fifoParam.getBookedDate()))
                .and(new QFilter("status", "in", Arrays.asList("1", "2")));
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
                new HintCondition("forgid", "in", fifoParam.getOrgId()),
                new HintCondition("bookeddate", ">", fifoParam.getBookedDate())).prepareShardingIndex()) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(FifoSimulateServiceImpl.class.getName(), "gl_acccurrent",
                    "id, createtime", filter.toArray(), null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    acccurrentIds.add(row.getLong("id"));
                    Date createtime = row.getDate("createtime");
                    if (Objects.isNull(minCreateTime) || createtime.before(minCreateTime)) {
                        minCreateTime = createtime;
                    }
                }
            }
        }
        return Pair.of(minCreateTime, acccurrentIds);
    }

    /**
     * 往来分录映射 key=masterid, value=id集合
     */
    private static Map<Long, Set<Long>> getAcccurrentMapping(FiFoSimulateParam fifoParam, Set<Long> acccurrentIds) {
        // This maps masterid to entry ids for entries that appear in write-off records.
        // deductAllBal uses it to add back write-offs made against other entries sharing the
        // current entry's masterid.
        Map<Long, Set<Long>> acccuMasterIdToAccuIds = new HashMap<>(1024);
        QFilter filter = new QFilter("id", "in", acccurrentIds);
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
                new HintCondition("forgid", "in", fifoParam.getOrgId()),
                new HintCondition("bookeddate", ">", fifoParam.getBookedDate())).prepareShardingIndex()) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(FifoSimulateServiceImpl.class.getName(), "gl_acccurrent",
                    "id, masterid, createtime", filter.toArray(), null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    acccuMasterIdToAccuIds.computeIfAbsent(row.getLong("masterid"), x -> new HashSet<>(1))
                            .add(row.getLong("id"));
                }
            }
        }
        return acccuMasterIdToAccuIds;
    }

    /**
     *  获取给定时间之后、涉及指定往来分录的核销记录金额，按buyerentry和writeoffentry分组
     */
    protected static Map<Long, List<CompositeValue>> writeOffRefoundRecord(FiFoSimulateParam fifoParam, Date minCreateTime, Set<Long> acccurrentIds, List<Long> acctIds) {
        // In the balance-log and recalculate scenes an empty map is returned. There queryBalance
        // also skips subtracting later amounts, so entry balances are used as stored.
        if (fifoParam.getScene() != FiFoSimulateCalScene.BALANCE_LOG && fifoParam.getScene() != FiFoSimulateCalScene.RE_CALCULATE) {
            QFilter filter = new QFilter("org", "=", fifoParam.getOrgId());
            filter.and(new QFilter("booktype", "=", fifoParam.getBookTypeId()));
            filter.and(new QFilter("account", "in", acctIds));
            // Write-off records from the earliest creation time onward are read. Only those
            // touching a later-booked entry on either side are kept.
            filter.and(new QFilter("writeoffdate", ">=", minCreateTime));
            Map<Long, List<CompositeValue>> writeOffRelation = new HashMap<>(128);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(FifoSimulateServiceImpl.class.getName(), "gl_reciprocal_log",
                    "buyerentry, writeoffentry, amountfor, amount", filter.toArray(), null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    BigDecimal amountfor = row.getBigDecimal("amountfor");
                    BigDecimal amount = row.getBigDecimal("amount");
                    Long buyerRntryId = row.getLong("buyerentry");
                    Long writeoffEntryId = row.getLong("writeoffentry");
                    if (acccurrentIds.contains(buyerRntryId) || acccurrentIds.contains(writeoffEntryId)) {
                        // Each kept record is listed under both the buyer entry and the write-off
                        // entry, so either side restores the amount when it is read.
                        writeOffRelation.computeIfAbsent(buyerRntryId, x -> new ArrayList<>(2))
                                .add(CompositeValue.of(amountfor, amount));
                        writeOffRelation.computeIfAbsent(writeoffEntryId, x -> new ArrayList<>(2))
                                .add(CompositeValue.of(amountfor, amount));
                    }
                    // This throws a KDBizException once more entries are mapped than the
                    // configured collection capacity, rather than keeping an unbounded map in
                    // memory.
                    if (writeOffRelation.size() > BillParamService.collectionCapacityLimit()) {
                        throw new KDBizException("Please Reduce the Data Volume for the Query");
                    }
                }
            }
            return writeOffRelation;
        }
        return new HashMap<>(0);
    }




    /**
     * This returns the begin date of the earliest end-init period for this account master, book
     * type and account table. It returns null when the reciprocal init isn't finished, which makes
     * getCurrentDateRange use a single range.
     */
    protected static Date reciInitBeginDate(FiFoSimulateParam fifoParam) {
        QFilter filter = new QFilter("org", "=", fifoParam.getOrgId());
        filter.and(new QFilter("booktype", "=", fifoParam.getBookTypeId()));
        filter.and(new QFilter("accounttable", "=", fifoParam.getAcctTableId()));
        filter.and(new QFilter("account.masterid", "=", fifoParam.getAccountId()));
        filter.and(new QFilter("isendinit", "=", true));
        try (DataSet acctDs = QueryServiceHelper.queryDataSet(FifoSimulateServiceImpl.class.getName(),
                "gl_reci_init_state", "endinitperiod.begindate", filter.toArray(), " endinitperiod asc")) {
            if (!acctDs.hasNext()) {
                return null;
            }
            return acctDs.next().getDate("endinitperiod.begindate");
        }
    }

    /**
     * When the init date is known and the range end is on or after it, the previous window reaches
     * back the configured number of months from the range start. Otherwise it runs from the day
     * before the system init begin date up to that start.
     */
    protected static Pair<Date, Date> getBeforeRangDate(Date reciInitBeginDate, Pair<Date, Date> bookedDateRang) {
        Pair<Date, Date> dateRang;
        if (!Objects.isNull(reciInitBeginDate)
                && bookedDateRang.getRight().compareTo(reciInitBeginDate) >= 0) {

            Date startBookedDate = addMonths(bookedDateRang.getLeft());
            dateRang = Pair.of(startBookedDate, bookedDateRang.getLeft());
        } else {
            dateRang = Pair.of(preInitBeginDate(), bookedDateRang.getLeft());
        }
        return dateRang;
    }

    /**
     * This builds backward windows that double in width. With booked date B, the windows are (B-1
     * month, B], (B-3, B-1], (B-7, B-3] and so on, until a start reaches the reciprocal init date.
     * A final catch-all window then runs from preInitBeginDate to the last start. A null init or
     * booked date gives one window up to the booked date, or now.
     */
    protected static List<Pair<Date, Date>> getCurrentDateRange(Date reciInitBeginDate, Date maxBookedDate) {
        List<Pair<Date, Date>> result = new ArrayList<>(8);
        if (null == reciInitBeginDate || null == maxBookedDate) {
            if (null == maxBookedDate) {
                maxBookedDate = new Date();
            }
            result.add(Pair.of(preInitBeginDate(), maxBookedDate));
        } else {
            int monthRange = 1;
            Date endDate = maxBookedDate;
            Date startDate;
            while (true) {
                startDate = add(endDate, Calendar.MONTH, -monthRange);
                result.add(Pair.of(startDate, endDate));
                // The first window that reaches or passes the init date ends the doubling. Its
                // start may lie before the init date.
                if (startDate.compareTo(reciInitBeginDate) <= 0) {
                    break;
                }
                endDate = startDate;
                monthRange *= 2;
            }
            result.add(Pair.of(preInitBeginDate(), result.get(result.size() - 1).getLeft()));
        }
        return result;
    }

    /**
     * This is one day before the system init begin date. Because window starts are exclusive on
     * bizdate, entries dated on the init begin date are still read.
     */
    protected static Date preInitBeginDate() {
        return DateUtils.addDays(GLUtil.getInitBeginDate(), -1);
    }

    /**
     * Calendar.add clamps to the end of a shorter month. Subtracting a month from the 31st of a
     * month that follows a 30-day month lands on the 30th, and each later window starts from that
     * clamped date.
     */
    public static Date add(Date date, int calendarField, int amount) {
        if (date == null) {
            throw new IllegalArgumentException("The date must not be null");
        } else {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(calendarField, amount);
            return c.getTime();
        }
    }

    /**
     * The key is currency, then one flex value per flexProps entry in order, then each
     * common-assist value. Flex values are looked up by the row's assist group, and a missing pair
     * gives null. The layout must match the other overload used for balance rows.
     */
    protected static Object[] comAssgrpKey(FiFoSimulateParam fifoParam, Row row, List<AccountFlexVO> flexProps,
                                           Table<Long, String, String> assistRetrievalTable) {
        List<CommonAssist> rcpCommonAssists = getRcpCommonAssists(fifoParam);
        Object[] dimensionKey = new Object[1 + rcpCommonAssists.size() + flexProps.size()];
        int index = 0;
        dimensionKey[index++] = row.getLong("currency");
        long hgId = row.getLong("assgrp");
        for (AccountFlexVO flexProp : flexProps) {
            dimensionKey[index++] = assistRetrievalTable.get(hgId, flexProp.getFlexField());
        }
        for (CommonAssist rcpCommonAssist : rcpCommonAssists) {
            dimensionKey[index++] = row.getString(rcpCommonAssist.getKey());
        }
        return dimensionKey;
    }

    /**
     * This builds the same layout from the row's own flex columns. Balance rows and entries read
     * through the flex-expanding query both use it.
     */
    protected static Object[] comAssgrpKey(FiFoSimulateParam fifoParam, Row row, List<AccountFlexVO> flexProps) {
        List<CommonAssist> rcpCommonAssists = getRcpCommonAssists(fifoParam);
        int index = 0;
        Object[] dimensionKey = new Object[1 + rcpCommonAssists.size() + flexProps.size()];
        dimensionKey[index++] = row.getLong("currency");
        for (AccountFlexVO flexProp : flexProps) {
            dimensionKey[index++] = row.getString(flexProp.getFlexField());
        }
        for (CommonAssist rcpCommonAssist : rcpCommonAssists) {
            dimensionKey[index++] = row.getString(rcpCommonAssist.getKey());
        }
        return dimensionKey;
    }

    /**
     * 将本期余额与时点到期末的发生额合并
     */
    protected static DataSet queryBalance(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, Set<Long> assgrpIds) {
        // The period is the one holding the month-end of the booked date, found with the book's
        // period type. A missing book or period throws here.
        Date maxMonthDate = kd.fi.gl.util.DateUtils.getMaxMonthDate(fifoParam.getBookedDate());
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(fifoParam.getOrgId(),
                fifoParam.getBookTypeId());
        if (bookInfo == null) {
            throw new KDBizException("AccountBook cannot be null");
        }
        DynamicObject periodDy = PeriodUtil.getPeriodByDate(maxMonthDate, bookInfo.getPeriodTypeId());
        Preconditions.checkNotNull(periodDy, ResManager.loadKDString("先进先出核销模式下查询不到记账日期所在期间。", "FifoSimulateServiceImpl_0", "fi-gl-common"));
        //1.查询本期余额
        DataSet balance = queryCurPeriodBalance(fifoParam, (Long) periodDy.getLong("id")
                , flexProps, getBalanceSelFields(fifoParam, Arrays.asList("endfor amountbalfor", "endlocal amountbal")));
        // Outside the balance-log and recalculate scenes, if the booked date is not the period end,
        // the amounts booked after it up to period end are taken off the period-end balance.
        if ((FiFoSimulateCalScene.BALANCE_LOG != fifoParam.getScene()
                && FiFoSimulateCalScene.RE_CALCULATE != fifoParam.getScene()) && !DateUtils.isSameDay(fifoParam.getBookedDate(), periodDy.getDate("enddate"))) {
            //2.查询时点到期末总发生额
            DataSet curPeriodAmount = getCurPeriodAmount(fifoParam, flexProps, assgrpIds, Pair.of(fifoParam.getBookedDate(), periodDy.getDate("enddate")));
            // In the remaining scenes, movements booked after the date up to period end are
            // multiplied by -1 × acctDc. They are projected onto the balance columns in the same
            // order, unioned, and summed per dimension, which rolls the period end back to the
            // booked date.
            LOG.info("FifoSimulateServiceImpl.queryBalance:balance:{}", (Object) balance.getRowMeta().getFieldNames());
            LOG.info("FifoSimulateServiceImpl.queryBalance:curPeriodAmount:{}", (Object) curPeriodAmount.getRowMeta().getFieldNames());
            //3.本期余额-时点到期末总发生额
            balance = balance.union(curPeriodAmount.select(balance.getRowMeta().getFieldNames()));
            //4.按维度汇总
            balance = DataSetUtils.gainSumDataSet(balance);
        }
        //排除零余额
        StringBuilder filter = new StringBuilder(" (amountbalfor != 0 or amountbal != 0)");
        // Each flex field with values adds an IN clause over its ids to the DataSet filter.
        // Zero-balance rows are dropped in the same pass.
        for (AccountFlexVO accountFlexVO : flexProps) {
            if (Objects.nonNull(accountFlexVO.getFlexField()) && Objects.nonNull(accountFlexVO.getValues())
                    && accountFlexVO.getValues().size() > 0) {
                Set<String> assVals = accountFlexVO.getValues().stream().map(String::valueOf).collect(Collectors.toSet());
                filter.append(" and ").append(accountFlexVO.getFlexField()).
                        append(" in (").append(String.join(",", assVals)).append(")");
            }
        }
        balance = balance.filter(filter.toString());
        //本位币值
        balance = balance.addField(bookInfo.getBaseCurrencyId() + "", "currencylocal");
        return balance;
    }

    /**
     * Balance rows are kept when their period range covers the target period: period at most
     * periodId, and endperiod among the available end periods after it. The reclassification
     * vouchers are then unioned on the balance's columns and summed by gainSumDataSet.
     */
    private static DataSet queryCurPeriodBalance(FiFoSimulateParam fifoParam, Long periodId,
                                                 List<AccountFlexVO> flexProps, List<String> fileds) {

        List<QFilter> balanceFilters = new ArrayList<>(16);
        balanceFilters.add(fifoParam.buildCommonQFilter());
        balanceFilters.add(getPeriodQFilter(fifoParam.getOrgId(), periodId));
        Set<Long> currencys = fifoParam.getCurrencyIds();
        if (Objects.nonNull(currencys) && currencys.size() > 0) {
            balanceFilters.add(new QFilter("currency", "in", currencys));
        }
        fifoParam.getComAssistFilterMap().forEach((k, v) -> {
                    if (Objects.nonNull(v) && v.size() > 0) {
                        balanceFilters.add(new QFilter(k, "in", v));
                    }
                }
        );
        if (DebugTrace.enable()) {
            LOG.info("FifoSimulateServiceImpl.queryCurPeriodBalance_filter:{}", balanceFilters);
        }
        Map<String, Set<Long>> flexFieldToValues = getFlexFieldToValues(flexProps);
        DataSet balance = AssistEntityQueryHelper.queryWithORM("gl_balance", flexFieldToValues, balanceFilters, fileds, "", null);
        //合并上期重分类凭证的金额
        DataSet voucherDs = getPrePeriodReClassVch(fifoParam, periodId, flexFieldToValues);
        balance = balance.union(voucherDs.select(DataSetHelper.getDataSetCols(balance).toArray(new String[0])));
        return DataSetUtils.gainSumDataSet(balance);
    }

    /**
     * 时点到期末的发生额
     */
    private static DataSet getCurPeriodAmount(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps,
                                              Set<Long> assgrpIds, Pair<Date, Date> rangDate) {
        // The sign factor is put into the select text, so the query itself returns the negated
        // after-date amounts under the balance column names.
        String amtDc = "-1 * " + fifoParam.getAcctDc();
        List<String> acccurFields = new ArrayList<>(Splitter.on(",").trimResults().splitToList("org, booktype," +
                " account, currency, accounttable,  " + amtDc + "* amountfor amountbalfor,  " + amtDc + " * amount amountbal"));
        List<CommonAssist> rcpCommonAssists = getRcpCommonAssists(fifoParam);
        for (CommonAssist rcpCommonAssist : rcpCommonAssists) {
            acccurFields.add(rcpCommonAssist.getKey());
        }
        // The window is open at the booked date and closed at period end, so amounts booked on the
        // date itself stay in the balance.
        QFilter filter = new QFilter("bookeddate", ">", rangDate.getLeft());
        filter.and(new QFilter("bookeddate", "<=", rangDate.getRight()));
        return queryAccCurrentByDate(fifoParam, flexProps, assgrpIds, acccurFields, filter, null);
    }

    /**
     * This adds the common filter, currencies, assist groups and common-assist filters to the
     * caller's filter. With assist groups it runs a plain query, so flex columns aren't expanded.
     * Otherwise it queries through AssistEntityQueryHelper with the distinct flex field names.
     */
    protected static DataSet queryAccCurrentByDate(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps,
                                                   Set<Long> assgrpIds, List<String> selFields, QFilter qfilter, String orderBy) {
        List<QFilter> filter = new ArrayList<>(8);
        filter.add(fifoParam.buildCommonQFilter());
        if (Objects.nonNull(qfilter)) {
            filter.add(qfilter);
        }
        Set<Long> currencys = fifoParam.getCurrencyIds();
        if (Objects.nonNull(currencys) && currencys.size() > 0) {
            filter.add(new QFilter("currency", "in", currencys));
        }

        if (Objects.nonNull(assgrpIds) && assgrpIds.size() > 0) {
            filter.add(new QFilter("assgrp", "in", assgrpIds));
        }

        fifoParam.getComAssistFilterMap().forEach((k, v) -> {
                    if (Objects.nonNull(v) && v.size() > 0) {
                        filter.add(new QFilter(k, "in", v));
                    }
                }
        );
        if (DebugTrace.enable()) {
            LOG.info("FifoSimulateServiceImpl.queryAccCurrentByDate_filter:{}", filter);
        }
        DataSet dataSet;
        if(!CollectionUtils.isEmpty(assgrpIds)) {
            dataSet = QueryServiceHelper.queryDataSet("queryAccCurrentByDateByAssistIds", "gl_acccurrent",
                    Joiner.on(",").join(selFields), filter.toArray(new QFilter[0]), orderBy);
        } else {
            dataSet = AssistEntityQueryHelper.queryWithORM("gl_acccurrent",
                    new ArrayList<>(flexProps.stream().map(AccountFlexVO::getFlexField).collect(Collectors.toSet())), filter, selFields, orderBy, null);
        }
        return dataSet;
    }

    /**
     * A balance row applies when it starts no later than the period and its end period is one of
     * those after it.
     */
    private static QFilter getPeriodQFilter(Long orgId, Long periodId) {
        QFilter filter = new QFilter("period", ">=", PeriodUtil.retainPeriodType(periodId));
        filter.and(new QFilter("period", "<=", periodId));
        filter.and(new QFilter("endperiod", "in", PeriodUtil.getAvailableEndPeriodIds(">", periodId, new Long[]{orgId})));
        return filter;
    }

    /**
     * The order is five fixed columns, then the caller's amount columns, then the common-assist
     * keys. getCurPeriodAmount selects the same names, so its rows fit the balance columns after
     * select.
     */
    private static List<String> getBalanceSelFields(FiFoSimulateParam fifoParam, List<String> fields) {
        List<String> allFields = new ArrayList<>(5 + fields.size());
        allFields.add("org");
        allFields.add("booktype");
        allFields.add("account");
        allFields.add("currency");
        allFields.add("accounttable");
        allFields.addAll(fields);
        ComAssistTable comAssistTable = ComAssistTable.get(fifoParam.getAcctTableId());
        List<CommonAssist> rcpCommonAssists = comAssistTable.getRcpCommonAssists();
        for (CommonAssist rcpCommonAssist : rcpCommonAssists) {
            allFields.add(rcpCommonAssist.getKey());
        }
        return allFields;
    }

    /**
     * Only flex fields of check items enabled on the account master are kept. Assist values whose
     * asstype isn't among them are ignored. With null assgrpIds each field gets an empty value
     * set.
     */
    private static List<AccountFlexVO> assgrpConvertFlexFieldValues(Long orgId, Long acctTableId, Long acctMasterId, Set<Long> assgrpIds) {
        Map<String, Set<Long>> flexFieldToValues = new HashMap<>(8);
        QFilter filter = new QFilter("masterid", "=", acctMasterId);
        try (DataSet dataSet = AccountUtils.queryAccountDataSet(orgId, acctTableId,
                "checkitementry.asstactitem.flexfield, checkitementry.enaccheck", Collections.singletonList(filter))) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                if (next.getBoolean("checkitementry.enaccheck")) {
                    flexFieldToValues.computeIfAbsent(next.getString("checkitementry.asstactitem.flexfield"), x -> new HashSet<>(8));
                }
            }
        }
        if (Objects.nonNull(assgrpIds)) {
            QFilter hgFilter = new QFilter("hg", "in", assgrpIds);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(FifoSimulateServiceImpl.class.getName(),
                    "gl_assist_bd", "asstype,assval", hgFilter.toArray(), null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Set<Long> asstype = flexFieldToValues.get(row.getString("asstype"));
                    if (asstype != null) {
                        asstype.add(row.getLong("assval"));
                    }
                }
            }
        }
        List<AccountFlexVO> flexProps = new ArrayList<>(8);
        flexFieldToValues.forEach((k, v) -> flexProps.add(new AccountFlexVO(k, v)));
        return flexProps;
    }

    /**
     * These common-assist definitions, read from the account table, set the trailing part of every
     * dimension key and the extra selected columns.
     */
    private static List<CommonAssist> getRcpCommonAssists(FiFoSimulateParam fifoParam) {
        ComAssistTable comAssistTable = ComAssistTable.get(fifoParam.getAcctTableId());
        return comAssistTable.getRcpCommonAssists();
    }

    /**
     * The default is 6 when the parameter is unset. A non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    private static Integer getRetralMonths() {
        return Integer.parseInt(BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.writeOff.months", "6"));
    }

    /**
     * The configured months are negated, so this moves the date back, used for the previous window
     * in getBeforeRangDate.
     */
    public static Date addMonths(Date date) {
        int amount = -getRetralMonths();
        return add(date, Calendar.MONTH, amount);
    }

    private void validateParameters(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps) {
        if (fifoParam == null) {
            throw new IllegalArgumentException("fifoParam cannot be null");
        }
        if (flexProps == null) {
            throw new IllegalArgumentException("flexProps cannot be null");
        }
        if (fifoParam.getBookedDate() == null) {
            throw new IllegalArgumentException("fifoParam.getBookedDate cannot be null");
        }
    }

    /**
     * 查询指定期间的上期重分类凭证发生额
     */
    private static DataSet getPrePeriodReClassVch(FiFoSimulateParam fifoParam, Long periodId, Map<String, Set<Long>> flexFieldToValues) {
        // Flex values are copied into Object sets for VoucherUtils. Amounts are 0-(debit-credit),
        // which is credit minus debit. Common-assist columns are aliased to their plain keys so
        // the result can be unioned with the balance.
        Map<String, Set<Object>> flexValueMap = new HashMap<>(8);
        flexFieldToValues.forEach((key, value) -> {
            Set set = flexValueMap.put(key, new HashSet<>(value));
        });
        List<String> voucherFileds = new ArrayList<>(Arrays.asList(
                "org",
                "booktype",
                "entries.account.masterid account",
                "entries.currency currency",
                "0-(entries.debitori-entries.creditori) amountbalfor",
                "0-(entries.debitlocal-entries.creditlocal) amountbal"));
        ComAssistTable comAssistTable = ComAssistTable.get(fifoParam.getAcctTableId());
        List<CommonAssist> rcpCommonAssists = comAssistTable.getRcpCommonAssists();
        for (CommonAssist rcpCommonAssist : rcpCommonAssists) {
            voucherFileds.add("entries." + rcpCommonAssist.getKey() + " " + rcpCommonAssist.getKey());
        }
        List<QFilter> filters = new ArrayList<>(8);
        Set<Long> currencys = fifoParam.getCurrencyIds();
        if (Objects.nonNull(currencys) && currencys.size() > 0) {
            filters.add(new QFilter("entries.currency", "in", currencys));
        }
        fifoParam.getComAssistFilterMap().forEach((k, v) -> {
                    if (Objects.nonNull(v) && v.size() > 0) {
                        filters.add(new QFilter("entries." + k, "in", v));
                    }
                }
        );
        long orgId = fifoParam.getOrgId();
        long masterId = fifoParam.getAccountId();
        DynamicObject period = PeriodUtil.getPeriod(periodId, "enddate");
        Date date = period.getDate("enddate");
        Set<Long> accountIdSet = new HashSet<>(8);
        // These are the historical account ids for the master, valid from epoch time to period
        // end, so vouchers posted to older versions of the account are found.
        try (DataSet dataSet = BDGLServiceFactory
                .getService(IAccountQueryService.class).queryHistoryAccount("id",
                Collections.singleton(orgId),
                fifoParam.getAcctTableId(), new Date(0), date, Collections.singletonList(new QFilter("masterid", "=", masterId)))) {
            while (dataSet.hasNext()) {
                accountIdSet.add(dataSet.next().getLong("id"));
            }
        }
        DataSet voucherDs = VoucherUtils.getPrePeriodReClassVchByOrm(
                orgId, fifoParam.getBookTypeId(), accountIdSet, periodId,
                voucherFileds.toString().substring(1, voucherFileds.toString().length() - 1),
                filters, flexValueMap, true);
        // A constant accounttable column is added, because the balance select includes it and the
        // union needs matching columns.
        voucherDs = voucherDs.addField(String.valueOf(fifoParam.getAcctTableId()), "accounttable");
        return voucherDs;
    }

    /**
     * This holds the foreign and local amounts of one write-off record. deductAllBal adds them
     * back to entry balances.
     */
    static class CompositeValue {
        private BigDecimal amountfor;
        private BigDecimal amount;

        public CompositeValue(BigDecimal amountfor, BigDecimal amount) {
            this.amountfor = amountfor;
            this.amount = amount;
        }

        static CompositeValue of(BigDecimal amountfor, BigDecimal amount) {
            return new CompositeValue(amountfor, amount);
        }
    }
}
