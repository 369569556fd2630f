/*
 * Assigns cash flow items, with an optional accounting dimension group, to entries of the vouchers
 * held in the shared fill context, one item and its list of periods at a time. processCfItemAssgrp
 * chooses how the group ID is found, setCFItemByPeriod builds the period filter, designateV1Single
 * cuts the voucher IDs into batches of at most 999, and designateV1In locks each batch, reads its
 * entries, computes signed amounts and passes them to CashFlowItemHelperNew to calculate and save.
 * Outcomes go to the context result: the success flag, a lock failure message and the
 * audited-vouchers flag.
 */
package kd.fi.gl.cashflow.fill.strategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.cashflow.fill.CfItemFilledContext;
import kd.fi.gl.cashflow.fill.CfItemFilledUtil;
import kd.fi.gl.flex.FlexValue;
import kd.fi.gl.util.CashFlowDesignateHelper;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.CashFlowItemHelperNew;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MutexRequireHelper;

import org.apache.commons.lang3.tuple.Pair;

public class CfItemDefaultFilled extends AbstractCfItemFilled {


    /**
     * All state, including voucher IDs, filter context and result, comes from the shared fill
     * context handed to the parent class.
     */
    public CfItemDefaultFilled(CfItemFilledContext filledCtx) {
        super(filledCtx);
    }

    @Override
    public void processCfItemAssgrp() {
        Pair<Long, Long> cfItemIdToAssgrpId = filledCtx.getCfItemIdToAssgrpId();
        long assgrpId = cfItemIdToAssgrpId.getRight();
        // 现金流量项目ID及其对应的期间
        Map<Long, List<Long>> cashFlowItemByPeriodMap = filledCtx.getCashFlowItemByPeriodMap();
        // A zero group ID on the context pair means dimensions are off, so every item is filled
        // with group 0; any other value makes each item get its own group.
        if (assgrpId == 0) {
            setCfItemWithoutAssgrp(cashFlowItemByPeriodMap);
        } else {
            setCfItemWithAssgrp(cashFlowItemByPeriodMap);
        }
    }

    // 不启用核算维度
    private void setCfItemWithoutAssgrp(Map<Long, List<Long>> cashFlowItemByPeriodMap) {
        for (Map.Entry<Long, List<Long>> entry : cashFlowItemByPeriodMap.entrySet()) {
            setCFItemByPeriod(entry.getKey(), 0L, entry.getValue());
        }
    }

    // 启用核算维度
    private void setCfItemWithAssgrp(Map<Long, List<Long>> cashFlowItemByPeriodMap) {
        // Items with no flex value fall back to group 0; the others get the group ID that
        // FlexUtils.saveFlexData returns for their values.
        Map<Long, FlexValue> cfItemToFlexValues = getCfItemToFlexValues();
        for (Map.Entry<Long, List<Long>> entry : cashFlowItemByPeriodMap.entrySet()) {
            Long cfItemId = entry.getKey();
            FlexValue flexValue = cfItemToFlexValues.get(cfItemId);
            long assgrpId = Objects.isNull(flexValue) ? 0L : FlexUtils.saveFlexData(flexValue.getFlexToValues());
            setCFItemByPeriod(cfItemId, assgrpId, entry.getValue());
        }
    }

    private void setCFItemByPeriod(long id,
        long assgrpId,
        List<Long> periods) {
        // The period filter is built first and then extended by appendQFilter; the result is
        // shared by every voucher batch of this item.
        QFilter filter = baseQFilter(periods);
        filter = appendQFilter(filter);
        designateV1Single(filter, id, assgrpId);
    }

    /**
     * 单个现金流量项目
     *
     * @param filter
     * @param itemId 指定的现金流量项ID
     */
    private void designateV1Single(QFilter filter, long itemId, long assgrpId) {
        // Voucher IDs are sent in chunks so each "id in" clause holds at most 999 values; with
        // 2,100 IDs this gives calls of 999, 999 and 102.
        Set<Long> subVids = new HashSet(999);
        for (Long vid : filledCtx.getVoucherIds()) {
            subVids.add(vid);
            if (subVids.size() >= 999) {
                QFilter fidQF = new QFilter("id", "in", subVids);
                fidQF.and(filter);
                designateV1In(fidQF, itemId, assgrpId, subVids, null);
                subVids.clear();
            }
        }
        // Sends the last partial chunk; an empty voucher list makes no call at all.
        if (subVids.size() > 0) {
            QFilter fidQF = new QFilter("id", "in", subVids);
            fidQF.and(filter);
            designateV1In(fidQF, itemId, assgrpId, subVids, null);
        }
    }

