/*
 * Turns voucher entry rows into signed balance and cash-flow log entries and writes them in
 * batches to t_gl_balance_log and t_gl_cashflow_log. deductLog queries the vouchers' posted
 * entries and records them with sign -1, and addLog records the current entries with sign +1. Logs
 * build up in LogLists that live in the thread cache, so several instances on one thread add to
 * the same lists; putToThreadCache publishes them and the static storeLog later writes and removes
 * them. The balance list is also written early whenever it grows past MAX_LOG_ITEM_SIZE. The
 * thread cache also holds the account map, submitted voucher ids, profit cash-flow items and the
 * sets of written books.
 */
package kd.fi.gl.voucher.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.business.vo.MetaField;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.balcal.BalanceLog;
import kd.fi.gl.balcal.BalanceLogKey;
import kd.fi.gl.balcal.CashflowLog;
import kd.fi.gl.balcal.CashflowLogKey;
import kd.fi.gl.balcal.Key;
import kd.fi.gl.balcal.Log;
import kd.fi.gl.balcal.LogList;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.comassist.ComassistContext;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.cashflow.CashFlowSumHelper;
import kd.fi.gl.voucher.ballog.CashflowLogCal;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Each instance wraps one map of vouchers and the log lists it picked up from the thread cache
 * when it was built.
 */
public class BalanceLogRecord {
    /**
     * Thread cache key for the map from account master id to a tuple of (account table id, whether
     * the account type is "4").
     */
    public static final String ACC_MAP = "BalanceUpdateUtil_acc_map";
    public static final String VCH_BAL_DATA = "vch_bal_data";
    public static final String VCH_CASH_DATA = "vch_cash_data";
    /**
     * Ids of vouchers deducted under the "submit" action; addLog removes them again under the same
     * action.
     */
    public static final String VCH_SUBMITID = "vch_submit_ids";
    /**
     * Thread cache keys for the sets of BookKey values collected while insert parameters are
     * built; this class only adds to these sets.
     */
    public static final String VCH_BAL_LOG_BOOK = "vch_bal_log_book";
    public static final String VCH_CASH_LOG_BOOK = "vch_cash_log_book";
    public static final String VCH_CASH_PROFITITEM = "vch_cash_profititem";
    /**
     * The balance list is written and cleared once its size passes this value, so one long run
     * cannot grow it without limit.
     */
    public static final int MAX_LOG_ITEM_SIZE = 20000;
    /**
     * deductLog splits the voucher ids into partitions of this size, e.g. 450 ids give batches of
     * 200, 200 and 50.
     */
    private static int sqlBatchSize = 200;
    /**
     * The aliases here (masterid, accounttable, dc, debitori, maincfitem and so on) are the names
     * the row readers below use; getVoucherSelect appends the common assist and
     * multi-local-currency columns.
     */
    private static final String VOUCHER_SELECT = "id,org,booktype,bookeddate,bizdate,period,localcur,book,mainstatus,suppstatus,"
        + "entries.account account,entries.account.iscash,entries.account.isbank,entries.account.iscashequivalent,"
        + "entries.account.accounttype,entries.account.accounttype.accounttype,entries.account.masterid masterid,"
        + "entries.account.accounttable accounttable,entries.assgrp assgrp,entries.measureunit measureunit,"
        + "entries.currency currency,entries.id,entries.entrydc dc,"
        + "entries.quantity quantity,entries.debitori debitori,entries.debitlocal debitlocal,"
        + "entries.creditori creditori, entries.creditlocal creditlocal,"
        + "entries.maincfitem maincfitem,entries.maincfitem.masterid mcfmasterid,entries.maincfassgrp maincfassgrp,entries.maincfamount maincfamount,"
        + "entries.suppcfitem suppcfitem,entries.suppcfitem.masterid scfmasterid,entries.suppcfamount suppcfamount, sourcetype";

    /**
     * %1$s takes the common assist columns, each ending in a comma so they sit before FDEBITFOR;
     * %2$s takes the multi-local columns, each with a leading comma; %3$s adds their placeholders
     * after the 23 fixed ones. The column order must match the parameter order built in
     * getInsertBalParams.
     */
    private static final String insertBalLogSql = "INSERT INTO t_gl_balance_log(FID,FCREATETIME,FVOUCHERID,FORGID,FBOOKTYPEID,FPERIODID,FACCOUNTID,FACCOUNTTABLEID," +
            "FCURRENCYID,FASSGRPID,FMEASUREUNITID,%1$s FDEBITFOR,FCREDITFOR,FDEBITLOCAL,FCREDITLOCAL,FDEBITQTY,FCREDITQTY,FCOUNT,FOPERATION,FCALCULATED," +
            "FACCASSGRPID,FBIZDATE,FACCCALCULATED %2$s) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?%3$s)";

