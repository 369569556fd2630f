/*
 * Assigns cash flow items to voucher entries in bulk and writes the result. Both designate methods
 * lock the requested vouchers, then query their entries ordered by voucher id. They skip vouchers
 * that GLUtil says may not change cash flow, and build per-voucher maps of entry amount and entry
 * item. These maps go in batches to CashFlowItemHelperNew.batchCalVoucherStatus, which fills
 * shared parameter lists that saveData writes once at the end. Lock release and balance
 * recalculation for touched books run in finally. getCashAccIds and its private helpers run SQL
 * for cash or non-cash account ids, and checkParam may narrow the filter to the current period.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cashflow.fill.CfItemFilledContext;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.util.cashflow.CashFlowSumHelper;
import kd.fi.gl.util.cashflow.FilterContext;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 现金流量一键指定辅助类
 */
public class CashFlowDesignateHelper {

    /**
     * A flush happens only when the voucher id changes and dataMap already holds more than this
     * many vouchers, so a flushed batch carries just over 200 vouchers and one voucher's entries
     * are never split across batches.
     */
    public static final int DEFAULT_VOUCHERBATCH_SIZE = 200;
    private static final Log logger = LogFactory.getLog(CashFlowDesignateHelper.class);

    /**
     * 一键指定
     *
     * @param qfilter         要指定的凭证过滤条件
     * @param itemId          要指定的现金流量项目,可能为null, 如果为null,从entryidItemIdMap取值
     * @param assgrpId        关联现金项目Id, 辅助核算组
     * @param voucherIds      要指定的凭证ID集合
     * @param entryidItemIdMap 关联流量项目明细map
     * @param deductInfos     指定信息
     * @param filterContext   上下文信息
     * @param cfItemMap       现金流量信息,bos加载的
     * @return 是否有凭证做过指定, 是否有不允许修改流量的凭证
     */
    public static Pair<Boolean, Boolean> designateV1In(QFilter qfilter, Long itemId, Long assgrpId,
                                                     Set<Long> voucherIds, Map<Long, Long> entryidItemIdMap, Map<Long, DataSet> deductInfos,
                                                     FilterContext filterContext,Map<Long,DynamicObject> cfItemMap) {
        // Debug-only trace of the inputs; filterToString keeps at most 100 characters of each
        // filter part.
        if (DebugTrace.enable()) {
            logger.info("[T_preset]designateV1In itemId:{} assgrpId:{}, vchIds.size: {}, entryidItemIdMap.size: {}, qfilter: {}",
                itemId,assgrpId, voucherIds.size(), null == entryidItemIdMap ? "null" : entryidItemIdMap.size(), filterToString(qfilter));
        }
        // Start time for the cost log at the end, which the early return for locked vouchers never
        // reaches.
        long designateStart = System.currentTimeMillis();
        // Each entry needs an item from itemId or the map; with both null none can get one. A
        // non-null map that lacks an entry fails later, per entry.
        if (null == itemId && null == entryidItemIdMap) {
            throw new KDBizException("itemId & entryidItemIdMap is null");
        }

        // checkParam may add a period condition to the caller's qfilter, so the filter object is
        // changed in place.
        checkParam(qfilter, filterContext);
        // These accumulators are shared with batchCalVoucherStatus across all batches and consumed
        // once by saveData; bookIds later drives calBal.
        Set<String> bookIds = new HashSet<>(10);
        List<Object[]> paramList = new ArrayList<>(voucherIds.size());
        List<Object[]> vchParams = new ArrayList<>(voucherIds.size());
        List<Object[]> entryParams = new ArrayList<>(voucherIds.size());
        Set<Long> vchIds = new HashSet<>(voucherIds.size());
        // Maps voucher id to (entry id to signed amount); itemMap below maps voucher id to (entry
        // id to item id).
        Map<Long, Map<Long, BigDecimal>> dataMap = new HashMap<>(voucherIds.size());
        Map<Long, Map<Long, Long>> itemMap = new HashMap<>(voucherIds.size());

        // getCashAccIds(false) returns accounts that are not cash, bank or cash equivalent, so
        // only entries on such accounts are queried.
        Set<Long> unCashAccIds = getCashAccIds(false, filterContext);
        qfilter.and(new QFilter("entries.account", "in", unCashAccIds));
        // Only vouchers whose mainstatus code is one of these three are read, so code "0" is
        // excluded here.
        qfilter.and(new QFilter("mainstatus","in",Arrays.asList("3","2","1")));

        boolean hasAuditVchs = false;
        boolean hasDesignate = false;
        long orgId = filterContext.getOrgId();
        long bookTypeId = filterContext.getBookTypeId();
        String opertion = "designate";
        // batchRequire returns the ids it could lock; a smaller set means another holder has at
        // least one voucher.
        Set<Long> lockIds = MutexRequireHelper.batchRequire("gl_voucher", voucherIds, opertion);

        // All or nothing: the partial locks are released before returning so none stay held, and
        // nothing is written.
        if (voucherIds.size() != lockIds.size()) {
            // 有的凭证被锁定
            MutexRequireHelper.batchRelease("gl_voucher", lockIds, opertion);
            // When a designate context carries a fill result, it is marked failed with the
            // localized "vouchers locked" message; otherwise the caller only sees (false, false).
            DesignateContext context = DesignateContext.getOrCreate();
            if (null != context && null != context.getFilledContext() && null != context.getFilledContext().getResult()) {
                CfItemFilledContext filledContext = context.getFilledContext();
                filledContext.getResult().setResult(false, ResManager.loadKDString("部分凭证被锁定，请稍后再试。",
                    "CashFlowDesignateHelper_0", "fi-gl-common", new Object[0]));
            }
            return Pair.of(hasDesignate, hasAuditVchs);
        }

        // Base amounts of the current voucher per entry id, reloaded on each voucher switch.
        Map<Long, BigDecimal> vEntryDeducts = null;
        String selectedFields = "id,period,billstatus"
            + ",entries.id,entries.maincfitem,entries.maincfamount,entries.creditlocal,entries.debitlocal";

        try {
            // Ordering by id keeps one voucher's rows contiguous, which the switch detection below
            // depends on.
            try (DataSet ds = getInitDataSetV1(qfilter, selectedFields, "id")) {
                if (ds.hasNext()) {
                    long voucherId = 0;
                    Map<Long, BigDecimal> amtMap = new HashMap<>(16);
                    Map<Long, Long> itemIDMap = new HashMap<>(16);
                    for (Row row : ds) {
                        // Rows of a voucher whose period and bill status forbid changes are
                        // skipped and flagged for the second return value.
                        if (!GLUtil.isCurrentVoucherAllowModifyCF(orgId, bookTypeId,
                            row.getLong("period"), row.getString("billstatus"))) {
                            hasAuditVchs = true;
                            continue;
                        }
                        Long vid = row.getLong("id");
                        // On a new voucher, fresh maps are started; the old maps stay reachable
                        // through dataMap until flushed.
                        if (voucherId != 0 && vid.longValue() != voucherId) {
                            amtMap = new HashMap<>(16);
                            itemIDMap = new HashMap<>(16);
                            if (dataMap.size() > DEFAULT_VOUCHERBATCH_SIZE) {
                                CashFlowItemHelperNew.batchCalVoucherStatus(dataMap, itemMap, "1", bookIds, paramList, vchParams, entryParams, vchIds,cfItemMap,assgrpId);
                                dataMap.clear();
                                itemMap.clear();
                                hasDesignate = true;
                            }
                        }
                        // 切换到新凭证时加载该凭证的基准值金额
                        if (voucherId == 0 || vid.longValue() != voucherId) {
                            vEntryDeducts = CashFlowSumHelper.tranVchDataSetToMap(deductInfos.get(vid));
                            voucherId = vid;
                        }

                        Long entryId = row.getLong("entries.id");
                        // A non-null itemId applies to every entry and the map is then ignored.
                        Long itemIdParam = itemId;
                        if (itemIdParam == null) {
                            itemIdParam = entryidItemIdMap.get(entryId);
                            if (itemIdParam == null) {
                                throw new KDBizException("itemId is null, entryId: " + entryId);
                            }
                        }

                        // An item missing from cfItemMap skips the entry entirely; since
                        // dataMap.put comes after, a voucher whose every entry is skipped is never
                        // sent to a batch.
                        DynamicObject cfItem = CashFlowItemHelperNew.getCfItem(cfItemMap, itemIdParam);
                        if (cfItem == null) {
                            logger.error("[T_preset]item is null, itemId:{} entryId:{}", itemIdParam, entryId);
                            continue;
                        }

                        //collect cashflowitems
                        dataMap.put(voucherId, amtMap);
                        itemMap.put(voucherId, itemIDMap);
                        itemIDMap.put(entryId, itemIdParam);
                        // The new item's sign: direction "o" gives -1, any other value +1.
                        BigDecimal dc = BigDecimal.ONE;
                        if ("o".equals(cfItem.getString("direction"))) {
                            dc = dc.negate();
                        }
                        // An entry that already has a main item keeps its amount, re-signed by
                        // both directions. Example: 100 under an old "o" item, new item also "o":
                        // 100 × -1 × -1 = 100. If the old item is not in cfItemMap, its factor
                        // stays 1.
                        Long entryItemId = row.getLong("entries.maincfitem");
                        if (entryItemId.longValue() != 0) {
                            DynamicObject cfItem1 = CashFlowItemHelperNew.getCfItem(cfItemMap, entryItemId);
                            BigDecimal dc1 = BigDecimal.ONE;
                            if ((cfItem1 != null) && "o".equals(cfItem1.getString("direction"))) {
                                dc1 = dc1.negate();
                            }
                            amtMap.put(entryId, row.getBigDecimal("entries.maincfamount").multiply(dc1).multiply(dc));
                            continue;
                        }

                        // 写入基准值金额
                        if (vEntryDeducts != null && !vEntryDeducts.isEmpty()) {
                            BigDecimal designAmt = vEntryDeducts.get(entryId);
                            if (designAmt != null && designAmt.compareTo(BigDecimal.ZERO) != 0) {
                                amtMap.put(entryId, designAmt.multiply(dc));
                            }
                            continue;
                        }

                        // 按贷方减借方金额写入
                        amtMap.put(entryId, row.getBigDecimal("entries.creditlocal").subtract(row.getBigDecimal("entries.debitlocal")).multiply(dc));
                    }

                    // Flushes the last partial batch; hasDesignate is set only when at least one
                    // voucher was collected.
                    if (dataMap.size() > 0) {
                        hasDesignate = true;
                        CashFlowItemHelperNew.batchCalVoucherStatus(dataMap, itemMap, "1", bookIds, paramList, vchParams, entryParams, vchIds, cfItemMap,assgrpId);
                    }
                }
                // save
                CashFlowItemHelperNew.saveData(paramList, vchParams, entryParams, vchIds);
            }
        } finally {
            // 解锁
            MutexRequireHelper.batchRelease("gl_voucher", lockIds, opertion);
            if (!bookIds.isEmpty()) {
                CashFlowItemHelperNew.calBal(bookIds);
            }
        }
        long designateEnd = System.currentTimeMillis();
        // Cost is logged unconditionally, unlike the debug trace at entry.
        logger.info("[T_preset]designateV1_cost: {} ms, itemId:{} assgrpId:{}, qfilter: {}", designateEnd - designateStart, itemId, assgrpId, filterToString(qfilter));
        return Pair.of(hasDesignate, hasAuditVchs);
    }

