/*
 * Presets main-table cash flow items for voucher entries on the accounts returned by
 * getCashAccIds(false, ...). preset reads the matching entries sorted by period and voucher,
 * groups them per period by account master id, direction and assist group, and sums a signed
 * amount for each group. It hands batches of about 999 vouchers to background tasks. Each task
 * (asynDesign) turns the groups into preset params, looks up item ids period by period, maps each
 * hit back to its entry ids and calls designateV1. The tasks share the page cache progress keys,
 * the copied DesignateContext and the inherited cfItemMapCache.
 */
package kd.fi.gl.util.cashflow.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.CashFlowDesignateHelper;
import kd.fi.gl.util.CashFlowItemHelperNew;
import kd.fi.gl.util.DesignateContext;
import kd.fi.gl.util.cashflow.AbstractCashFlowPreset;
import kd.fi.gl.util.cashflow.CashFlowDesignate;
import kd.fi.gl.util.cashflow.CashFlowSumHelper;
import kd.fi.gl.util.cashflow.FilterContext;
import kd.fi.gl.util.cashflow.PresetCashFlowDesignateNew;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 现金流量主表预设
 */
public class MainPresetImpl extends AbstractCashFlowPreset {

    @Override
    public boolean preset(FilterContext context, boolean coverDesigned, IPageCache pageCache) {
        // Stays false unless at least one background task reports success.
        boolean result = false;
        long getSubAcctStart = System.currentTimeMillis();

        // qfilter
        QFilter filters = getQFilter(context);
        if (DebugTrace.enable()) {
            logger.info("[T_preset]getSubAcct_doQuery qFilter: {}", CashFlowDesignateHelper.filterToString(filters));
        }

        // select and qfilter
        String selectFields = "id,period,billstatus,entries.id entryid, entries.maincfassgrp maincfassgrp,"
            + " entries.maincfitem maincfitem, entries.maincfamount maincfamount, entries.entrydc entrydc,"
            + "entries.assgrp assgrp, entries.account account, entries.debitlocal debitlocal,"
            + "entries.creditlocal creditlocal";
        QFilter mainstatusQF;
        // With coverDesigned, status "3" rows are also taken. Otherwise only statuses "2" and "1"
        // are taken, and only entries whose maincfitem is still 0.
        if (coverDesigned) {
            // 全部重分类，包括已指定
            mainstatusQF = new QFilter("mainstatus", "in", Arrays.asList("3", "2", "1"));
        } else {
            // 只分类未指定的凭证行
            mainstatusQF = new QFilter("mainstatus", "in", Arrays.asList("2", "1"));
            mainstatusQF.and(new QFilter("entries.maincfitem", "=", 0L));
        }
        mainstatusQF.and(filters);

        // The same id set later restricts the query, so every row's account id is one that was
        // loaded into accMap here.
        Set<Long> uncashAccIds = CashFlowDesignateHelper.getCashAccIds(false, context);
        Map<Long, DynamicObject> accMap = this.getAccDO(uncashAccIds);
        // 只分类非现金科目
        mainstatusQF.and(new QFilter("entries.account", "in", uncashAccIds));

        // Distinct voucher ids in the batch being built; its size decides when a batch is cut.
        Set<Long> vIdSet = new HashSet<>(16);

        // Batch under construction, keyed period -> group key -> aggregated group; map always
        // points at the inner map of the current period.
        Map<Long, Map<String, PresetCashFlowDesignateNew>> resultMap = new HashMap<>();
        // Shared by all tasks so each finished task can raise the progress count.
        AtomicInteger finshTaskCnt = new AtomicInteger(0);
        List<Future<Boolean>> futures = new ArrayList<>(16);

        // 获取凭证数据
        DesignateContext designateCtx = DesignateContext.getOrCreate();
        // Sorting by period then id lets the loop find period changes and voucher boundaries just
        // by comparing each row with the previous one.
        DataSet ds = CashFlowDesignateHelper.getInitDataSetV1(mainstatusQF, selectFields, "period,id");
        try {
            long getInitDataSetEnd = System.currentTimeMillis();
            logger.info("[T_preset]getSubAcct_getInitDataSet_cost: {} ms", (getInitDataSetEnd - getSubAcctStart));

            // 开始构建:期间-科目-
            int buildNum = 0;
            long lastPeriod = 0L;
            long voucherId = 0L;
            Map<String, PresetCashFlowDesignateNew> map = new LinkedHashMap<>();
            for (Row row : ds) {
                // 按期间区分对象
                long period = row.getLong("period");
                // lastPeriod 0 marks the first row, which registers the initial map. A later
                // period change starts a fresh inner map, and since rows are sorted, each period
                // appears once per batch.
                if (lastPeriod == 0L) {
                    lastPeriod = period;
                    resultMap.put(lastPeriod, map);
                } else if (lastPeriod != period) {
                    map = new LinkedHashMap<>();
                    lastPeriod = period;
                    resultMap.put(lastPeriod, map);
                }

                // 异步设置凭证、用map
                Long vid = row.getLong("id");
                /* =============== 异步设置凭证、用map Start ================ */
                if (voucherId != 0L && !vid.equals(voucherId) && vIdSet.size() >= 999) {
                    // The outer map is copied because resultMap is cleared just below. The inner
                    // maps are shared with the copy, but map is then replaced, so the loop no
                    // longer writes to them.
                    Map<Long, Map<String, PresetCashFlowDesignateNew>> tempMap = new LinkedHashMap<>(map.size());
                    tempMap.putAll(resultMap);

                    Future<Boolean> future = ThreadService.submit(() -> {
                        // 复制父线程上下文
                        DesignateContext.copy(designateCtx);
                        boolean asynDesign = asynDesign(context, tempMap, pageCache);
                        if (pageCache != null) {
                            // Progress is estimated as finished tasks times 999 vouchers, not an
                            // exact count.
                            pageCache.put("designFinishCount",
                                String.valueOf((finshTaskCnt.incrementAndGet() * 999)));
                        }
                        return asynDesign;
                    }, TaskType.GL_ACCDESIGNATE_PRESET);
                    futures.add(future);
                    vIdSet.clear();
                    resultMap.clear();
                    // Recreates the current period's map so the row that triggered the cut lands
                    // in the new batch.
                    map = new LinkedHashMap<>();
                    resultMap.put(lastPeriod, map);
                }
                buildNum += 1;
                voucherId = vid;
                vIdSet.add(voucherId);
                /* =============== 异步设置凭证、用map End ================ */

                Long accountId = row.getLong("account");
                DynamicObject accDO = accMap.get(accountId);
                Long entryItemId = row.getLong("maincfitem");
                // An entry that already has an item uses maincfamount, negated when that item's
                // direction is "o". Otherwise it uses credit minus debit, so debit 100 and credit
                // 0 gives -100.
                if (entryItemId != 0L) {
                    DynamicObject cfItem = CashFlowItemHelperNew.getCfItem(cfItemMapCache, entryItemId);
                    BigDecimal dc1 = BigDecimal.ONE;
                    if (cfItem != null && "o".equals(cfItem.getString("direction"))) {
                        dc1 = dc1.negate();
                    }
                    buildAcctRow(row.getBigDecimal("maincfamount").multiply(dc1), row, map, "1", accDO);
                } else {
                    buildAcctRow(row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal")), row, map,
                        "1", accDO);
                }

            }

            /* =============== 异步设置凭证、用map Start ================ */
            if (vIdSet.size() > 0) {
                Future<Boolean> future = ThreadService.submit(() -> {
                    // 复制父线程上下文
                    DesignateContext.copy(designateCtx);
                    return asynDesign(context, resultMap, pageCache);
                }, TaskType.GL_PARELLEL_COMPUTE);
                futures.add(future);
            }
            /* =============== 异步设置凭证、用map End ================ */

            if (pageCache != null) {
                // Counts processed entry rows, while designFinishCount steps by 999 vouchers per
                // batch.
                pageCache.put("designTotalCount", String.valueOf(buildNum));
            }

            long getSubAcctEnd = System.currentTimeMillis();
            logger.info("[T_preset]getSubAcct_cost: {} ms, map.size: {}, buildNum: {}", (getSubAcctEnd - getSubAcctStart),
                map.size(), buildNum);
        } finally {
            // Closed even if building fails; tasks already submitted keep running.
            if (ds != null) {
                ds.close();
            }
        }

        // Waits for every task in submit order. A task that throws is only logged, and it does not
        // stop the loop or change result.
        for (Future<Boolean> future : futures) {
            try {
                // 有一个子线程预设成功就算预设成功
                if (future.get() && !result) {
                    result = future.get();
                }
            } catch (Exception e) {
                logger.error("[T_preset]designateV1In error", e);
            }
        }
        return result;
    }