    /**
     * "#" is replaced by the common assist columns, which sit before FAMOUNT, and "@" by their
     * extra placeholders after the 13 fixed ones.
     */
    private static final String insertCashLogSql = "INSERT INTO t_gl_cashflow_log(FID,FCREATETIME,FVOUCHERID,FORGID,FBOOKTYPEID,FPERIODID,FCFITEMID," +
            "FCURRENCYID,FASSGRPID,#FAMOUNT,FCOUNT,FOPERATION,FCALCULATED) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?@)";

    /**
     * Taken from the thread cache if present, so logs from earlier instances on this thread merge
     * into the same list.
     */
    LogList balLogList;
    LogList cashFlowLogList;
    Set<Long> submitIds;
    /**
     * Voucher id to voucher object; the keys drive the queries and getDesignInfos reads each
     * voucher's "org.id".
     */
    Map<Long, DynamicObject> vchs = new HashMap<>(100);
    /**
     * Enabled local currencies; each one adds debit and credit columns to both the select and the
     * balance log insert.
     */
    List<LocalCurrencyConfigVO> localCurList = new ArrayList<>(3);

    /**
     * A list that is missing from the cache is created here, but it is only placed in the cache
     * when putToThreadCache runs.
     */
    public BalanceLogRecord(Map<Long, DynamicObject> dataEntity) {
        submitIds = (Set<Long>) ThreadCache.get(VCH_SUBMITID);
        if (submitIds == null) {
            submitIds = new HashSet<>();
        }
        //初始化balLogList
        balLogList = (LogList) ThreadCache.get(VCH_BAL_DATA);
        if (balLogList == null) {
            balLogList = new LogList();
        }

        // 初始化cashFlowLogList
        cashFlowLogList = (LogList) ThreadCache.get(VCH_CASH_DATA);
        if (cashFlowLogList == null) {
            cashFlowLogList = new LogList();
        }
        vchs = dataEntity;
        localCurList = LocalCurrencyConfigService.queryEnableCurrencies();
    }

    /**
     * Reverses the vouchers' posted entries as negative logs, one id partition at a time, then
     * stores the account map and publishes the lists.
     */
    public void deductLog(String voucherAction) {
        Map<Long, Tuple2<Long, Boolean>> accMap = getAccMap();
        List<List<Long>> batchList = Lists.partition(new ArrayList<>(vchs.keySet()), sqlBatchSize);
        for (List<Long> vchIds : batchList) {
            deductLog(voucherAction, vchIds, accMap);
        }
        // Puts back the account map, including entries that getAcctInfo loaded one by one, so
        // later calls on this thread reuse them.
        ThreadCache.put(ACC_MAP, accMap);
        //使得数据可以落到t_gl_balance_log表
        putToThreadCache();
    }

    /**
     * Rows are ordered by "id", so the entries of one voucher arrive together; the check before
     * loading vEntryDeducts depends on this.
     */
    private void deductLog(String voucherAction, List<Long> vchIds, Map<Long, Tuple2<Long, Boolean>> accMap) {
        List<QFilter> filters = getDeductVchQFilter(vchIds);
        // Cash-flow design data for each voucher of the batch, looked up per voucher id in the
        // loop.
        Map<Long, DataSet> deductInfos = getDesignInfos(vchIds);
        Map<Long, BigDecimal> vEntryDeducts = null;
        // Zero means no voucher has been seen yet in this batch.
        long voucherId = 0;
        try(DataSet oldVoucherSet = GLServiceFactory.getService(IVoucherQueryService.class)
            .queryByIds(new HashSet<>(vchIds), filters.toArray(new QFilter[0]),
                getVoucherSelect(localCurList), "id")) {
            // With no common assist keys the collection step is skipped and the context is built
            // from an empty map.
            int size = ComAssistTable.getMaxCommonAssistKeys().size();
            Map<Long, Map<Integer, Set<Long>>> map = size > 0
                ? collectComAssistData(oldVoucherSet.copy(), size) : new HashMap<>();
            ComassistContext context = new ComassistContext();
            context.init(map);

            boolean isSubmit = "submit".equals(voucherAction);

            CashflowLogCal cal = new CashflowLogCal();

            for (Row row : oldVoucherSet) {
                // A subclass can skip rows through process; the default keeps every row.
                if (!process(row)) {
                    continue;
                }
                Long vid = row.getLong("id");
                // Under "submit" the voucher id is recorded so a later addLog with "submit" can
                // remove it.
                if (isSubmit) {
                    submitIds.add(vid);
                }
                long masterid = row.getLong("masterid");
                Tuple2<Long, Boolean> accInfo = getAcctInfo(accMap, masterid);
                addBalLog(-1, row, accInfo.t1, voucherAction, context);
                // The deduct map is reloaded only when the voucher id changes; e.g. rows of
                // vouchers 5, 5, 7 load it for 5 once and then for 7.
                if (voucherId == 0 || vid != voucherId) {
                    vEntryDeducts = CashFlowSumHelper.tranVchDataSetToMap(deductInfos.get(vid));
                    voucherId = vid;
                }
                // Cash-flow logs are built only when permitDesignCashflow allows the row's book
                // and period.
                if (CashFlowItemHelper.permitDesignCashflow(row.getLong("book"), row.getLong("period"))) {
                    cal.addCashflowLog(-1, cashFlowLogList, row, accInfo.t1, voucherAction, context,
                            vEntryDeducts);
                }

            }
            // Runs once after all rows, with the same sign -1 as the rows.
            cal.handleLogList(cashFlowLogList, cal, -1, voucherAction);
        }
    }

