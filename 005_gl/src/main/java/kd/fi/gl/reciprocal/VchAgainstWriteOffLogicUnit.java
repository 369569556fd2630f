/*
 * Runs a reciprocal write-off pass that pairs each voucher with the voucher it reverses, as
 * recorded in effective gl_reverserelation rows. beforeWriteOffEvent first collects the voucher,
 * assist-group and currency ids of the records from getAllRecords. It then maps each target
 * voucher to its source voucher and loads the source vouchers' gl_acccurrent lines into the
 * context. getBatchRecords takes up to 500 of those pairs and remembers their targets.
 * doEveryWriteOff matches source lines against target lines with the same group key and then drops
 * the handled pairs, so againstMap and curTgtVchIds carry state from one call to the next.
 */
package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.util.CommonAssistUtil;

public class VchAgainstWriteOffLogicUnit extends AbstractRcpWriteOffLoginUnit {

    private static final int _2 = 2;
    private static final int INIT_FILTER_CAPACITY = 8; //初始化筛选条件的长度
    private static final String ORG = "org";
    private static final String ACCOUNTTABLE = "accounttable";
    private static final String BOOKTYPE = "booktype";
    private static final String PERIOD = "period";
    private static final String ACCOUNT = "account";
    private static final String CURRENCY = "currency";
    private static final String ASSGRP = "assgrp";

    private Map<Long, Long> againstMap; //key:targetVchId,value:srcVchid
    /**
     * Target voucher ids of the batch last built by getBatchRecords; doEveryWriteOff walks them
     * and then removes them from againstMap.
     */
    private List<Long> curTgtVchIds;

    /**
     * Column list for gl_acccurrent; aliases such as org, assval and vchentryid set the row column
     * names, and the list is passed through CommonAssistUtil.appendComAssistField before querying.
     */
    private static final String SELECTFIELDS = "id, "
            + "org.id org, "
            + "booktype.id booktype, "
            + "accounttable.id accounttable, "
            + "period.id period, "
            + "account.id account, "
            + "assgrp.id assgrp, "
            + "assgrp.value assval, "
            + "currency.id currency,"

            + "amountfor,"
            + "amountbalfor,"
            + "localcurrency,"

            + "amount,"
            + "amountbal,"
            + "biznum,"
            + "bizDate,"
            + "voucherid,"
            + "voucherentry vchentryid,"
            + "sourcetype,"
            + "modifytime,"
            + "status,"
            + "expiredate,"
            + "description,"
            + "masterid,"
            + "writeoffperson,"
            + "creator,"
            + "entrydc,"
            + "bookeddate";