    /**
     * Designate.
     *
     * @param qfilter         要指定的凭证过滤条件
     * @param itemId          要指定的现金流量项目
     * @param voucherIds      要指定的凭证ID集合
     * @param entryidItemIdMap 关联流量项目明细map
     * @param filterContext   上下文信息
     * @param cfItemMap       现金流量信息,bos加载的
     * @return 是否有凭证做过指定, 是否有不允许修改流量的凭证
     */
    public static Pair<Boolean, Boolean> designate(QFilter qfilter, Long itemId,
                                     Set<Long> voucherIds,
                                     Map<Long, Long> entryidItemIdMap, FilterContext filterContext,Map<Long,DynamicObject> cfItemMap) {

        // Same item-source rule as designateV1In. This variant adds no non-cash account or
        // mainstatus condition, and it relies on account flags in each row instead.
        if (null == itemId && null == entryidItemIdMap) {
            throw new KDBizException("itemId & entryidItemIdMap is null");
        }


        Set<String> bookIds = new HashSet<>();
        List<Object[]> paramList = new ArrayList<>(voucherIds.size());
        List<Object[]> vchParams = new ArrayList<>(voucherIds.size());
        List<Object[]> entryParams = new ArrayList<>(voucherIds.size());
        Set<Long> vchIds = new HashSet<>(voucherIds.size());
        Map<Long, Map<Long, BigDecimal>> dataMap = new HashMap<>(voucherIds.size());
        Map<Long, Map<Long, Long>> itemMap = new HashMap<>(voucherIds.size());

        // May narrow the caller's qfilter to periods from the book's current period on.
        checkParam(qfilter, filterContext);
        boolean hasDesignate = false;
        boolean hasAuditVchs = false;

        long orgId = filterContext.getOrgId();
        long bookTypeId = filterContext.getBookTypeId();
        String opertion = "designate";
        // Locking and the early return for partly locked sets behave as in designateV1In.
        Set<Long> lockIds = MutexRequireHelper.batchRequire("gl_voucher", voucherIds, opertion);
        if (voucherIds.size() != lockIds.size()) {
            // 有的凭证被锁定
            MutexRequireHelper.batchRelease("gl_voucher", lockIds, opertion);
            DesignateContext context = DesignateContext.getOrCreate();
            if (null != context && null != context.getFilledContext() && null != context.getFilledContext().getResult()) {
                CfItemFilledContext filledContext = context.getFilledContext();
                filledContext.getResult().setResult(false, ResManager.loadKDString("部分凭证被锁定，请稍后再试。",
                    "CashFlowDesignateHelper_0", "fi-gl-common", new Object[0]));
            }
            return Pair.of(hasDesignate, hasAuditVchs);
        }

        // The account flags, profit-and-loss type and item fields are selected because isCashAcct,
        // isPLAcct and isDealactivity read them from each row.
        String selectFields = "id,"
            + "period" + ", mainstatus, suppstatus,"
            + " entries.id,"
            + " entries.debitlocal," + " entries.creditlocal" + ","
            + " entries.account.pltype, entries.account.longnumber,"
            + "entries.account.number,"
            + " entries.account.name, entries.account.iscash,"
            + " entries.account.isbank, entries.account.iscashequivalent,"
            + " entries.maincfitem.isdealactivity,"
            + "entries.maincfitem.direction,"
            + " entries.suppcfitem, entries.maincfamount, entries.suppcfamount,"
            + "billstatus" + ","
            + "entries.account," + "entries.entrydc" + ",entries.assgrp,entries.account.accounttype.accounttype,"
            + "entries.maincfitem" ;
        try {
            // Ordered by id so each voucher's rows arrive together for the switch check.
            try (DataSet ds = VoucherQueryUtils.queryDataSet(selectFields, qfilter.toArray(), "id", -1)) {
                if (ds.hasNext()) {
                    long voucherId = 0;
                    Map<Long, BigDecimal> amtMap = new HashMap<>(16);
                    Map<Long, Long> itemIDMap = new HashMap<>(16);
                    for (Row row : ds) {
                        if (!GLUtil.isCurrentVoucherAllowModifyCF(orgId, bookTypeId,
                            row.getLong("period"), row.getString("billstatus"))) {
                            hasAuditVchs = true;
                            continue;
                        }
                        if (voucherId != 0 && row.getLong("id") != voucherId) {
                            amtMap = new HashMap<>(16);
                            itemIDMap = new HashMap<>(16);
                            // Batches here are sent with mode "2" and assgrp 0L, instead of "1"
                            // and the caller's assgrpId.
                            if (dataMap.size() > DEFAULT_VOUCHERBATCH_SIZE) {
                                CashFlowItemHelperNew.batchCalVoucherStatus(dataMap, itemMap, "2", bookIds, paramList, vchParams, entryParams, vchIds,cfItemMap,0L);
                                dataMap.clear();
                                itemMap.clear();
                                hasDesignate = true;
                            }
                        }
                        // voucherId and the map registration happen for every accepted row before
                        // the item lookup. Every accepted voucher therefore reaches a batch, even
                        // if no entry gets an amount.
                        voucherId = row.getLong("id");
                        dataMap.put(voucherId, amtMap);
                        itemMap.put(voucherId, itemIDMap);

                        Long entryId = row.getLong("entries.id");
                        Long itemIdParam = itemId;
                        if (itemIdParam == null) {
                            itemIdParam = entryidItemIdMap.get(entryId);
                            if (itemIdParam == null) {
                                throw new KDBizException("itemId is null, entryId: " + entryId);
                            }
                        }

                        // The item is recorded for every entry, including those that end up with
                        // no amount below.
                        itemIDMap.put(entryId, itemIdParam);
                        String suppStatus = row.getString("suppstatus");
                        // For suppstatus "3", only entries that already have a supplementary item
                        // get an amount (their supplementary amount); the main-status rules are
                        // skipped.
                        if (suppStatus.equals("3")) {
                            // 按辅助币金额维护
                            if (row.getLong("entries.suppcfitem").longValue() != 0) {
                                amtMap.put(entryId, row.getBigDecimal("entries.suppcfamount"));
                            }
                            continue;
                        }
                        // For mainstatus other than "0", only non-cash entries that already have a
                        // main item get an amount. Profit-and-loss and non-deal-activity gives
                        // debit - credit; non-profit-and-loss and deal activity gives
                        // maincfamount, negated for an "o" item; other combinations get none.
                        // Example: debit 80, credit 30 gives 50.
                        String mainStatus = row.getString("mainstatus");
                        if (!mainStatus.equals("0")) {
                            if (!isCashAcct(row) && row.getLong("entries.maincfitem").longValue() != 0) {
                                // 损益类科目且非业务活动，金额取借方减贷方
                                if (isPLAcct(row) && !isDealactivity(row)) {
                                    amtMap.put(entryId, row.getBigDecimal("entries.debitlocal").
                                        subtract(row.getBigDecimal("entries.creditlocal")));
                                    continue;
                                }
                                //非损益表科目，是业务活动，
                                if (!isPLAcct(row) && isDealactivity(row)) {
                                    BigDecimal amt = row.getBigDecimal("entries.maincfamount");
                                    if ("o".equals(row.getString("entries.maincfitem.direction"))) {
                                        amt = amt.negate();
                                    }
                                    amtMap.put(entryId, amt);
                                }
                            }
                            continue;
                        }
                        // For mainstatus "0", non-profit-and-loss entries get credit - debit
                        // (credit 120, debit 20 gives 100), and profit-and-loss entries get no
                        // amount.
                        if (!isPLAcct(row)) {
                            amtMap.put(entryId, row.getBigDecimal("entries.creditlocal")
                                   .subtract(row.getBigDecimal("entries.debitlocal")));
                        }
                    }

                    // Final partial batch, then a single save below.
                    if (dataMap.size() > 0) {
                        CashFlowItemHelperNew.batchCalVoucherStatus(dataMap, itemMap, "2", bookIds, paramList, vchParams, entryParams, vchIds,cfItemMap,0L);
                        hasDesignate = true;
                    }
                }
                //save
                CashFlowItemHelperNew.saveData(paramList, vchParams, entryParams, vchIds);
            }
        } finally {
            // Releases by the requested voucher ids, then recalculates balances for the books
            // touched, as in designateV1In.
            MutexRequireHelper.batchRelease("gl_voucher", voucherIds, opertion);
            if (!bookIds.isEmpty()) {
                CashFlowItemHelperNew.calBal(bookIds);
            }
        }
        return Pair.of(hasDesignate, hasAuditVchs);
    }