    /**
     * Collects the distinct org ids of the batch's vouchers; every id must be a key of vchs, which
     * holds because the batches come from its key set.
     */
    private Map<Long, DataSet> getDesignInfos(List<Long> vchIds) {
        Set<Long> voucherIds = new HashSet<>(vchIds);
        Set<Long> orgIds = new HashSet<>(16);
        for (Long vchId : voucherIds) {
            DynamicObject voucher = vchs.get(vchId);
            orgIds.add(voucher.getLong("org.id"));
        }
        return CashFlowSumHelper.batchQueryDesignInfos(voucherIds, orgIds, null);
    }

    /**
     * Returns the cached tuple for the master id, or loads the account from cache, builds (account
     * table id, account type equals "4") and stores it in accMap for later rows.
     */
    protected Tuple2<Long, Boolean> getAcctInfo(Map<Long, Tuple2<Long, Boolean>> accMap, long masterId) {
        Tuple2<Long, Boolean> accInfo = accMap.get(masterId);
        if (accInfo == null) {
            DynamicObject account = BusinessDataServiceHelper
                    .loadSingleFromCache(masterId, "bd_accountview", "accounttable,accounttype");
            Long accounttable = account.getLong("accounttable_id");
            DynamicObject accounttype = account.getDynamicObject("accounttype");
            accInfo = new Tuple2<>(accounttable, "4".equals(accounttype.getString("accounttype")));
            accMap.put(masterId, accInfo);
        }
        return accInfo;
    }

    /**
     * Hook for subclasses to skip a row in deductLog.
     */
    protected boolean process(Row row) {
        //默认处理所有行
        return true;
    }

    /**
     * Only vouchers of this batch whose billstatus is "B" or "C" are deducted.
     */
    protected List<QFilter> getDeductVchQFilter(List<Long> vchIds) {
        List<QFilter> filters = new ArrayList<QFilter>(2);
        filters.add(new QFilter("id", "in", vchIds));
        filters.add(new QFilter("billstatus", "in", new String[] { "B", "C" }));
        return filters;
    }

    /**
     * Records the vouchers' current entries as positive logs in one query over all of vchs, then
     * publishes the lists.
     */
    public void addLog(String voucherAction) {
        Map<Long, Tuple2<Long, Boolean>> accMap = getAccMap();
        boolean isSubmit = "submit".equals(voucherAction);
        QFilter filter = new QFilter("id", "in", vchs.keySet());
        try(DataSet vouSet = GLServiceFactory.getService(IVoucherQueryService.class)
            .queryByIds(vchs.keySet(),
                null, getVoucherSelect(localCurList), null)) {
            int size = ComAssistTable.getMaxCommonAssistKeys().size();
            Map<Long, Map<Integer, Set<Long>>> map = size > 0
                ? collectComAssistData(vouSet.copy(), size) : new HashMap<>();
            ComassistContext context = new ComassistContext();
            context.init(map);
            CashflowLogCal cal = new CashflowLogCal();
            for (Row row : vouSet) {
                // A voucher deducted and added again under "submit" ends with no entry in
                // submitIds.
                if (isSubmit) {
                    submitIds.remove(row.getLong("id"));
                }
                Tuple2<Long, Boolean> accInfo = getAcctInfo(accMap, row.getLong("masterid"));
                addBalLog(1, row, accInfo.t1, voucherAction, context);
                if (CashFlowItemHelper.permitDesignCashflow(row.getLong("book"), row.getLong("period"))) {
                    // Positive cash-flow logs get no deduct map.
                    cal.addCashflowLog(1, cashFlowLogList, row, accInfo.t1, voucherAction, context, null);
                }
            }
            cal.handleLogList(cashFlowLogList, cal, 1, voucherAction);
        }
        //使得数据可以落到t_gl_balance_log表
        putToThreadCache();
    }

