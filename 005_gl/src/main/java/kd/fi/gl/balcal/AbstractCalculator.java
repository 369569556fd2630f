/*
 * Maintains period-ranged balance rows incrementally, for one organisation and book type, from
 * either pending change logs (calculate) or voucher entries for one period (reCalculate,
 * reCalculateByAccount). Each entry point first loads the common assist dimensions and enabled
 * local currencies into instance fields that later steps read, then hands a data set to the
 * subclass's updateBalance. The protected updateBalance overload loads existing balance rows for
 * the logged keys and turns each log into Params: ids to delete, end-period changes, new rows and
 * amount updates, for the detail table and, outside recalculation, for the summary table. storeDB
 * then writes both sets in one transaction and marks the logs as calculated. Balance rows for a
 * key form a chain in which each row's fendperiodid equals the next row's fperiodid, and the last
 * row usually ends at GLUtil.MAX_PERIOD.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.balcal.log.BalChangeAction;
import kd.fi.gl.balcal.log.DataChangeLog;
import kd.fi.gl.business.dao.balance.BalanceDelLogDao;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.interfaces.service.bal.log.BalChangeLogger;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLUtil;
import kd.sdk.fi.gl.extpoint.bal.BalKey;

/**
 * 增量算法
 */
public abstract class AbstractCalculator<D extends Data, L extends Log, K extends Key> implements ICalculator {
    /**
     * Initial capacity of each per-field key-value set built in getBalSqlBuilder.
     */
    protected static final int MAX_RECORD_NUM = 200;
    /**
     * Batch threshold for the fcalculated updates in setCalculateStatus.
     */
    protected static final int MAX_UPDATE_PARAM_NUM = 2000;
    /**
     * Database route used by every query and write in this class.
     */
    protected static final DBRoute gl = DBRoute.of("gl");
    protected static kd.bos.logging.Log logger = LogFactory.getLog("kd.fi.gl.balcal.AbstractCalculator");
    /**
     * ThreadCache key read by storeDB: a value parsed as false joins the caller's transaction;
     * absent or true opens a new one.
     */
    protected static final String STANDALONE_TRANSACTION_PARAM = "balance_calculator_standalone_transaction";
    /**
     * Common assist dimensions; the entry at index i-1 feeds column fcomassist{i}id, so the column
     * count follows this list's size.
     */
    protected List<CommonAssist> comassist = new ArrayList<>(2);
    /**
     * Enabled local currencies, replaced by initMulLocalCurrency at the start of every entry
     * point, so a value set through setLocalCurList does not survive those calls.
     */
    protected Collection<LocalCurrencyConfigVO> localCurList = new ArrayList<>(3);
    /**
     * Keys of detail balance rows scheduled for deletion, appended in buildBalParams and passed on
     * by calculate to the extension trigger and the delete log.
     */
    private List<BalKey> delBal = new ArrayList<>();
    private BalChangeLogger balChangeLogger;

    /**
     * Creates the change logger on first use and reuses that one instance afterwards.
     */
    protected BalChangeLogger getBalChangeLogger() {
        if (balChangeLogger == null) {
            balChangeLogger = BalChangeLogger.create();
        }
        return balChangeLogger;
    }

    @Override
    public int calculate(long orgId, long bookTypeId) {
        // Captured before any balance is written, then passed to BalExtendTrigger.updateBal.
        Date updateTime = new Date();
        initComassist(orgId, bookTypeId);
        initMulLocalCurrency(orgId, bookTypeId);
        DataSet ds = DB.queryDataSet("AbstractCalculator.reCalculate", gl, getLogSql(), getLogParams(orgId, bookTypeId));
        Integer count = updateBalance(orgId, bookTypeId, ds, false, 0);
        BalExtendTrigger.updateBal(orgId, bookTypeId, updateTime, this instanceof BalanceCalculator);
        if (!delBal.isEmpty()) {
            BalExtendTrigger.delBal(orgId, bookTypeId, delBal, this instanceof BalanceCalculator);

            // 记录删除的余额
            if (this instanceof BalanceCalculator) {
                BalanceDelLogDao.saveAcctLog(orgId, bookTypeId, delBal);
            } else {
                BalanceDelLogDao.saveCfitemLog(orgId, bookTypeId, delBal);
            }
        }
        return count;
    }