    /**
     * Works on one voucher batch: either itemId is given for every entry or entryidItemIdMap
     * supplies an item per entry ID; with both null it throws.
     */
    private void designateV1In(QFilter qfilter,
        Long itemId,
        Long assgrpId, Set<Long> voucherIds,
        Map<Long, Long> entryidItemIdMap) {
        if (DebugTrace.enable()) {
            logger.info(
                "[T_preset]designateV1In itemId:{} assgrpId:{}, vchIds.size: {}, entryidItemIdMap.size: {}, qfilter: {}",
                itemId, assgrpId, voucherIds.size(), null == entryidItemIdMap ? "null" : entryidItemIdMap.size(),
                CfItemFilledUtil.filterToString(qfilter));
        }
        long designateStart = System.currentTimeMillis();
        if (null == itemId && null == entryidItemIdMap) {
            throw new KDBizException("itemId & entryidItemIdMap is null");
        }

        CfItemFilledUtil.checkParam(qfilter, filledCtx.getFilterContext());
        Set<String> bookIds = new HashSet(10);
        List<Object[]> paramList = new ArrayList<>(voucherIds.size());
        List<Object[]> vchParams = new ArrayList<>(voucherIds.size());
        List<Object[]> entryParams = new ArrayList<>(voucherIds.size());
        Set<Long> vchIds = new HashSet<>(voucherIds.size());
        Map<Long, Map<Long, BigDecimal>> dataMap = new HashMap<>(voucherIds.size());
        Map<Long, Map<Long, Long>> itemMap = new HashMap<>(voucherIds.size());

        // Only entries on the accounts returned by getCashAccIds with false, and vouchers whose
        // mainstatus is 1, 2 or 3, are read.
        Set<Long> unCashAccIds = CashFlowDesignateHelper.getCashAccIds(false, filledCtx.getFilterContext());
        qfilter.and(new QFilter("entries.account", "in", unCashAccIds));
        qfilter.and(new QFilter("mainstatus", "in", Arrays.asList("3", "2", "1")));
        boolean hasAuditVchs = false;
        String opertion = "designate";
        // Every voucher in the batch must be locked; if any lock fails, the locks that were taken
        // are released, the result is set to failed with a retry message, and nothing is written.
        Set<Long> lockIds = MutexRequireHelper.batchRequire("gl_voucher", voucherIds, opertion);
        if (voucherIds.size() != lockIds.size()) { // 抢锁失败走的流程
            MutexRequireHelper.batchRelease("gl_voucher", lockIds, opertion);
            filledCtx.getResult().setResult(false, ResManager
                .loadKDString("部分凭证被锁定，请稍后再试。", "MainDesignateEdit_31", "fi-gl-formplugin",
                    new Object[0]));
            return;
        }
        Map<Long, DynamicObject> cfItemMapCache = new HashMap<>(8);
        String selectedFields =
            "id,period,billstatus,entries.id,entries.maincfitem,entries.maincfamount,entries.creditlocal,entries.debitlocal";
        // Rows are ordered by voucher id, so all entries of one voucher come together; the
        // per-voucher grouping below depends on this order.
        try (DataSet ds = getInitDataSetV1(qfilter, selectedFields, "id")) {
            if (ds.hasNext()) {
                Map<Long, BigDecimal> amtMap = new HashMap<>(16);
                Map<Long, Long> itemIDMap = new HashMap<>(16);
                long voucherId = 0L;
                for (Row row : ds) {
                    // Rows of vouchers that may not have their cash flow changed are skipped, and
                    // the flag is raised so the caller can report them.
                    if (!GLUtil.isCurrentVoucherAllowModifyCF(filledCtx.getFilterContext().getOrgId(), filledCtx.getFilterContext().getBookTypeId(),
                        row.getLong("period"), row.getString("billstatus"))) {
                        hasAuditVchs = true;
                        continue;
                    }
                    // A new voucher ID starts fresh entry maps; pending data is flushed only at
                    // this boundary once more than 200 vouchers are held, so one voucher's entries
                    // are never split across flushes.
                    if (voucherId != 0L && row.getLong("id") != voucherId) {
                        amtMap = new HashMap<>(16);
                        itemIDMap = new HashMap<>(16);
                        if (dataMap.size() > 200) {
                            // 批量处理
                            CashFlowItemHelperNew.batchCalVoucherStatus(dataMap, itemMap, "1", bookIds, paramList,
                                vchParams, entryParams, vchIds, cfItemMapCache, assgrpId);
                            dataMap.clear();
                            itemMap.clear();
                            // 有处理就置为true
                            filledCtx.getResult().setSuccess(true);
                        }
                    }
                    voucherId = row.getLong("id");
                    Long entryId = row.getLong("entries.id");
                    // Without a fixed itemId, each entry must be found in entryidItemIdMap, or the
                    // whole batch throws.
                    Long itemIdParam = itemId;
                    if (itemIdParam == null) {
                        itemIdParam = entryidItemIdMap.get(entryId);
                        if (itemIdParam == null) {
                            throw new KDBizException("itemId is null, entryId: " + entryId);
                        }
                    }

                    DynamicObject cfItem =
                        CashFlowItemHelperNew.getCfItem(cfItemMapCache, itemIdParam);
                    // An item missing from the cache skips only this entry, and the voucher is not
                    // registered unless another entry of it succeeds.
                    if (cfItem == null) {
                        logger.error("[T_preset]item is null, itemId:{} entryId:{}", itemIdParam,
                            entryId);
                        continue;
                    }
                    dataMap.put(voucherId, amtMap);
                    itemMap.put(voucherId, itemIDMap);
                    itemIDMap.put(entryId, itemIdParam);
                    // dc is -1 when the target item's direction is "o", so outgoing items flip the
                    // sign of the stored amount.
                    BigDecimal dc = BigDecimal.ONE;
                    if ("o".equals(cfItem.getString("direction"))) {
                        dc = dc.negate();
                    }
                    Long entryItemId = row.getLong("entries.maincfitem");
                    // An entry that already has an item reuses its amount, undoing that item's
                    // direction; for example, an old "o" item with 50 moved to a target without
                    // "o" gives 50 × -1 × 1 = -50.
                    if (entryItemId != 0L) {
                        // 分录已有现金流量项目时，按其方向调整原金额
                        long dcStart = System.currentTimeMillis();
                        DynamicObject cfItem1 =
                            CashFlowItemHelperNew.getCfItem(cfItemMapCache, entryItemId);
                        long dcEnd = System.currentTimeMillis();
                        BigDecimal dc1 = BigDecimal.ONE;
                        if (cfItem1 != null && "o".equals(cfItem1.getString("direction"))) {
                            dc1 = dc1.negate();
                        }
                        amtMap.put(row.getLong("entries.id"),
                            row.getBigDecimal("entries.maincfamount").multiply(dc1).multiply(dc));
                    } else {
                        // A new entry uses credit minus debit; credit 100 and debit 0 on an "o"
                        // target gives (100 − 0) × -1 = -100.
                        amtMap.put(row.getLong("entries.id"),
                            row.getBigDecimal("entries.creditlocal")
                                .subtract(row.getBigDecimal("entries.debitlocal")).multiply(dc));
                    }
                }
                // Flushes whatever the last voucher group left after the loop.
                if (dataMap.size() > 0) {
                    // 有处理就置为true
                    filledCtx.getResult().setSuccess(true);
                    // 批量处理
                    CashFlowItemHelperNew.batchCalVoucherStatus(dataMap, itemMap, "1", bookIds, paramList,
                        vchParams, entryParams, vchIds, cfItemMapCache, assgrpId);
                }
            }

            // Writes all rows that the batch calls gathered in paramList, vchParams, entryParams
            // and vchIds in one save, still under the locks.
            CashFlowItemHelperNew.saveData(paramList, vchParams, entryParams, vchIds);
        } finally {
            // Locks are released even when reading or saving throws.
            MutexRequireHelper.batchRelease("gl_voucher", lockIds, opertion);
            // bookIds is not added to in this method, so it can only be filled by the
            // batchCalVoucherStatus calls; balances are refreshed just for those books.
            if (!bookIds.isEmpty()) {
                // 刷新余额表
                CashFlowItemHelper.calBal(bookIds);
            }
        }
        // Set after the locks are released; a lock failure returns earlier and never sets it.
        if (hasAuditVchs) {
            filledCtx.getResult().setHasAuditVchs(true);
        }
        long designateEnd = System.currentTimeMillis();
        logger.info("[T_preset]designateV1_cost: {} ms, itemId:{} assgrpId:{}, qfilter: {}", designateEnd - designateStart,
            itemId, assgrpId, CfItemFilledUtil.filterToString(qfilter));
    }

    /**
     * The -1 argument is passed on unchanged to VoucherQueryUtils.queryDataSet with the filter
     * converted to an array.
     */
    private DataSet getInitDataSetV1(QFilter qFilter, String selectFields, String orders) {
        return VoucherQueryUtils.queryDataSet(selectFields, qFilter.toArray(), orders, -1);
    }
}