    /**
     * Must run before storeLog, which reads the lists from the cache and not from this instance.
     */
    public void putToThreadCache() {
        ThreadCache.put(VCH_BAL_DATA, balLogList);
        ThreadCache.put(VCH_CASH_DATA, cashFlowLogList);
        ThreadCache.put(VCH_SUBMITID, submitIds);
    }

    /**
     * Builds one log of count 1 from the row's amounts, adds it to balLogList under its key, and
     * writes and clears the list once its size passes MAX_LOG_ITEM_SIZE.
     */
    protected void addBalLog(int negate, Row row, long acctTableId, String voucherAction, ComassistContext context) {
        BalanceLogKey balKey = new BalanceLogKey(row, acctTableId, context.getComassistTable(acctTableId));
        BalanceLog balLog = new BalanceLog();
        balLog.setCount(1);
        balLog.setDebitFor(row.getBigDecimal("debitori"));
        balLog.setCreditFor(row.getBigDecimal("creditori"));
        balLog.setDebitLocal(row.getBigDecimal("debitlocal"));
        balLog.setCreditLocal(row.getBigDecimal("creditlocal"));

        // Quantity goes to the debit side when dc is "1" and to the credit side otherwise.
        if ("1".equals(row.getString("dc"))) {
            balLog.setDebitQty(row.getBigDecimal("quantity"));
        } else {
            balLog.setCreditQty(row.getBigDecimal("quantity"));
        }
        // Multi-local amounts are read from the row under each field's meta id, which
        // getVoucherSelect put into the select as an alias.
        for (LocalCurrencyConfigVO localCur : localCurList) {
            Collection<MetaField> voucherFields = localCur.getVoucherFields(MCT.DEBIT, MCT.CREDIT);
            for (MetaField field : voucherFields) {
                balLog.putMulLocalAmt(field, row.getBigDecimal(field.getMetaId()));
            }
        }
        balLog.setBizDate(row.getDate("bizdate"));

        // Only -1 negates; any other value keeps the row's signs.
        if (negate == -1) {
            balLog.negate();
        }
        balLogList.add(balKey, balLog);
        // E.g. the add that takes the size to 20001 writes all 20001 entries and empties the list.
        if (balLogList.size() > MAX_LOG_ITEM_SIZE) {
            // 存储当前log
            storeBalanceLog(balLogList, voucherAction, localCurList);
            balLogList.clear();
        }
    }

    /**
     * The main item is logged when maincfitem is positive, keyed by its master id and the main
     * cash-flow assist group; the supplementary item is logged when suppcfitem is positive, keyed
     * by its master id with assist group 0.
     */
    protected void addCashflowLog(int negate, Row row, long acctTableId, String voucherAction,
        ComassistContext context) {
        Long mainCFId = row.getLong("maincfitem");// 主现
        if (mainCFId > 0) {
            // 主表
            CashflowLogKey cashFlowKey = new CashflowLogKey(row, row.getLong("mcfmasterid"),
                row.getLong("maincfassgrp"), context.getComassistTable(acctTableId));
            CashflowLog cashFlowLog = new CashflowLog();
            cashFlowLog.setAmount(row.getBigDecimal("maincfamount"));
            cashFlowLog.setCount(1);
            if (negate == -1) {
                cashFlowLog.negate();
            }
            cashFlowLogList.add(cashFlowKey, cashFlowLog);
        }
        Long suppCFId = row.getLong("suppcfitem");// 补现
        if (suppCFId > 0) {
            CashflowLog cashFlowLog = new CashflowLog();
            cashFlowLog.setAmount(row.getBigDecimal("suppcfamount"));
            cashFlowLog.setCount(1);
            if (negate == -1) {
                cashFlowLog.negate();
            }
            cashFlowLogList.add(
                new CashflowLogKey(row, row.getLong("scfmasterid"), 0, context.getComassistTable(acctTableId)),
                cashFlowLog);
            // The size check sits inside the supplementary branch, so it runs only after a
            // supplementary log is added.
            if (cashFlowLogList.size() > MAX_LOG_ITEM_SIZE) {
                // 存储当前log
                storeCashflowLog(cashFlowLogList, voucherAction);
                cashFlowLogList.clear();
            }
        }
    }

