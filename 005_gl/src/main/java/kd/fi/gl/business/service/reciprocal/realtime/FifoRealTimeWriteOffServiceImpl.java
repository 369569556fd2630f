/*
 * Rebuilds UnAcccurrent (open reciprocal) rows for an org and book type, either batch by batch
 * from uncalculated gl_balance_log rows or for one account on request. calculateBalanceLog streams
 * balance-log rows grouped by account, currency and assgrp. It records each group's amount
 * direction and date as origin points in a RealTimeWriteOffContext and hands each group's context
 * to batchRealTimeWriteOff. That method loads origin points from earlier results and splits the
 * groups. One path goes through realTimeWriteOff, which runs the FIFO simulation and passes its
 * result and the stored rows to UnAcccurrentHandle. The other goes through saveObjectData, which
 * deletes and recopies rows from gl_acccurrent in a new transaction. calculateUnAcccurrentStatus
 * fills a context for one account, calls realTimeWriteOff directly and then flags that account's
 * balance log.
 */
package kd.fi.gl.business.service.reciprocal.realtime;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.business.dao.balance.BalanceLogDAO;
import kd.fi.gl.business.dao.recip.AcccurrentDAO;
import kd.fi.gl.business.dao.recip.UnAcccurrentDAO;
import kd.fi.gl.business.service.GLServiceFactory;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.business.service.reciprocal.baldeduct.FiFoSimulateParam;
import kd.fi.gl.business.service.reciprocal.baldeduct.FifoSimulateServiceImpl;
import kd.fi.gl.constant.reciprocal.UnAcccurrent;
import kd.fi.gl.enums.FiFoSimulateCalScene;
import kd.fi.gl.interfaces.service.reciprocal.IFifoRealTimeWriteOffService;
import kd.fi.gl.interfaces.service.reciprocal.IFifoSimulateService;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>先进先出快速核销服务实现</p>
 * <pre>{@code
 *    1. 批处理余额表数据，并保存核销期初；
 *    2. 对符合条件累计余额方向校验的制单核销记录进行核销；
 *    3. 对余额表数据的往来未核销明细进行更新操作；
 * }</pre>
 */
public class FifoRealTimeWriteOffServiceImpl implements IFifoRealTimeWriteOffService {

    private static final Log LOGGER = LogFactory.getLog(FifoRealTimeWriteOffServiceImpl.class);

    /**
     * 预览模拟服务
     */
    private IFifoSimulateService simulateService;

    /**
     * Resolves the simulation service once per instance through GLServiceFactory; realTimeWriteOff
     * calls it once for each account it processes.
     */
    public FifoRealTimeWriteOffServiceImpl() {
        this.simulateService = GLServiceFactory.getService(IFifoSimulateService.class);
    }

    /**
     * Starts a BALANCE_LOG-scene context with only org and book type set; the accounts,
     * currencies, assgrps and account table are picked up from the balance-log rows themselves.
     */
    @Override
    public void calculateBalanceLog(Long orgId, Long bookTypeId) {
        RealTimeWriteOffContext cxt = new RealTimeWriteOffContext(orgId, bookTypeId);
        cxt.setScene(FiFoSimulateCalScene.BALANCE_LOG);
        balLogOriPointBatchHandle(cxt);
    }

    /**
     * Recalculates one account in the RE_CALCULATE scene. A null or non-positive currencyId leaves
     * the currency set empty, so realTimeWriteOff builds its per-currency assgrp map only from the
     * context's needCalAssgrp entries; a null assgrpIds leaves the assgrp set empty.
     */
    @Override
    public void calculateUnAcccurrentStatus(Long orgId, Long bookTypeId, Long acctTableId, Long acctMasterId,
                                            Long currencyId, Set<Long> assgrpIds) {
        RealTimeWriteOffContext cxt = new RealTimeWriteOffContext(orgId, bookTypeId);
        cxt.setScene(FiFoSimulateCalScene.RE_CALCULATE);
        cxt.setAcctTableId(acctTableId);
        cxt.getAcctMasterIds().add(acctMasterId);
        if (Objects.nonNull(currencyId) && currencyId > 0L) {
            cxt.getCurrencyIds().add(currencyId);
        }
        if (Objects.nonNull(assgrpIds)) {
            cxt.getAssgrpIds().addAll(assgrpIds);
        }
        realTimeWriteOff(cxt);
        // Runs only after realTimeWriteOff returns normally; if the write-off throws, the
        // balance-log flag for the account is not touched.
        BalanceLogDAO.updateAcccalculated(cxt.getOrgId(), cxt.getBookTypeId(), cxt.getAcctTableId(),
            cxt.getAcctMasterIds());
    }

