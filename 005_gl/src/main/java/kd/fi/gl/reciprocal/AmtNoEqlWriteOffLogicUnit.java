/*
 * Writes off buyer-side records against opposite-side records whose balances need not be equal,
 * letting the last write-off of a buyer leave a carried remainder. beforeWriteOffEvent sorts
 * records into two id-keyed maps and puts records whose original-currency and local-currency
 * directions differ into both. getBatchRecords groups the write-off side by group key and matches
 * each buyer in order against its group until the buyer's balance is covered, storing the pairs in
 * srcAndTgtEntryMap. doEveryWriteOff turns the pairs into write-off logs and prunes zero-balance
 * records, so the maps shrink between batches.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 方案核销规则为非等额核销
 */
public class AmtNoEqlWriteOffLogicUnit extends AbstractRcpWriteOffLoginUnit{

    /**
     * Maps a buyer id to the write-off ids matched to it in one batch, in match order; the
     * LinkedHashSet keeps that order and ignores a repeated id.
     */
    private Map<Long, Set<Long>> srcAndTgtEntryMap;

    /**
     * Buyer-side records by id, in getAllRecords order. doEveryWriteOff removes zero-balance
     * entries from this map.
     */
    private Map<Long, ReciprocalRecord> buyerRecords;

    private Map<Long, ReciprocalRecord> writeOffRecords;

    private List<ReciprocalRecord> lstAllRecords;

    /**
     * Returns FALSE; the maps built in beforeWriteOffEvent are pruned in doEveryWriteOff after
     * each batch instead.
     */
    @Override
    public Boolean reLoadRecords() {
        return Boolean.FALSE;
    }

    @Override
    protected void beforeWriteOffEvent() {
        this.srcAndTgtEntryMap = new LinkedHashMap<>(1024);

        //获取全部未核销/部分核销的记录
        this.lstAllRecords = this.getAllRecords();
        // Only status "2" is filtered out here; records with a zero balance are still placed in
        // the maps.
        buyerRecords = new LinkedHashMap<>(lstAllRecords.size());
        writeOffRecords = new LinkedHashMap<>(lstAllRecords.size());
        ReciprocalRecord record;
        for (int i = 0; i < lstAllRecords.size(); i++ ) {
            record = lstAllRecords.get(i);
            // 状态为完全核销的记录无需参与核销
            if (record.getStatus().equals("2")) {
                continue;
            }
            // 原币和本位币均为买方，作为买价
            if(record.getBuyerFor() && record.getBuyerLocal()) {
                buyerRecords.put(record.getId(), record);
            // 原币与本位币方向不一致，分别按原币和本位币方向归入买价或卖价
            } else if (record.getBuyerFor().equals(!record.getBuyerLocal())) {
                // With buyerFor TRUE and buyerLocal FALSE, the record lands in buyerRecords here
                // and in writeOffRecords below. A mixed-direction record is therefore always in
                // both maps under the same id.
                if (record.getBuyerFor()) {
                    buyerRecords.put(record.getId(), record);
                }else {
                    writeOffRecords.put(record.getId(), record);
                }
                if (record.getBuyerLocal()) {
                    buyerRecords.put(record.getId(), record);
                } else {
                    writeOffRecords.put(record.getId(), record);
                }
            // 原币和本位币均不为买方，作为卖价
            } else {
                writeOffRecords.put(record.getId(), record);
            }
        }
    }