    @Override
    public int reCalculate(long orgId, long bookTypeId, long periodId) {
        Date updateTime = new Date();
        initComassist(orgId, bookTypeId); // 初始化辅助核算维度
        initMulLocalCurrency(orgId, bookTypeId); //初始化多本位币
        DataSet dataSet = getBillDataSet(orgId, bookTypeId, periodId);
        dataSet = transferMid(dataSet);
        Integer count = updateBalance(orgId, bookTypeId, dataSet, true, periodId);
        BalExtendTrigger.updateBal(orgId, bookTypeId, updateTime, this instanceof BalanceCalculator);
        return count;
    }

    @Override
    public int reCalculateByAccount(long orgId, long bookTypeId, long periodId, Set<Long> accountMasterIds) {
        initComassist(orgId, bookTypeId); // 初始化辅助核算维度
        initMulLocalCurrency(orgId, bookTypeId); //初始化多本位币
        // The same flag shapes both the SQL text and its parameter list, so it is read once and
        // passed to both.
        boolean entryRedundantFilterEnable = VoucherQueryUtils.isEntryRedundantFilterEnable();
        DataSet ds = DB.queryDataSet("reCalculateByAccount", gl, getBillSqlAccount(orgId, accountMasterIds.size(), entryRedundantFilterEnable), getBillParams(orgId, bookTypeId, periodId, accountMasterIds, entryRedundantFilterEnable));
        ds = transferMid(ds);
        return updateBalance(orgId, bookTypeId, ds, true, periodId);
    }

    /**
     * A ComAssistTable must exist for the org and book type; an empty Optional makes get() throw
     * NoSuchElementException.
     */
    protected void initComassist(long orgId, long bookTypeId) {
        Optional<ComAssistTable> assistTable = ComAssistTable.get(orgId, bookTypeId);
        comassist = assistTable.get().getCommonAssists();
    }