    private static final Log logger = LogFactory.getLog(RcpWriteOffUtils.class);
    @Override
    protected void beforeWriteOffEvent() {
        // Both collections are recreated on every call, so relations and batches from an earlier
        // run are dropped.
        againstMap = new HashMap<>();
        curTgtVchIds = new ArrayList<>();

        //是否有可开放给下一个执行单元的单据
        ThreeTuple<Set<Long>,Set<Long>,Set<Long>> curUnitThreeTuple = getCurUnitFilterIds();
        Set<Long> vchids = curUnitThreeTuple.item1;
        // With no vouchers nothing is related, so againstMap stays empty and the voucherid filter
        // further down gets an empty collection.
        if(!vchids.isEmpty()){

            List<QFilter> lstFilters = new ArrayList<>();
            // Only effective relations count, and only those whose target is one of the unit's
            // vouchers; the source side is not restricted here.
            lstFilters.add(new QFilter("iseffective", "=", "1"));
            lstFilters.add(new QFilter("targentity","in",new ArrayList(vchids)));

            // The DataSet is closed by try-with-resources even if reading a row fails.
            try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_reverserelation",
                    "srcentity,targentity", lstFilters.toArray(new QFilter[]{}), "")) {
                while(dSet.hasNext()){
                    Row row = dSet.next();
                    Long srcId = row.getLong("srcentity");
                    Long targetId = row.getLong("targentity");
                    // Keyed by target so doEveryWriteOff can look up the reversed source; if two
                    // relation rows share one target, the later row read wins.
                    againstMap.put(targetId,srcId);
                }
            }
        }

        // The line query is built from the scheme: org and book type always, account table and the
        // period bound only when set, account and currency lists only when non-empty.
        ReciprocalScheme scheme = context.getScheme();
        List<QFilter> lstFilters = new ArrayList<QFilter>(VchAgainstWriteOffLogicUnit.INIT_FILTER_CAPACITY);
        lstFilters.add(new QFilter(ORG, "=", scheme.getOrg()));
        lstFilters.add(new QFilter(BOOKTYPE, "=", scheme.getBookType()));
        if (scheme.getAccountTableId() != null) {
            lstFilters.add(new QFilter(ACCOUNTTABLE, "=", scheme.getAccountTableId()));
        }
        if(scheme.getBookedDatePeriod() != null){
            // The period filter uses <=, so lines from any period up to the booked-date period are
            // loaded.
            lstFilters.add(new QFilter(PERIOD, "<=", scheme.getBookedDatePeriod()));
        }

        if (scheme.getAccountList().size() > 0) {
            lstFilters.add(new QFilter(ACCOUNT, "in", scheme.getAccountList()));
        }
        if (scheme.getCurrencyList().size() > 0) {
            lstFilters.add(new QFilter(CURRENCY, "in", scheme.getCurrencyList()));
        }

        // These two filters keep only lines whose assist group and currency already occur among
        // the unit's records, in addition to the scheme's own currency list.
        lstFilters.add(new QFilter(ASSGRP, "in", curUnitThreeTuple.item2));
        lstFilters.add(new QFilter(CURRENCY, "in", curUnitThreeTuple.item3));

        // Only lines of source vouchers are loaded here; the target vouchers come from the unit's
        // existing records, since their ids were taken from getAllRecords.
        QFilter vchIdFilter = new QFilter("voucherid","in",againstMap.values());
        lstFilters.add(vchIdFilter);

        if (DebugTrace.enable()) {
            logger.info("=====reciprocalAging_taskId:{}_VchAgainstWriteOffLogicUnit_beforeWriteOffEvent_当前方案:{}_组织:{}_执行单元:{}_filters:{}=====", context.getCurTask().getTaskId(), scheme.getNumber(), scheme.getOrg(), this.getClass().getName(), JSON.toJSON(lstFilters));
        }

        // count covers only rows handed to addRecord and is used only in the debug log.
        int count = 0;
        //获取所有数据，模拟时只保留当前任务的记录
        try (DataSet result = QueryServiceHelper.queryDataSet("LoadRcpRecordUtils.writeOffAllRecords", "gl_acccurrent", CommonAssistUtil.appendComAssistField(false,scheme.getAccountTableId(),SELECTFIELDS), lstFilters.toArray(new QFilter[0]), null)) {
            while (result.hasNext()) {
                Row row = result.next();
                // In a simulation a row is kept only when its id is among the current task's entry
                // ids under key "-1"; otherwise every queried row is added.
                if (context.IsSimulate()) {//模拟
                    Long reciprocalId = row.getLong("id");
                    Set<Long> entryIds = context.getCurTask().getEntryIds("-1");
                    if (!entryIds.contains(reciprocalId)) {
                        continue;
                    }
                }
                RcpWriteOffUtils.addRecord(context,row);
                count++;
            }
        }
        if (DebugTrace.enable()) {
            List<ReciprocalRecord> records = context.getRecords("-1");
            logger.info("=====reciprocalAging_taskId:{}_VchAgainstWriteOffLogicUnit_beforeWriteOffEvent_当前方案:{}_组织:{}_执行单元:{}_count:{}_allRecords:{}_allRecords:{}=====", context.getCurTask().getTaskId(), scheme.getNumber(), scheme.getOrg(), this.getClass().getName(), count, records==null?0:records.size(), records==null?0:JSON.toJSON(records));
        }
    }


    /**
     * Builds the next batch: for each remaining pair it adds the source and target voucher ids and
     * records the target in curTgtVchIds. The loop stops once the list holds 1000 ids, which is
     * 500 pairs since each pair adds two, taken in HashMap order. Because doEveryWriteOff removes
     * handled targets, a later call yields only pairs not yet processed, and an empty list once
     * the map is empty.
     */
    @Override
    protected List<Long> getBatchRecords() {
        // Cleared first so that an early return with an empty map leaves no stale targets for
        // doEveryWriteOff.
        curTgtVchIds.clear();
        if(againstMap==null||againstMap.isEmpty()){
            return new ArrayList();
        }
        List<Long> vchIds = new ArrayList(againstMap.size()*2);
        //key:targetVchId,value:srcVchid
        for (Map.Entry<Long, Long> entry : againstMap.entrySet()) {
            Long tgtVchId = entry.getKey();
            Long srcVchid = entry.getValue();
            vchIds.add(srcVchid);
            vchIds.add(tgtVchId);

            curTgtVchIds.add(tgtVchId);
            if(vchIds.size()>=1000){
                break;
            }
        }

        return vchIds;
    }

    /**
     * Writes off each pair of the batch built by getBatchRecords, so it must run after that call;
     * each voucher's records come from getRecordsByVchId. One writeOffRecordMap is reused for
     * every pair.
     */
    @Override
    protected void doEveryWriteOff() {
        if(againstMap==null||againstMap.isEmpty()){
            return;
        }
        ReciprocalScheme scheme = context.getScheme();
        Map<String,List<ReciprocalRecord>> writeOffRecordMap = new HashMap<>();
        for(Long tgtVchId : curTgtVchIds){
            Long srcVchid = againstMap.get(tgtVchId);
            // A target already removed from againstMap has no source and is skipped.
            if(srcVchid==null){
                continue;
            }
            List<ReciprocalRecord> srcRecords = this.getRecordsByVchId(srcVchid);
            List<ReciprocalRecord> targetRecords = this.getRecordsByVchId(tgtVchId);
            writeOffByAgainstRule(scheme,writeOffRecordMap,srcRecords,targetRecords);
        }

        // Every target of the batch is removed, matched or not; without this getBatchRecords would
        // return the same pairs again.
        curTgtVchIds.forEach(p->{
            againstMap.remove(p);
        });

    }


    /**
     * Groups the target voucher's records by groupByKey(context,false), then lets each source
     * record in turn consume targets of its own group; nothing happens when either side has no
     * records.
     */
    private void writeOffByAgainstRule(ReciprocalScheme scheme,Map<String,List<ReciprocalRecord>> writeOffRecordMap,Collection<ReciprocalRecord> srcRecords,Collection<ReciprocalRecord> targetRecords) {
        if(srcRecords==null||srcRecords.isEmpty()||targetRecords==null||targetRecords.isEmpty()){
            return;
        }
        // The shared map still holds the previous pair's groups, so it is cleared before
        // regrouping; otherwise a source could match a target of another voucher.
        writeOffRecordMap.clear();
        for (ReciprocalRecord writeOffRecord : targetRecords) {//对方记录按分组键归类
            String key = writeOffRecord.groupByKey(this.context,false);
            List<ReciprocalRecord> lstRecords = writeOffRecordMap.computeIfAbsent(key, p -> new ArrayList<>());
            lstRecords.add(writeOffRecord);
        }

        for (ReciprocalRecord srcRecord : srcRecords) {
            singleWriteOff(scheme,writeOffRecordMap,srcRecord);
        }
    }

    /**
     * Walks the targets in the source's group in list order, logging a write-off whenever
     * compareTo(target,false,scheme) accepts the pair. A target reaching status "2" is removed
     * from the shared list, so later source records in the same group skip it. The walk stops as
     * soon as the source itself reaches status "2".
     */
    private void  singleWriteOff(ReciprocalScheme scheme,Map<String,List<ReciprocalRecord>> writeOffRecordMap,ReciprocalRecord srcRecord) {
        List<ReciprocalRecord> lstWriteOffRecords = writeOffRecordMap.get(srcRecord.groupByKey(this.context,false));
        // A source whose key has no target group is left untouched.
        if (lstWriteOffRecords == null || lstWriteOffRecords.isEmpty()) {
            return;
        }
        Iterator<ReciprocalRecord> iterator = lstWriteOffRecords.iterator();
        while(iterator.hasNext()) {//循环所有对方记录
            ReciprocalRecord targetRecord = iterator.next();
            if (srcRecord.compareTo(targetRecord,false,scheme)) {
                generateWriteOffLog(srcRecord,targetRecord);
            }
            if("2".equals(targetRecord.getStatus())){//对方处理完，直接将对方移除掉
                iterator.remove();
            }
            if("2".equals(srcRecord.getStatus())){//本方处理完，结束循环
                break;
            }
        }
    }

    @Override
    public Boolean isNeedSplit() {
        return Boolean.FALSE;
    }

    /**
     *
     * @return Three-tuple(vchIds,assgrpIds,currencyIds)
     */
    private  ThreeTuple<Set<Long>,Set<Long>,Set<Long>>  getCurUnitFilterIds(){
        // Scans every record once and puts the three id kinds into separate sets, so duplicates
        // collapse; with no records all three sets are empty.
        List<ReciprocalRecord> records = getAllRecords();
        Set<Long> vchIds = new HashSet<>();
        Set<Long> assgrpIds = new HashSet<>();
        Set<Long> currencyIds = new HashSet<>();
        records.forEach(p->{
            vchIds.add(p.getVoucherId());
            assgrpIds.add(p.getAssgrp());
            currencyIds.add(p.getCurrency());
        });
        return new ThreeTuple<>(vchIds,assgrpIds,currencyIds);
    }

    @Override
    protected String getQuerySourceType() {
        return "1";
    }

    @Override
    protected String getWriteOffSourceType() {
        return "1";
    }

}
