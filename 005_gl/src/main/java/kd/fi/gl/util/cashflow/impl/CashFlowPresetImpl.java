/*
 * Presets cash flow items on vouchers in batches. preset reads voucher entry rows matching the
 * context's filter in voucher id order, keeps those that pass the status and account checks, and
 * merges them by account and entry direction into PresetCashFlowDesignateNew groups. Once at least
 * 999 vouchers have been seen and a new voucher starts, the collected groups are copied and handed
 * to a pooled task; the rest goes into a final task. Each task asks PresetCashItemUtil for an item
 * per group, maps every entry of a matched group to that item and writes it through
 * CashFlowDesignateHelper.designate, while progress counts are shared through the page cache.
 */
package kd.fi.gl.util.cashflow.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.CashFlowDesignateHelper;
import kd.fi.gl.util.cashflow.AbstractCashFlowPreset;
import kd.fi.gl.util.cashflow.CashFlowDesignate;
import kd.fi.gl.util.cashflow.FilterContext;
import kd.fi.gl.util.cashflow.PresetCashFlowDesignateNew;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 现金流量预设实现，传入参数为过滤值对象FilterContext
 */
public class CashFlowPresetImpl extends AbstractCashFlowPreset {

    /**
     * Returns true when at least one batch task returned true; a task that returns false or throws
     * leaves the result unchanged, and its exception is only logged. With no qualifying rows no
     * task is submitted and the result is false.
     */
    @Override
    public boolean preset(FilterContext context, boolean coverDesigned, IPageCache pageCache) {
        boolean result = false;

        QFilter filters = context.getqFilter();
        //待设置
        if (!coverDesigned) {
            // Without coverDesigned, only vouchers whose suppstatus is "1" or "2" and entries
            // whose supplementary item id is 0 are read.
            filters.and(new QFilter("suppstatus", "in", Arrays.asList("2", "1")));
            filters.and(new QFilter("entries.suppcfitem", "=", 0L));
        }
        //按凭证分批，每批达到999张凭证后提交一次预设
        Set<Long> vIdSet = new HashSet<>(16);
        // Groups of the current batch keyed by account id plus entry direction; insertion order
        // decides the order of preset parameters.
        Map<String, PresetCashFlowDesignateNew> map = new LinkedHashMap<>();
        // Shared by the batch tasks on pool threads, hence atomic; counts finished full batches.
        AtomicInteger finshTaskCnt = new AtomicInteger(0);
        //设置结果记录
        List<Future<Boolean>> futures = new ArrayList<>(16);

        String selectFields = "id,period, mainstatus, suppstatus, entries.id, entries.debitlocal, entries.creditlocal, entries.account.pltype, entries.account.longnumber,entries.account.number, entries.account.name, entries.account.iscash, entries.account.isbank, entries.account.iscashequivalent, entries.maincfitem.isdealactivity,entries.maincfitem.direction, entries.suppcfitem, entries.maincfamount, entries.suppcfamount,billstatus,entries.account,entries.entrydc,entries.assgrp,entries.account.accounttype.accounttype,entries.maincfitem";//查询需要的字段
        // Sum of group counts over all submitted batches, not of vouchers or entries.
        int buildNum = 0;
        // Rows come one per entry, sorted by voucher id, so all rows of a voucher are contiguous;
        // the batch split relies on this so that a voucher never spans two batches.
        try (
                DataSet ds = VoucherQueryUtils.queryDataSet(selectFields, filters.toArray(), "id", -1);//根据id 排序
        ) {
            // 0 means no row has been read yet, so the first row cannot trigger a flush.
            long voucherId = 0L;
            for (Row row : ds) {
                //预算科目跳过
                if (CashFlowDesignateHelper.isBudgetAcct(row)) {
                    // Skipped before the voucher is recorded, so budget rows neither add to the
                    // 999-voucher count nor trigger a flush.
                    continue;
                }
                Long vid = row.getLong("id");
                //vIdSet已达到999张凭证，且vchId进入下一个凭证了，则批量处理上一轮凭证
                if (voucherId != 0 && vid != voucherId && vIdSet.size() >= 999 && !map.isEmpty()) {
                    // The map is copied because the task runs later on another thread while map is
                    // cleared and refilled below; the same account and direction can therefore
                    // reappear as a separate group in the next batch.
                    final Map<String, PresetCashFlowDesignateNew> tempMap = new LinkedHashMap<>(map.size());
                    tempMap.putAll(map);
                    Future<Boolean> future = ThreadService.submit(() -> {
                        boolean asynDesign = asynDesign(context, tempMap, pageCache);
                        if (pageCache != null) {
                            // Written as finished full batches times 999, e.g. "2997" after three;
                            // the final remainder task does not update it.
                            pageCache.put("designFinishCount", String.valueOf(finshTaskCnt.incrementAndGet() * 999));
                        }
                        return asynDesign;
                    }, TaskType.GL_PARELLEL_COMPUTE);
                    futures.add(future);
                    buildNum += map.size();
                    vIdSet.clear();
                    map.clear();
                }
                // Updated only after the flush check, so the check compares the current row with
                // the previous voucher.
                voucherId = vid;
                //添加凭证id
                vIdSet.add(voucherId);
                // The voucher is already counted in vIdSet, so vouchers whose rows all fail the
                // checks below still count toward the batch size.
                String mainStatus = row.getString("mainstatus");
                String suppstatus = row.getString("suppstatus");
                // For mainstatus "0" or "1", entries on non-PL accounts are kept when suppstatus
                // is "1", "2" or "3", with "3" needing a non-zero supplementary item; the amount
                // is credit minus debit, e.g. debit 50 and credit 0 give -50.
                if (mainStatus.equals("0") || mainStatus.equals("1")) {
                    if (suppstatus.equals("1") || suppstatus.equals("3") || suppstatus.equals("2")) {
                        if (!CashFlowDesignateHelper.isPLAcct(row)) {
                            if (row.getString("suppstatus").equals("3")) {
                                if (row.getLong("entries.suppcfitem") != 0) {
                                    buildAcctRowForPreset(row.getBigDecimal("entries.creditlocal").subtract(row.getBigDecimal("entries.debitlocal")), row, map, "1", "");
                                }
                            } else {
                                buildAcctRowForPreset(row.getBigDecimal("entries.creditlocal").subtract(row.getBigDecimal("entries.debitlocal")), row, map, "1", "");
                            }
                        }
                    }
                } else if (!CashFlowDesignateHelper.isCashAcct(row) && row.getLong("entries.maincfitem") != 0) {
                    // Other main statuses keep only non-cash entries with a main item: a PL
                    // account whose main item is not dealactivity takes debit minus credit, the
                    // reverse sign of the branch above, and with suppstatus "3" both branches here
                    // need a supplementary item and take suppcfamount. PL with dealactivity and
                    // non-PL without it are dropped.
                    if (CashFlowDesignateHelper.isPLAcct(row) && !CashFlowDesignateHelper.isDealactivity(row)) {//损益类
                        if (row.getString("suppstatus").equals("3")) {
                            if (row.getLong("entries.suppcfitem") != 0) {
                                buildAcctRowForPreset(row.getBigDecimal("entries.suppcfamount"), row, map, "1", "");
                            }
                        } else {
                            buildAcctRowForPreset(row.getBigDecimal("entries.debitlocal").subtract(row.getBigDecimal("entries.creditlocal")), row, map, "1", "");
                        }
                    } else if (!CashFlowDesignateHelper.isPLAcct(row) && CashFlowDesignateHelper.isDealactivity(row)) {//非损益科目，设置主项目不为空，主项目经营活动
                        if (row.getString("suppstatus").equals("3")) {
                            if (row.getLong("entries.suppcfitem") != 0) {
                                buildAcctRowForPreset(row.getBigDecimal("entries.suppcfamount"), row, map, "1", "");
                            }
                        } else {
                            // Main amount signed by the main item's direction: 100 with direction
                            // "o" becomes -100, any other direction keeps 100.
                            BigDecimal amt = "o".equals(row.getString("entries.maincfitem.direction")) ? row.getBigDecimal("entries.maincfamount").negate() : row.getBigDecimal("entries.maincfamount");
                            buildAcctRowForPreset(amt, row, map, "1", "");
                        }
                    }
                }
            }
            // The remainder is passed without copying because map is not changed after this point.
            if (map.size() > 0) {//剩余数据单独处理
                Future<Boolean> future = ThreadService.submit(() ->
                        asynDesign(context, map, pageCache), TaskType.GL_PARELLEL_COMPUTE);
                futures.add(future);
                buildNum += map.size();
            }
            if (pageCache != null) {
                // Set only after every batch is submitted, so tasks may already report progress
                // before the total exists.
                pageCache.put("designTotalCount", String.valueOf(buildNum));
            }
        }
        //阻塞等待预设任务执行完成
        for (Future<Boolean> future : futures) {
            try {
                // get blocks until the task ends, and the second call returns the same finished
                // value. Every future is awaited even after result is true, so preset returns only
                // when all batches are done.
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
     * 异步预设现金流量项目
     * @param subAcct 按照科目和借贷方向分组的分录数据
     * @return 是否预设成功
     */
    private boolean asynDesign(FilterContext filterContext, Map<String, PresetCashFlowDesignateNew> subAcct, IPageCache pageCache) {

        //根据组装好的参数到附表查询现金流量ID
        //存储每条预设条件
        List<PresetCashFlowItemParam> paramList = new ArrayList<>(subAcct.size());
        //组装附表预设参数
        initPresetParamAndVoucherIds(subAcct, paramList);
        //获取账簿信息
        AccountBookInfo book = filterContext.getBook();
        // The book must be set in the context; otherwise this task throws and preset logs it as a
        // failed batch.
        long orgId = book.getOrgId();
        long accountTableId = book.getAccountTableId();
        long batchGetCashFlowItemIdsStart = System.currentTimeMillis();
        //请求附表批量设置
        Map<PresetCashFlowItemParam, Long> presetMap = PresetCashItemUtil.batchGetCashFlowItemIds(paramList, orgId, accountTableId);
        long batchGetCashFlowItemIdsEnd = System.currentTimeMillis();
        logger.info("[T_preset]batchGetCashFlowItemIds_cost: {} ms", batchGetCashFlowItemIdsEnd - batchGetCashFlowItemIdsStart);

        // Null or empty map: nothing is designated for this batch.
        if (CollectionUtils.isEmpty(presetMap)) {
            return false;
        }
        if (pageCache != null) {
            // Each batch overwrites this, so it holds the map size of whichever batch wrote last.
            pageCache.put("presetCount", String.valueOf(presetMap.size()));
        }
        if (DebugTrace.enable()) {
            logger.info("映射关系打印格式:acctId-acctLongnumber-assgrp-dc-itemType=value,映射关系map={}", presetMapToString(presetMap));
        }

        Set<Long> vIds = new HashSet<>(16);
        Set<Long> veIds = new HashSet<>(16);
        Map<Long, Long> entryIdItemIdMap = new HashMap<>(16);

        for (CashFlowDesignate item : subAcct.values()) {
            PresetCashFlowDesignateNew value = (PresetCashFlowDesignateNew) item;
            Long itemId = presetMap.get(buildPresetParam(value));
            if (DebugTrace.enable()) {
                logger.info("分录={},附表预设值={}", value, itemId);
            }

            // Groups with no item are left as they are; their entries are not written.
            if (itemId == null) {
                continue;
            }

            Multimap<Long, Long> vchIdEntriesIdMap = value.getVchIdEntriesIdMap();
            for (Map.Entry<Long, Collection<Long>> vEntry : vchIdEntriesIdMap.asMap().entrySet()) {
                Long vid = vEntry.getKey();
                Collection<Long> entriesIds = vEntry.getValue();
                vIds.add(vid);
                veIds.addAll(entriesIds);
                for (Long entryid : entriesIds) {
                    entryIdItemIdMap.put(entryid, itemId);
                }
            }
        }

        boolean isDesignateSuccess = designateV1(filterContext, vIds, veIds, entryIdItemIdMap);

        return isDesignateSuccess;
    }

    /**
     * 现金流量设置
     * @param filterContext 过滤参数
     * @return 是否设置成功
     */
    private boolean designateV1(FilterContext filterContext, Set<Long> vIds, Set<Long> veIds, Map<Long, Long> entryIdItemIdMap) {
        logger.info("[T_preset]designateV1, voucherIds.size: {}, entryIdItemIdMap.size: {} ", vIds.size(), entryIdItemIdMap.size());
        //按凭证id和分录id构造过滤条件
        QFilter entryIdFilter = new QFilter("id", "in", vIds).and(new QFilter("entries.id", "in", veIds));
        //设置现金流量项目id,左值为是否成功
        Pair<Boolean, Boolean> designateResult = CashFlowDesignateHelper.designate(entryIdFilter, null, vIds, entryIdItemIdMap, filterContext, cfItemMapCache);
        // Only the left value, success, is returned; the right value is not used here.
        return designateResult.getLeft();
    }

    /**
     * 现金流量项目预设内部初始化预设参数
     * @param subAcct 分录信息分组之后的结果
     * @param paramList  预设参数
     * @return 无需预设时的提示信息，否则为null
     */
    protected String initPresetParamAndVoucherIds(Map<String, PresetCashFlowDesignateNew> subAcct,
                                                  List<PresetCashFlowItemParam> paramList) {
        if (CollectionUtils.isEmpty(subAcct)) {
            // Returns a message and adds no parameters when the map is empty; asynDesign does not
            // read the return value.
            return ResManager.loadKDString("没有需要预设的科目。", "CashFlowDesignatePlugin_5", "fi-gl-formplugin");
        }
        for (Map.Entry<String, PresetCashFlowDesignateNew> entry : subAcct.entrySet()) {
            //预设相关参数放入
            CashFlowDesignate value = entry.getValue();
            paramList.add(buildPresetParam((PresetCashFlowDesignateNew) value));
        }
        return null;
    }



    /**
     * 按科目和行借贷方向分组汇总分录，供批量预设使用
     * @param amt 借贷配平后差额
     * @param row 分录
     * @param map 存储预设值容器
     * @param level 级次
     * @param superior 上级科目
     */
    private void buildAcctRowForPreset(BigDecimal amt, Row row, Map<String, PresetCashFlowDesignateNew> map, String level, String superior) {
        String name = row.getString("entries.account.number") + "_" + row.getString("entries.account.name");

        //分组条件，分录科目id+行dc
        String idKey = row.getLong("entries.account") + row.getString("entries.entrydc"); //由科目、行dc 唯一确定
        if (map.get(idKey) == null) {
            Set<Long> ids = new HashSet<>(16);
            ids.add(row.getLong("id"));
            PresetCashFlowDesignateNew cf = new PresetCashFlowDesignateNew();
            // The new group starts with this row's amount, voucher and entry, a type of "1", and
            // the caller's level and superior, which preset always passes as "1" and "".
            map.put(idKey, cf);
            cf.setAmt(amt);
            cf.setName(name);
            cf.setVchIds(ids);
            cf.setType("1");
            cf.setLevel(level);
            cf.setSuperior(superior);  //上级科目

            List<Long> entryIds = new ArrayList<>(16);
            entryIds.add(row.getLong("entries.id"));
            cf.setVoucherEntryIds(entryIds);
            //这里把凭证与分录对应起来处理
            Multimap<Long, Long> vchIdEntriesIdMap = ArrayListMultimap.create();
            vchIdEntriesIdMap.put(row.getLong("id"), row.getLong("entries.id"));
            cf.setVchIdEntriesIdMap(vchIdEntriesIdMap);

            cf.setAcctId(row.getLong("entries.account"));
            cf.setAcctLongNumber(row.getString("entries.account.longnumber"));
            cf.setItemType("3");  //全部都是按总分类科目
            cf.setAssgrpId(row.getLong("entries.assgrp"));
            cf.setDc(row.getString("entries.entrydc"));
        } else {
            PresetCashFlowDesignateNew cf = map.get(idKey);
            // Later rows of the same key add their amount and append voucher and entry ids; the
            // long number and assgrp stay as taken from the first row, so rows with another assgrp
            // are still merged under it.
            cf.setAmt(cf.getAmt().add(amt));
            cf.getVchIds().add(row.getLong("id"));
            cf.getVoucherEntryIds().add(row.getLong("entries.id"));

            Multimap<Long, Long> vchIdEntriesIdMap = cf.getVchIdEntriesIdMap();
            vchIdEntriesIdMap.put(row.getLong("id"), row.getLong("entries.id"));
        }
    }

    /**
     * 构造一个紧凑有效的字符串
     */
    private String presetMapToString(Map<PresetCashFlowItemParam, Long> presetMap) {
        Iterator<Map.Entry<PresetCashFlowItemParam, Long>> i = presetMap.entrySet().iterator();
        // An empty map prints as "{}"; otherwise entries are joined with ", " and the loop returns
        // after the last one.
        if (!i.hasNext())
            return "{}";

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (; ; ) {
            Map.Entry<PresetCashFlowItemParam, Long> e = i.next();
            PresetCashFlowItemParam key = e.getKey();
            Long value = e.getValue();
            sb.append(key.getAcctId()).append('-').append(key.getAcctLongnumber()).append('-').append(key.getAssgrp()).append('-').append(key.getDc()).append('-').append(key.getItemType());
            sb.append('=');
            sb.append(value);//sb = acctId-acctLongnumber-assgrp-dc-itemType=itemValue
            if (!i.hasNext())
                return sb.append('}').toString();
            sb.append(',').append(' ');
        }
    }
}