    //获取下一批核销记录
    @Override
    protected List<Long> getBatchRecords() {
        // Returns the voucher ids of up to 1000 matched pairs, or an empty list when either map is
        // empty.
        Set<Long> vchIds = new HashSet<>();
        if (buyerRecords.size() == 0 || writeOffRecords.size() == 0) {
            return new ArrayList<>(vchIds);
        }
        //卖价按分组键分组
        Map<String, List<ReciprocalRecord>> writeOffRecordMap = new HashMap<>();
        // The group lists are built fresh each batch from the current writeOffRecords map, so
        // records pruned in doEveryWriteOff no longer appear. LinkedList keeps removal through the
        // iterator cheap.
        for (Map.Entry entry : writeOffRecords.entrySet()) {
            ReciprocalRecord writeOffRecord = (ReciprocalRecord)entry.getValue();
            String key = writeOffRecord.groupByKey(this.context, false);
            List<ReciprocalRecord> lstRecords;
            lstRecords = writeOffRecordMap.get(key);
            if (lstRecords == null) {
                lstRecords = new LinkedList<>();
                writeOffRecordMap.put(key,lstRecords);
            }
            lstRecords.add(writeOffRecord);
        }


        //核销开始
        ReciprocalScheme scheme = this.context.getScheme();
        int iCount = 0;
        // Holds, per group key, the part of the last write-off balance left after covering the
        // previous buyer. It replaces that write-off's full balance when the next buyer of the
        // same key reaches it.
        Map<String, BigDecimal> remainAmountForMap = new HashMap<>(16);
        Map<String, BigDecimal> remainAmountMap = new HashMap<>(16);
        buyerLoop:
        for (Map.Entry entry : this.buyerRecords.entrySet()) {
            ReciprocalRecord buyerRecord = (ReciprocalRecord)entry.getValue();

            //以每条买价分录为基准，按分组键匹配卖价分录
            String groupKey = buyerRecord.groupByKey(this.context, false);
            List<ReciprocalRecord> lstWriteOffRecords = writeOffRecordMap.get(groupKey);
            if (lstWriteOffRecords == null || lstWriteOffRecords.size() <= 0) {
                continue;
            }

            List<ReciprocalRecord> writeOffRecords = new ArrayList<>(lstWriteOffRecords.size());
            //同向借贷方向优先核销
            List<ReciprocalRecord> diffDcList;
            if (scheme.isReverOrderSameDire() == true) {
                diffDcList = new ArrayList<>(lstWriteOffRecords.size());
                for (ReciprocalRecord reciprocalRecord : lstWriteOffRecords) {
                    //同向借贷方向放入核销队列
                    if (buyerRecord.getEntryDc().equals(reciprocalRecord.getEntryDc())) {
                        writeOffRecords.add(reciprocalRecord);
                    //反向借贷方向放入队列尾部
                    } else {
                        diffDcList.add(reciprocalRecord);
                    }
                }
                writeOffRecords.addAll(diffDcList);
                // The reordered list is written back into the shared group list, so later buyers
                // of this key in the same batch also see same-direction entries first.
                lstWriteOffRecords.clear();
                lstWriteOffRecords.addAll(writeOffRecords);
            }

            Iterator<ReciprocalRecord> iterator = lstWriteOffRecords.iterator();
            // Write-off balances are summed as absolute values and compared against the buyer's
            // balances in both currencies.
            BigDecimal amountBalFor = buyerRecord.getAmountBalFor();
            BigDecimal     amountBal    = buyerRecord.getAmountBal();
            BigDecimal     writeOffSumBalFor = BigDecimal.ZERO;
            BigDecimal     writeOffSumBal = BigDecimal.ZERO;
            while (iterator.hasNext()) {
                ReciprocalRecord writeOffRecord = iterator.next();
                // 匹配成功且不是同一条分录时核销
                if (buyerRecord.compareTo(writeOffRecord, false, scheme)
                        && !buyerRecord.getId().equals(writeOffRecord.getId())) {
                    // The id check matters because a mixed-direction record sits in both maps and
                    // could otherwise be matched with itself.
                    this.srcAndTgtEntryMap.computeIfAbsent(buyerRecord.getId(), k -> new LinkedHashSet<>())
                            .add(writeOffRecord.getId());
                    vchIds.add(buyerRecord.getVoucherId());
                    vchIds.add(writeOffRecord.getVoucherId());
                    BigDecimal writeOffAmountBalFor = writeOffRecord.getAmountBalFor();
                    // Example: buyer balance 100, write-offs 60 then 70. The 60 stays within 100
                    // and is removed. The 70 makes the sum 130, so 30 is stored as the remainder
                    // and the loop breaks, leaving the 70 entry at the head of the list. The next
                    // buyer of this key starts its sum from 30, not 70.
                    if (remainAmountForMap.containsKey(groupKey)) {
                        writeOffSumBalFor    =    writeOffSumBalFor.    add(remainAmountForMap.remove(groupKey));
                    } else {
                        writeOffSumBalFor    =    writeOffSumBalFor.    add(writeOffAmountBalFor.abs());
                    }
                    BigDecimal writeOffAmountBal = writeOffRecord.getAmountBal();
                    if (remainAmountMap.containsKey(groupKey)) {
                        writeOffSumBal        =    writeOffSumBal.    add(remainAmountMap.remove(groupKey));
                    } else {
                        writeOffSumBal    =    writeOffSumBal.    add(writeOffAmountBal.abs());
                    }
                    iCount++;
                    //每批最多1000条
                    int BATCH_SIZE = 1000;
                    // Reaching 1000 leaves both loops immediately; the pair just recorded is still
                    // written off by doEveryWriteOff.
                    if (iCount >= BATCH_SIZE) {
                        break buyerLoop;
                    }
                    //非等额核销，最后一笔允许拆分
                    if (writeOffSumBalFor.compareTo(amountBalFor) <= 0 &&
                            writeOffSumBal.compareTo(amountBal) <= 0) {
                        // A fully consumed write-off leaves the group list, so no later buyer in
                        // this batch reuses it.
                        iterator.remove();
                        continue;
                    }
                    // The excess over the buyer's balance, in each currency, is kept for the next
                    // buyer of this key, and the partly used write-off stays in the list.
                    remainAmountForMap.put(groupKey,writeOffSumBalFor.subtract(amountBalFor));
                    remainAmountMap.put(groupKey,writeOffSumBal.subtract(amountBal));
                    break;
                }
            }
        }
        return new ArrayList<>(vchIds);
    }