    /**
     * Get cash account id set.
     *
     * @param isCash          the is cash
     * @param filterContext 过滤参数信息
     * @return the set
     */
    public static Set<Long> getCashAccIds(boolean isCash, FilterContext filterContext) {
        // The account ids come from three queries: org usage in two usage tables plus shared
        // accounts of the book's account table. The set removes duplicates across them.
        AccountBookInfo book = filterContext.getBook();
        Set<Long> accountIdSet = new HashSet<>(8);
        getAcctAllVersion(filterContext, book, isCash, accountIdSet, "T_BD_ACCOUNT_U");
        getAcctAllVersion(filterContext, book, isCash, accountIdSet, "T_BD_ACCOUNTUSEREG");

        SqlBuilder shareAccSql = new SqlBuilder();
        // For budget books, all three queries drop accounts whose account type is A, B or C.
        if (book.isBudget()) {
            // The SQL ends in "and " or "WHERE " so the parenthesized cash clause appended next
            // completes it; the append order matters.
            shareAccSql.append("SELECT distinct(c.fid) id"
                + " FROM T_BD_ACCOUNT AS c"
                + " INNER JOIN T_bd_accounttype AS ct ON c.faccounttypeid = ct.fid"
                + " WHERE ct.faccounttype not in ('A','B','C') and ", new Object[0]);
        } else {
            shareAccSql.append("SELECT distinct(c.fid) id"
                + " FROM T_BD_ACCOUNT AS c WHERE ", new Object[0]);
        }
        appendCashCondition(shareAccSql, isCash);
        appendPeriodCondition(shareAccSql, filterContext);
        // 共享科目
        shareAccSql.append(" AND c.fctrlstrategy = '5' ", new Object[0]);
        shareAccSql.append(" AND c.faccounttableid = ? ", new Object[]{book.getAccountTableId()});

        try (DataSet dataSet = DB.queryDataSet(CashFlowDesignateHelper.class.getName(), DBRoute.of("gl"), shareAccSql)) {
            for (Row row : dataSet) {
                accountIdSet.add(row.getLong("id"));
            }
        }
        if (DebugTrace.enable()) {
            logger.info("[T_preset]getCashAccIds, isCash:{}, orgId:{}, PeriodId:{}, PeriodIds:{}, accountIdSet:{}", isCash, book.getOrgId(),
                filterContext.getPeriodId(), filterContext.getPeriodIds(), accountIdSet);
        }
        return accountIdSet;
    }