    /**
     * Adds a log of profitAmt under the org's profit cash-flow item; when the org has no such item
     * nothing is added.
     */
    protected void addProfitCashflowLog(Row row, int negate, BigDecimal profitAmt, Long acctTableId,
        ComassistContext context) {
        Long orgId = row.getLong("org");
        DynamicObject profitItem = getProfitItem(orgId);
        if (profitItem == null) {
            return;
        }
        long profitItemId = profitItem.getLong("masterid");
        CashflowLogKey cashFlowKey =
            new CashflowLogKey(row, profitItemId, 0, context.getComassistTable(acctTableId));
        CashflowLog cashFlowLog = new CashflowLog();
        cashFlowLog.setAmount(profitAmt);
        cashFlowLog.setCount(1);
        if (negate == -1) {
            cashFlowLog.negate();
        }
        cashFlowLogList.add(cashFlowKey, cashFlowLog);
    }

    /**
     * Keeps org id to profit item in the thread cache; null results are stored too, so containsKey
     * stops repeated loads for orgs without an item.
     */
    protected static DynamicObject getProfitItem(long orgId) {
        Map<Long, DynamicObject> profitMap = (Map<Long, DynamicObject>) ThreadCache.get(VCH_CASH_PROFITITEM);
        if (null == profitMap) {
            profitMap = new HashMap<>();
            DynamicObject profitItem = loadProfitItem(orgId);
            profitMap.put(orgId, profitItem);
            ThreadCache.put(VCH_CASH_PROFITITEM, profitMap);
            return profitItem;
        }
        if (profitMap.containsKey(orgId)) {
            return profitMap.get(orgId);
        }
        DynamicObject profitItem = loadProfitItem(orgId);
        profitMap.put(orgId, profitItem);
        ThreadCache.put(VCH_CASH_PROFITITEM, profitMap);
        return profitItem;
    }