    /**
     * The buyer is re-read and checked before each pair because each generated log updates
     * balances. Once both of its balances are zero, the buyer is dropped from the map and its
     * remaining pairs are skipped.
     */
    @Override
    protected void doEveryWriteOff() {
        ReciprocalRecord buyerRecord, writeOffRecord;
        for(Map.Entry<Long, Set<Long>> entrySet : this.srcAndTgtEntryMap.entrySet()) {
            Long buyerEntryId = entrySet.getKey();
            Set<Long> lstSets = entrySet.getValue();
            for (Long writeOffEntryId : lstSets) {
                buyerRecord  = this.buyerRecords.get(buyerEntryId);
                if (buyerRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0 &&
                        buyerRecord.getAmountBal().compareTo(BigDecimal.ZERO) == 0) {
                    this.buyerRecords.remove(buyerEntryId);
                    break;
                }
                writeOffRecord = this.writeOffRecords.get(writeOffEntryId);

                generateWriteOffLog(buyerRecord,writeOffRecord);//增加核销记录并更新金额
            }
        }
        // Records the context reports as zero-balance are taken out of both maps, since a record
        // can sit in either or both. The next getBatchRecords rebuilds its groups from what
        // remains.
        this.context.getBalZeroRecords().forEach(record -> {
            this.buyerRecords.remove(record.getId());
            this.writeOffRecords.remove(record.getId());
        });
        this.srcAndTgtEntryMap.clear();
    }

    @Override
    public Boolean isNeedSplit() {
        return true;
    }

    @Override
    protected String getQuerySourceType() {
        return "0";
    }

    @Override
    protected String getWriteOffSourceType() {
        return "-1";
    }

    /**
     * Returns the live map rather than a copy, so callers see the pruning done in doEveryWriteOff.
     */
    public Map<Long, ReciprocalRecord> getBuyerRecords() {
        return buyerRecords;
    }

    public Map<Long, ReciprocalRecord> getWriteOffRecords() {
        return writeOffRecords;
    }
}