    /**
     * Hook for subclasses to supply a different base filter; the default is the context's filter.
     */
    protected QFilter getQFilter(FilterContext context) {
        return context.getqFilter();
    }

    /**
     * Works on one batch only. Groups whose param gets no item id from the lookup are left
     * untouched, and designation runs only if some entry matched.
     */
    protected boolean asynDesign(FilterContext filterContext,
        Map<Long, Map<String, PresetCashFlowDesignateNew>> subAcct, IPageCache pageCache) {
        // 初始化预设参数
        Map<Long, List<PresetCashFlowItemParam>> paramListMap = new HashMap<>(subAcct.size());
        // Fills paramListMap with one param list per period, built from the groups in map order.
        // The String return is not used here.
        initPresetParamAndVoucherIdsByPeriod(subAcct, paramListMap);

        // 然后去批量调用，获取预设结果
        AccountBookInfo book = filterContext.getBook();
        // Org and account table come from the book, while the period comes from each map key, so
        // every period is looked up separately.
        long orgId = book.getOrgId();
        long accountTableId = book.getAccountTableId();
        long batchGetCashFlowItemIdsStart = System.currentTimeMillis();

        Set<Long> vIds = new HashSet<>(16);
        Set<Long> veIds = new HashSet<>(16);
        Map<Long, Long> entryIdItemIdMap = new HashMap<>();

        // 预设成功的分录id和凭证id
        for (Map.Entry<Long, List<PresetCashFlowItemParam>> param : paramListMap.entrySet()) {
            long period = param.getKey();
            List<PresetCashFlowItemParam> cashFlowItemParams = param.getValue();
            Map<PresetCashFlowItemParam, Long> presetMap =
                PresetCashItemUtil.batchGetCashFlowItemIds(cashFlowItemParams, orgId, accountTableId, period);
            long batchGetCashFlowItemIdsEnd = System.currentTimeMillis();
            logger.info("[T_preset]batchGetCashFlowItemIds_cost: {} ms",
                (batchGetCashFlowItemIdsEnd - batchGetCashFlowItemIdsStart));
            // A period with no lookup results is skipped entirely.
            if (CollectionUtils.isEmpty(presetMap)) {
                continue;
            }

            if (pageCache != null) {
                // Overwritten per period, so after the loop it holds the count for the last period
                // processed.
                pageCache.put("presetCount", String.valueOf(presetMap.size()));
            }
            for (Map.Entry<String, PresetCashFlowDesignateNew> entry : subAcct.get(period).entrySet()) {
                PresetCashFlowDesignateNew value = entry.getValue();
                // The param is rebuilt from the same group with the same builder used for the
                // lookup list, so it serves as the key into presetMap.
                PresetCashFlowItemParam key = buildPresetParam(value);
                Long cfItem = presetMap.get(key);
                if (DebugTrace.enable()) {
                    logger.info("[T_preset]preset_cfItem={}, key={}", cfItem, key);
                }
                if (cfItem == null) {
                    continue;
                }
                // Every entry in a matched group gets the same item id, grouped by voucher so vIds
                // and veIds both get filled.
                Multimap<Long, Long> vchIdEntriesIdMap = value.getVchIdEntriesIdMap();
                for (Map.Entry<Long, Collection<Long>> vEntry : vchIdEntriesIdMap.asMap().entrySet()) {
                    Long vid = vEntry.getKey();
                    Collection<Long> entriesIds = vEntry.getValue();
                    vIds.add(vid);
                    veIds.addAll(entriesIds);
                    for (Long entryid : entriesIds) {
                        entryIdItemIdMap.put(entryid, cfItem);
                    }
                }
            }
        }

        boolean isDesignateSuccess = false;
        if (vIds.size() > 0) {
            isDesignateSuccess = this.designateV1(filterContext, vIds, veIds, entryIdItemIdMap);
        }
        return isDesignateSuccess;
    }