    /**
     * Adds ids of accounts that the book's org uses through the given usage table, joined to the
     * account master. A row passes when it meets the cash condition, overlaps the period and
     * belongs to the book's account table.
     */
    private static void getAcctAllVersion(FilterContext filterContext, AccountBookInfo book, boolean isCash,
                                          Set<Long> accountIdSet, String table) {
        SqlBuilder commonAccSql = new SqlBuilder();
        if (book.isBudget()) {
            commonAccSql.append("SELECT distinct(u.fdataid) id FROM ", new Object[0]);
            commonAccSql.append(table + " AS u ", new Object[0]);
            commonAccSql.append("INNER JOIN T_BD_ACCOUNT AS c ON u.fdataid = c.fid"
                + " INNER JOIN T_bd_accounttype AS ct ON c.faccounttypeid = ct.fid WHERE ct.faccounttype not in ('A','B','C') and ", new Object[0]);
        } else {
            commonAccSql.append("SELECT distinct(u.fdataid) id FROM ", new Object[0]);
            commonAccSql.append(table + " AS u ", new Object[0]);
            commonAccSql.append("INNER JOIN T_BD_ACCOUNT AS c ON u.fdataid = c.fid WHERE ", new Object[0]);
        }
        appendCashCondition(commonAccSql, isCash);
        appendPeriodCondition(commonAccSql, filterContext);
        commonAccSql.append(" AND u.fuseorgid = ? ", new Object[]{book.getOrgId()});
        commonAccSql.append(" AND c.faccounttableid = ? ", new Object[]{book.getAccountTableId()});
        try (DataSet dataSet = DB.queryDataSet(CashFlowDesignateHelper.class.getName(), DBRoute.of("gl"), commonAccSql)) {
            for (Row row : dataSet) {
                accountIdSet.add(row.getLong("id"));
            }
        }
    }

