/*
 * Recomputes cash-flow item designations on voucher entries. It reverses old item amounts and
 * posts new ones as signed log rows, then rewrites the entry item fields and the voucher main and
 * supplementary status codes. Vouchers are read from gl_voucher and grouped by id, then passed to
 * a calVoucherStatus overload that fills a LogList and a VoucherEntriesSummary; calStatus turns
 * the summary into status codes. calAndSave converts logs into insert rows and calls saveData once
 * more than DEFAULT_BATCH_SIZE voucher rows are pending. Callers own the accumulator collections
 * passed through every call; saveData clears them after a successful commit.
 */
package kd.fi.gl.util;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.gl.assistitem.AccountItemValueMappingHelper;
import kd.fi.gl.assistitem.AssgrpMappingParam;
import kd.fi.gl.assistitem.CashFLowItemFlexValueGetter;
import kd.fi.gl.balcal.CalculatorCFs;
import kd.fi.gl.balcal.CashflowKey;
import kd.fi.gl.balcal.CashflowLog;
import kd.fi.gl.balcal.CashflowLogKey;
import kd.fi.gl.balcal.Key;
import kd.fi.gl.balcal.LogList;
import kd.fi.gl.bean.VchCfRowInfo;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.comassist.ComassistContext;
import kd.fi.gl.comassist.ComassistMidTransterModel;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.CashFlowSumDCEnum;
import kd.fi.gl.enums.CashStatusType;
import kd.fi.gl.enums.CfItemFillingType;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.notice.NoticeAction;
import kd.fi.gl.notice.NoticeMessenger;
import kd.fi.gl.voucher.count.VoucherCountHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CashFlowItemHelperNew {
    /**
     * Entity name used to generate log row ids in getIdOnCashFlow and passed to CalculatorCFs in
     * calBal.
     */
    private static final String CashFlowName = "gl_cashflow_log";
    /**
     * Insert template for one log row. "#" becomes one fcomassistNid column per common assist key,
     * placed before FAMOUNT, and "@" appends one "?" per key, so N keys give 18+N columns and
     * placeholders. Values must arrive in column order.
     */
    private static final String insertCashLogSql = "INSERT INTO t_gl_cashflow_log(FID,FCREATETIME,FVOUCHERID,FORGID,FBOOKTYPEID,"
            + "FPERIODID,FVCHENTRYID,FCFITEMID,FCURRENCYID,FASSGRPID,FACCOUNTID,FTYPE,FDC,"
            + "FBOOKEDDATE,#FAMOUNT,FCOUNT,FOPERATION,FCALCULATED) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?@)";

    /**
     * All members are static, so no instance is created.
     */
    private CashFlowItemHelperNew() {

    }

    private static final Log extLogger =
            ExtLogFactory.getLog(CashFlowItemHelperNew.class, "[CashFlowItemHelperNew]");

    /**
     * Shared timing counters: saveData adds its save and publish durations here, and init resets
     * every field.
     */
    public static LogFacts logFacts = new LogFacts();
    /**
     * Used twice: calAndSave flushes once more than this many voucher status rows are pending, and
     * the designation batch saves flex values once this many distinct mapping maps are collected.
     */
    public static final int DEFAULT_BATCH_SIZE = 1000;

    /**
     * One result row per voucher entry. "#" is replaced by the aliased common-assist columns, each
     * ending in a comma so the field list stays valid. Aliases such as masterid, accounttable,
     * iscash and isbank name the columns VchCfRowInfo reads.
     */
    private static String SELECT =
            "id,org,billstatus,booktype,bookeddate,period,localcur,mainstatus,suppstatus,entries.id,"
                    + "entries.creditlocal,entries.debitlocal,entries.maincfitem,entries.maincfassgrp,entries.maincfamount,entries.suppcfitem,"
                    + "entries.suppcfamount,#"
                    + "entries.account.id masterid, entries.account.accounttable accounttable,"
                    + "entries.maincfitem.direction,entries.assgrp,"
                    + "entries.account.iscash iscash,entries.account.isbank isbank,entries.account.iscashequivalent iscashequivalent,entries.account.accounttype.accounttype";

    /**
     * Parameter order is main item id, main amount, main assist group id, supplementary item id,
     * supplementary amount, entry id, matching indexes 0 to 5 of the arrays built by defaultParam.
     */
    private static String UPDATECF =
            "update t_gl_voucherentry set fmaincfitemid=?,fmaincfamount=?,fmaincfassgrpid=?,fsuppcfitemid=?,fsuppcfamount=? where fentryid = ?";

    /**
     * Parameters are main status, supplementary status and voucher id, the order in which both
     * calVoucherStatus overloads add rows to vchParams.
     */
    private static String UPDATESTATUS = "update t_gl_voucher set fmainstatus=?, fsuppstatus=? where fid=?";

    /**
     * batch calculate/update.
     * 
     * @param dataMap <VoucherId,List<EntryId>>
     * @param type If 1:designate Main Item, if 2:designate Sub Item;
     */
    public static void batchCalVoucherStatus(Map<Long, List<Long>> dataMap, String type,
            Set<String> bookIds, List<Object[]> paramsList, List<Object[]> vchParams,
            List<Object[]> entryParams, Set<Long> vchIds) {
        // Holds the row infos of each voucher, keyed by voucher id.
        Map<Long, List<VchCfRowInfo>> vchInfoMap = new HashMap<>(dataMap.size());
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        // Rows are ordered by voucher id, which the loop relies on. A new list starts whenever the
        // id changes; without ordering, one voucher would be split and a later group would replace
        // an earlier one in the map.
        try (DataSet ds = QueryServiceHelper.queryDataSet("CashFlowItemHelper", "gl_voucher", getSelectField(size),
                new QFilter("id", "in", dataMap.keySet()).toArray(), "id")) {
            List<VchCfRowInfo> vRowInfos = new ArrayList<>(10);
            // Zero means no voucher has been read yet. After the loop the last group is stored,
            // unless the query returned no rows.
            long voucherId = 0L;
            for (Row row : ds) {
                if (voucherId != 0L && row.getLong("id") != voucherId) {
                    vchInfoMap.put(voucherId, vRowInfos);
                    vRowInfos = new ArrayList<>(10);
                }
                vRowInfos.add(new VchCfRowInfo(row, size));
                voucherId = row.getLong("id");
            }
            if (voucherId != 0L)
                vchInfoMap.put(voucherId, vRowInfos);
        }
        // Each voucher is recomputed on its own, in hash-map order; dataMap.get gives the entry
        // ids chosen for that voucher.
        for (Map.Entry<Long, List<VchCfRowInfo>> entry : vchInfoMap.entrySet()) {
            Long voucherId = entry.getKey();
            List<VchCfRowInfo> vchRowInfos = entry.getValue();
            calVoucherStatus(voucherId, vchRowInfos, dataMap.get(voucherId), type, bookIds,
                    paramsList, vchParams, entryParams,
                    vchIds);
        }
    }

    /**
     * Clears the main item (type "1") or supplementary item (type "2") on the listed entries of
     * one voucher. It reverses the old logged amounts, reposts the amounts under item id 0,
     * recomputes the voucher status and queues everything through calAndSave. Entries not in
     * entryIds are left unchanged but still feed the summary.
     */
    public static void calVoucherStatus(long voucherId, List<VchCfRowInfo> vchRowInfos,
            List<Long> entryIds, String type, Set<String> bookIds, List<Object[]> paramsList,
            List<Object[]> vchParams, List<Object[]> entryParams, Set<Long> vchIds) {

        // cashFlowLogList collects the logs that will be saved. tempLogList holds reposted main
        // amounts that differ from the entry's signed net, and tempLogList2 those equal to it;
        // after the status is known, one or both are merged, or replaced by a full repost.
        LogList<CashflowKey> cashFlowLogList = new LogList<>();
        LogList<CashflowKey> tempLogList = new LogList<>();
        LogList<CashflowKey> tempLogList2 = new LogList<>();

        // Number of common assist keys; when zero, no assist data is collected.
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        // 先找出所有涉及到的辅助项
        Map<Long, Map<Integer, Set<Long>>> map =
                size > 0 ? collectComAssistData(vchRowInfos, size) : new HashMap<>();

        // 再批量查将这些辅助项值组合值一次性查出
        ComassistContext context = new ComassistContext();
        // Loads the combined assist values for the whole voucher in one pass, so each
        // getComassistTable lookup by account table reads from this context.
        context.init(map);

        // 然后再计算分录汇总信息
        VoucherEntriesSummary summary = new VoucherEntriesSummary();

        // Reassigned for every entry, and again for the repost wrappers after the main loop.
        VchCfWrapper cfWrapper = null;

        long orgId = 0L;
        long bookTypeId = 0L;
        long periodId = 0L;
        // Derived from cash-account rows only and stamped on every log key of this voucher.
        String dc = getDC(vchRowInfos);
        // Counts rows that are neither cash nor budget accounts; it is compared with tempLogList2
        // after the loop.
        int mainRowSize = 0;
        // 循环分录，分条计算
        for (VchCfRowInfo entry : vchRowInfos) {
            long id = entry.getEntryId();// 当前行标识
            // Org, book type and period are taken from the first row and used for every log of
            // this voucher.
            if (orgId == 0L) {
                orgId = entry.getOrgId();
                bookTypeId = entry.getBookTypeId();
                periodId = entry.getPeriodId();
            }
            if (!entry.isCashAcct() && !AccountType.isBudgetProp(entry.getAccounttype()))
                mainRowSize++;

            // A fresh wrapper per entry, so fields cleared here only affect this entry.
            // calculateEntry reads the same wrapper at the end of the loop, so the summary sees
            // the cleared state.
            cfWrapper = new VchCfRowWrapper(entry);

            // 因为这块不需要见到如何保存状态，所以如果是原先生成过序时账的，并且没有指定该分录，在此重新计算时，不再删除序时账
            if (entryIds.contains(id)) {
                // Starts from the entry's current values; the branches overwrite only the fields
                // they clear, so the other fields are written back unchanged.
                Object[] entryParam = defaultParam(entry);

                // A pltype of "0" is treated as not profit-and-loss; any other value counts as
                // profit-and-loss.
                boolean isPL = !"0".equals(cfWrapper.getAccount().getString("pltype"));
                // Read before the item is cleared, so its direction and deal-activity flag can
                // still drive the amounts below.
                DynamicObject maincfItem = cfWrapper.getMaincfItem();
                // 指定一级现金流量项
                if ("1".equals(type) && entry.getMaincfItemId() != 0L) {
                    // Count −1 reverses the current main item amount under the entry's main assist
                    // group.
                    addLogList(cashFlowLogList, cfWrapper, -1, 1, entry.getMaincfassgrpId(), dc,
                            context.getComassistTable(entry.getAccounttableId()), entry);
                    cfWrapper.setMaincfItem(null);
                    entryParam[0] = 0;
                    entryParam[1] = BigDecimal.ZERO;
                    entryParam[2] = 0;

                    boolean isdealactivity = false;
                    // Sign factor: −1 when the old main item has direction "o", otherwise 1.
                    BigDecimal cfDC = BigDecimal.ONE;
                    if (maincfItem != null) {
                        isdealactivity = maincfItem.getBoolean("isdealactivity");
                        if ("o".equals(maincfItem.getString("direction")))
                            cfDC = cfDC.negate();
                    }

                    // An existing supplementary item is reversed and cleared together with the
                    // main item.
                    if (entry.getSuppcfItemId() != 0L) {
                        addLogList(cashFlowLogList, cfWrapper, -1, 2,
                                dc, context.getComassistTable(entry.getAccounttableId()), entry);
                        cfWrapper.setSuppcfItem(null);
                        entryParam[3] = 0;
                        entryParam[4] = BigDecimal.ZERO;
                    } else if ((isPL && !isdealactivity) || (!isPL && isdealactivity)) {
                        // With no supplementary item, a profit-and-loss entry whose main item is
                        // not a deal activity, or a non-profit-and-loss entry whose main item is
                        // one, carried an implicit item-0 supplementary amount. That amount is
                        // reversed here: debit minus credit in the first case, the signed main
                        // amount in the second.
                        BigDecimal suppcfAmt = BigDecimal.ZERO;
                        // 损益类科目无主动项目，另外< 计入未指定项的为当期损益的，减项 >
                        if (isPL && !isdealactivity)
                            suppcfAmt = cfWrapper.getDebitlocal().subtract(cfWrapper.getCreditlocal());
                        else
                            suppcfAmt = cfWrapper.getMaincfAmt().multiply(cfDC);

                        cfWrapper.setSuppcfAmt(suppcfAmt);
                        addLogList(cashFlowLogList, cfWrapper, -1, 2, dc,
                                context.getComassistTable(entry.getAccounttableId()),
                                entry);
                    }
                    // Reset so the wrapper passed to calculateEntry carries no supplementary
                    // amount.
                    cfWrapper.setSuppcfAmt(BigDecimal.ZERO);

                    // Compares the main amount with (credit − debit) × sign. Example with
                    // direction other than "o", credit 100, debit 0: a main amount of 60 differs,
                    // so +60 goes to tempLogList on item 0; a main amount of 100 matches, so 100
                    // goes to tempLogList2.
                    if (cfWrapper.getMaincfAmt().compareTo(
                            (cfWrapper.getCreditlocal().subtract(cfWrapper.getDebitlocal()))
                                    .multiply(cfDC)) != 0) {

                        cfWrapper.setMaincfAmt(cfWrapper.getMaincfAmt().multiply(cfDC));
                        // The main item is null by now, so this log lands on item 0 with assist
                        // group 0.
                        addLogList(tempLogList, cfWrapper, 1, 1, 0L, dc,
                                context.getComassistTable(entry.getAccounttableId()), entry);
                    } else {

                        cfWrapper.setMaincfAmt(
                                cfWrapper.getCreditlocal().subtract(cfWrapper.getDebitlocal()));
                        addLogList(tempLogList2, cfWrapper, 1, 1, 0L, dc,
                                context.getComassistTable(entry.getAccounttableId()), entry);
                    }
                    // Zeroed so calculateEntry counts no main designation for this entry.
                    cfWrapper.setMaincfAmt(BigDecimal.ZERO);
                } else if ("2".equals(type) && entry.getSuppcfItemId() != 0L) {
                    // Type "2": the existing supplementary item is reversed and fields 3 and 4 are
                    // cleared.
                    addLogList(cashFlowLogList, cfWrapper, -1, 2, dc,
                            context.getComassistTable(entry.getAccounttableId()), entry);
                    cfWrapper.setSuppcfItem(null);
                    entryParam[3] = 0;
                    entryParam[4] = BigDecimal.ZERO;

                    // Default item-0 supplementary amount, adjusted by the main item's flags
                    // below. Example: a non-profit-and-loss entry whose main item is a deal
                    // activity with direction "o" and amount 40 gives −40.
                    BigDecimal suppcfAmt = cfWrapper.getCreditlocal().subtract(cfWrapper.getDebitlocal());
                    // 损益类科目无主动项目，另外 < 计入未指定项的为当期损益的，减项 >
                    if (maincfItem != null) {
                        boolean isdealactivity = maincfItem.getBoolean("isdealactivity");
                        if (isPL && !isdealactivity)
                            suppcfAmt = cfWrapper.getDebitlocal().subtract(cfWrapper.getCreditlocal());
                        else if (!isPL && isdealactivity) {
                            suppcfAmt = cfWrapper.getMaincfAmt();
                            if ("o".equals(maincfItem.getString("direction")))
                                suppcfAmt = suppcfAmt.negate();
                        }
                    }
                    cfWrapper.setSuppcfAmt(suppcfAmt);
                    // Posted under item 0, since the supplementary item was just cleared.
                    addLogList(cashFlowLogList, cfWrapper, 1, 2, dc,
                            context.getComassistTable(entry.getAccounttableId()), entry);
                    cfWrapper.setSuppcfAmt(BigDecimal.ZERO);
                }
                // Queued for UPDATECF only for entries listed in entryIds.
                entryParams.add(entryParam);
            }

            // Runs for every entry, listed or not, so the status reflects the whole voucher.
            calculateEntry(summary, cfWrapper);
        }

        // Computed from the cleared state; item1 chooses how the temporary logs are merged.
        Tuple<String, String> status = calStatus(summary);

        // At least one reposted main amount differed from its entry's signed net.
        if (tempLogList.size() > 0) {
            // With main status "1", both temporary lists are dropped. Every non-cash, non-budget
            // entry is reposted under item 0 with its full credit minus debit.
            if ("1".equals(status.item1)) {
                Set<Long> vEntryIds = new HashSet<>(10);
                // 把所有分录进行重算
                for (VchCfRowInfo entry : vchRowInfos) {
                    if (entry.isCashAcct() || AccountType.isBudgetProp(entry.getAccounttype()))
                        continue;
                    cfWrapper = new VchCfRowWrapper(entry);
                    cfWrapper.setMaincfItem(null);

                    cfWrapper.setMaincfAmt(
                            cfWrapper.getCreditlocal().subtract(cfWrapper.getDebitlocal()));
                    addLogList(cashFlowLogList, cfWrapper, 1, 1, 0L,
                            dc, context.getComassistTable(entry.getAccounttableId()), entry);
                    // Entries outside entryIds already had item-0 main amounts recorded earlier;
                    // they are collected so those amounts can be offset.
                    if (!entryIds.contains(entry.getEntryId())) {
                        vEntryIds.add(entry.getEntryId());
                    }
                }
                if (vEntryIds.size() > 0) {

                    // 再查现金流量扣除情况
                    Map<Long, BigDecimal> deductInfos = getDeductInfos(voucherId, vEntryIds);
                    for (VchCfRowInfo entry : vchRowInfos) {
                        long eId = entry.getEntryId();
                        if (!vEntryIds.contains(eId))
                            continue;
                        BigDecimal deducAmt = deductInfos.get(eId);
                        // A null or zero amount is skipped. Otherwise the recorded amount is
                        // reversed so that, together with the full repost above, the entry's
                        // earlier item-0 amount is not counted twice.
                        if (deducAmt != null && deducAmt.compareTo(BigDecimal.ZERO) != 0) {
                            cfWrapper = new VchCfRowWrapper(entry);
                            cfWrapper.setMaincfItem(null);
                            cfWrapper.setMaincfAmt(deducAmt);
                            addLogList(cashFlowLogList, cfWrapper, -1, 1, 0L,
                                    dc, context.getComassistTable(entry.getAccounttableId()), entry);
                        }
                    }
                }

            } else {
                // For any other main status, both temporary lists are kept as computed.
                cashFlowLogList.add(tempLogList);
                cashFlowLogList.add(tempLogList2);
            }
        } else if (tempLogList2.size() > 0) {
            // A full item-0 repost happens only when the new main status is "1", the stored main
            // status on the first row is "3", and the count of non-cash, non-budget rows differs
            // from tempLogList2.size(); otherwise tempLogList2 is used as is.
            if ("1".equals(status.item1) && "3".equals(vchRowInfos.get(0).getMainstatus())
                    && mainRowSize != (tempLogList2.size())) {
                for (VchCfRowInfo entry : vchRowInfos) {
                    if (entry.isCashAcct() || AccountType.isBudgetProp(entry.getAccounttype()))
                        continue;
                    cfWrapper = new VchCfRowWrapper(entry);
                    cfWrapper.setMaincfItem(null);

                    cfWrapper.setMaincfAmt(
                            cfWrapper.getCreditlocal().subtract(cfWrapper.getDebitlocal()));
                    addLogList(cashFlowLogList, cfWrapper, 1, 1, 0L, dc,
                            context.getComassistTable(entry.getAccounttableId()), entry);

                }
            } else
                cashFlowLogList.add(tempLogList2);
        }
        // Element order matches UPDATESTATUS.
        vchParams.add(new Object[] {status.item1, status.item2, voucherId});
        vchIds.add(voucherId);
        // May flush every accumulator when the pending voucher count passes the batch size.
        calAndSave(bookIds, paramsList, entryParams, vchParams, cashFlowLogList, orgId, bookTypeId,
                periodId, voucherId, vchIds);
    }

    /**
     * Reads amounts from the cash-flow summary tables for item 0 and the main-item type, for one
     * voucher and the given entries. A later row for the same entry replaces an earlier one.
     */
    private static Map<Long, BigDecimal> getDeductInfos(Long voucherid, Set<Long> vEntryIds) {
        SqlBuilder sb = new SqlBuilder();
        sb.append("select fvchentryid,feamount from t_gl_cashflowsumentry e inner join t_gl_cashflowsum s on e.fid = s.fid ");
        sb.append(" where s.fcfitemid = 0 and s.ftype = ? ", CashStatusType.MAINITEM.getValue());
        sb.append(" and fvoucherid = ? ", voucherid);
        // appendIn adds one bound parameter per entry id.
        sb.appendIn(" and fvchentryid ", new ArrayList<Object>(vEntryIds));

        Map<Long, BigDecimal> deductInfos = new HashMap<>(16);
        try (DataSet dataSet = DB.queryDataSet("getDeductInfos", DBRoute.of("gl"), sb)) {
            for (Row row : dataSet) {
                deductInfos.put(row.getLong("fvchentryid"), row.getBigDecimal("feamount"));
            }
        }
        return deductInfos;
    }

    /**
     * Picks the debit or credit side for a voucher from its cash-account rows only.
     */
    private static String getDC(List<VchCfRowInfo> vchRowInfos) {
        BigDecimal debitTotalAmt = BigDecimal.ZERO;
        BigDecimal creditTotalAmt = BigDecimal.ZERO;
        BigDecimal totalAmt = BigDecimal.ZERO;
        for (VchCfRowInfo row : vchRowInfos) {
            if (row.isCashAcct()) {
                BigDecimal debit = row.getDebitlocal();
                BigDecimal credit = row.getCreditlocal();
                debitTotalAmt = debitTotalAmt.add(debit);
                creditTotalAmt = creditTotalAmt.add(credit);

                totalAmt = totalAmt.add(debit).subtract(credit);
            }
        }

        // If either side total is zero, credit wins when credit is non-zero; a voucher with no
        // cash movement gets DEBIT. Example: debit 0, credit 50 gives CREDIT.
        if (debitTotalAmt.compareTo(BigDecimal.ZERO) == 0 || creditTotalAmt.compareTo(BigDecimal.ZERO) == 0) {
            if (creditTotalAmt.compareTo(BigDecimal.ZERO) != 0)
                return CashFlowSumDCEnum.CREDIT.getValue();
            else
                return CashFlowSumDCEnum.DEBIT.getValue();
        } else if (totalAmt.compareTo(BigDecimal.ZERO) > 0)
            return CashFlowSumDCEnum.DEBIT.getValue();
        // Both sides non-zero: a positive net (for example 300 debit, 100 credit gives 200)
        // returns DEBIT above; a zero or negative net falls through to CREDIT.
        return CashFlowSumDCEnum.CREDIT.getValue();
    }

    private static String getSelectField(int size) {
        // Example with two keys: "#" becomes "entries.comassist1 comassist1,entries.comassist2
        // comassist2,".
        return SELECT.replace("#", getDynVchComassistField(size));
    }

    private static String getDynVchComassistField(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= size; i++) {
            sb.append("entries.comassist").append(i).append(" comassist").append(i).append(",");
        }
        return sb.toString();
    }

    private static String getInsertCashLogSql() {
        // The key count is read on every call, so the SQL follows the current number of common
        // assist keys.
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        // Both placeholders must be replaced together so the column and "?" counts stay equal.
        return insertCashLogSql.replace("#", dynBalComassistField(size)).replace("@", dynParam(size));
    }

    private static String dynBalComassistField(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= size; i++) {
            // Trailing comma joins the list to FAMOUNT in the template.
            sb.append("fcomassist").append(i).append("id,");
        }
        return sb.toString();
    }

    private static String dynParam(int size) {
        StringBuilder sb = new StringBuilder();
        // Example with two keys: ",?,?" is appended after the last existing "?".
        for (int i = 0; i < size; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Builds account table id → assist position (1..size) → set of value ids used by this voucher,
     * as input for ComassistContext.init. Each row's comassist list must hold at least size
     * values.
     */
    private static Map<Long, Map<Integer, Set<Long>>> collectComAssistData(List<VchCfRowInfo> vRowInfos, int size) {
        Map<Long, Map<Integer, Set<Long>>> map = new HashMap<>();
        for (VchCfRowInfo row : vRowInfos) {
            long accttable = row.getAccounttableId();
            // Rows that share an account table add to the same position sets, and duplicates
            // collapse in the sets.
            Map<Integer, Set<Long>> setMap = map.computeIfAbsent(accttable, x -> new HashMap<>());
            List<Long> comassistIds = row.getComassistIds();
            for (int i = 1; i <= size; i++) {
                Set<Long> ids = setMap.computeIfAbsent(i, x -> new HashSet<>());
                ids.add(comassistIds.get(i - 1));
            }
        }
        return map;
    }

    /**
     * Writes all pending rows in one new transaction, then sends notices and clears the
     * accumulators.
     */
    public static void saveData(List<Object[]> paramsList, List<Object[]> vchParams, List<Object[]> entryParams,
            Set<Long> voucherIds) {
        // requiresNew makes this transaction independent of any transaction the caller is in.
        try (TXHandle tx = TX.requiresNew("calVoucherStatus")) {
            try {
                // A change log is written before (true) and after (false) the writes for the same
                // voucher ids.
                VoucherCountHelper.createChangeLog(voucherIds, "cfsave", true);

                long calAndSaveStart = System.currentTimeMillis();
                DBRoute gl = DBRoute.of("gl");
                if (!entryParams.isEmpty()) {
                	// The hint limits routing of t_gl_voucher to fid values in voucherIds while
                	// the entry updates run.
                	try (ShardingHintContext ignored = ShardingHintContext.create("t_gl_voucher", new HintCondition[] {new HintCondition("fid", FilterType.in_range, voucherIds)})){                		
                        DB.executeBatch(gl, UPDATECF, entryParams);                		
                	}
                }


                if (!paramsList.isEmpty()) {
                    // The insert SQL is rebuilt here, so the placeholder count must match the rows
                    // built by getListParams.
                    DB.executeBatch(gl, getInsertCashLogSql(), paramsList);
                }
                if (!vchParams.isEmpty()) {
                    DB.executeBatch(gl, UPDATESTATUS, vchParams);
                }
                VoucherCountHelper.createChangeLog(voucherIds, "cfsave", false);

                if(!voucherIds.isEmpty()){
                    List<String> vchIds = voucherIds.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
                    // Voucher ids are passed as strings for the asynchronous inter-company record.
                    IctRecordUtil.asyncIctRecordCfValue(vchIds);// 把内部交易的现金流量记录下来
                }


                long pulishStart = System.currentTimeMillis();

                // One SEND_CF notice call covers every voucher id in this batch.
                NoticeMessenger.delivery(voucherIds.toArray(new Long[0]), NoticeAction.SEND_CF);

                // Clearing happens only after every write succeeded; after an exception the
                // accumulators still hold their rows.
                vchParams.clear();
                entryParams.clear();
                voucherIds.clear();
                paramsList.clear();

                long calAndSaveEnd = System.currentTimeMillis();

                // Both costs end at the same timestamp; the publish cost starts after the status
                // updates.
                logFacts.saveTotalCost += (calAndSaveEnd - calAndSaveStart);
                logFacts.publishTotalCost += (calAndSaveEnd - pulishStart);

                extLogger.info("[T_preset]calAndSave_cost: {} ms, pulish_cost: {} ms",
                        (calAndSaveEnd - calAndSaveStart), (calAndSaveEnd - pulishStart));
            } catch (Exception ex) {
                // Marks the new transaction for rollback and rethrows the cause wrapped as
                // SYS_ERR.
                tx.markRollback();
                throw new KDBizException(GLErrorCode.SYS_ERR, ex);
            }
        }
    }

    /**
     * Turns one voucher's logs into insert rows, then flushes when more than DEFAULT_BATCH_SIZE
     * voucher rows are pending, so the flush happens at 1001. Smaller remainders stay queued until
     * saveData is called directly.
     */
    private static void calAndSave(Set<String> bookIds, List<Object[]> paramsList, List<Object[]> entryParams,
            List<Object[]> vchParams,
            LogList<CashflowKey> cashFlowLogList, long orgId, long bookTypeId, long periodId,
            long voucherId, Set<Long> voucherIds) {
        updateBalance(cashFlowLogList, bookIds, paramsList, orgId, bookTypeId, periodId, voucherId);
        // 凭证数超过1000条时保存一次
        if (vchParams.size() > DEFAULT_BATCH_SIZE) {
            saveData(paramsList, vchParams, entryParams, voucherIds);
        }
    }

    /**
     * batch calculate/update.
     * 
     * @param dataMap <VoucherId,<EntryId,DesignatedAmount>>
     * @param itemMap <VoucherId,<EntryId,CfItemId>>
     * @param type If 1:designate Main Item, or else Sub Item;
     */
    public static void batchCalVoucherStatus(Map<Long, Map<Long, BigDecimal>> dataMap,
            Map<Long, Map<Long, Long>> itemMap, String type, Set<String> bookIds,
            List<Object[]> paramsList, List<Object[]> vchParams, List<Object[]> entryParams,
            Set<Long> vchIds, Map<Long, DynamicObject> cfItemMap, Long assgrpId) {
        // Holds the row infos of each voucher, keyed by voucher id.
        Map<Long, List<VchCfRowInfo>> vchInfoMap = new HashMap<>(dataMap.size());
        int size = ComAssistTable.getMaxCommonAssistKeys().size();

        // Entry id → assist group id saved for the entry's mapped flex values; later read as the
        // main assist group in calVoucherStatus.
        Map<Long, Long> vchEntryToCfItemAssgrpId = new HashMap<>(0);
        // Identical mapping maps share one saved assist group: each key is a value map and its set
        // holds the entries that produced it.
        Map<Map<String, Object>, Set<Long>> flexMapToVchEntryId = new HashMap<>(128);

        // Ordered by voucher id so consecutive rows can be grouped, as in the other batch method.
        try (DataSet ds = QueryServiceHelper.queryDataSet("CashFlowItemHelper", "gl_voucher", getSelectField(size),
                new QFilter("id", "in", dataMap.keySet()).toArray(), "id")) {

            List<VchCfRowInfo> vRowInfos = new ArrayList<>(10);
            long voucherId = 0L;
            for (Row row : ds) {

                // A change of id closes the previous voucher's group.
                if (voucherId != 0L && row.getLong("id") != voucherId) {
                    vchInfoMap.put(voucherId, vRowInfos);
                    vRowInfos = new ArrayList<>(10);
                }

                VchCfRowInfo cfRowInfo = new VchCfRowInfo(row, size);
                // itemMap must hold every voucher in dataMap, since its inner map is read for each
                // row.
                vRowInfos.add(cfRowInfo);

                voucherId = row.getLong("id");
                
                // 为了保证已指定的主项的辅助项能够正确地填充 需要先把所有分录的辅助项生成出来 并且记录在当前分录的所有的文字类型的值映射到哪个辅助项上
                Long itemId = itemMap.get(voucherId).get(cfRowInfo.getEntryId());
                
                // 最终需要映射到vchEntryToCfItemAssgrpId的值需要在最后
                Optional<Map<String, Object>> mappingValue = getMappingValue(cfItemMap, cfRowInfo, itemId, assgrpId);

                // Entries with no mapping value, such as item id 0 or an item without assist
                // entries, add nothing here.
                mappingValue.ifPresent(x->flexMapToVchEntryId.computeIfAbsent(x,k->new HashSet<>(16)).add(cfRowInfo.getEntryId()));

                // 设置限制 当数量过大的时候对这些数据进行消费
                if (flexMapToVchEntryId.size() >= DEFAULT_BATCH_SIZE) {
                    // Saves the collected distinct maps in one call and gets back an assist group
                    // id per map.
                    Map<Map<String, Object>, Long> flexMapToAssgrpId =
                            FlexUtils.batchSaveFlexData(flexMapToVchEntryId.keySet(), true);
                    // 此时一个value值代表的是指定主项的辅助项 key代表的是辅助项的取值
                    flexMapToAssgrpId.forEach((flexMap, assgrp) -> {
                        Set<Long> vchEntryIds = flexMapToVchEntryId.get(flexMap);
                        vchEntryIds.forEach(vchEntryId -> {
                            Long previous = vchEntryToCfItemAssgrpId.put(vchEntryId, assgrp);
                        });
                        
                        // Checked after each map: once mapped entries exceed
                        // capacityLimitByMainPreset, the whole call fails with a localized error.
                        if (vchEntryToCfItemAssgrpId.size() > BillParamService.capacityLimitByMainPreset()) {
                            throw new KDBizException(ResManager.loadKDString("设置“凭证分录”过大，请缩小设置范围。", "CashFlowItemHelperNew_0",
                                    "fi-gl-common", new Object[0]));
                        }
                    });
                    
                    // Cleared so the next batch saves only maps collected after this point; a map
                    // seen again starts a new set.
                    flexMapToVchEntryId.clear();
                }
            }
            if (voucherId != 0L)
                vchInfoMap.put(voucherId, vRowInfos);
        }

        // Saves the remainder smaller than one batch, with the same capacity check.
        if (!flexMapToVchEntryId.isEmpty()) {
            Map<Map<String, Object>, Long> flexMapToAssgrpId =
                    FlexUtils.batchSaveFlexData(flexMapToVchEntryId.keySet(), true);
            // 此时一个value值代表的是指定主项的辅助项 key代表的是辅助项的取值
            flexMapToAssgrpId.forEach((flexMap, assgrp) -> {
                Set<Long> vchEntryIds = flexMapToVchEntryId.get(flexMap);
                vchEntryIds.forEach(vchEntryId -> {
                    Long previous = vchEntryToCfItemAssgrpId.put(vchEntryId, assgrp);
                });
                
                if (vchEntryToCfItemAssgrpId.size() > BillParamService.capacityLimitByMainPreset()) {
                    throw new KDBizException(ResManager.loadKDString("设置“凭证分录”过大，请缩小设置范围。", "CashFlowItemHelperNew_0",
                            "fi-gl-common", new Object[0]));
                }
            });
        }
        
        // Vouchers are processed after every assist group is known, since the per-entry map must
        // be complete first.
        for (Map.Entry<Long, List<VchCfRowInfo>> entry : vchInfoMap.entrySet()) {
            Long voucherId = entry.getKey();
            List<VchCfRowInfo> vchRowInfos = entry.getValue();
            // 此时无法判断是哪个是已经指定过的
            calVoucherStatus(voucherId, vchRowInfos, dataMap.get(voucherId),
                    itemMap.get(voucherId), type, bookIds, paramsList, vchParams, entryParams, vchIds, cfItemMap,
                    assgrpId, vchEntryToCfItemAssgrpId);
        }
    }

    /**
     * 正常情况下只会有一个主协映射的值
     */
    private static Optional<Map<String, Object>> getMappingValue(Map<Long, DynamicObject> cfItemMap,
                                                                 VchCfRowInfo cfRowInfo,
                                                                 Long itemId,
                                                                 Long assgrpId) {
        // A null or zero item id has no mapping.
        if (null == itemId || itemId == 0L) {
            return Optional.empty();
        }
        // getCfItem fills cfItemMap on a miss.
        DynamicObject cfItem = getCfItem(cfItemMap, itemId);
        if (null != cfItem) {
            DynamicObjectCollection assistEntry = cfItem.getDynamicObjectCollection("assistentry");
            // Only items with assist entries produce a mapping; their flex fields limit which
            // target values are kept.
            if (!assistEntry.isEmpty()) {
                Set<String> flexFields = assistEntry.stream()
                        .map(x -> x.getString(String.join(".", "asstypeid", "flexfield")))
                        .collect(Collectors.toSet());
                long srcAssgrpId = 0;
                // In manual mode the source assist group comes from the fill type: the entry's
                // account group or its earlier main cash-flow group. Any other mode or fill type
                // leaves 0.
                if (DesignateContext.getOrCreate().isManual() &&
                        DesignateContext.getOrCreate().getFillingType() == CfItemFillingType.ACCOUNT_ASSGRP_FILLED) {
                    srcAssgrpId = cfRowInfo.getAssgrpId();
                }
                if (DesignateContext.getOrCreate().isManual() &&
                        DesignateContext.getOrCreate().getFillingType() == CfItemFillingType.HISTORICAL_CFITEM_ASSGRP_FILLED) {
                    srcAssgrpId = cfRowInfo.getMaincfassgrpId();
                }
                // The target group is the caller's assgrpId in manual mode (0 when null) and the
                // entry's account group otherwise.
                long assgrpIdParam = assgrpId == null ? 0 : assgrpId;
                if (!DesignateContext.getOrCreate().isManual()) {
                    assgrpIdParam = cfRowInfo.getAssgrpId();
                }
                // One cached load fetches both groups; ids that are not positive are never read
                // back.
                QFilter filter = new QFilter("id", "in", Sets.newHashSet(srcAssgrpId, assgrpIdParam));
                Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("gl_assist", "id", filter.toArray());
                String assistValue = srcAssgrpId>0?
                        loadFromCache.get(srcAssgrpId).getString("assvals"):null;
                String targetAssistValue = assgrpIdParam > 0 ?
                        loadFromCache.get(assgrpIdParam).getString("assvals") : null;
                Map<String, Object> valueMap = new FlexValueJson(assistValue).getValueMap();
                
                Map<String, Object> targetFlexToValue = new FlexValueJson(targetAssistValue).getValueMap();
                // Target values are cut down to the item's flex fields before mapping.
                targetFlexToValue.entrySet().removeIf(x -> !flexFields.contains(x.getKey()));
                AssgrpMappingParam assgrpMappingParam = new AssgrpMappingParam(valueMap, flexFields,
                        targetFlexToValue, cfRowInfo.getOrgId());
                // The source values, the item's flex fields, the filtered target values and the
                // org decide the resulting value map.
                return Optional.of(AccountItemValueMappingHelper.getMappingValue(assgrpMappingParam));
            }
        }
        return Optional.empty();
    }

    /**
     * Designates a given item and amount on selected entries of one voucher, as main (type "1") or
     * supplementary (any other type). Each one reverses the old amount, posts the new one and
     * adjusts implicit supplementary amounts when the deal-activity flag changes. It then
     * recomputes the status and queues everything through calAndSave.
     */
    public static void calVoucherStatus(long voucherId, List<VchCfRowInfo> vRowInfos,
            Map<Long, BigDecimal> designMap, Map<Long, Long> itemMap, String type,
            Set<String> bookIds, List<Object[]> logParamsList, List<Object[]> vchParam,
            List<Object[]> entryParams, Set<Long> voucherIds, Map<Long, DynamicObject> cfItemMap,
            Long assgrpId, Map<Long, Long> vchEntryToCfItemAssgrpId) {
        LogList<CashflowKey> cashFlowLogList = new LogList<>();

        long orgId = 0L;
        long bookTypeId = 0L;
        long periodId = 0L;

        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        // 先找出所有涉及到的辅助项
        Map<Long, Map<Integer, Set<Long>>> map = size > 0 ? collectComAssistData(vRowInfos, size) : new HashMap<>();
        // 再批量查将这些辅助项值组合值一次性查出
        ComassistContext context = new ComassistContext();
        context.init(map);

        // 然后再计算分录汇总信息
        VoucherEntriesSummary summary = new VoucherEntriesSummary();

        VchCfWrapper wrapper = null;
        Object[] entryParam = null;
        DynamicObject cfItem = null;
        boolean isdealactivity = false;
        // Side taken from cash-account rows, shared by every log of this voucher.
        String dc = getDC(vRowInfos);

        for (VchCfRowInfo entry : vRowInfos) {
            if (orgId == 0L) {
                orgId = entry.getOrgId();
                bookTypeId = entry.getBookTypeId();
                periodId = entry.getPeriodId();
            }
            long entryId = entry.getEntryId();

            // A new wrapper per entry; calculateEntry at the end reads its updated items.
            wrapper = new VchCfRowWrapper(entry);

            BigDecimal designAmt = designMap.get(entryId);
            // Only entries present in designMap are changed; the rest only feed the summary.
            if (designAmt != null) {
                // Starts from current values, so any field not set below is written back
                // unchanged.
                entryParam = defaultParam(entry);

                Long itemId = itemMap.get(entryId);

                // A pltype of "0" is treated as not profit-and-loss.
                boolean isPL = !"0".equals(wrapper.getAccount().getString("pltype"));

                // May be null when the item id is 0, which clears the designation.
                cfItem = getCfItem(cfItemMap, itemId);

                if ("1".equals(type)) {
                    DynamicObject maincfItem = wrapper.getMaincfItem();

                    // cfItem is null when the designated item id is 0, which clears the main
                    // designation.
                    isdealactivity = cfItem != null && cfItem.getBoolean("isdealactivity");
                    // With no main item, the wrapper amount becomes the designated amount, negated
                    // for direction "o", so the −1 log below removes it from item 0. Example:
                    // designating 100 on an "o" item sets −100, which the reversal logs as +100
                    // with count −1.
                    if (entry.getMaincfItemId() == 0L) {
                        BigDecimal amt = designAmt;
                        if (cfItem != null && "o".equals(cfItem.getString("direction"))) {
                            amt = amt.negate();
                        }
                        wrapper.setMaincfAmt(amt);
                    }
                    
                    // Reverses the current main amount under its existing assist group.
                    addLogList(cashFlowLogList, wrapper, -1, 1, entry.getMaincfassgrpId(), dc, context.getComassistTable(entry.getAccounttableId()), entry);

                    // 损益类科目无主动项目，另外 < 计入未指定项的为当期损益的，减项 >
                    if (maincfItem != null) {
                        // The deal-activity flag changes between the old and new main items in a
                        // way that removes an implicit supplementary amount.
                        if ((isPL && isdealactivity && !maincfItem.getBoolean("isdealactivity"))
                                || (!isPL && !isdealactivity && maincfItem.getBoolean("isdealactivity"))) {

                            // Without a supplementary item, the implicit amount is rebuilt from
                            // the old main item: debit minus credit for profit-and-loss entries,
                            // or the old main amount negated for "o".
                            if (entry.getSuppcfItemId() == 0L) {
                                BigDecimal suppcfAmt = BigDecimal.ZERO;
                                // 损益类科目无主动项目，另外 < 计入未指定项的为当期损益的，减项 >
                                if (isPL && !maincfItem.getBoolean("isdealactivity"))
                                    suppcfAmt = wrapper.getDebitlocal().subtract(wrapper.getCreditlocal());
                                else {
                                    suppcfAmt = wrapper.getMaincfAmt();
                                    if ("o".equals(maincfItem.getString("direction")))
                                        suppcfAmt = suppcfAmt.negate();
                                }
                                wrapper.setSuppcfAmt(suppcfAmt);
                            }
                            // 不管有无原先的，直接扣减原先的，然后如果之前有手工指定的，也不用往上加，走下面升成新的时加上
                            addLogList(cashFlowLogList, wrapper, -1, 2, dc, context.getComassistTable(entry.getAccounttableId()), entry);

                            // Reset so later logs and the summary carry no stale supplementary
                            // amount.
                            wrapper.setSuppcfAmt(BigDecimal.ZERO);

                            // An explicit supplementary item is cleared too, in the wrapper and in
                            // fields 3 and 4.
                            if (entry.getSuppcfItemId() != 0L) {
                                wrapper.setSuppcfItem(null);
                                entryParam[3] = 0;
                                entryParam[4] = BigDecimal.ZERO;
                            }
                        }
                    }

                    // 增项
                    wrapper.setMaincfItem(cfItem);
                    wrapper.setMaincfAmt(designAmt);
                    entryParam[0] = itemId;
                    entryParam[1] = designAmt;
                    // Assist group saved in the batch for this entry's mapping; 0 when none was
                    // mapped.
                    Long persetAssgrpId = vchEntryToCfItemAssgrpId.get(entryId);
                    long mainCFAssgrp = (null == persetAssgrpId) ? 0L : vchEntryToCfItemAssgrpId.get(entryId);
                    entryParam[2] = mainCFAssgrp;
                    // 主项目id为0时不生成增项
                    if (itemId != 0L) {
                        // Posts the new main amount under the item's master id and the mapped
                        // assist group.
                        addLogList(cashFlowLogList, wrapper, 1, 1, mainCFAssgrp, dc, context.getComassistTable(entry.getAccounttableId()), entry);

                        // Adds an implicit item-0 supplementary amount when no supplementary item
                        // exists. With no old main item this applies when profit-and-loss status
                        // and the new deal-activity flag differ; with an old main item it applies
                        // only when the flag changes the opposite way from the reversal above.
                        if ((entry.getSuppcfItemId() == 0L && maincfItem == null && ((isPL && !isdealactivity)
                                || (!isPL && isdealactivity))) || (entry.getSuppcfItemId() == 0L && maincfItem != null
                                && ((isPL && !isdealactivity && maincfItem.getBoolean("isdealactivity"))
                                        || (!isPL && isdealactivity && !maincfItem.getBoolean("isdealactivity"))))) {

                            BigDecimal suppcfAmt = BigDecimal.ZERO;
                            // Debit minus credit for profit-and-loss entries; otherwise the
                            // designated main amount, negated when the new item has direction "o".
                            if (isPL && !isdealactivity)
                                suppcfAmt = wrapper.getDebitlocal().subtract(wrapper.getCreditlocal());
                            else {
                                suppcfAmt = wrapper.getMaincfAmt();
                                if ("o".equals(cfItem.getString("direction")))
                                    suppcfAmt = suppcfAmt.negate();
                            }
                            wrapper.setSuppcfAmt(suppcfAmt);
                            addLogList(cashFlowLogList, wrapper, 1, 2, dc, context.getComassistTable(entry.getAccounttableId()), entry);
                        }
                    }
                } else {

                    // With no existing supplementary item, the implicit amount to remove is credit
                    // minus debit, adjusted by the main item's flags.
                    if (entry.getSuppcfItemId() == 0L) {
                        BigDecimal suppcfAmt =
                                wrapper.getCreditlocal().subtract(wrapper.getDebitlocal());

                        DynamicObject maincfItem = wrapper.getMaincfItem();

                        // 损益类科目无主动项目，另外 < 计入未指定项的为当期损益的，减项 >
                        if (maincfItem != null) {
                            isdealactivity = maincfItem.getBoolean("isdealactivity");
                            if (isPL && !isdealactivity)
                                suppcfAmt = wrapper.getDebitlocal().subtract(wrapper.getCreditlocal());
                            else if (!isPL && isdealactivity) {
                                suppcfAmt = wrapper.getMaincfAmt();
                                if ("o".equals(maincfItem.getString("direction")))
                                    suppcfAmt = suppcfAmt.negate();
                            }
                        }

                        wrapper.setSuppcfAmt(suppcfAmt);
                    }
                    // Reverses either the explicit supplementary amount or the implicit one
                    // computed above.
                    addLogList(cashFlowLogList, wrapper, -1, 2, dc, context.getComassistTable(entry.getAccounttableId()), entry);

                    // The new item and designated amount replace the old ones, in the wrapper and
                    // in fields 3 and 4.
                    wrapper.setSuppcfItem(cfItem);
                    wrapper.setSuppcfAmt(designAmt);

                    entryParam[3] = itemId;
                    entryParam[4] = designAmt;
                    // 附加项目id为0时不生成增项
                    if (itemId != 0L) {
                        addLogList(cashFlowLogList, wrapper, 1, 2, dc, context.getComassistTable(entry.getAccounttableId()), entry);
                    }
                }
                // Queued for UPDATECF, including entries whose new item id is 0.
                entryParams.add(entryParam);
            }

            calculateEntry(summary, wrapper);
        }
        // Added before calAndSave so a flush includes this voucher.
        voucherIds.add(voucherId);
        Tuple<String, String> status = calStatus(summary);
        // Element order matches UPDATESTATUS.
        vchParam.add(new Object[] {status.item1, status.item2, voucherId});

        calAndSave(bookIds, logParamsList, entryParams, vchParam, cashFlowLogList, orgId, bookTypeId, periodId,
                voucherId, voucherIds);
    }

    private static Object[] defaultParam(VchCfRowInfo rowInfo) {
        // Element order matches UPDATECF, so an unmodified array rewrites the entry's current
        // values.
        return new Object[] {rowInfo.getMaincfItemId(), rowInfo.getMaincfAmt(),
                rowInfo.getMaincfassgrpId(), rowInfo.getSuppcfItemId(), rowInfo.getSuppcfAmt(),
                rowInfo.getEntryId()};
    }

    /**
     * 从科目辅助项中获取现金流量项辅助项
     *
     * @param accountAssgrpId 科目辅助项id
     * @param cashflowId 现金流量项id
     */
    private static Long getCashAssFromAccountAss(Long accountAssgrpId,
                                                 Long cashflowId,Long orgId) {
        extLogger.info("getCashAssFromAccountAss params: assgrpId = {}, cashFlowId = {}, orgId = {}",
                accountAssgrpId, cashflowId,orgId);

        // An account assist group of 0 maps to cash-flow assist group 0 without a lookup.
        if (accountAssgrpId == 0L) {
            return 0L;
        }
        DynamicObject assist = BusinessDataServiceHelper.loadSingleFromCache(accountAssgrpId,"gl_assist", "id");

        // The stored assist values are read from the cached gl_assist record and passed as flex
        // JSON to the getter.
        String assistValue = assist.getString("assvals");
        CashFLowItemFlexValueGetter cashFLowItemFlexValueGetter = new CashFLowItemFlexValueGetter();

        extLogger.info("getFromAccountFlexValueJson params: assistValue = {}", assistValue);
        long result =
                cashFLowItemFlexValueGetter.getFromAccountFlexValueJson(
                        new FlexValueJson(assistValue), cashflowId,orgId);

        extLogger.info("getCashAssFromAccountAss result: {}", result);
        return result;
    }

    /**
     * 根据现金流量项——历史辅助项映射方式与当前映射方式 对目标辅助项的匹配
     */
    protected static Long getCashAssFromAccountAss(Long accountAssgrpId, Long newAssgrpId,
                                                 Long cashflowId, Long orgId) {
        extLogger.info(
                "getCashAssFromAccountAss params: assgrpId = {}, cashFlowId = {}, orgId = {}",
                accountAssgrpId, cashflowId, orgId);

        // An account assist group of 0 maps to 0 without a lookup.
        if (accountAssgrpId == 0L) {
            return 0L;
        }

        // Both ids are loaded in one cached query; the set holds one element when they are equal.
        Set<Long> assgrpId = new HashSet<>(2);
        assgrpId.add(accountAssgrpId);
        assgrpId.add(newAssgrpId);
        QFilter filter = new QFilter("id", "in", assgrpId);
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("gl_assist", "id", filter.toArray());

        String assistValue = null;
        // Only positive ids are read back; a missing side is passed on as null.
        if (accountAssgrpId > 0) {
            assistValue = loadFromCache.get(accountAssgrpId).getString("assvals");
        }

        String targetFlexToValue = null;
        if (newAssgrpId > 0) {
            targetFlexToValue = loadFromCache.get(newAssgrpId).getString("assvals");
        }

        CashFLowItemFlexValueGetter cashFLowItemFlexValueGetter = new CashFLowItemFlexValueGetter();

        extLogger.info("getFromAccountFlexValueJson params: assistValue = {}", assistValue);
        // The getter matches the account values against the target values for the given item and
        // org.
        long result = cashFLowItemFlexValueGetter.getFromFlexValue(
                new FlexValueJson(assistValue), new FlexValueJson(targetFlexToValue), cashflowId, orgId);

        extLogger.info("getCashAssFromAccountAss result: {}", result);
        return result;
    }

    /**
     * Shorthand with assist group 0, used for supplementary logs and item-0 reposts.
     */
    private static void addLogList(LogList<CashflowKey> cashFlowLogList, VchCfWrapper wrapper,
            int negate, int type, String dc, ComassistMidTransterModel table, VchCfRowInfo row) {
        addLogList(cashFlowLogList, wrapper, negate, type, 0L, dc, table, row);
    }

    /**
     * Builds one log for the main (type 1) or supplementary (any other type) side of the wrapper
     * and adds it under a key built from the row, item, assist group and account-table assist
     * values.
     */
    private static void addLogList(LogList<CashflowKey> cashFlowLogList, VchCfWrapper wrapper,
            int negate, int type, long assgrpId, String dc, ComassistMidTransterModel table, VchCfRowInfo row) {

        long itemId;
        BigDecimal amt;

        if (1 == type) {
            // A null item is logged as item 0, the unassigned bucket; otherwise the item's master
            // id is used.
            itemId = wrapper.getMaincfItem() == null ? 0L : wrapper.getMaincfItem().getLong("masterid");

            amt = wrapper.getMaincfAmt();
        } else {
            itemId = wrapper.getSuppcfItem() == null ? 0L : wrapper.getSuppcfItem().getLong("masterid");

            amt = wrapper.getSuppcfAmt();
        }

        CashflowLogKey cashflowLogKey =
                new CashflowLogKey(row, itemId, assgrpId, table, String.valueOf(type));
        cashflowLogKey.setDc(dc);
        // The key carries the sign (1 or −1); the log starts with count 1 and, for −1, negate()
        // flips its amount and count.
        cashflowLogKey.setCount(negate);
        
        CashflowLog cashFlowLog = new CashflowLog();

        cashFlowLog.setAmount(amt);
        cashFlowLog.setCount(1);

        if (negate == -1)
            cashFlowLog.negate();

        cashFlowLogList.add(cashflowLogKey, cashFlowLog);
    }

    /**
     * Converts one voucher's logs into insert parameter rows and records the org and book type.
     */
    public static void updateBalance(LogList<CashflowKey> cashFlowLogList, Set<String> orgBook,
            List<Object[]> paramList, long orgId, long bookTypeId, long periodId, long voucherId) {
        Map<Long, LogList<CashflowKey>> cfLogData = new HashMap<>();
        cfLogData.put(periodId, cashFlowLogList);
        if (cashFlowLogList.size() != 0) {
            cfLogData.put(periodId, cashFlowLogList);
        }

        // Stored as FOPERATION on every row built here.
        String operate = "submit";
        List<Object[]> newBalParams = getListParams(orgId, bookTypeId, voucherId, cfLogData, operate);
        paramList.addAll(newBalParams);

        // The "org-booktype" format is what calBal splits on "-".
        orgBook.add(orgId + "-" + bookTypeId);
    }

    /**
     * Produces one parameter array per non-zero log, in insertCashLogSql column order: generated
     * id, creation time, key values, amount, count, operation, calculated flag.
     */
    private static List<Object[]> getListParams(long orgId, long bookTypeId, long voucherId,
            Map<Long, LogList<CashflowKey>> logListMap, String operate) {
        List<Object[]> result = new ArrayList<>(logListMap.size());
        for (Map.Entry<Long, LogList<CashflowKey>> entry : logListMap.entrySet()) {
            LogList<CashflowKey> logList = entry.getValue();
            Map<CashflowKey, kd.fi.gl.balcal.Log> balMap = logList.getData();
            for (Map.Entry<? extends Key, kd.fi.gl.balcal.Log> entry2 : balMap.entrySet()) {

                CashflowLog cashLog = (CashflowLog)entry2.getValue();
                // Logs whose values are all zero are skipped, so net-zero changes insert nothing.
                if (cashLog.isZero()) {// 过滤掉全是0的
                    continue;
                }

                Object[] groupKey = ((CashflowLogKey) entry2.getKey()).getKeyValue();
                List<Object> params = new ArrayList<>(groupKey.length + 11);
                // Each row gets a new id from the gl_cashflow_log sequence.
                long id = getIdOnCashFlow();// 现金流量日志表id
                params.add(id);
                params.add(new Date());

                for (int i = 0; i < groupKey.length; i++)
                    params.add(groupKey[i]);

                params.add(cashLog.getAmount());
                params.add(cashLog.getCount());
                params.add(operate);
                // FCALCULATED starts false; the balance calculation works from these rows.
                params.add(false);

                result.add(params.toArray());
            }
        }

        return result;
    }

    private static long getIdOnCashFlow() {
        return DB.genLongId(CashFlowName);
    }

    /**
     * Runs a synchronous cash-flow balance calculation for each "org-booktype" key collected by
     * updateBalance.
     */
    public static void calBal(Set<String> orgBooktypes) {
        for (String bookId : orgBooktypes) {
            // Expects exactly two numeric parts; a malformed key throws NumberFormatException.
            String[] ids = bookId.trim().split("-");
            CalculatorCFs.calculatorSync(Long.parseLong(ids[0]), Long.parseLong(ids[1]),
                    null, CashFlowName);
        }
    }

    /**
     * Fills status codes, description and local totals on a voucher object.
     */
    public static void calculateEntry(DynamicObject vchDyn) {
        // For sourcetype "1", both statuses are set to "0" and nothing else, including the totals,
        // is computed.
        if ("1".equals(vchDyn.getString("sourcetype"))) {
            vchDyn.set("mainstatus", "0");
            vchDyn.set("suppstatus", "0");
            return;
        }

        VoucherEntriesSummary result = calculateCashFlowOnVch(vchDyn);
        // 设置主表项目和附表项目的指定状态
        Tuple<String, String> status = calStatus(result);
        vchDyn.set("mainstatus", status.item1);
        vchDyn.set("suppstatus", status.item2);

        // Description and totals come from the summary; an empty entry list leaves the description
        // unset and the totals at their starting values.
        vchDyn.set("vdescription", result.getVchDesc());
        vchDyn.set("debitlocamount", result.getDebitLocTotal().getSum());
        vchDyn.set("creditlocamount", result.getCreditLocTotal().getSum());
    }

    /**
     * Maps the summary to main (item1) and supplementary (item2) status codes, first by whether
     * cash accounts exist and then by profit-and-loss and other accounts.
     */
    public static Tuple<String, String> calStatus(VoucherEntriesSummary result) {
        Tuple<String, String> status = new Tuple<>();
        if (result.isExistsCashAccount()) {
            if (result.isExistsPlAccount()) {
                // 先主
                if (result.isMainCfDesignated()) {
                    // Main status is "3" when the signed designated main amount equals the cash
                    // net (debit − credit), and "2" otherwise. Example: cash net 500 with
                    // designated main items totalling 500 gives "3".
                    if (result.getDesiginatedMainAmt().compareTo(result.getCashAccountDebitTotal()) == 0) {
                        status.item1 = "3";
                    } else {
                        status.item1 = "2";
                    }
                    setSuppStatus(status, result);
                } else {
                    // Cash and profit-and-loss accounts with no main designation give "1" and "0"
                    // without checking supplementary amounts.
                    status.item1 = "1";
                    status.item2 = "0";
                }
            } else {
                // Cash with only other non-cash, non-profit-and-loss accounts: main status as
                // above, and the supplementary status is still checked.
                if (result.isExistsNotCachNotPlAccount()) {
                    if (result.isMainCfDesignated()) {
                        if (result.getDesiginatedMainAmt().compareTo(result.getCashAccountDebitTotal()) == 0) {
                            status.item1 = "3";
                        } else {
                            status.item1 = "2";
                        }
                    } else {
                        status.item1 = "1";
                    }
                    setSuppStatus(status, result);
                } else {
                    // Cash accounts only: both statuses "0".
                    status.item1 = "0";
                    status.item2 = "0";
                }
            }
        } else {
            // No cash account: the main status is always "0".
            if (result.isExistsPlAccount()) {
                status.item1 = "0";
                if (result.isExistsNotCachNotPlAccount()) {
                    setSuppStatus(status, result);
                } else {
                    status.item2 = "0";
                }
            } else {
                status.item1 = "0";
                // 只有是否指定情况
                if (result.isSuppCfDesignated()) {
                    // Without cash or profit-and-loss accounts, the supplementary status is "a"
                    // when nothing is designated, "c" when designated amounts sum to zero, and "b"
                    // otherwise.
                    if (result.getDesiginatedSuppAmt().compareTo(BigDecimal.ZERO) == 0) {
                        status.item2 = "c";
                    } else {
                        status.item2 = "b";
                    }
                } else {
                    status.item2 = "a";
                }
            }
        }

        return status;
    }

    /**
     * Builds a summary over every entry of a loaded voucher.
     */
    private static VoucherEntriesSummary calculateCashFlowOnVch(DynamicObject vchDyn) {
        VoucherEntriesSummary result = new VoucherEntriesSummary();

        DynamicObjectCollection entries = vchDyn.getDynamicObjectCollection("entries");

        if (entries.isEmpty())
            return result;

        // The voucher description is the first entry's description, trimmed.
        result.setVchDesc(entries.get(0).getString("edescription").trim());
        VchCfWrapper vchCfWrapper;
        for (DynamicObject entry : entries) {
            vchCfWrapper = new VchCfDnyWrapper(entry);
            calculateEntry(result, vchCfWrapper);
        }
        return result;
    }

    /**
     * Adds one entry to the summary. Cash rows add only to the totals and cash net; other rows set
     * the account-kind flags and add the main, deal-activity, net-profit and supplementary
     * amounts.
     */
    private static void calculateEntry(VoucherEntriesSummary result, VchCfWrapper vchEntry) {
        DynamicObject accDyn = vchEntry.getAccount();
        // An entry without an account is skipped entirely, including the debit and credit totals.
        if (null == accDyn)
            return;

        BigDecimal creditLoc = vchEntry.getCreditlocal();
        BigDecimal debitLoc = vchEntry.getDebitlocal();
        result.getDebitLocTotal().accumulate(debitLoc);
        result.getCreditLocTotal().accumulate(creditLoc);
        if (GLUtil.isCashAcct(vchEntry.getAccount())) {
            if (!result.isExistsCashAccount()) {
                result.setExistsCashAccount(true);
            }
            // Cash net is debit minus credit; cash rows then return, so their items never count as
            // designations.
            result.setCashAccountDebitTotal(
                    result.getCashAccountDebitTotal().add(debitLoc).subtract(creditLoc));
            return;
        }

        // A pltype of "0" is treated as not profit-and-loss.
        boolean isPlAccount = !"0".equals(vchEntry.getAccount().getString("pltype"));

        // 包含非现金科目却不是损益的情况
        if (!result.isExistsNotCachNotPlAccount() && !isPlAccount) {
            result.setExistsNotCachNotPlAccount(true);
        }

        if (!result.isExistsPlAccount() && isPlAccount) {
            result.setExistsPlAccount(true);
        }

        DynamicObject maincf = vchEntry.getMaincfItem();
        BigDecimal mainCfAmt = vchEntry.getMaincfAmt();
        // A designated main amount is added, or subtracted for direction "o". Example: an "o" item
        // with amount 50 lowers the designated total by 50.
        if (maincf != null) {
            if (!result.isMainCfDesignated())
                result.setMainCfDesignated(true);
            boolean in = true;
            if ("o".equals(maincf.getString("direction"))) {
                result.setDesiginatedMainAmt(result.getDesiginatedMainAmt().subtract(mainCfAmt));
                in = false;
            } else {
                result.setDesiginatedMainAmt(result.getDesiginatedMainAmt().add(mainCfAmt));
            }

            boolean isDealActivity = maincf.getBoolean("isdealactivity");
            if (!result.isMainCfDesignatedOnPlAcct() && isPlAccount) {
                result.setMainCfDesignatedOnPlAcct(true);
            }

            // Deal-activity items add to the activity amount with the same sign rule as the main
            // total.
            if (isDealActivity) {
                BigDecimal amtOnActivities = result.getAmtOnActivities();
                amtOnActivities =
                        (in ? amtOnActivities.add(mainCfAmt) : (amtOnActivities.subtract(mainCfAmt)));
                result.setAmtOnActivities(amtOnActivities);
            }
        }

        // Net profit adds credit minus debit for profit-and-loss rows, for example +80 for a
        // credit of 80.
        if (isPlAccount) {
            result.setNetProfit(result.getNetProfit().add(creditLoc).subtract(debitLoc));
        }

        // Supplementary amounts are added without a direction sign.
        if (vchEntry.getSuppcfItem() != null) {
            BigDecimal suppCfAmt = vchEntry.getSuppcfAmt();
            result.setDesiginatedSuppAmt(result.getDesiginatedSuppAmt().add(suppCfAmt));

            if (!result.isSuppCfDesignated())
                result.setSuppCfDesignated(true);
        }
    }

    /**
     * Sets item2 by comparing the designated supplementary total with activity amount minus net
     * profit. Example: no activity and net profit 80 give −80; a designated total of −80 gives
     * "3". A mismatch gives "2" when designated, "1" when not, and "0" when cash exists with no
     * main designation.
     */
    protected static void setSuppStatus(Tuple<String, String> tuple, VoucherEntriesSummary result) {
        // 再决定附加指定状态
        BigDecimal suppAmt = result.getAmtOnActivities().subtract(result.getNetProfit());
        if (suppAmt.compareTo(result.getDesiginatedSuppAmt()) != 0) {
            if (result.isExistsCashAccount() && !result.isMainCfDesignated()) {
                tuple.item2 = "0";
            } else {
                if (result.isSuppCfDesignated()) {
                    tuple.item2 = "2";
                } else {
                    tuple.item2 = "1";
                }
            }
        } else if (suppAmt.compareTo(result.getDesiginatedSuppAmt()) == 0) {
            if (result.isSuppCfDesignated()) {
                tuple.item2 = "3";
            } else {
                tuple.item2 = "0";
            }
        }

    }

    /**
     * Cache-through lookup: on a miss the item is loaded with the listed fields and stored in the
     * caller's map, so later calls with the same id reuse it.
     */
    public static DynamicObject getCfItem(Map<Long, DynamicObject> cfItemMapCache, Long cfItemId) {
        DynamicObject cfItem = cfItemMapCache.get(cfItemId);
        if (cfItem == null) {
            // from gl_cashflowitem
            String selProps = "id,masterid,number,name,direction,isdealactivity,assistentry.asstypeid";
            cfItem = BusinessDataServiceHelper.loadSingleFromCache(cfItemId, "gl_cashflowitem", selProps);
            cfItemMapCache.put(cfItemId, cfItem);
        }
        return cfItem;
    }

    /**
     * Returns the ids of every cash-flow item with this number; the set is empty when none match.
     */
    public static Set<Long> getCFItemIdByNumber(String number) {
        QFilter numFilter = new QFilter("number", "=", number);

        DynamicObjectCollection cfItems =
                QueryServiceHelper.query("gl_cashflowitem", "id", numFilter.toArray());
        Set<Long> cfItemIds = new HashSet<>(1);
        for (DynamicObject cfItem : cfItems) {
            cfItemIds.add(cfItem.getLong("id"));
        }
        return cfItemIds;
    }

    /**
     * Counters for timing logs; their fields are private but readable by the enclosing class,
     * which adds to saveTotalCost and publishTotalCost.
     */
    public static class LogFacts {

        private Set<Long> loadSingleVchs = new HashSet<>(8);

        private Long loadSingleTotal = 0L;

        private Long entriesTotal = 0L;

        private Long loadSingleTotalCost = 0L;

        private Long saveTotalCost = 0L;

        private Long publishTotalCost = 0L;

        private Long getCashAssFromAccountAssTotal = 0L;
        private Long getCashAssFromAccountAssTotalCost = 0L;

        /**
         * Resets every counter and replaces the voucher set, for starting a new measurement.
         */
        public void init() {
            loadSingleVchs = new HashSet<>(8);
            loadSingleTotal = 0L;
            entriesTotal = 0L;
            loadSingleTotalCost = 0L;
            saveTotalCost = 0L;
            publishTotalCost = 0L;
            getCashAssFromAccountAssTotal = 0L;
            getCashAssFromAccountAssTotalCost = 0L;
        }

        @Override
        public String toString() {
            // Reports the voucher set's size rather than its contents.
            return "LogFacts{" + "loadSingleVchs.size=" + loadSingleVchs.size()
                    + ", loadSingleTotal=" + loadSingleTotal + ", entriesTotal=" + entriesTotal
                    + ", loadSingleTotalCost=" + loadSingleTotalCost + ", saveTotalCost="
                    + saveTotalCost + ", publishTotalCost=" + publishTotalCost
                    + ", getCashAssFromAccountAssTotal=" + getCashAssFromAccountAssTotal
                    + ", getCashAssFromAccountAssTotalCost=" + getCashAssFromAccountAssTotalCost
                    + '}';
        }
    }
}