    protected boolean designateV1(FilterContext filterContext, Set<Long> vIds, Set<Long> veIds,
        Map<Long, Long> entryIdItemIdMap) {
        logger.info("[T_preset]designateV1, voucherIds.size: {}, entryIdItemIdMap.size: {} ", vIds.size(),
            entryIdItemIdMap.size());
        // Limits designation to the collected vouchers and to exactly the matched entries within
        // them.
        QFilter entryIdFilter = new QFilter("id", "in", vIds).and(new QFilter("entries.id", "in", veIds));
        // 查询抵扣科目的指定信息
        Map<Long, DataSet> deductInfos = batchQueryDesignInfos(filterContext, vIds);
        // 开始预设
        Pair<Boolean, Boolean> designateResult =
            this.designateV1In(entryIdFilter, vIds, entryIdItemIdMap, deductInfos, filterContext, cfItemMapCache);
        // Only the left flag of the pair is reported to the caller.
        return designateResult.getLeft();
    }

    /**
     * 执行预设指定
     */
    protected Pair<Boolean, Boolean> designateV1In(QFilter entryIdFilter, Set<Long> voucherIds,
        Map<Long, Long> entryidItemIdMap, Map<Long, DataSet> deductInfos, FilterContext filterContext,
        Map<Long, DynamicObject> cfItemMap) {
        // Delegates to the shared helper, passing null for its second and third arguments.
        return CashFlowDesignateHelper.designateV1In(entryIdFilter, null, null, voucherIds, entryidItemIdMap,
            deductInfos, filterContext, cfItemMapCache);
    }