    /**
     * Overlap test: an account is kept when it starts strictly before the end date and ends on or
     * after the start date. Example: period 1 to 31 Jan, account valid 15 Jan to 30 Jun: kept.
     */
    private static void appendPeriodCondition(SqlBuilder sqlBuilder, FilterContext filterContext) {
        sqlBuilder.append(" and c.fstartdate < ? ", new Object[]{filterContext.getEndDate()});
        sqlBuilder.append(" and c.fenddate >= ? ", new Object[]{filterContext.getStartDate()});
    }

    /**
     * Append cash condition.
     *
     * @param sqlBuilder the sql builder
     * @param isCash     the is cash
     */
    private static void appendCashCondition(SqlBuilder sqlBuilder, boolean isCash) {
        // true keeps accounts flagged as cash, bank or cash equivalent (any one); false keeps
        // accounts with none of the three flags set to '1'.
        if (isCash) {
            sqlBuilder.append(" (c.fiscash = '1' or c.fisbank = '1' or c.fiscashequivalent = '1' )", new Object[0]);
        } else {
            sqlBuilder.append(" (c.fiscash != '1' and c.fisbank != '1' and c.fiscashequivalent != '1' )", new Object[0]);
        }
    }

    /**
     * Thin wrapper over VoucherQueryUtils.queryDataSet; the caller owns the returned DataSet and
     * must close it.
     */
    public static DataSet getInitDataSetV1(QFilter qFilter, String selectFields, String orders) {
        return VoucherQueryUtils.queryDataSet(selectFields, qFilter.toArray(), orders, -1);
    }

