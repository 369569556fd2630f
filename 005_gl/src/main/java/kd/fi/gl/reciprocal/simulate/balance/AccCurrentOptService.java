/*
 * Works out, for one account and its assist dimensions, which unwritten-off current-account
 * entries make up the balance at a booking date, and hands the matching part of each entry to an
 * AgingResult. balanceWriteOff drives the work: queryBalance builds the period-end balance
 * adjusted to the booking date, balanceToTreeCache indexes it by a key of common assists, flex
 * assists and currency, and deductAllBal then uses it up. deductAllBal reads entries in date
 * segments that step backwards, and deducts each entry from its dimension's balance. Each segment
 * comes from getBeforeRangDate, which overwrites the start and end booked dates held in
 * writeOffParam, while addDay moves lastPeriodId backwards, so these calls share mutable state and
 * must run in this order. Write-off log rows whose counterpart was booked after the booking date
 * are merged into each segment, so entries carry the amounts they had at that date.
 */
package kd.fi.gl.reciprocal.simulate.balance;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.reciprocal.ReciprocalDateDiffService;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;
import kd.fi.gl.reciprocal.simulate.balance.vo.BalanceVO;
import kd.fi.gl.util.AssistEntityQueryHelper;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DataSetUtils;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MultiIndexTreeCache;

/**
 * 往来业务未核销余额服务
 */
@Deprecated
public class AccCurrentOptService {
    private static final Log LOG = LogFactory.getLog(AccCurrentOptService.class);
    /**
     * Select list for gl_acccurrent; deductAllBal appends the common-assist fields and splits it
     * on commas, and the aliases assgrpid and assval are the names buildUnWriteOffRecords reads
     * back.
     */
    public static final String ACCCURALLFILEDS = "id, org, booktype, account,assgrp.id assgrpid,assgrp.value assval, sourcetype, currency, localcurrency, amountfor, amount , amountbalfor, amountbal, voucherid, voucherentry, description, biznum, entrydc,bizdate,expiredate, bookeddate, status";

    private PerformanceWatch watch = new PerformanceWatch(AccCurrentOptService.class, "balanceWriteOff", true);
    // 当前科目余额分析表的最后期间id,辅助查询用
    private long lastPeriodId = 0;
    /**
     * Mutable run parameters: getBeforeRangDate rewrites its start and end booked dates on every
     * segment, so after a run they no longer hold their initial values.
     */
    protected WriteOffParam writeOffParam;
    // 科目余额形成的未核销余额，按维度组合缓存
    private MultiIndexTreeCache<BalanceVO> balanceCache;
    // 维度组合
    private List<Tuple<Object[], BalanceVO>> dimensionList = new ArrayList<>(8);
    /**
     * Receives every deducted record; a false answer from its add method stops deductAllBal at
     * once.
     */
    private AgingResult agingResult;

    public AccCurrentOptService(WriteOffParam writeOffParam, AgingResult agingResult) {
        this.writeOffParam = writeOffParam;
        this.agingResult = agingResult;
    }

    /**
     * Fills balanceCache and dimensionList before executeSimulate runs; deductAllBal looks rows up
     * in balanceCache, so it cannot run before these steps.
     */
    public void balanceWriteOff() {
        if (DebugTrace.enable()) {
            LOG.info("==AccCurrentOptService_writeOffParam:{}", writeOffParam);
        }
        watch.start("queryBalance");
        DataSet balanceData = queryBalance();
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet("==AccCurrentOptService_deductAllBal_balanceData:", balanceData);
        }
        watch.stop();

        watch.start("balanceToTreeCache");
        balanceCache = balanceToTreeCache(balanceData);
        watch.stop();