    /**
     * 获取科目信息
     */
    private Map<Long, DynamicObject> getAccDO(Set<Long> accIds) {
        // Keyed by account id, the same id the voucher rows carry, so preset can look each row's
        // account up directly.
        Map<Long, DynamicObject> vchMap = new HashMap<>(accIds.size());

        QFilter qFilter = new QFilter("id", "in", accIds);
        DynamicObject[] AccArr =
            BusinessDataServiceHelper.load("bd_accountview", "id, masterid, name, number, longnumber",
                new QFilter[] {qFilter});

        for (int i = 0; i < AccArr.length; i++) {
            DynamicObject vch = AccArr[i];
            long id = vch.getLong("id");
            vchMap.put(id, vch);
        }
        return vchMap;
    }

    /**
     * 构建科目行
     */
    private void buildAcctRow(BigDecimal amt, Row row, Map<String, PresetCashFlowDesignateNew> map, final String level,
        DynamicObject accDO) {
        // The group's display name is number_name. The group key uses masterid, so entries on
        // different account ids that share a master id are merged.
        String name = accDO.getString("number") + "_" + accDO.getString("name");
        Long account = accDO.getLong("masterid");
        String longnumber = accDO.getString("longnumber");
        String entrydc = row.getString("entrydc"); // 借贷方向
        // entrydc "1" maps to "d", and any other value maps to "c".
        String entryDc = "1".equals(entrydc) ? "d" : "c";

        // 按科目、方向、辅助核算分组
        Long assgrp = this.getAssgrp(row);
        // Example: master id 1001, debit, assist group 0 gives key "1001-d-1-0". The literal "1"
        // is fixed and does not come from level.
        String idKey = account + "-" + entryDc + "-" + "1" + "-" + assgrp;
        Long id = row.getLong("id");
        Long entryid = row.getLong("entryid");
        // 同组则金额相加
        if (map.get(idKey) == null) {
            Set<Long> ids = new HashSet<>(16);
            ids.add(id);
            PresetCashFlowDesignateNew cf = new PresetCashFlowDesignateNew();
            map.put(idKey, cf);
            cf.setAmt(amt);
            cf.setName(name);
            cf.setVchIds(ids);
            cf.setType("1");
            cf.setLevel(level);
            List<Long> entryIds = new ArrayList<>(16);
            entryIds.add(entryid);
            cf.setVoucherEntryIds(entryIds);

            Multimap<Long, Long> vchIdEntriesIdMap = ArrayListMultimap.create();
            vchIdEntriesIdMap.put(id, entryid);
            cf.setVchIdEntriesIdMap(vchIdEntriesIdMap);
            cf.setAcctId(account);
            cf.setAcctLongNumber(longnumber);
            cf.setItemType("1");
            cf.setAssgrpId(assgrp);
            cf.setDc(entrydc);
        } else {
            PresetCashFlowDesignateNew cf = map.get(idKey);
            cf.setAmt(cf.getAmt().add(amt));
            // vchIds is a set, so repeated vouchers collapse. The entry id list and multimap keep
            // one record per entry.
            cf.getVchIds().add(id);
            cf.getVoucherEntryIds().add(entryid);

            Multimap<Long, Long> vchIdEntriesIdMap = cf.getVchIdEntriesIdMap();
            vchIdEntriesIdMap.put(id, entryid);
        }
    }