    /**
     *
     * @param orgId 不能为null
     */
    private static DynamicObject loadProfitItem(long orgId) {
        // Limits the cash-flow items to those the base data filter allows for the org, and the
        // next line keeps only those with isprefit "1".
        QFilter fid = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        DynamicObject profitItem = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem",
            new QFilter[] { new QFilter("isprefit", "=", "1"), fid });
        return profitItem;
    }

    /**
     * Writes the cached balance list and, through CashflowLogCal, the cached cash-flow list, then
     * removes both lists and three other keys from the thread cache; submitIds, the account map
     * and the book sets stay cached.
     */
    public static void storeLog(String voucherAction, List<LocalCurrencyConfigVO> localCurList){
        LogList balLogList = (LogList) ThreadCache.get(VCH_BAL_DATA);
        storeBalanceLog(balLogList, voucherAction, localCurList);
        LogList cashFlowLogList = (LogList) ThreadCache.get(VCH_CASH_DATA);
        CashflowLogCal cal = new CashflowLogCal();
        cal.storeCashflowLog(cashFlowLogList, voucherAction);
        //数据已写入，清理线程缓存
        ThreadCache.remove(VCH_BAL_DATA);
        ThreadCache.remove(VCH_CASH_DATA);

        ThreadCache.remove(ThreadCacheKey.buildAccAccountKey());
        ThreadCache.remove(ThreadCacheKey.buildBizDateChangeKey());
        ThreadCache.remove(ThreadCacheKey.buildAcctAssgrpToAccAssgrpKey());
    }

    /**
     * Does nothing for a null or empty list; with real-time write-off enabled and a non-empty
     * current-account set in the thread cache, fills in the reciprocal assist group of each log
     * before the insert.
     */
    protected static void storeBalanceLog(LogList balLogList, String voucherAction, List<LocalCurrencyConfigVO> localCurList) {
        if (balLogList == null || balLogList.isEmpty()) {
            return;
        }
        //更新余额表前更新往来名称和辅助项
        if (BillParamService.isEnableRealTimeWriteOff()){
            Set<Long> curAccountSet = (Set<Long>) ThreadCache.get(ThreadCacheKey.buildAccAccountKey());
            if (Objects.nonNull(curAccountSet) && curAccountSet.size() > 0) {
                balLogAttributeComplement(balLogList, curAccountSet);
            }
        }
        List<Object[]> newBalParams = getInsertBalParams(balLogList, voucherAction, localCurList);
        if (!newBalParams.isEmpty()) {
            DB.executeBatch(DBRoute.of("gl"), getInsertBalLogSql(localCurList), newBalParams);
        }
    }


    /**
     * Accounts outside curAccountSet are marked "1"; pairs found in the reciprocal assist group
     * map get "0" and that group; the rest are grouped by (account, assist group) and resolved in
     * one batch below.
     */
    protected static void balLogAttributeComplement(LogList balLogList, Set<Long> curAccountSet){
        Map<? extends Key, Log> balMap = balLogList.getData();
        int logSize = balMap.size();
        Map<Pair<Long, Long>, List<BalanceLog>> logMap = new HashMap<>(logSize);
        Map<Pair<Long,Long>,Long> assgrpMap = ReciprocalUtils.getAssgrpMap();
        for (Map.Entry<? extends Key, Log> entry : balMap.entrySet()) {
            BalanceLog balLog = (BalanceLog) entry.getValue();
            BalanceLogKey balKey = (BalanceLogKey) entry.getKey();
            //非往来科目，直接标记为已计算
            if (!curAccountSet.contains(balKey.getAccountId())) {
                balLog.setAcccalculated("1");
                continue;
            }
            Pair<Long,Long> acctToAssgrp = Pair.of(balKey.getAccountId(),balKey.getAssgrpId());
            Long assgrpId = assgrpMap.get(acctToAssgrp);
            if (Objects.nonNull(assgrpId)){
                balLog.setAcccalculated("0");
                balLog.setAccassgrp(assgrpId);
            } else {
                logMap.computeIfAbsent(acctToAssgrp, x->new ArrayList<>(8)).add(balLog);
            }
        }
        // Builds reciprocal assist data per pending pair from each account's flex fields, saves
        // it, and gives the returned id with "0" to every log of that pair; a null or non-positive
        // id leaves the logs unchanged.
        int size = logMap.size();
        if (size > 0){
            Set<Long> acctIds = new HashSet<>(size);
            List<Pair<Long, Long>> acctToAssgrpIdPair = new ArrayList<>(size);
            for (Pair<Long, Long> acctToAssgrp : logMap.keySet()) {
                acctIds.add(acctToAssgrp.getLeft());
                acctToAssgrpIdPair.add(acctToAssgrp);
            }
            Map<Long, List<String>> acctIdToFlexFields = ReciprocalUtils.acctIdToFlexFields(acctIds);
            Map<Pair<Long, Long>, Map<String, Object>> entireDataMap = UnAcccurrentUpdateUtil.buildCurrentAssgrp(acctToAssgrpIdPair, acctIdToFlexFields);
            // The saved ids are looked up by the same value maps, so each pair finds the id of its
            // own data.
            Map<Map<String, Object>, Long> assgrpValueMap = FlexUtils.batchSaveFlexData(entireDataMap.values(), false);
            for (Map.Entry<Pair<Long, Long>, Map<String, Object>> entry : entireDataMap.entrySet()){
                Long assgrpId = assgrpValueMap.get(entry.getValue());
                if (Objects.nonNull(assgrpId) && assgrpId > 0L){
                    List<BalanceLog> logs = logMap.get(entry.getKey());
                    if (Objects.nonNull(logs)){
                        for (BalanceLog balanceLog : logs) {
                            balanceLog.setAcccalculated("0");
                            balanceLog.setAccassgrp(assgrpId);
                        }
                    }
                }
            }
        }

    }

    /**
     * Does nothing for a null or empty list, and skips the database call when every log is zero.
     */
    protected static void storeCashflowLog(LogList cashFlowLogList, String voucherAction) {
        if (cashFlowLogList == null || cashFlowLogList.isEmpty()) {
            return;
        }
        List<Object[]> newCashParams = getInsertCashflowParams(cashFlowLogList, voucherAction);
        if (!newCashParams.isEmpty()) {
            DB.executeBatch(DBRoute.of("gl"), getInsertCashLogSql(), newCashParams);
        }
    }

    /**
     * E.g. two common assist keys and one local currency give "fcomassist1id,fcomassist2id,"
     * before FDEBITFOR, the currency's two balance log columns at the end, and four extra
     * placeholders, 27 in all.
     */
    private static String getInsertBalLogSql(List<LocalCurrencyConfigVO> localCurList) {
        int comassiSize = ComAssistTable.getMaxCommonAssistKeys().size();
        int mulLocalSize = (localCurList.size() * 2);
        return String.format(insertBalLogSql, dynComassistField(comassiSize), dynMulLocalField(localCurList),
                dynParam(comassiSize + mulLocalSize));
    }

    /**
     * Per currency, the debit column comes before the credit column; getInsertBalParams adds the
     * amounts in the same order.
     */
    private static String dynMulLocalField(List<LocalCurrencyConfigVO> localCurList) {
        StringBuilder sb = new StringBuilder();
        localCurList.forEach(x -> {
            MetaField debit = x.getBalanceLogField(MCT.DEBIT);
            MetaField credit = x.getBalanceLogField(MCT.CREDIT);
            sb.append(",").append(debit.getDbId()).append(",").append(credit.getDbId());
        });
        return sb.toString();
    }

    /**
     * E.g. two keys give "fcomassist1id,fcomassist2id,FAMOUNT" and two extra placeholders, 15 in
     * all.
     */
    private static String getInsertCashLogSql() {
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        return insertCashLogSql.replace("#", dynComassistField(size)).replace("@", dynParam(size));
    }

    /**
     * Each column ends with a comma because the column that follows it is written without one;
     * size 0 gives an empty string.
     */
    private static String dynComassistField(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= size; i++) {
            sb.append("fcomassist").append(i).append("id,");
        }
        return sb.toString();
    }

    /**
     * Each placeholder has a leading comma since it follows the fixed ones; size 0 gives an empty
     * string.
     */
    private static String dynParam(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * 生成插入余额日志的参数队列
     *
     * @return 生成的object数组队列
     */
    private static List<Object[]> getInsertBalParams(LogList logList, String operate,
            List<LocalCurrencyConfigVO> localCurList) {
        // Each row is id, creation time, the key values, the nine amount and status values, the
        // assist group, biz date, calculated flag, then debit and credit per local currency.
        List<Object[]> result = new ArrayList<>(logList.getData().size());

        Map<? extends Key, Log> balMap = logList.getData();
        // A BookKey is added for every log, including zero logs skipped below.
        Set<BookKey> bookSet = (Set<BookKey>) ThreadCache.get(VCH_BAL_LOG_BOOK);
        if (bookSet == null) {
            bookSet = new HashSet<>(1);
            ThreadCache.put(VCH_BAL_LOG_BOOK, bookSet);
        }
        Set<Long> bizDateChangeVchIds = (Set<Long>) ThreadCache.get(ThreadCacheKey.buildBizDateChangeKey());
        // Ids are taken for every entry; a skipped zero log leaves its id unused.
        long[] balLogIds = DB.genLongIds("t_gl_balance_log", balMap.size());
        int balLogIdIndex = 0;
        for (Map.Entry<? extends Key, Log> entry : balMap.entrySet()) {
            BalanceLog balLog = (BalanceLog) entry.getValue();
            BalanceLogKey balKey = (BalanceLogKey) entry.getKey();
            bookSet.add(new BookKey(balKey));
            Long[] groupKey = balKey.getKeyValues();
            // A zero log, e.g. -100 from a deduction and +100 from an add on the same key, is
            // skipped when the biz-date-change set exists and lacks groupKey[0]; with no set
            // cached, zero logs are written.
            if (balLog.isZero()) {
                // 0log不是来自于bizDateChange时，跳过
                if (Objects.nonNull(bizDateChangeVchIds) && !bizDateChangeVchIds.contains(groupKey[0])) {
                    continue;
                }
            }
            // Only an initial capacity; the real count is 14 plus the key values plus two per
            // local currency.
            int size = 11 + groupKey.length;
            List<Object> params = new ArrayList<>(size);
            // 1.
            long id = balLogIds[balLogIdIndex++];
            // log id
            params.add(id);
            // 2.
            params.add(new Date());

            // groupKey
            for (int i = 0; i < groupKey.length; i++) {
                params.add(groupKey[i]);
            }

            params.add(balLog.getDebitFor());
            params.add(balLog.getCreditFor());
            params.add(balLog.getDebitLocal());
            params.add(balLog.getCreditLocal());
            params.add(balLog.getDebitQty());
            params.add(balLog.getCreditQty());
            params.add(balLog.getCount());
            params.add(operate);
            // New logs are written with FCALCULATED false.
            params.add(false);
            params.add(balLog.getAccassgrp());
            params.add(balLog.getBizDate());
            params.add(balLog.getAcccalculated());
            // Amounts are looked up by the voucher fields but follow the column order of
            // dynMulLocalField.
            for (LocalCurrencyConfigVO localCur : localCurList) {
                MetaField debit = localCur.getVoucherField(MCT.DEBIT);
                MetaField credit = localCur.getVoucherField(MCT.CREDIT);
                params.add(balLog.getMulLocalAmt(debit));
                params.add(balLog.getMulLocalAmt(credit));
            }

            result.add(params.toArray());
        }

        return result;
    }

    /**
     * Unlike balance logs, zero cash-flow logs are always skipped and get no BookKey.
     */
    private static List<Object[]> getInsertCashflowParams(LogList logList, String operate) {
        Map<? extends Key, Log> balMap = logList.getData();
        Set<BookKey> bookSet = (Set<BookKey>) ThreadCache.get(VCH_CASH_LOG_BOOK);
        if (bookSet == null) {
            bookSet = new HashSet<>(1);
            ThreadCache.put(VCH_CASH_LOG_BOOK, bookSet);
        }
        List<Object[]> result = new ArrayList<>(balMap.size());
        long[] balLogIds = DB.genLongIds("t_gl_cashflow_log", balMap.size());
        int balLogIdIndex = 0;
        for (Map.Entry<? extends Key, Log> entry : balMap.entrySet()) {
            CashflowLog cashLog = (CashflowLog) entry.getValue();
            if (cashLog.isZero()) {
                continue;
            }

            bookSet.add(new BookKey((CashflowLogKey) entry.getKey()));
            Long[] groupKey = entry.getKey().getKeyValues();
            int size = 11 + groupKey.length;
            List<Object> params = new ArrayList<>(size);

            long id = balLogIds[balLogIdIndex++];
            // log id
            params.add(id);

            // 2.
            params.add(new Date());

            // groupKey
            for (int i = 0; i < groupKey.length; i++) {
                params.add(groupKey[i]);
            }

            params.add(cashLog.getAmount());
            params.add(cashLog.getCount());
            params.add(operate);
            params.add(false);

            result.add(params.toArray());
        }
        return result;
    }

    /**
     * When ACC_MAP is absent, the supplier loads the rows matching the id and masterid filter, at
     * most 10000, as id to (account table, type "4"); accounts missing from it are loaded one at a
     * time by getAcctInfo.
     */
    protected static Map<Long, Tuple2<Long, Boolean>> getAccMap() {
        Map<Long, Tuple2<Long, Boolean>> accMap = (Map<Long, Tuple2<Long, Boolean>>) ThreadCache.get(ACC_MAP,
                () -> {
                    // 科目id -> (科目表id, 是否往来类型)
                    Map<Long, Tuple2<Long, Boolean>> result = new HashMap<>(100);
                    QFilter filter = new QFilter("id", "=", "masterid", true);
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                            "kd.fi.gl.voucher.util.BalanceUpdateUtil.getAccMap", "bd_accountview",
                            "id,accounttable,accounttype.accounttype accttype", filter.toArray(), null, 10000)) {
                        for (Row row : dataSet) {
                            Long id = row.getLong("id");
                            Long accounttable = row.getLong("accounttable");
                            String accounttype = row.getString("accttype");
                            result.put(id,
                                    new Tuple2<>(accounttable, "4".equals(accounttype)));
                        }
                    }
                    return result;
                });
        return accMap;
    }

    /**
     * 生成凭证Dataset中包含的辅助资料信息的Map；
     *
     * @param dataSet
     *                dataSet中必须有accounttable和需要保存辅助资料的comassist字段。
     * @param size
     *                需要保存辅助资料的辅助资料计数。
     */
    protected static Map<Long, Map<Integer, Set<Long>>> collectComAssistData(DataSet dataSet, int size) {
        // E.g. size 2 and rows of account table 10 with comassist1 values 3 and 4 give {10: {1:
        // {3, 4}, 2: {...}}}; sets remove duplicate ids.
        Map<Long, Map<Integer, Set<Long>>> map = new HashMap<>();
        for (Row row : dataSet) {
            long accttable = row.getLong("accounttable");
            Map<Integer, Set<Long>> setMap = map.computeIfAbsent(accttable, x -> new HashMap<>());
            for (int i = 1; i <= size; i++) {
                Set<Long> ids = setMap.computeIfAbsent(i, x -> new HashSet<>());
                ids.add(row.getLong("comassist" + i));
            }
        }
        return map;
    }

    /**
     * 构造查询凭证的select语句
     *
     * @return sql格式的select
     */
    protected static String getVoucherSelect(List<LocalCurrencyConfigVO> localCurList) {
        // The appended aliases match the names read later: "comassistN" in collectComAssistData
        // and each field's meta id in addBalLog.
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        StringBuilder sb = new StringBuilder(VOUCHER_SELECT);
        if (size > 0) {
            for (int i = 1; i <= size; i++) {
                sb.append(getComSelField(i));
            }
        }
        for (LocalCurrencyConfigVO cur : localCurList) {
            Collection<MetaField> voucherFields = cur.getVoucherFields(MCT.DEBIT, MCT.CREDIT);
            voucherFields.forEach(x -> sb.append(",entries.").append(x.getMetaId()).append(" ").append(x.getMetaId()));
        }
        return sb.toString();
    }

    /**
     * E.g. 3 gives ",entries.comassist3 comassist3".
     */
    private static String getComSelField(int i) {
        return String.format(",entries.comassist%1$s comassist%1$s", i);
    }
}