    protected void initMulLocalCurrency(long orgId, long bookTypeId) {
        localCurList = LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId);
    }

    /**
     * Replaces each assist id whose value source has a masterid property with that record's master
     * id, keeping the column name. For example, if only dimension 2 qualifies, every fcomassist2id
     * value is collected, the source is queried for (id, masterid), and a left join swaps the
     * column contents. The result is always sorted by getOrderBy, even when no dimension
     * qualifies.
     */
    protected DataSet transferMid(DataSet ds) {
        Map<Integer, Set<Long>> map = new HashMap<>();
        int size = comassist.size();
        Set<Integer> hasMid = new HashSet<>(2);

        // Runs 1-based so i matches the number in the column name.
        for (int i = 1; i <= size; i++) {
            if (CommonAssistUtil.hasMasteridProp(comassist.get(i - 1).valueSource)) {
                hasMid.add(i);
            }
        }

        if (!hasMid.isEmpty()) {
            // 收集辅助核算项的值
            for (Row row : ds.copy()) {
                Iterator<Integer> iterator = hasMid.iterator();
                while (iterator.hasNext()) {
                    int i = iterator.next();
                    // One id set per qualifying dimension, filled across all rows and used later
                    // as the IN filter.
                    Set<Long> ids = map.computeIfAbsent(i, x -> new HashSet<>());
                    ids.add(row.getLong("fcomassist" + i + "id"));
                }
            }

            // 根据辅助核算项的值查出对应的master id
            Iterator<Integer> iterator = hasMid.iterator();
            while (iterator.hasNext()) {
                int i = iterator.next();
                String comField = "fcomassist" + i + "id";
                // Aliasing id to the column name lets the join use the same field name on both
                // sides.
                DataSet comds = QueryServiceHelper.queryDataSet("AbstractCalculator.reCalculate", comassist.get(i - 1).valueSource, "id " + comField + ",masterid", new QFilter[]{new QFilter("id", "in", map.get(i))}, null);
                List<String> fields = GLUtil.getDataSetCols(ds);
                // The old column is dropped from the selection and masterid is selected under its
                // name, so later code sees the same column list; with a left join, rows with no
                // matching record get a null there.
                fields.removeIf(x -> x.equals("fcomassist" + i + "id"));
                ds = ds.join(comds, JoinType.LEFT).on(comField, comField)
                        .select(fields.toArray(new String[0]), new String[]{"masterid " + comField}).finish();
            }

        }
        ds = ds.orderBy(getOrderBy());
        return ds;

    }

    /**
     * Consumes the prepared data set for the given mode and returns the count that the public
     * entry points report.
     */
    protected abstract Integer updateBalance(long orgId, long bookTypeId, DataSet ds, boolean reCal, long periodId);

    /**
     * @param periodId     单期重算的期间
     */
    protected void updateBalance(long orgId, long bookTypeId, long periodId, LogList<K> logList, List<Long> logIds, Tuple<List<Long>, List<Long>> periodList, boolean reCal, long startPeriodId,
                                 Set<Long> voucherIds) {
        // Loads detail balance rows whose end period is in periodList.item1 and builds detail
        // Params. Outside recalculation it also builds summary Params against periodList.item2
        // from sumLogList. Both are then stored under a sharding hint on forgid. Detail remove ids
        // sit in ThreadCache under "detailRemoveBalIds" while storeDB runs.
        if (DebugTrace.enable()) {
            logger.info("update_balance perildId= " + periodId + ", periodList:" + StringUtils.join(periodList, ","));
        }
        // 记录业务日志
        getBalChangeLogger().recordDataChangeSource(getTab(), logIds);

        // 获取现有余额数据
        Map<K, List<D>> balData = getBalanceData(orgId, bookTypeId, logList, periodList.item1, reCal, getTab());
        Params params = new Params();
        // The trailing true marks these as detail rows, so detail key values are used and
        // deletions are also recorded in delBal.
        buildBalParams(orgId, bookTypeId, periodId, logList, reCal, startPeriodId, balData, params, true);

        // 暂存明细余额待删除的id
        ThreadCache.put("detailRemoveBalIds", params.getRemoveBalIds());

        // Built from the rows as loaded, before any write, so the logger can refer to the state
        // before the change.
        Map<String, DataChangeLog> dataId2Log = getBalChangeLogger().getDataId2Log(getTab(), balData);
        Params sumParams = new Params();
        // Summary rows are only maintained during incremental calculation; a recalculation touches
        // the detail table alone.
        if (!reCal) {
            LogList<K> sumLogList = sumLogList(logList); // 生成合并期间的logList
            if (!sumLogList.getData().isEmpty()) {
                // Summary logs for a missing summary row are written through sumParams, and their
                // change records are merged into the same dataId2Log.
                Map<K, List<D>> sumBalData = getBalanceData(orgId, bookTypeId, sumLogList, periodList.item2, reCal, getSumupTab());
                Map<String, DataChangeLog> sumDataId2Log = getBalChangeLogger().getDataId2Log(getSumupTab(), sumBalData);
                dataId2Log.putAll(sumDataId2Log);
                buildBalParams(orgId, bookTypeId, periodId, sumLogList, reCal, startPeriodId, sumBalData, sumParams, false);
            }
        }
        Tuple<Params, Params> tuple = new Tuple<>(params, sumParams);

        //分表查询优化
        HintCondition hintOrg = new HintCondition("forgid", "=", orgId);
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet(getTab(), hintOrg).prepareShardingIndex()) {
            storeDB(tuple, logIds, reCal, voucherIds, dataId2Log);
        }

        // clear threadcache
        ThreadCache.remove("detailRemoveBalIds");
    }

    /**
     * For each logged key, finds the balance row covering periodId and records the changes. An end
     * period works as the exclusive boundary shared with the next row's start. With rows A=[1,4)
     * and B=[4,MAX) and a log in period 6, the walk stops on B. B starts before 6, so B is cut to
     * end at 6 and a new row [6,MAX) is inserted. With a log in period 4, A ends at 4, so the walk
     * moves to B, which starts at 4 and is updated in place. A key with no rows gets a new row
     * [periodId,MAX).
     */
    protected void buildBalParams(long orgId, long bookTypeId, long periodId, LogList<K> logList, boolean reCal, long startPeriodId, Map<K, List<D>> balData, Params params, boolean isDetail) {
        for (Map.Entry<K, Log> entry : logList.getData().entrySet()) {
            K key = entry.getKey();
            L logData = (L) entry.getValue(); // entry.getValue() 是log
            // A mapping function that returns null stores nothing, so this is a plain lookup that
            // yields null for keys with no balance rows.
            List<D> balList = balData.computeIfAbsent(key, k -> null); // balData 是bal模型的
            boolean b = balList != null && !balList.isEmpty();
            if (b) {
                Iterator<D> it = balList.iterator(); // 列表
                if (it.hasNext()) {
                    D bal = it.next(); // 第一个数据，最早的期间
                    D preBal = null;
                    // Walk the key's balance rows, ordered by fendperiodid, to the first row whose
                    // end period is not before periodId; preBal then trails one step behind, set
                    // onto the row before it.
                    while (it.hasNext() && bal.getEndPeriodId() < periodId) {
                        preBal = bal;
                        bal = it.next();
                    }

                    // A row ending exactly at periodId does not cover it, so the next row, which
                    // starts there, is taken, and the row that ended there becomes preBal.
                    if (bal.getEndPeriodId() == periodId && it.hasNext()) {
                        preBal = bal;
                        bal = it.next();
                    }
                    // Only when the chosen row is the last one for the key is it passed to
                    // putCache.
                    if (!it.hasNext()) {
                        putCache(bal);
                    }
                    // Saved before dealNext advances the iterator, so the later-period handling
                    // knows which row was updated here and where it ended.
                    long curBalId = bal.getId();
                    long preEndPeriodId = bal.getEndPeriodId();

                    // 余额和流水在同一期间
                    if (bal.getPeriodId() == periodId) {
                        // 关联期间流水为0，则删除本流水关联的期间余额表数据
                        if (bal.getCount() + logData.getCount() == 0 && (preBal != null || isBalZero(bal, logData)) && (isDetail || isDelete(key, periodId, orgId, bookTypeId))) {
                            // The row's count would drop to zero. It is only removed when an
                            // earlier row exists or balance plus log is zero, and for summary rows
                            // only when isDelete agrees.
                            params.addRemoveBalId(bal.getId());
                            if (isDetail) {
                                // 为了记录备份的余额数据
                                delBal.add(buildExtBalKey(key, periodId, bal.getEndPeriodId(), curBalId));
                            }
                            // 当前余额表的截至期间，赋值给上一条余额表的截止期间
                            if (preBal != null) {
                                // The earlier row absorbs the removed row's range, so the chain
                                // keeps no gap.
                                params.addUpdateEndPeriodParam(new Object[]{bal.getEndPeriodId(), DateUtils.now(), preBal.getId()});
                            }
                        }

                        // 更新当前期间
                        Object[] param = getUpdateBalParam(periodId, logData, bal, preBal, reCal, startPeriodId);
                        // An empty array means a recalculation found unchanged amounts; then
                        // neither the row nor any later row is touched.
                        if (param.length > 0) {
                            params.addUpdateBalParam(param);
                            if (!reCal) {
                                dealNext(periodId, logData, it, params, curBalId, preEndPeriodId);
                            } else {
                                //如果是重算，要考虑起始期间大于当前重算期间的余额表现金流量金额
                                recalDealNext(periodId, logData, it, params, bal, curBalId, preEndPeriodId);
                            }
                        }

                        // 后期间，开始时间小于当前期间的余额表数据[生成后期间余额数据]
                    } else if (bal.getPeriodId() < periodId) {
                        // 如果没有下一条数据，当前endPeriodId 取最大值
                        long endPeriodId = it.hasNext() ? bal.getEndPeriodId() : GLUtil.MAX_PERIOD;
                        // 上一个余额的截止期间
                        params.addUpdateEndPeriodParam(new Object[]{periodId, DateUtils.now(), bal.getId()});
                        // The new row starts at periodId and takes over the old row's end, or
                        // MAX_PERIOD when no row follows; the old row's end is set to periodId
                        // just above. dealNext gets balId 0 because no existing row was updated in
                        // place.
                        params.addNewBalParam(getNewBalParam(orgId, bookTypeId, periodId, key, logData, bal, endPeriodId, isDetail));
                        dealNext(periodId, logData, it, params, 0, endPeriodId);
                    } else {
                        // 前期间，开始时间大于当前期间的数据[生成前期间余额数据]
                        long endPeriodId = bal.getPeriodId(); // 生成前期间数据的截止期间是第一条数据的开始期间
                        // No row covers periodId, so the new row has no earlier balance and ends
                        // where the first existing row starts.
                        params.addNewBalParam(getNewBalParam(orgId, bookTypeId, periodId, key, logData, null, endPeriodId, isDetail));
                        // Given a fresh iterator from the start of the list, so dealNext sees
                        // every existing row, all of which lie after periodId.
                        dealNext(periodId, logData, balList.iterator(), params, 0, endPeriodId);
                    }
                }
                // 不存在bal余额数据，logData 初始化bal的数据
            } else {
                // With no existing rows, the new row runs open-ended from periodId.
                params.addNewBalParam(getNewBalParam(orgId, bookTypeId, periodId, key, logData, null, GLUtil.MAX_PERIOD, isDetail));
                putCache(logData, key, orgId, bookTypeId, periodId);
            }
        }
    }

    /**
     * @param periodId 当前期间
     * @return true 删除
     */
    protected boolean isDelete(K key, long periodId, long orgId, long booktypeId) {
        // Default keeps removal enabled; since detail rows skip this check, an override only
        // affects summary rows.
        return true;
    }


    /*
    为了记录备份数据
     */
    protected abstract BalKey buildExtBalKey(K key, long periodId, long endPeriodId, long balId);

    /**
     * 分录的合并期间
     */
    protected abstract LogList<K> sumLogList(LogList<K> logList);

    /**
     * 余额+流水是否等于0
     */
    protected abstract boolean isBalZero(D bal, L logData);

    protected abstract void updateVerBalance();

    protected abstract void putCache(D bal);


    /**
     * Returns ",?" repeated size times, for example ",?,?,?" for 3 and an empty string for 0, so
     * the caller supplies what goes before the leading comma.
     */
    protected String getDynparam(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Called for a key that had no balance row and so got a fresh one.
     */
    protected abstract void putCache(L logData, K key, long orgId, long bookTypeId, long periodId);


    protected abstract DataSet getBillDataSet(long orgId, long bookTypeId, long periodId);

    /**
     * @param tupleParam item1明细数据的，item2合并期间的
     */
    protected void storeDB(Tuple<Params, Params> tupleParam, List<Long> logIds, boolean reCal, Set<Long> voucherIds, Map<String, DataChangeLog> dataId2Log) {
        // Writes detail changes, then summary changes, then marks the logs as calculated and
        // deletes the given temporary vouchers and their cash-flow data, all in one transaction.
        // Any exception is logged, marks the transaction for rollback and is rethrown. The
        // caller's logIds list is emptied whether or not the writes succeed.
        boolean isStandAloneTran = true;
        Object transactionParam = ThreadCache.get(STANDALONE_TRANSACTION_PARAM);
        if (transactionParam != null) {
            isStandAloneTran = Boolean.parseBoolean(transactionParam.toString());
        }
        // requiresNew isolates these writes from an outer transaction; required joins it, so a
        // rollback here also rolls back the caller's work.
        try (TXHandle h = isStandAloneTran ? TX.requiresNew(this.getClass().getName() + "update") : TX.required(this.getClass().getName() + "update")) {
            try {
                // 保存明细期间
                Params params = tupleParam.item1;
                storeBalData(reCal, params, dataId2Log);

                // 保存合并期间
                Params sumParams = tupleParam.item2;
                storeSumBalData(reCal, sumParams, dataId2Log);

                setCalculateStatus(logIds);
                if (!voucherIds.isEmpty()) {
                    TempVoucherService.deleteByIds(voucherIds.toArray(new Long[0]));
                    TempVoucherCFService.deleteByIds(voucherIds.toArray(new Long[0]));
                }
            } catch (Exception e) {
                logger.error(e);
                h.markRollback();
                throw e;
            } finally {
                logIds.clear();
            }
        }
    }

    /**
     * Applies the detail Params in a fixed order: deletes, end-period changes, inserts, amount
     * updates, then current-year and later-year opening balances. Each step is skipped when empty
     * and is reported to the change logger before its SQL runs. The end-period arrays are {end
     * period, modify time, fid}, matching the placeholders in the UPDATE below.
     */
    protected void storeBalData(boolean reCal, Params params, Map<String, DataChangeLog> dataId2Log) {
        BalChangeAction action = reCal ? BalChangeAction.RE_CAL : BalChangeAction.CAL_BAL_LOG;

        if (!params.getRemoveBalIds().isEmpty()) {
            getBalChangeLogger().recordRemoveData(getTab(), params.getRemoveBalIds().toArray(), dataId2Log, action);
            // All removed ids go in one DELETE with an IN list.
            DB.execute(gl, getRemoveBalSql(new ArrayList<>(params.getRemoveBalIds()), getTab()));
        }

        if (!params.getUpdateEndPeriodParams().isEmpty()) {
            getBalChangeLogger().recordUpdateEndPeriod(getTab(), params.getUpdateEndPeriodParams(), dataId2Log, reCal);
            DB.executeBatch(gl, "UPDATE " + getTab() + " set fendperiodid = ?,fmodifytime=? where fid = ?", params.getUpdateEndPeriodParams());
        }
        // 插入新余额
        if (!params.getNewBalParams().isEmpty()) {
            getBalChangeLogger().recordInsertData(getTab(), params.getNewBalParams(), reCal, comassist.size());
            // Insert parameters follow getNewBalParam's order, which getInsertBalSql has to match.
            DB.executeBatch(gl, getInsertBalSql(), params.getNewBalParams());
        }
        // 更新余额
        if (!params.getUpdateBalParams().isEmpty()) {
            getBalChangeLogger().recordUpdateBal(getTab(), params.getUpdateBalParams(), dataId2Log, reCal);
            // Update parameters are the amounts, then count, modify time and fid, as
            // getUpdateBalParam builds them, so getUpdBalSql(reCal) has to bind in that order.
            DB.executeBatch(gl, getUpdBalSql(reCal), params.getUpdateBalParams());
        }
        // 更新动态期间所有下一期间的期初数
        if (!params.getUpdateCurrYBalParams().isEmpty()) {
            getBalChangeLogger().recordUpdateCurrYBal(getTab(), params.getUpdateCurrYBalParams(), dataId2Log, reCal);
            DB.executeBatch(gl, getUpdCurrYBalSql(), params.getUpdateCurrYBalParams());
        }
        // 更新动态期间后面年度的期初
        if (!params.getUpdateLaterYBalParams().isEmpty()) {
            getBalChangeLogger().recordUpdateLaterYBal(getTab(), params.getUpdateLaterYBalParams(), dataId2Log, reCal);
            DB.executeBatch(gl, getUpdLaterYBalSql(), params.getUpdateLaterYBalParams());
        }
    }


    /**
     * Same step order as storeBalData but run against getSumupTab and the summary SQL getters.
     * Those getters return an empty string here, so a subclass whose sumLogList yields data
     * supplies them. The full Params is logged as JSON at info level first.
     */
    protected void storeSumBalData(boolean reCal, Params params, Map<String, DataChangeLog> dataId2Log) {
        BalChangeAction action = reCal ? BalChangeAction.RE_CAL : BalChangeAction.CAL_BAL_LOG;
        logger.info("store_sumbal_data: {}", SerializationUtils.toJsonString(params));
        if (!params.getRemoveBalIds().isEmpty()) {
            getBalChangeLogger().recordRemoveData(getTab(), params.getRemoveBalIds().toArray(), dataId2Log, action);
            DB.execute(gl, getRemoveBalSql(new ArrayList<>(params.getRemoveBalIds()), getSumupTab()));
        }
        if (!params.getUpdateEndPeriodParams().isEmpty()) {
            getBalChangeLogger().recordUpdateEndPeriod(getTab(), params.getUpdateEndPeriodParams(), dataId2Log, reCal);
            DB.executeBatch(gl, "UPDATE " + getSumupTab() + " set fendperiodid = ?,fmodifytime=? where fid = ?", params.getUpdateEndPeriodParams());
        }
        // 插入新余额
        if (!params.getNewBalParams().isEmpty()) {
            getBalChangeLogger().recordInsertData(getSumupTab(), params.getNewBalParams(), reCal, comassist.size());
            DB.executeBatch(gl, getInsertSumBalSql(), params.getNewBalParams());
        }
        // 更新余额
        if (!params.getUpdateBalParams().isEmpty()) {
            getBalChangeLogger().recordUpdateBal(getTab(), params.getUpdateBalParams(), dataId2Log, reCal);
            DB.executeBatch(gl, getUpdSumBalSql(reCal), params.getUpdateBalParams());
        }
        // 更新动态期间所有下一期间的期初数
        if (!params.getUpdateCurrYBalParams().isEmpty()) {
            getBalChangeLogger().recordUpdateCurrYBal(getTab(), params.getUpdateCurrYBalParams(), dataId2Log, reCal);
            DB.executeBatch(gl, getUpdCurrYSumBalSql(), params.getUpdateCurrYBalParams());
        }
        // 更新动态期间后面年度的期初
        if (!params.getUpdateLaterYBalParams().isEmpty()) {
            getBalChangeLogger().recordUpdateLaterYBal(getTab(), params.getUpdateLaterYBalParams(), dataId2Log, reCal);
            DB.executeBatch(gl, getUpdLaterYSumBalSql(), params.getUpdateLaterYBalParams());
        }
    }


    /**
     * Builds "delete from <table> where fid in (...)" with the ids bound through
     * SqlBuilder.appendIn.
     */
    private SqlBuilder getRemoveBalSql(List<Object> ids, String tablename) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from ");
        sql.append(tablename);
        sql.appendIn(" where fid ", ids);
        return sql;
    }

    public void setLocalCurList(Collection<LocalCurrencyConfigVO> localCurList) {
        this.localCurList = localCurList;
    }

    /**
     * @param periodIdList endPeriodId
     */
    protected Map<K, List<D>> getBalanceData(long orgId, long bookTypeId, LogList<K> logList, List<Long> periodIdList, boolean reCal, String tablename) {
        SqlBuilder sqlBuilder = getBalSqlBuilder(orgId, bookTypeId, periodIdList, logList, reCal, tablename);
        DataSet ds = DB.queryDataSet("AbstractCalculator.getBalanceData", gl, sqlBuilder);
        Map<K, List<D>> data = new HashMap<>();
        for (Row rs : ds) {
            K key = getTab().equals(tablename) ? getPK(rs) : getSumupPK(rs);
            List<D> dataList = data.computeIfAbsent(key, k -> new ArrayList<>());
            dataList.add(getBalanceData(rs, reCal));
        }
        return data;
    }

    /**
     * Selects balance rows of the org and book type whose end period is in periodIdList. Each key
     * field is filtered on the set of values seen in any logged key, so for keys (a1,b1) and
     * (a2,b2) a row (a1,b2) can also be returned. Such rows are simply never looked up. Key values
     * have to arrive in the same order as getKeyFields or getSumupKeyFields for position i to
     * match field i.
     */
    private SqlBuilder getBalSqlBuilder(long orgId, long bookTypeId, List<Long> periodIdList, LogList<K> logList, boolean reCal, String tablename) {
        SqlBuilder sql = new SqlBuilder();
        sql.append(" SELECT fid,fperiodid,fendperiodid,forgid,fbooktypeid,");
        String[] keys = getTab().equals(tablename) ? getKeyFields() : getSumupKeyFields();
        for (String key : keys) {
            sql.append(key).append(",");
        }
        sql.append(getAmountSelectFields(reCal));
        // The table name is appended straight after "FROM ", which carries the separating space.
        sql.append(", fcount FROM ").append(tablename)
                .append(" where forgid = ?", orgId)
                .append(" and fbooktypeid=? and", bookTypeId)
                .appendIn(" fendperiodid", periodIdList.toArray());
        // One value set per key field, indexed like keys.
        Object[] params = new Object[keys.length];
        // 按维度收集键值
        for (int j = 0; j < keys.length; j++) {
            params[j] = new HashSet<>(AbstractCalculator.MAX_RECORD_NUM);
        }

        Set<K> logKeys = logList.getData().keySet();

        for (K key : logKeys) {
            int i = 0;
            Long[] keyValue = getTab().equals(tablename) ? key.getKeyValues() : key.getSumupKeyValues();
            for (Long p : keyValue) {
                ((Set) params[i]).add(p);
                i++;
            }
        }

        for (int j = 0; j < keys.length; j++) {
            sql.append(" and ");
            sql.appendIn(keys[j], ((Set) params[j]).toArray());
        }
        sql.append(" ORDER BY fendperiodid");

        return sql;
    }

    /**
     * Order must match the placeholders of getLogSql: organisation, then book type.
     */
    private Object[] getLogParams(long orgId, long bookTypeId) {
        return new Object[]{orgId, bookTypeId};
    }

    protected abstract Object[] getBillParams(long orgId, long bookTypeId, long periodId);

    protected abstract Object[] getBillParams(long orgId, long bookTypeId, long periodId, Set<Long> accountMasterIds, boolean entryRedundantFilterEnable);

    /**
     * 分批更新流水计算状态
     */
    protected void setCalculateStatus(List<Long> logIds) {
        // Marks the log ids in batches. A batch is flushed once it holds more than
        // MAX_UPDATE_PARAM_NUM ids, so 5000 ids go out as 2001, 2001 and 998; an empty list issues
        // no statement.
        if (logIds.isEmpty()) {
            return;
        }
        List<Long> logs = new ArrayList<>(MAX_UPDATE_PARAM_NUM);
        for (Long id : logIds) {
            if (logs.size() > MAX_UPDATE_PARAM_NUM) {
                updateLogStatus(logs);
                logs.clear();
            }
            logs.add(id);
        }
        if (!logs.isEmpty()) {
            updateLogStatus(logs);
        }
    }


    /**
     * Sets fcalculated to '1' for the given ids in the log table, binding the ids through an IN
     * list.
     */
    private void updateLogStatus(List<Long> logIds) {

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update ");
        sqlBuilder.append(getLogTab());
        sqlBuilder.appendIn(" set fcalculated='1' where fid ", logIds.toArray());

        DB.execute(gl, sqlBuilder);
    }


    /**
     * 参数顺序：fid, forgid, fbooktypeid, fperiodid, fendperiodid, 维度字段, 金额字段, fcount, fmodifytime
     *
     * @param preBalData 上期余额
     * @return 新余额参数
     */
    protected Object[] getNewBalParam(long orgId, long bookTypeId, long periodId, K pk, L logData, D preBalData, long endPeriodId, boolean isDetail) {
        //  添加主键
        Long[] keys = isDetail ? pk.getKeyValues() : pk.getSumupKeyValues();
        // Summary rows use the summary key values but still take their id from genId, which draws
        // on the detail table's id sequence.
        List<Object> param = new ArrayList<>(keys.length);

        long balId = genId();
        param.add(balId); //fid
        param.add(orgId); //forgid
        param.add(bookTypeId); //fbooktypeid
        param.add(periodId); //fperiodid
        param.add(endPeriodId); //fendperiodid

        // 添加维度ID
        for (int i = 0; i < keys.length; i++) {
            param.add(keys[i]);
        }

        // 添加金额
        List<BigDecimal> newBalAmt = getNewBalAmtParam(pk, periodId, logData, preBalData);
        param.addAll(newBalAmt);
        // The new row's count is the log's count alone.
        param.add(logData.getCount()); //fcount
        param.add(DateUtils.now()); //fmodifytime
        return param.toArray();
    }

    /**
     * @param bal      实际余额
     */
    private Object[] getUpdateBalParam(long periodId, L logData, D bal, D preBal, boolean reCal, long startPeriodId) {
        // In recalculation, amounts equal to the stored row give an empty array, which tells
        // buildBalParams to skip both the update and the later periods.
        List<BigDecimal> updParam = getUpdateBalAmtParam(periodId, logData, bal, preBal, reCal, startPeriodId);
        if (reCal && equals(bal, updParam.toArray(new BigDecimal[0]))) {
            return new Object[0];
        }
        List<Object> param = new ArrayList<>();
        param.addAll(updParam);
        param.add(logData.getCount());
        param.add(DateUtils.now()); //fmodifytime
        param.add(bal.getId());//fid
        return param.toArray();
    }

    /**
     * 生成新的余额表主键
     */
    protected long genId() {
        // Ids come from the detail table's sequence via DB.genLongId.
        return DB.genLongId(this.getTab());
    }

    protected abstract boolean equals(D bal, BigDecimal[] amounts);

    /**
     * @param preBalData 上期或本期前面一期期初余额
     * @return 新余额的金额参数
     */
    protected abstract List<BigDecimal> getNewBalAmtParam(K key, long periodId, L logData, D preBalData);

    protected abstract List<BigDecimal> getUpdateBalAmtParam(long periodId, L logData, D bal, D preBal, boolean reCal, long startPeriodId);

    /**
     * 如果存在之后期间的余额，则直接累加对应本位币
     * 添加等待更新的余额表
     * 如果币别相同累加原币金额
     * 多本位币去重和累加原币金额 始终保持余额表和分录一致
     */
    protected abstract void dealNext(long periodId, L logData, Iterator<D> it, Params params, long balId, long endPeriodId);

    protected abstract void recalDealNext(long periodId, L logData, Iterator<D> it, Params params, D bal, long balId, long endPeriodId);


    protected abstract String getTab();

    protected abstract String getSumupTab();

    protected abstract String getLogTab();

    protected abstract String getLogSql();

    /**
     * Lists the assist columns with a trailing comma, for example "fcomassist1id,fcomassist2id,"
     * for two dimensions and an empty string for none.
     */
    protected String getComassistField() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= comassist.size(); i++) {
            sb.append("fcomassist").append(i).append("id,");
        }
        return sb.toString();
    }

    protected abstract String[] getOrderBy();

    protected abstract String getBillSqlAccount(long orgId, int accountMasterIdCount, boolean entryRedundantFilterEnable);

    protected abstract String getAmountSelectFields(boolean reCal);

    protected abstract String[] getKeyFields();

    protected abstract String[] getSumupKeyFields();

    protected abstract String getUpdBalSql(boolean reCal);

    protected abstract String getInsertBalSql();

    protected abstract String getUpdCurrYBalSql();

    protected abstract String getUpdLaterYBalSql();

    /**
     * Empty by default; storeSumBalData uses this getter and the three below it for summary
     * writes.
     */
    protected String getUpdSumBalSql(boolean reCal) {
        return "";
    }

    protected String getInsertSumBalSql() {
        return "";
    }

    protected String getUpdCurrYSumBalSql() {
        return "";
    }

    protected String getUpdLaterYSumBalSql() {
        return "";
    }


    protected abstract K getPK(ResultSet rs) throws SQLException;

    protected abstract K getSumupPK(Row row);

    protected abstract K getPK(Row row);

    protected abstract L getLogData(Row row);

    protected abstract D getBalanceData(Row row, boolean reCal);
}