    /**
     * 获取辅助核算维度，子类可覆盖
     */
    protected Long getAssgrp(Row row) {
        // Subclasses can change how entries are split into groups by returning a different
        // dimension id here.
        return row.getLong("assgrp");
    }

    /**
     * 初始化预设参数
     *
     * @param subAcct
     */
    protected String initPresetParamAndVoucherIdsByPeriod(Map<Long, Map<String, PresetCashFlowDesignateNew>> subAcct,
        Map<Long, List<PresetCashFlowItemParam>> paramListMap) {
        // An empty input returns the localized message and leaves paramListMap unchanged.
        // Otherwise it returns null after filling one list per period.
        if (CollectionUtils.isEmpty(subAcct)) {
            return ResManager.loadKDString("没有需要预设的科目。", "CashFlowDesignatePlugin_5",
                "fi-gl-formplugin");
        }

        for (Map.Entry<Long, Map<String, PresetCashFlowDesignateNew>> entry : subAcct.entrySet()) {
            long period = entry.getKey();
            List<PresetCashFlowItemParam> paramList = new ArrayList<>(10);
            for (Map.Entry<String, PresetCashFlowDesignateNew> preset : entry.getValue().entrySet()) {
                CashFlowDesignate value = preset.getValue();
                paramList.add(this.buildPresetParam((PresetCashFlowDesignateNew)value));
            }
            paramListMap.put(period, paramList);
        }
        return null;
    }

    private Map<Long, DataSet> batchQueryDesignInfos(FilterContext context, Set<Long> vids) {
        Set<Long> periods = new HashSet<>(16);
        // Uses the context's period list when it is non-empty, otherwise the single period id.
        // Deduction info is queried for the context org only.
        if (context.getPeriodIds() != null && context.getPeriodIds().size() > 0) {
            periods.addAll(context.getPeriodIds());
        } else {
            periods.add(context.getPeriodId());
        }
        Map<Long, DataSet> deductInfos =
            CashFlowSumHelper.batchQueryDesignInfos(vids, Collections.singleton(context.getOrgId()), periods);
        return deductInfos;
    }
}