    /**
     * Check param.
     *
     * @param qFilter       the q filter
     * @param filterContext the filter context
     */
    private static void checkParam(QFilter qFilter, FilterContext filterContext) {
        // 是否指定历史期间流量项目参数判定
        long orgId = filterContext.getOrgId();
        // The "mdifyhiscfitem" system parameter, default false, allows history periods; when it is
        // off, the filter is limited to the book's current period and later.
        boolean modifyHisCf = SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false);
        if (!modifyHisCf) {
            AccountBookInfo book = filterContext.getBook();
            qFilter.and(new QFilter("period", ">=", book.getCurPeriodId()));
        }
    }

    /**
     * Each recombined filter part is cut to its first 100 characters and ended with ';'. Example:
     * parts of 150 and 20 characters give 100 + 1 + 20 + 1 = 122 characters.
     */
    public static String filterToString(QFilter qfilter){
        QFilter[] qFilters = qfilter.recombine();
        StringBuilder sb = new StringBuilder(16);
        for (QFilter qf : qFilters){
            String qfs = qf.toString();
            if(qfs.length() > 100){
                String substring = qfs.substring(0, 100);
                sb.append(substring);
            } else {
                sb.append(qfs);
            }
            sb.append(';');
        }
        return sb.toString();
    }

    /**
     * Needs "entries.maincfitem.isdealactivity" in the row, which designate selects.
     */
    public static boolean isDealactivity(Row row){
        return row.getBoolean("entries.maincfitem.isdealactivity");
    }
    /**
     * Any pltype other than "0", null included, counts as profit-and-loss.
     */
    public static boolean isPLAcct(Row row){
        return !"0".equals(row.getString("entries.account.pltype"));
    }
    /**
     * True when any of the cash, bank or cash-equivalent flags is set on the entry's account.
     */
    public static boolean isCashAcct(Row row){
        return row.getBoolean("entries.account.iscash")
                || row.getBoolean("entries.account.isbank")
                || row.getBoolean("entries.account.iscashequivalent");
    }
    /**
     * Reads the account type field that designate selects and delegates the check to
     * AccountType.isBudgetProp.
     */
    public static boolean isBudgetAcct(Row row){
        return AccountType.isBudgetProp(row.getString("entries.account.accounttype.accounttype"));
    }
}