    /**
     * 余额表计入核销结果的数据归集处理
     *
     * @param cxt 核销上下文
     */
    protected void balLogOriPointBatchHandle(RealTimeWriteOffContext cxt) {
        // The batch size comes from a bill parameter and is compared against the number of
        // distinct row keys held in handleKey.
        int batchSize = BillParamService.getRealTimeWriteOffBatchSize();
        String selectFields =
            "id,org,booktype,accounttable,account,currency,accassgrp,bizdate,debitfor,debitlocal,creditfor"
                + ",creditlocal,voucherid";
        QFilter filter = new QFilter("org", "=", cxt.getOrgId());
        filter.and(new QFilter("booktype", "=", cxt.getBookTypeId()));
        // Only rows with a positive assgrp and an acccalculated flag of "0" are read.
        filter.and(new QFilter("accassgrp", ">", 0));
        filter.and(new QFilter("acccalculated", "=", "0"));
        // This ordering keeps all rows of one account, currency and assgrp adjacent, which the
        // key-change flush below relies on to give each group a single context.
        String orderBy = "account asc, currency asc, accassgrp asc";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
            FifoRealTimeWriteOffServiceImpl.class.getName(), "gl_balance_log", selectFields, filter.toArray(),
            orderBy)) {
            Set<String> handleKey = new HashSet<>(batchSize);
            String preRowKey = null;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long account = row.getLong("account");
                Long currency = row.getLong("currency");
                Long accassgrp = row.getLong("accassgrp");
                String currentRowKey = account + "-" + currency + "-" + accassgrp;
                // 批次已满或新的 rowKey 与上一条不一致时，将 cxt 拿去做核销并 new 一个新的 cxt
                if (handleKey.size() >= batchSize || (Objects.nonNull(preRowKey) && !Objects.equals(
                    preRowKey, currentRowKey))) {
                    // Because handleKey is cleared at every key change, each flushed context holds
                    // rows of one account-currency-assgrp key; for keys A, A, B the context is
                    // flushed once before the B row and once more after the loop.
                    batchRealTimeWriteOff(cxt);
                    // A fresh context keeps only the org, book type and scene; the account table and
                    // the other id sets are filled again from the next row.
                    FiFoSimulateCalScene scene = cxt.getScene();
                    cxt = new RealTimeWriteOffContext(cxt.getOrgId(), cxt.getBookTypeId());
                    cxt.setScene(scene);
                    handleKey.clear();
                }
                // Balance-log ids are stored under the (account, assgrp) pair and the voucher id,
                // which is how saveObjectData and realTimeWriteOff later find the balance-log ids
                // and vouchers of a group.
                cxt.addAcctToBalLogIds(Pair.of(account, accassgrp), row.getLong("voucherid"), row.getLong("id"));
                // The account table is taken from the first row added while it is still 0; later
                // rows do not overwrite it.
                if (cxt.getAcctTableId() == 0L) {
                    cxt.setAcctTableId(row.getLong("accounttable"));
                }
                cxt.getAcctMasterIds().add(account);
                cxt.getCurrencyIds().add(currency);
                cxt.getAssgrpIds().add(accassgrp);
                Date bizdate = row.getDate("bizdate");
                if (Objects.nonNull(accassgrp) && accassgrp > 0L) {
                    BaseKey baseKey = BaseKey.of(account, currency);
                    String lastAmtDc = getBalAmtDc(row, "debitfor", "creditfor");
                    // One foreign OriginPoint per (account, currency) and assgrp starts with the
                    // first row's bizdate and direction. While later rows keep that direction the
                    // earliest bizdate wins; a row with another direction sets the direction to
                    // "0" and the date to its own bizdate, and since no row direction equals "0",
                    // every further row then resets the date. Example: 3 Jan with 1, then 1 Jan
                    // with 1 gives 1 Jan; a following 5 Jan row with -1 gives "0" and 5 Jan.
                    OriginPoint originPointFor = cxt.getBalLogOriPoint()
                        .computeIfAbsent(baseKey, x -> new HashMap<>(16))
                        .computeIfAbsent(GroupKey.of(accassgrp, GroupKey.CurrencyType.FOR),
                            y -> OriginPoint.of(bizdate, lastAmtDc));
                    if (!originPointFor.getBalDc().equals(lastAmtDc)) {
                        originPointFor.setLastWriteOffDate(bizdate);
                        originPointFor.setBalDc("0");
                    } else if (originPointFor.getLastWriteOffDate().compareTo(bizdate) > 0) {
                        originPointFor.setLastWriteOffDate(bizdate);
                    }

                    // The local origin point follows the same rule from the local debit and credit
                    // amounts, kept under its own GroupKey so the foreign and local directions can
                    // differ.
                    String lastAmtLocalDc = getBalAmtDc(row, "debitlocal", "creditlocal");
                    OriginPoint originPointLocal = cxt.getBalLogOriPoint()
                        .computeIfAbsent(baseKey, x -> new HashMap<>(16))
                        .computeIfAbsent(GroupKey.of(accassgrp, GroupKey.CurrencyType.LOCAL),
                            y -> OriginPoint.of(bizdate, lastAmtLocalDc));
                    if (!originPointLocal.getBalDc().equals(lastAmtLocalDc)) {
                        originPointLocal.setLastWriteOffDate(bizdate);
                        originPointLocal.setBalDc("0");
                    } else if (originPointLocal.getLastWriteOffDate().compareTo(bizdate) > 0) {
                        originPointLocal.setLastWriteOffDate(bizdate);
                    }
                }
                // The key is recorded only after the row is added, so the flush check on the next
                // row compares against this row's key.
                preRowKey = currentRowKey;
                handleKey.add(preRowKey);
            }

            // 最后一次
            if (handleKey.size() > 0) {
                batchRealTimeWriteOff(cxt);
                handleKey.clear();
            }
        }
    }

    /**
     * <p>余额表一次批次核销处理</p>
     *
     * @param ctx 核销上下文
     */
    protected void batchRealTimeWriteOff(RealTimeWriteOffContext ctx) {
        // A context with no balance-log ids is returned before any timing, query or save.
        if (ctx.getAcctToBalLogIds().size() == 0) {
            return;
        }

        // The watch is registered under FifoSimulateServiceImpl's class but labelled with this
        // method; its timing is logged once both paths have finished.
        PerformanceWatch watch =
            new PerformanceWatch(FifoSimulateServiceImpl.class, "batchRealTimeWriteOff", false);
        watch.start("FifoRealTimeWriteOffServiceImpl.batchRealTimeWriteOff");
        // 结合上一批次的期初进行一次计算，获取需要核销的科目辅助核算项
        setCtxUnAccOriPoint(ctx);
        // The origin points are loaded before the two maps are read, and realTimeWriteOff also
        // reads needCalAssgrp from this same context to widen its assgrp set per currency.
        Map<BaseKey, Set<Long>> needCalAssgrp = ctx.getNeedCalAssgrp();
        if (needCalAssgrp.size() > 0) {
            if (DebugTrace.enable()) {
                LOGGER.info("FifoRealWriteOffService#simulateWriteOff: needCalAssgrp:{}", needCalAssgrp);
            }
            // 按照重新核销的逻辑进行核销并保存到数据库中
            realTimeWriteOff(ctx);
        }
        // Groups in noNeedCalAssgrp skip the FIFO simulation; their rows are copied from
        // gl_acccurrent with their full amounts left open.
        Map<BaseKey, Set<Long>> noNeedCalAssgrp = ctx.getNoNeedCalAssgrp();
        // 需要更新校验通过的核销记录
        if (noNeedCalAssgrp.size() > 0) {
            if (DebugTrace.enable()) {
                LOGGER.info("FifoRealWriteOffService#simulateWriteOff: noNeedCalAssgrp:{}", noNeedCalAssgrp);
            }
            // 按照直接保存的逻辑进行核销并保存到数据库中
            saveObjectData(ctx, noNeedCalAssgrp);
        }
        watch.stop();
        LOGGER.info("UnAcccurrentUpdateUtil#calculateUnAcccurrentStatus:{}", watch.show());
    }

    /**
     * <p>直接对待更新数据进行保存操作</p>
     *
     * @param cxt             校验核销上下文
     * @param noNeedCalAssgrp 无需计算的辅助核算项
     */
    protected void saveObjectData(RealTimeWriteOffContext cxt, Map<BaseKey, Set<Long>> noNeedCalAssgrp) {
        int size = noNeedCalAssgrp.size();
        // 核销记录是按照凭证进行核销的
        Set<Long> vchIds = new HashSet<>(size);
        // 记录需要删除的辅助核算项
        Set<Long> assgrpIds = new HashSet<>(size);
        List<Long> balLogIds = new ArrayList<>(size);
        // A balance-log pair matches an entry when its account equals the key's account and its
        // assgrp is in the entry's set; the key's currency is not compared. On a match the entry's
        // whole assgrp set and every voucher and balance-log id of the pair are collected.
        cxt.getAcctToBalLogIds().forEach((pair, vchToBalLogIds) -> {
            noNeedCalAssgrp.forEach((baseKey, assgrpId) -> {
                if (Objects.equals(baseKey.getAcctId(), pair.getLeft()) && assgrpId.contains(pair.getRight())) {
                    assgrpIds.addAll(assgrpId);
                    for (Map.Entry<Long, List<Long>> entry : vchToBalLogIds.entrySet()) {
                        vchIds.add(entry.getKey());
                        balLogIds.addAll(entry.getValue());
                    }
                }
            });
        });

        // The delete, the recopy and the flag update share one new transaction; any exception
        // marks it for rollback and is rethrown to the caller.
        try (TXHandle h = TX.requiresNew(
            FifoRealTimeWriteOffServiceImpl.class.getName() + "saveObjectData")) {
            try {
                // 删除对应凭证和辅助核算项的往来未核销记录
                QFilter filter = new QFilter("voucherid", "in", vchIds);
                filter.and(new QFilter("assgrp", "in", assgrpIds));
                // Deleting before newUnAcccurrent runs keeps old rows for these vouchers and
                // assgrps from staying beside the fresh copies.
                DeleteServiceHelper.delete(UnAcccurrent.ENTITY, filter.toArray());
                // 执行增量保存操作
                newUnAcccurrent(cxt.getOrgId(), cxt.getBookTypeId(), vchIds, assgrpIds);
                // 更新余额日志的计算标识
                cxt.getAcctToBalLogIds().forEach((pair, vchToBalLogIds) -> {
                    noNeedCalAssgrp.forEach((k, v) -> {
                        if (Objects.equals(k.getAcctId(), pair.getLeft()) && v.contains(pair.getRight())) {
                            balLogIds.addAll(vchToBalLogIds.entrySet()
                                .stream()
                                .flatMap(x -> x.getValue().stream())
                                .collect(Collectors.toSet()));
                        }
                    });
                });
                // Flags the collected balance-log rows by id inside the same transaction as the
                // delete and recopy.
                BalanceLogDAO.updateAcccalculated(balLogIds.toArray(new Long[0]));
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * <p>增加保存核销结果数据</p>
     *
     * @param orgId      组织Id
     * @param bookTypeId 核算账簿
     * @param vchIds     凭单Ids
     * @param assgrpIds  辅助核算项Ids
     */
    protected void newUnAcccurrent(Long orgId, Long bookTypeId, Set<Long> vchIds, Set<Long> assgrpIds) {
        // Source rows are the gl_acccurrent entries of the given vouchers and assgrps within the
        // org and book type.
        QFilter accFilter = new QFilter("org", "=", orgId);
        accFilter.and(new QFilter("booktype", "=", bookTypeId));
        accFilter.and(new QFilter("voucherid", "in", vchIds));
        accFilter.and(new QFilter("assgrp", "in", assgrpIds));
        // 每插入1000条数据提交下保存
        List<ReciprocalRecord> records = new ArrayList<>(128);
        // Ids are drawn from UnAcccurrent.Table in blocks of 1000, matching the save chunk below,
        // so i never passes 999 before a fresh block is drawn.
        long[] longIds = DB.genLongIds(UnAcccurrent.Table, 1000);
        int i = 0;
        String selFields =
            "id, org, booktype, account,assgrp.id assgrpid,assgrp.value assval, sourcetype, currency, localcurrency, "
                + "amountfor, amount , amountbalfor, amountbal, voucherid, voucherentry, description, biznum, entrydc"
                + ",bizdate"
                + ",expiredate, bookeddate, status,accounttable,masterid,period";
        // 设置往来明细表的分库规则提示
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
            new HintCondition[] {new HintCondition("forgid", "=", orgId)}).prepareShardingIndex();
            // 查询原始凭证的往来明细
            DataSet dataSet = QueryServiceHelper.queryDataSet(FifoRealTimeWriteOffServiceImpl.class.getName(),
                "gl_acccurrent", selFields, accFilter.toArray(), null)) {
            // The sharding hint for the org on t_gl_acccurrent stays set for the whole read, since
            // it is closed together with the data set.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Each row becomes a ReciprocalRecord with a fresh id and leaving amounts equal to
                // its full local and foreign amounts, so the copy starts with nothing written off.
                ReciprocalRecord acccurrent =
                    AcccurrentDAO.createAcccurrent(row, row.getLong("account"));
                acccurrent.setId(longIds[i++]);
                acccurrent.setLeavingAmount(row.getBigDecimal("amount"));
                acccurrent.setLeavingAmountFor(row.getBigDecimal("amountfor"));
                records.add(acccurrent);
                boolean isLastRow = !dataSet.hasNext();
                // A chunk is saved at 1000 records or at the last row; 2,500 rows are saved as
                // 1000, 1000 and 500 using three id blocks, because a new block is drawn only when
                // more rows follow.
                if (records.size() > 999 || isLastRow) {
                    List<DynamicObject> unAcccurrent = UnAcccurrentDAO.createUnAcccurrent(records);
                    SaveServiceHelper.save(unAcccurrent.toArray(new DynamicObject[0]));
                    records.clear();
                    if (!isLastRow) {
                        longIds = DB.genLongIds(UnAcccurrent.Table, 1000);
                        i = 0;
                    }
                }
            }
        }
    }

    /**
     * <p>根据核销结果和原始点更新对应的往来未核销数据</p>
     *
     * @param ctx 计算上下文
     */
    public void realTimeWriteOff(RealTimeWriteOffContext ctx) {
        // 科目信息
        Map<Object, DynamicObject> acctMaps = BusinessDataServiceHelper.loadFromCache("bd_accountview",
            "id, dc, checkitementry.asstactitem, checkitementry.enaccheck",
            new QFilter[] {new QFilter("id", "in", ctx.getAcctMasterIds().toArray(new Long[0]))});

        // 科目最后期间
        Map<Long, Date> acctToEndDate = queryAcctLastPeriod(ctx);

        // Account master data come from the cache and last period end dates from gl_acctbalance,
        // both fetched once for all context accounts before this loop.
        for (Long acctId : ctx.getAcctMasterIds()) {
            if (Objects.isNull(acctMaps)) {
                continue;
            }
            // An account missing from the cached map is skipped; otherwise a dc value of "1" gives
            // acctDc 1 and any other value gives -1.
            DynamicObject acctDyn = acctMaps.get(acctId);
            if (Objects.isNull(acctDyn)) {
                continue;
            }
            // 科目借贷方向
            int acctDc = "1".equals(acctDyn.getString("dc")) ? 1 : -1;
            // Today's date is used only when no context account has a last-period row; otherwise
            // an account without one is logged under debug tracing and skipped, and the rest use
            // their latest period end date.
            Date bookedDate = new Date();
            if (!acctToEndDate.isEmpty()) {
                bookedDate = acctToEndDate.get(acctId);
                if (null == bookedDate) {
                    DebugTrace.action(
                        () -> LOGGER.info("FifoRealTimeWriteOffServiceImpl#realTimeWriteOff acctId:{}", acctId));
                    continue;
                }
            }

            // 设置核销参数
            FiFoSimulateParam fifoParam = new FiFoSimulateParam().setScene(ctx.getScene())
                .setOrgId(ctx.getOrgId())
                .setBookTypeId(ctx.getBookTypeId())
                .setAcctTableId(ctx.getAcctTableId())
                .setAccountId(acctId)
                .setCurrencyIds(ctx.getCurrencyIds())
                .setAcctDc(acctDc)
                .setBookedDate(bookedDate);
            // Every context currency first gets the full context assgrp set, then this account's
            // needCalAssgrp entries are merged in by currency. Example: currency 1 with context
            // assgrps {10} and an entry (this account, currency 2) with {20} gives 1 to {10} and 2
            // to {20}.
            Map<Long, Set<Long>> needCalAssgrp = new HashMap<>(8);
            for (Long currencyId : ctx.getCurrencyIds()) {
                needCalAssgrp.computeIfAbsent(currencyId, x -> new HashSet<>(8)).addAll(ctx.getAssgrpIds());
            }
            ctx.getNeedCalAssgrp().forEach((k, v) -> {
                if (k.getAcctId().equals(acctId)) {
                    needCalAssgrp.computeIfAbsent(k.getCurrencyId(), x -> new HashSet<>(10)).addAll(v);
                }
            });
            // The union over all currencies filters the stored UnAcccurrent rows and selects which
            // balance-log ids go to the handler.
            Set<Long> assgrpIds = needCalAssgrp.entrySet()
                .stream()
                .flatMap(x -> x.getValue().stream())
                .collect(Collectors.toSet());
            List<Long> balLogIds = new ArrayList<>(32);
            // Balance-log ids are taken from every (account, assgrp) pair of this account whose
            // assgrp is in the union, across all its vouchers; repeats within one pair are dropped
            // by the set.
            for (Map.Entry<Pair<Long, Long>, Map<Long, List<Long>>> entry : ctx.getAcctToBalLogIds().entrySet()) {
                if (Objects.equals(acctId, entry.getKey().getLeft())
                    && assgrpIds.contains(entry.getKey().getRight())) {
                    balLogIds.addAll(entry.getValue()
                        .entrySet()
                        .stream()
                        .flatMap(x -> x.getValue().stream())
                        .collect(Collectors.toSet()));
                }
            }
            // 获取核销的结果
            Set<Long> assgrpIdSet = needCalAssgrp.entrySet()
                .stream()
                .flatMap(x -> x.getValue().stream())
                .collect(Collectors.toSet());
            DebugTrace.action(() -> LOGGER.info(
                "FifoRealTimeWriteOffServiceImpl.realTimeWriteOff_fifoParam:{} assgrpIdSet:{}", fifoParam,
                assgrpIdSet));
            // The simulation result is sorted by id and the stored rows arrive sorted by recordid
            // before both go to UnAcccurrentHandle with the balance-log ids; the nested try blocks
            // close all three data sets for each account.
            try (DataSet dataSet = simulateService.executeSimulateDetailResult(fifoParam, assgrpIdSet)) {
                try (DataSet newUnAccDs = dataSet.orderBy(new String[] {"id asc"})) {
                    try (DataSet oldUnAccDs = queryUnAcccurrent(fifoParam, assgrpIds)) {
                        // 根据核算结果和未核销数据进行核销数据分析处理
                        UnAcccurrentHandle unAccHandle = new UnAcccurrentHandle();
                        unAccHandle.handle(newUnAccDs, oldUnAccDs, balLogIds);
                    }
                }
            }
        }
    }

    /**
     * 查询往来未核销数据
     *
     * @param fifoParam 核销参数
     * @param assgrpIds 辅助核算项Ids
     * @return 往来未核销数据集
     */
    protected DataSet queryUnAcccurrent(FiFoSimulateParam fifoParam, Set<Long> assgrpIds) {
        // Stored rows are matched by org, book type, account table and account taken from the
        // simulation parameters.
        QFilter filter = new QFilter("org", "=", fifoParam.getOrgId());
        filter.and(new QFilter("booktype", "=", fifoParam.getBookTypeId()));
        filter.and(new QFilter("accounttable", "=", fifoParam.getAcctTableId()));
        filter.and(new QFilter("account", "=", fifoParam.getAccountId()));
        // An empty assgrp set adds no assgrp condition, so every assgrp of the account is returned
        // rather than none.
        if (assgrpIds.size() > 0) {
            filter.and(new QFilter("assgrp", "in", assgrpIds));
        }
        // Rows are ordered by recordid, and the account and currency columns are returned as
        // accountid and currencyid.
        return QueryServiceHelper.queryDataSet(FifoRealTimeWriteOffServiceImpl.class.getName(), UnAcccurrent.ENTITY,
            "id, recordid, masterid, account accountid, currency currencyid, assgrp, amountbalfor, "
                + "amountbal, forwriteoffdate, localwriteoffdate, isoriginpoint", filter.toArray(), "recordid asc");
    }

    /**
     * 查询科目最后期间
     *
     * @param ctx 核销上下文
     * @return {@code Map<Long, Date>}
     */
    protected Map<Long, Date> queryAcctLastPeriod(RealTimeWriteOffContext ctx) {
        // Reads balance rows whose end period equals GLUtil.MAX_PERIOD for the context's accounts,
        // with each row's period end date.
        QFilter filter = new QFilter("org", "=", ctx.getOrgId());
        filter.and(new QFilter("booktype", "=", ctx.getBookTypeId()));
        filter.and(new QFilter("account", "in", ctx.getAcctMasterIds()));
        filter.and(new QFilter("endperiod", "=", GLUtil.MAX_PERIOD));
        Map<Long, Date> acctToEndDate = new HashMap<>(ctx.getAcctMasterIds().size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(FifoRealTimeWriteOffServiceImpl.class.getName(),
            "gl_acctbalance", "account,period.enddate", filter.toArray(), null)) {
            // Keeps the latest period end date per account: rows ending 31 Jan and 31 Mar leave 31
            // Mar. An account with no row is absent from the map, which realTimeWriteOff treats as
            // a reason to skip it.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long accId = row.getLong("account");
                Date endDate = row.getDate("period.enddate");
                Date curDate = acctToEndDate.get(accId);
                if (null == curDate) {
                    acctToEndDate.put(accId, endDate);
                } else {
                    if (endDate.compareTo(curDate) > 0) {
                        acctToEndDate.put(accId, endDate);
                    }
                }
            }
        }
        return acctToEndDate;
    }

    /**
     * <p>根据核销上下文设置核销结果的原始点信息数据</p>
     * <p>直接从上一次的核销结果中进行获取</p>
     *
     * @param simulateCxt 核销上下文
     */
    protected void setCtxUnAccOriPoint(RealTimeWriteOffContext simulateCxt) {
        // Fills unAccOriPoint, kept apart from the balance-log origin points, from UnAcccurrent
        // rows flagged as origin points for the context's accounts, currencies and assgrps.
        String selectFields =
            "account, currency, assgrp, amountbalfor, amountbal, bizdate, forwriteoffdate, localwriteoffdate";
        QFilter unAccFilter = new QFilter("org", "=", simulateCxt.getOrgId());
        unAccFilter.and(new QFilter("booktype", "=", simulateCxt.getBookTypeId()));
        unAccFilter.and(new QFilter("account", "in", simulateCxt.getAcctMasterIds()));
        unAccFilter.and(new QFilter("currency", "in", simulateCxt.getCurrencyIds()));
        unAccFilter.and(new QFilter("assgrp", "in", simulateCxt.getAssgrpIds()));
        unAccFilter.and(new QFilter(UnAcccurrent.ISORIGINPOINT, "=", "1"));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(FifoRealTimeWriteOffServiceImpl.class.getName(),
            UnAcccurrent.ENTITY, selectFields, unAccFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long accassgrp = row.getLong("assgrp");
                // Rows without a positive assgrp add no origin point.
                if (Objects.nonNull(accassgrp) && accassgrp > 0L) {
                    Long account = row.getLong("account");
                    Long currency = row.getLong("currency");
                    // 外币数据
                    Date forWriteOffDate = row.getDate("forwriteoffdate");
                    BaseKey baseKey = new BaseKey(account, currency);
                    // The foreign direction comes from the sign of amountbalfor alone: zero or
                    // positive gives "1", negative gives "-1".
                    String lastAmtBalForDc = row.getBigDecimal("amountbalfor").compareTo(BigDecimal.ZERO) >= 0 ? "1"
                        : "-1";
                    OriginPoint originPointFor = simulateCxt.getUnAccOriPoint()
                        .computeIfAbsent(baseKey, x -> new HashMap<>(16))
                        .computeIfAbsent(GroupKey.of(accassgrp, GroupKey.CurrencyType.FOR),
                            y -> OriginPoint.of(forWriteOffDate, lastAmtBalForDc));
                    // Unlike the balance-log pass, the latest write-off date is kept while the
                    // direction holds, and a null on either side lets the row's date replace the
                    // stored one. Example: stored 10 Feb, a 5 Feb row keeps 10 Feb and a 20 Feb
                    // row moves it to 20 Feb; a row with the other direction sets "0" and its own
                    // date.
                    if (!originPointFor.getBalDc().equals(lastAmtBalForDc)) {
                        originPointFor.setLastWriteOffDate(forWriteOffDate);
                        originPointFor.setBalDc("0");
                    } else if (Objects.isNull(originPointFor.getLastWriteOffDate()) || Objects.isNull(forWriteOffDate)
                        || originPointFor.getLastWriteOffDate().compareTo(forWriteOffDate) <= 0) {
                        originPointFor.setLastWriteOffDate(forWriteOffDate);
                    }

                    //本币
                    Date localWriteOffData = row.getDate("localwriteoffdate");
                    // The local origin point repeats the rule from amountbal and localwriteoffdate
                    // under the LOCAL group key.
                    String lastAmtBalDc = row.getBigDecimal("amountbal").compareTo(BigDecimal.ZERO) >= 0 ? "1" : "-1";
                    OriginPoint originPointLocal = simulateCxt.getUnAccOriPoint()
                        .computeIfAbsent(baseKey, x -> new HashMap<>(16))
                        .computeIfAbsent(GroupKey.of(accassgrp, GroupKey.CurrencyType.LOCAL),
                            y -> OriginPoint.of(localWriteOffData, lastAmtBalDc));
                    if (!originPointLocal.getBalDc().equals(lastAmtBalDc)) {
                        originPointLocal.setLastWriteOffDate(localWriteOffData);
                        originPointLocal.setBalDc("0");
                    } else if (Objects.isNull(originPointLocal.getLastWriteOffDate())
                        || Objects.isNull(localWriteOffData)
                        || originPointLocal.getLastWriteOffDate().compareTo(localWriteOffData) <= 0) {
                        originPointLocal.setLastWriteOffDate(localWriteOffData);
                    }
                }
            }
        }
    }

    /**
     * 根据key来获取金额方向
     *
     * @param row           行数据
     * @param debitAmtField 借方金额字段key
     * @param creditAmtField 贷方金额字段key
     * @return String
     */
    protected String getBalAmtDc(Row row, String debitAmtField, String creditAmtField) {
        // A non-zero debit decides by its sign: 100 gives "1" and -20 gives "-1". A zero debit
        // falls back to the credit with the sign reversed: credit 50 gives "-1", credit -10 gives
        // "1", and a zero credit also gives "-1".
        BigDecimal amt = row.getBigDecimal(debitAmtField);
        // 借余额为正的话为 1，为负的话为 -1
        String amtDc = amt.compareTo(BigDecimal.ZERO) >= 0 ? "1" : "-1";
        if (amt.compareTo(BigDecimal.ZERO) == 0) {
            amt = row.getBigDecimal(creditAmtField);
            // 贷余额为正的话为 -1，为负的话为 1
            amtDc = amt.compareTo(BigDecimal.ZERO) >= 0 ? "-1" : "1";
        }
        return amtDc;
    }
}