        executeSimulate();
        LOG.info("==AccCurrentOptService :{}", watch.show());

    }

    /**
     * Each row becomes a BalanceVO with absolute amounts and one direction per currency. The
     * direction is 1 when the account direction times the amount's sign is positive, else -1. For
     * example, accountDc 1 and a foreign balance of -50 give dcFor -1 and an amount of 50, and a
     * zero amount also gets -1. The same object goes into the cache and into dimensionList, so
     * deductions made through the cache are seen through the list.
     */
    private MultiIndexTreeCache<BalanceVO> balanceToTreeCache(DataSet balanceData) {
        MultiIndexTreeCache<BalanceVO> balanceCache =
            new MultiIndexTreeCache<>("balance_deposit", 10000000);
        while (balanceData.hasNext()) {
            Row row = balanceData.next();
            BigDecimal amountbalfor = row.getBigDecimal("amountbalfor");
            BigDecimal amountbal = row.getBigDecimal("amountbal");
            // Multiplication binds before the comparison, so this tests (accountDc × signum) > 0.
            int dcFor = writeOffParam.getAccountDc() * amountbalfor.compareTo(BigDecimal.ZERO) > 0 ? 1 : -1;
            int dc = writeOffParam.getAccountDc() * amountbal.compareTo(BigDecimal.ZERO) > 0 ? 1 : -1;
            BalanceVO balanceVO = new BalanceVO(amountbalfor.abs(), amountbal.abs(), dcFor, dc);
            Object[] com = comAssgrpKey(row);
            balanceCache.addData(balanceVO, com);
            dimensionList.add(new Tuple<>(com, balanceVO));
        }
        balanceData.close();
        return balanceCache;
    }

    public void executeSimulate() {

        deductAllBal();

    }

    /**
     * 获取指定日期范围内的核销流水记录
     * 
     * @param beforeRangDate 业务日期范围
     * @return 借方与贷方核销流水合并结果
     */
    private DataSet writeOffRefoundRecord(ThreeTuple<Date, Date, List<Long>> beforeRangDate) {

        // 借方核销退回
        SqlBuilder buyerSql = new SqlBuilder();
        // Each flex field k adds its value column aliased as k, so comAssgrpKey can read the flex
        // value by field name from these rows as well as from ORM rows.
        buyerSql.append("select ");
        writeOffParam.getAcctToAssit().getValue().forEach(k -> buyerSql.append(k + ".fvalue")
            .append("\"" + k + "\",", new Object[] {}));

        // The buyer side reports the log's written-off amounts as the balance columns and zero as
        // the original amounts, so summing these rows with entry rows in deductAllBal raises each
        // buyer entry's balance by what was written off against it.
        buyerSql.append(
            "buyer.fid id, buyer.forgid org, buyer.fbooktypeid booktype, buyer.faccountid account, buyer.fassgrpid assgrpid, ass.fvalue assval, buyer.fsourcetype sourcetype, buyer.fcurrencyid currency ,buyer.flocalcurrencyid localcurrency, 0 amount, 0 amountfor, l.famountfor  famountbalfor, l.famount  famountbal, buyer.fvoucherid voucherid, buyer.fvchentryid voucherentry, buyer.fdescription description, buyer.fbiznum biznum, buyer.fentrydc entrydc,buyer.fbizdate bizdate,buyer.fexpiredate expiredate, buyer.fbookeddate bookeddate, buyer.fstatus status");

        // 自定义辅助项
        List<CommonAssist> rcpCommonAssists = getRcpCommonAssists();
        // Common-assist id columns, in the same order as getRcpCommonAssists, so the union and
        // comAssgrpKey line up.
        for (CommonAssist rcpCommonAssist : rcpCommonAssists) {
            buyerSql.append(",buyer.f" + rcpCommonAssist.getKey() + "id");
        }
        buyerSql.append(" from t_gl_reciprocal_log l"); // 核销明细数据
        buyerSql.append(" inner join t_gl_acccurrent buyer on l.fbuyerentryid = buyer.fid");
        buyerSql.append(" inner join t_gl_acccurrent wf on l.fwriteoffentryid = wf.fid");
        buyerSql.append(" inner join t_gl_assist ass on buyer.fassgrpid = ass.fid");
        // 辅助资料
        writeOffParam.getAcctToAssit().getValue()
            .forEach(k -> buyerSql.append(" LEFT JOIN t_gl_assist_bd " + k + " ON " + k + ".fid=buyer.fassgrpid and "
                + k + ".fflexfield = ?", new Object[] {k}));

        buyerSql.append(" where l.forgid = ?", writeOffParam.getOrgId());
        buyerSql.append(" and l.fbooktypeid = ?", writeOffParam.getBookTypeId());
        buyerSql.append(" and l.facctableid = ?", writeOffParam.getAcctTableId());
        buyerSql.append(" and l.faccountid = ? ", writeOffParam.getAcctToAssit().getKey());
        buyerSql.append(" and wf.forgid = ?", writeOffParam.getOrgId());
        buyerSql.append(" and wf.fbooktypeid = ?", writeOffParam.getBookTypeId());
        buyerSql.append(" and wf.facctableid = ?", writeOffParam.getAcctTableId());
        // Only write-offs whose write-off entry was booked after the booking date are counted,
        // meaning those not yet made as of that date.
        buyerSql.append(" and wf.fbookeddate > ?", writeOffParam.getBookeddate());

        // 业务日期在前置点范围内
        buyerSql.append(" and ? < buyer.fbizdate and buyer.fbizdate <= ?", beforeRangDate.item1,
            beforeRangDate.item2);
        // 借方维度过滤
        buyerSql.append(" and buyer.forgid= ?", writeOffParam.getOrgId());

        // An empty value set puts no restriction on that field; getAssistVOMap is expected to hold
        // an entry for every flex field here.
        writeOffParam.getAcctToAssit().getValue().forEach(k -> {
            Set<Long> assValue = writeOffParam.getAssistVOMap().get(k).getAssValue();
            if (assValue.size() > 0) {
                buyerSql.appendIn(" and " + k + ".fvalue", new ArrayList<>(assValue));
            }
        });
        if (DebugTrace.enable()) {
            LOG.info("==AccCurrentOptService_writeOffRefoundRecord_buyerSql sql:{}", buyerSql);
        }
        DataSet buyerDs = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), buyerSql);

        // 贷方核销退回
        SqlBuilder wfSql = new SqlBuilder();
        wfSql.append("select ");
        writeOffParam.getAcctToAssit().getValue().forEach(k -> wfSql.append(k + ".fvalue")
            .append("\"" + k + "\",", new Object[] {}));
        // Mirrors the buyer query for the write-off side: the log amounts are negated and the
        // booked-date test moves to the buyer entry, so a write-off entry gets back what later
        // buyer entries consumed.
        wfSql.append(
            "wf.fid id, wf.forgid org, wf.fbooktypeid booktype, wf.faccountid account, wf.fassgrpid fassgrpid, ass.fvalue assval, wf.fsourcetype sourcetype, wf.fcurrencyid currency ,wf.flocalcurrencyid localcurrency, 0 amount, 0 amountfor, -1 * l.famountfor  famountbalfor, -1 * l.famount  famountbal, wf.fvoucherid voucherid, wf.fvchentryid voucherentry, wf.fdescription description, wf.fbiznum biznum, wf.fentrydc entrydc,wf.fbizdate bizdate,wf.fexpiredate expiredate, wf.fbookeddate bookeddate, wf.fstatus status");

        // 自定义辅助项
        for (CommonAssist rcpCommonAssist : rcpCommonAssists) {
            wfSql.append(",wf.f" + rcpCommonAssist.getKey() + "id");
        }
        wfSql.append(" from t_gl_reciprocal_log l"); // 核销明细数据
        wfSql.append(" inner join t_gl_acccurrent buyer on l.fbuyerentryid = buyer.fid");
        wfSql.append(" inner join t_gl_acccurrent wf on l.fwriteoffentryid = wf.fid");
        wfSql.append(" inner join t_gl_assist ass on wf.fassgrpid = ass.fid");
        // 辅助资料
        writeOffParam.getAcctToAssit().getValue()
            .forEach(k -> wfSql.append(" LEFT JOIN t_gl_assist_bd " + k + " ON " + k + ".fid=wf.fassgrpid and "
                + k + ".fflexfield = ?", new Object[] {k}));

        wfSql.append(" where l.forgid = ?", writeOffParam.getOrgId());
        wfSql.append(" and l.fbooktypeid = ?", writeOffParam.getBookTypeId());
        wfSql.append(" and l.facctableid = ?", writeOffParam.getAcctTableId());
        wfSql.append(" and l.faccountid = ? ", writeOffParam.getAcctToAssit().getKey());

        wfSql.append(" and buyer.forgid = ?", writeOffParam.getOrgId());
        wfSql.append(" and buyer.fbooktypeid = ?", writeOffParam.getBookTypeId());
        wfSql.append(" and buyer.facctableid = ?", writeOffParam.getAcctTableId());
        wfSql.append(" and buyer.fbookeddate > ?", writeOffParam.getBookeddate());
        // 业务日期在前置点范围内
        wfSql.append(" and ? < wf.fbizdate and wf.fbizdate <= ?", beforeRangDate.item1, beforeRangDate.item2);
        // 贷方维度过滤
        wfSql.append(" and wf.forgid= ?", writeOffParam.getOrgId());
        writeOffParam.getAcctToAssit().getValue().forEach(k -> {
            Set<Long> assValue = writeOffParam.getAssistVOMap().get(k).getAssValue();
            if (assValue.size() > 0) {
                wfSql.appendIn(" and " + k + ".fvalue", new ArrayList<>(assValue));
            }
        });
        if (DebugTrace.enable()) {
            LOG.info("==AccCurrentOptService_writeOffRefoundRecord_wfSql sql:{}", wfSql);
        }
        DataSet wfDs = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), wfSql);
        // Both selects list the same columns in the same order, which the union relies on.
        return buyerDs.union(wfDs);

    }

    /**
     * Uses up the cached balances segment by segment, moving back through business dates. Each
     * segment reads entries with status 0 or 1, newest first per currency and assist group, and
     * merges them with that segment's write-off log rows. Each row's same-direction amount is
     * deducted from its dimension's BalanceVO and passed to agingResult. The method returns once
     * every dimension is used up or agingResult.add answers false. Otherwise it stops after the
     * segment that starts at PreInitBeginDate().
     */
    private void deductAllBal() {
        // 核销初始化范围
        Date reciInitBeginDate = reciInitBeginDate();
        // 所有维度、币别组合
        Set<BalanceVO> balVOSet = dimensionList.stream().map(v -> v.item2).collect(Collectors.toSet());
        boolean isFirstAdd;
        // Current segment as (start, end, period ids). The do-while ends once its start equals
        // PreInitBeginDate(). getBeforeRangDate gives that start when no initialization date
        // applies, and addDay gives it once no balance rows remain.
        ThreeTuple<Date, Date, List<Long>> beforeRangDate;
        // 按前置点分段往前取未核销流水，并合并该段内的核销退回流水

        do {
            // 扣减前置点
            beforeRangDate = getBeforeRangDate(reciInitBeginDate);

            // beforeAccCur Filter
            QFilter filter =
                new QFilter("status", QCP.in, Arrays.asList("0", "1"));
            // The bookeddate upper bound is derived by transferDate from the segment end and the
            // booking date, while bizdate keeps the segment end itself.
            Date endDate = ReciprocalDateDiffService.transferDate(beforeRangDate.item2, writeOffParam.getBookeddate());
            filter.and(new QFilter("bookeddate", QCP.large_equals, beforeRangDate.item1));
            filter.and(new QFilter("bookeddate", QCP.less_equals, endDate));
            filter.and(new QFilter("bizdate", QCP.large_than, beforeRangDate.item1));
            filter.and(new QFilter("bizdate", QCP.less_equals, beforeRangDate.item2));

            // Reset for each segment, so agingResult.add receives true only with the first record
            // added in each segment.
            isFirstAdd = true;

            List<String> selFields = Splitter.on(",").splitToList(CommonAssistUtil.appendComAssistField(false,
                writeOffParam.getAcctTableId(), ACCCURALLFILEDS));
            // 未核销、部分核销+过滤条件
            try (DataSet beforeAccCur = queryAccCurrentByDate(selFields, filter,
                "currency asc, assgrp asc, bizdate desc, id desc ")) {
                if (DebugTrace.enable()) {
                    DataSetHelper.logDataSet("==AccCurrentOptService_deductAllBal_beforeAccCur:", beforeAccCur);
                }

                // 前置点内的核销退回流水
                try (DataSet refoundDs = writeOffRefoundRecord(beforeRangDate)) {
                    if (DebugTrace.enable()) {
                        DataSetHelper.logDataSet("==AccCurrentOptService_deductAllBal_refoundDs:", refoundDs);
                    }
                    // When the segment has log rows, they are unioned and summed with the entries
                    // and re-sorted on the same keys; otherwise the entry rows are used as read.
                    // Because of the newest-first order, the latest business dates take up the
                    // balance first.
                    DataSet beforeResult = refoundDs.hasNext() ? DataSetUtils
                        .gainSumDataSet(beforeAccCur.union(refoundDs)).orderBy(new String[] {"currency asc",
                            "assgrpid asc", "bizdate desc", " id desc "}) : beforeAccCur;
                    if (DebugTrace.enable()) {
                        DataSetHelper.logDataSet("==AccCurrentOptService_deductAllBal_beforeResult:",
                            beforeResult);
                    }
                    watch.start("==deductAllBal begin:" + filter);

                    while (beforeResult.hasNext()) {
                        Row row = beforeResult.next();
                        // A row whose key has no cached balance yields null; it is skipped, and
                        // removing null from the set changes nothing.
                        BalanceVO balanceVO = balanceCache.retrieval(comAssgrpKey(row));
                        if (DebugTrace.enable()) {
                            LOG.info("==AccCurrentOptService_deductAllBal_balanceVO:{}", balanceVO);
                        }

                        // 原币和本位币都为0,该维度+币别组合扣账完成
                        if (Objects.isNull(balanceVO)
                            || balanceVO.getLeavingAmountFor().compareTo(BigDecimal.ZERO) == 0
                            && balanceVO.getLeavingAmount().compareTo(BigDecimal.ZERO) == 0) {
                            LOG.info("==AccCurrentOptService_deductAllBal_balanceVO Balance:0");
                            balVOSet.remove(balanceVO);
                        }

                        // 扣账完成
                        if (balVOSet.size() == 0) {
                            LOG.info("==AccCurrentOptService_deductAllBal_balVOSet Size:0");
                            return;
                        }

                        // 维度、币别组合扣账未完成
                        if (Objects.nonNull(balanceVO)) {
                            ReciprocalRecord unWriteOffVO = buildWriteOffRecord(balanceVO, row);
                            if (Objects.nonNull(unWriteOffVO)) {
                                // A false answer ends the whole deduction, not only this segment,
                                // and the watch phase started above is left open.
                                boolean agingCalculate = agingResult.add(unWriteOffVO, isFirstAdd);
                                isFirstAdd = false;
                                if (!agingCalculate) {
                                    return;
                                }
                            }
                        }
                    }
                    watch.stop();

                }

            }

        } while (PreInitBeginDate().compareTo(beforeRangDate.item1) != 0);
    }

    /**
     * Deducts separately in original and local currency, and only an amount whose sign matches the
     * balance direction is deducted. For example, with dcFor 1 a row amountbalfor of 30 is passed
     * to deductFor as 30, while -30 is ignored. Returns null when neither deduction is positive,
     * so the row sends nothing to aging.
     */
    private ReciprocalRecord buildWriteOffRecord(BalanceVO balanceVO, Row row) {
        // 原币
        BigDecimal amountbalfor = row.getBigDecimal("amountbalfor");
        BigDecimal deductAmountFor = BigDecimal.ZERO;
        if (balanceVO.getDcFor() == 1 && amountbalfor.compareTo(BigDecimal.ZERO) > 0
            || balanceVO.getDcFor() == -1 && amountbalfor.compareTo(BigDecimal.ZERO) < 0) {
            deductAmountFor = balanceVO.deductFor(amountbalfor.abs());
        }
        // 本位币
        BigDecimal amountbal = row.getBigDecimal("amountbal");
        BigDecimal deductAmount = BigDecimal.ZERO;
        if (balanceVO.getDc() == 1 && amountbal.compareTo(BigDecimal.ZERO) > 0
            || balanceVO.getDc() == -1 && amountbal.compareTo(BigDecimal.ZERO) < 0) {
            deductAmount = balanceVO.deduct(amountbal.abs());
        }
        if (DebugTrace.enable()) {
            LOG.info("==AccCurrentOptService_deductAllBal_row:{} , deductAmountFor:{}, deductAmount:{}", row,
                deductAmountFor, deductAmount);
        }

        if (deductAmountFor.compareTo(BigDecimal.ZERO) > 0 || deductAmount.compareTo(BigDecimal.ZERO) > 0) {
            // ConvertToVO
            ReciprocalRecord acccurrent = buildUnWriteOffRecords(row);
            // The deducted amounts are stored signed back by the dimension's direction, e.g. 30
            // with dcFor -1 becomes -30.
            acccurrent.setLeavingAmountFor(deductAmountFor.multiply(new BigDecimal(balanceVO.getDcFor())));
            acccurrent.setLeavingAmount(deductAmount.multiply(new BigDecimal(balanceVO.getDc())));
            return acccurrent;
        }
        return null;
    }

    /**
     * Builds the cache key as [common assist values, flex values, currency]; for example, two
     * common assists and one flex field give four elements. A flex value is kept only when the
     * row's org is listed in that assist's amongOrg set for the row's account; otherwise "0" goes
     * in its slot. Balance rows and entry rows are keyed this same way.
     */
    private Object[] comAssgrpKey(Row row) {
        Set<String> assistVOMap = writeOffParam.getAcctToAssit().getValue();
        List<CommonAssist> rcpCommonAssists = getRcpCommonAssists();
        int index = rcpCommonAssists.size();
        Object[] dimensionKey = new Object[1 + index + assistVOMap.size()];
        for (int i = 0; i < index; i++) {
            CommonAssist commonAssist = rcpCommonAssists.get(i);
            dimensionKey[i] = row.getString(commonAssist.getKey());
        }

        for (String flexField : assistVOMap) {
            AssistVO assistVO = writeOffParam.getAssistVOMap().get(flexField);
            Map<Long, Set<Long>> amongOrg = assistVO.getAmongOrg();
            Set<Long> userOrgs = amongOrg.get(row.getLong("account"));
            if (Objects.nonNull(userOrgs) && userOrgs.contains(row.getLong("org"))) {
                dimensionKey[index] = row.getString(flexField);
            } else {
                dimensionKey[index] = "0";
            }
            index++;
        }
        // Currency is stored as a Long in the last slot, while the other slots hold strings.
        dimensionKey[index] = row.getLong("currency");
        return dimensionKey;
    }

    /**
     * Copies one entry row into a ReciprocalRecord. The assval JSON is parsed only when present,
     * and the entry direction is trimmed of padding. Common assists are stored by key as longs.
     */
    private ReciprocalRecord buildUnWriteOffRecords(Row row) {
        ReciprocalRecord record = new ReciprocalRecord();
        record.setId(row.getLong("id"));
        record.setOrg(row.getLong("org"));
        record.setBookType(row.getLong("booktype"));
        record.setVoucherId(row.getLong("voucherid"));
        record.setVchEntryId(row.getLong("voucherentry"));
        record.setAccount(row.getLong("account"));
        record.setAssgrp(row.getLong("assgrpid"));
        String assval = row.getString("assval");
        if (Objects.nonNull(assval)) {
            record.setAssgrpVals(JSONObject.parseObject(assval));
        }
        record.setCurrency(row.getLong("currency"));
        record.setLocalCurrency(row.getLong("localcurrency"));
        record.setBizDate(row.getDate("bizdate"));
        record.setExpireDate(row.getDate("expiredate"));
        record.setDescription(row.getString("description"));
        record.setBizNum(row.getString("biznum"));
        record.setAmountFor(row.getBigDecimal("amountfor"));
        record.setAmountBalFor(row.getBigDecimal("amountbalfor"));
        record.setEntryDc(row.getString("entrydc").trim()); // 方向

        record.setAmount(row.getBigDecimal("amount"));
        record.setAmountBal(row.getBigDecimal("amountbal"));

        record.setStatus(row.getString("status"));
        List<CommonAssist> rcpCommonAssists = getRcpCommonAssists();
        for (CommonAssist rcpCommonAssist : rcpCommonAssists) {
            record.putRcpComAssist(rcpCommonAssist.key, row.getLong(rcpCommonAssist.key));
        }
        return record;
    }

    /**
     * Takes the period that holds the last day of the booking date's month, and records its id as
     * lastPeriodId, where addDay later starts. If the booking date is not that period's end date,
     * entries booked after it up to the period end come from getCurPeriodAmount and are unioned
     * and summed in. Rows where both amounts are zero are then dropped, and flex fields are
     * limited to their configured values.
     */
    public DataSet queryBalance() {

        // 根据记账日期所在月的最后一天取期间
        AccountBookInfo bookInfo = writeOffParam.getBookInfo();

        Date maxMonthDate = DateUtils.getMaxMonthDate(writeOffParam.getBookeddate());
        DynamicObject periodDy = PeriodUtil.getPeriodByDate(maxMonthDate, bookInfo.getPeriodTypeId());

        // Throws a NullPointerException with the localized message when no period covers that day.
        Preconditions.checkNotNull(periodDy,
            ResManager.loadKDString("“记账日期”对应的期间不存在，请重新选择正确的日期。", "AccCurrentOptService_1", "fi-gl-common"));
        // 获取流水查询期间id
        setLastPeriodId(periodDy.getLong("id"));
        // 期末余额数据
        DataSet balance = queryCurPeriodBalance(periodDy,
            getBalanceSelFields(Arrays.asList("endfor amountbalfor", "endlocal amountbal")));

        // 记账日期不是期间最后一天时，扣除记账日期至期末的流水
        if (!org.apache.commons.lang3.time.DateUtils.isSameDay(writeOffParam.getBookeddate(),
            periodDy.getDate("enddate"))) {
            ThreeTuple<Date, Date, List<Long>> rangDate = new ThreeTuple<>(writeOffParam.getBookeddate(),
                periodDy.getDate("enddate"), null);
            DataSet curPeriodAmount = getCurPeriodAmount(rangDate);
            // Projects the movement rows onto the balance columns so the union matches field for
            // field.
            balance = balance.union(curPeriodAmount.select(balance.getRowMeta().getFieldNames()));
            balance = DataSetUtils.gainSumDataSet(balance);
        }
        // Built as a DataSet filter expression; the flex value ids are joined into the text as
        // numbers.
        StringBuilder filter = new StringBuilder(" (amountbalfor != 0 or amountbal != 0)");
        writeOffParam.getAcctToAssit().getValue().forEach(v -> {
            AssistVO assistVO = writeOffParam.getAssistVOMap().get(v);
            if (Objects.nonNull(assistVO)) {
                Set<String> assVals =
                    assistVO.getAssValue().stream().map(String::valueOf).collect(Collectors.toSet());
                if (assVals.size() > 0) {
                    filter.append(" and ").append(v).append(" in (").append(String.join(",", assVals))
                        .append(")");
                }
            }
        });
        balance = balance.filter(filter.toString());

        // Adds currencylocal as a column whose expression is the book's base currency id.
        return balance.addField(writeOffParam.getBookInfo().getBaseCurrencyId() + "", "currencylocal");
    }

    /**
     * Reads entries booked in (item1, item2] and scales both amounts by -1 times the account
     * direction, so with direction 1 the expression is "-1 * 1* amountfor". item3 of the range is
     * not read here.
     */
    private DataSet getCurPeriodAmount(ThreeTuple<Date, Date, List<Long>> rangDate) {
        // 按科目方向取反
        String amtDc = "-1 * " + writeOffParam.getAccountDc();

        List<String> acccurFields = new ArrayList<>(Splitter.on(",").trimResults()
            .splitToList("org, booktype, account, currency, accounttable,  " + amtDc
                + "* amountfor amountbalfor,  " + amtDc + " * amount amountbal"));

        // 自定义辅助项
        List<CommonAssist> rcpCommonAssists = getRcpCommonAssists();
        for (CommonAssist rcpCommonAssist : rcpCommonAssists) {
            acccurFields.add(rcpCommonAssist.getKey());
        }
        QFilter filter = new QFilter("bookeddate", QCP.large_than, rangDate.item1);
        filter.and(new QFilter("bookeddate", QCP.less_equals, rangDate.item2));
        return queryAccCurrentByDate(acccurFields, filter, null);

    }

    /**
     * 获取当前期间的期末余额
     *
     * @param periodDy 期间
     * @param fileds 字段
     * @return 按维度汇总的期末余额
     */
    private DataSet queryCurPeriodBalance(DynamicObject periodDy, List<String> fileds) {
        List<QFilter> balanceFilters = new ArrayList<>(16);
        balanceFilters.add(new QFilter("org", QCP.equals, writeOffParam.getOrgId()));
        balanceFilters.add(new QFilter("booktype", QCP.equals, writeOffParam.getBookTypeId()));
        balanceFilters.add(new QFilter("accounttable", QCP.equals, writeOffParam.getAcctTableId()));

        long periodId = periodDy.getLong("id");
        balanceFilters.add(new QFilter("period", QCP.large_equals,
            periodId / PeriodUtil.TYPE_PERIOD_L * PeriodUtil.TYPE_PERIOD_L));
        balanceFilters.add(new QFilter("period", QCP.less_equals, periodId));
        balanceFilters.add(new QFilter("endperiod", QCP.in, PeriodUtil.getAvailableEndPeriodIds(">", periodId,
            new Long[] {writeOffParam.getOrgId()})));
        balanceFilters.add(new QFilter("account", QCP.equals, writeOffParam.getAcctToAssit().getKey()));

        Set<Long> currencys = writeOffParam.getCurrencys();

        if (Objects.nonNull(currencys) && currencys.size() > 0) {
            balanceFilters.add(new QFilter("currency", QCP.in, currencys));
        }
        // A null or empty value list leaves that common assist unrestricted.
        writeOffParam.getComAssistFilterMap().forEach((k, v) -> {
            if (Objects.nonNull(v) && v.size() > 0) {
                balanceFilters.add(new QFilter(k, QCP.in, v));
            }
        });

        if (DebugTrace.enable()) {
            LOG.info("==AccCurrentOptService_queryCurPeriodBalance filter:{}", balanceFilters);
        }
        // 取辅助项
        DataSet balance = AssistEntityQueryHelper.queryWithORM("gl_balance",
            new ArrayList<>(writeOffParam.getAcctToAssit().getValue()), balanceFilters, fileds, "", null);
        return DataSetUtils.gainSumDataSet(balance);
    }

    /**
     * 据日期查询往来辅助表
     *
     * @param fields 往来辅助表字段集合
     * @param qfilter 剩余过滤条件
     * @param orderBy 排序
     * @return DataSet
     */
    private DataSet queryAccCurrentByDate(List<String> fields, QFilter qfilter, String orderBy) {

        // Fixed filters for org, book type, table and account. Currency is added only when a set
        // is given, and the caller's filter is added only when it is not null.
        List<QFilter> filter = new ArrayList<>(8);
        filter.add(new QFilter("org", QCP.equals, writeOffParam.getOrgId()));
        filter.add(new QFilter("booktype", QCP.equals, writeOffParam.getBookTypeId()));
        filter.add(new QFilter("accounttable", QCP.equals, writeOffParam.getAcctTableId()));
        filter.add(new QFilter("account", QCP.equals, writeOffParam.getAcctToAssit().getKey()));
        Set<Long> currencys = writeOffParam.getCurrencys();

        if (Objects.nonNull(currencys) && currencys.size() > 0) {
            filter.add(new QFilter("currency", QCP.in, currencys));
        }
        if (Objects.nonNull(qfilter)) {
            filter.add(qfilter);
        }

        writeOffParam.getComAssistFilterMap().forEach((k, v) -> {
            if (Objects.nonNull(v) && v.size() > 0) {
                filter.add(new QFilter(k, QCP.in, v));
            }
        });
        if (DebugTrace.enable()) {
            LOG.info("==AccCurrentOptService_queryAccCurrentByDate filter:{}", filter);
        }

        // 借贷方辅助项
        DataSet dataSet = AssistEntityQueryHelper.queryWithORM("gl_acccurrent",
            new ArrayList<>(writeOffParam.getAcctToAssit().getValue()), filter, fields, orderBy, null);
        // 按辅助资料的取值范围过滤

        StringBuilder appendFilter = new StringBuilder();
        // The flex value limits are applied to the returned DataSet, joined with "and"; the length
        // test keeps the first clause free of that prefix.
        writeOffParam.getAcctToAssit().getValue().forEach(v -> {
            AssistVO assistVO = writeOffParam.getAssistVOMap().get(v);
            if (Objects.nonNull(assistVO.getAssValue())) {
                Set<String> assVals =
                    assistVO.getAssValue().stream().map(String::valueOf).collect(Collectors.toSet());
                if (assVals.size() > 0) {
                    if (appendFilter.length() > 1) {
                        appendFilter.append(" and ");
                    }
                    appendFilter.append(v).append(" in (").append(String.join(",", assVals)).append(")");
                }
            }
        });

        if (appendFilter.length() > 0) {
            dataSet = dataSet.filter(appendFilter.toString());
        }

        return dataSet;
    }

    /**
     * Steps one segment back: the previous start becomes the new end. While an initialization date
     * exists and the end is not before it, getStartDate gives the new start, which is stored. For
     * example, with the months parameter at 6, a start D gives the segment (D minus 6 months, D].
     * Otherwise the segment runs from PreInitBeginDate() to the end, which ends the caller's loop.
     */
    private ThreeTuple<Date, Date, List<Long>> getBeforeRangDate(Date reciInitBeginDate) {

        writeOffParam.setEndBookedDate(writeOffParam.getStartBookedDate());

        // 存在核销初始化且结束日期不早于初始化开始日期
        if (Objects.nonNull(reciInitBeginDate)
            && writeOffParam.getEndBookedDate().compareTo(reciInitBeginDate) >= 0) {
            Date startBookedDate = getStartDate(writeOffParam.getStartBookedDate());
            writeOffParam.setStartBookedDate(startBookedDate);
            // 取日期范围内的期间
            List<Long> periodIdsLastYear = getYearPeriods(writeOffParam.getBookInfo().getPeriodTypeId(),
                writeOffParam.getStartBookedDate(), writeOffParam.getEndBookedDate());
            return new ThreeTuple<>(writeOffParam.getStartBookedDate(), writeOffParam.getEndBookedDate(),
                periodIdsLastYear);
        } else {
            return new ThreeTuple<>(PreInitBeginDate(), writeOffParam.getEndBookedDate(), null);
        }
    }

    /**
     * 查询核销初始化结束期间的开始日期
     *
     * @return 开始日期，无核销初始化时为null
     */
    private Date reciInitBeginDate() {
        AccountBookInfo bookInfo = writeOffParam.getBookInfo();
        QFilter filter = new QFilter("org", QCP.equals, bookInfo.getOrgId());
        filter.and(new QFilter("booktype", QCP.equals, bookInfo.getBookTypeId()));
        filter.and(new QFilter("account", QCP.equals, writeOffParam.getAcctToAssit().getKey()));
        filter.and(new QFilter("isendinit", QCP.equals, Boolean.TRUE));
        try (DataSet acctDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_reci_init_state",
            "endinitperiod.begindate", filter.toArray(), " endinitperiod asc")) {
            return acctDs.hasNext() ? acctDs.next().getDate("endinitperiod.begindate") : null;
        }
    }

    /**
     * 按核销月数参数取前置查询起始日期
     */
    private Date getStartDate(Date date) {
        // The parameter value "0" switches from stepping back by months to stepping back by days
        // sized by balance row counts.
        String value = BillParamUtil.getStringValue("83bfebc8000017ac",
            "fi.gl.writeOff.months", "6");
        if ("0".equals(value)) {
            return addDay(date);
        } else {
            return addMonths(date);
        }
    }

    /**
     * 往前n个月
     */

    public Date addMonths(Date date) {
        // Parses the same parameter again; for example, 6 moves the date back six months, and a
        // non-numeric value throws NumberFormatException.
        int amount = getRetralMonths() * -1;
        return add(date, Calendar.MONTH, amount);
    }

    /**
     * 往前n天，天数按余额表数据量确定
     */

    public Date addDay(Date date) {
        // Walks balance rows from lastPeriodId backwards, adding up fcount and taking 30 days off
        // for each row while the total stays at 400000 or less. A row that pushes the total past
        // 400000 replaces the step with -20 days, and past 500000 with -10, so counts of 100000,
        // 200000 and 150000 give -20 days rather than -90. lastPeriodId ends on the last row read,
        // so the next call resumes from that period.
        String balQuerySql =
            "select fperiodid,fcount from t_gl_balance where forgid = ? and faccountid = ? and fendperiodid <= ? order by fperiodid desc";
        int amount = 0;
        Long allCount = 0L;
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), balQuerySql,
            new Object[] {writeOffParam.getOrgId(), writeOffParam.getAcctToAssit().getKey(),
                getLastPeriodId()})) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                setLastPeriodId(next.getLong("fperiodid"));
                Long fcount = next.getLong("fcount");
                allCount += fcount;
                if (allCount > 500000) {
                    amount = -10;
                    break;
                } else if (allCount > 400000) {
                    amount = -20;
                    break;
                } else {
                    amount -= 30;
                }
            }
        }
        // No rows means no step, so the segment start jumps to PreInitBeginDate() and deductAllBal
        // stops after this segment.
        if (amount == 0) {
            return PreInitBeginDate();
        } else {
            return add(date, Calendar.DAY_OF_MONTH, amount);
        }
    }

    /**
     * 通过添加或扣除数字变化时间字段
     *
     * @param date Date
     * @param calendarField Calendar 字段
     * @param amount 加减数值
     * @return Date 返回时间
     */
    public Date add(final Date date, final int calendarField, final int amount) {
        // Uses Calendar in the default time zone, so month steps follow calendar rules; for
        // example, 31 March minus one month lands on the last day of February.
        if (date == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(calendarField, amount);
        return c.getTime();
    }

    /**
     * Periods of the given type that overlap [startDate, endDate], newest id first.
     */
    private static List<Long> getYearPeriods(long periodType, Date startDate, Date endDate) {
        QFilter f = new QFilter("beginDate", QCP.less_equals, endDate);
        QFilter g = new QFilter("enddate", QCP.large_equals, startDate);
        QFilter t = new QFilter("periodtype", QCP.equals, periodType);
        return QueryServiceHelper.query("bd_period", "id", new QFilter[] {f, g, t}, "id desc").stream()
            .map(x -> x.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 返回余额表取数字段
     *
     * @param fields 金额字段
     * @return 余额表取数字段
     */
    private List<String> getBalanceSelFields(List<String> fields) {
        // Org, account and currency come first and are read by comAssgrpKey from balance rows. The
        // common-assist keys come last, in the order of getRcpCommonAssists.
        List<String> allFields = new ArrayList<>(5 + fields.size());
        // 汇总查询维度
        allFields.add("org");
        allFields.add("booktype");
        allFields.add("account");
        allFields.add("currency");
        allFields.add("accounttable");
        allFields.addAll(fields);
        // 自定义辅助项
        ComAssistTable comAssistTable = ComAssistTable.get(writeOffParam.getAcctTableId());
        List<CommonAssist> rcpCommonAssists = comAssistTable.getRcpCommonAssists();
        for (CommonAssist rcpCommonAssist : rcpCommonAssists) {
            allFields.add(rcpCommonAssist.getKey());
        }

        return allFields;
    }

    /**
     * Looked up again on every call; the order of the list sets the positions of the common
     * assists in the cache key.
     */
    private List<CommonAssist> getRcpCommonAssists() {
        ComAssistTable comAssistTable = ComAssistTable.get(writeOffParam.getAcctTableId());
        return comAssistTable.getRcpCommonAssists();
    }

    /**
     * 获取核销前置查询月数参数
     *
     * @return 月数
     */

    private Integer getRetralMonths() {
        return Integer.parseInt(BillParamUtil.getStringValue("83bfebc8000017ac",
            "fi.gl.writeOff.months", "6"));
    }

    /**
     * 初始化开始日期的前一日
     *
     * @return 前一日
     */
    private Date PreInitBeginDate() {
        // Day before the ledger initialization begin date. It is both the lower bound of the last
        // segment and the stop value of the segment loop.
        return org.apache.commons.lang3.time.DateUtils.addDays(GLUtil.getInitBeginDate(), -1);
    }

    public long getLastPeriodId() {
        return lastPeriodId;
    }

    public void setLastPeriodId(long lastPeriodId) {
        this.lastPeriodId = lastPeriodId;
    }
}
