/*
 * Pairs buyer-side records with opposite-side records whose amounts match exactly, and records one
 * write-off per pair. beforeWriteOffEvent drops fully written-off and zero-amount records, sorts
 * each side within base-key groups and keeps one iterator per side. Those iterators persist across
 * batches, so each getBatchRecords call resumes where the previous one stopped. Each batch fills
 * srcAndTgtEntryMap with matched ids and returns the vouchers involved. doEveryWriteOff then turns
 * every stored pair into a write-off log and empties the map for the next batch.
 */
package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * 方案核销规则为等额核销
 */
public class AmtEqlWriteOffLogicUnit extends AbstractRcpWriteOffLoginUnit{
    /**
     * 源记录ID=目标记录ID
     */
    private Map<Long, Long> srcAndTgtEntryMap;

    /**
     * 买价
     */
    private Iterator<ReciprocalRecord> buyerIterator;

    /**
     * 卖价
     */
    private Iterator<ReciprocalRecord> writeOffIterator;

    /**
     * Ids counted per matched pair, one buyer entry and one write-off entry. With the limit of
     * 1000 in getNextRecords, a batch holds at most 500 pairs.
     */
    private final static int COUNT = 2;

    /**
     * Rebuilds the pair map and both iterators from getAllRecords. It must run before
     * getBatchRecords, which dereferences both iterators.
     */
    @Override
    protected void beforeWriteOffEvent() {
        this.srcAndTgtEntryMap = new HashMap<>();

        //获取全部未核销/部分核销的记录
        List<ReciprocalRecord> lstAllRecords = this.getAllRecords();

        // 两边尽量对称,尽量确保迭代器的顺序处于统一状态
        List<ReciprocalRecord> buyerRecords = new ArrayList<>();
        List<ReciprocalRecord> writeOffRecords = new ArrayList<>();

        for (ReciprocalRecord record : lstAllRecords) {
            // 状态为完全核销|余额为0的记录无需参与核销
            if ("2".equals(record.getStatus())
                    || RcpWriteOffUtils.isZero(record.getAmountFor())) {
                continue;
            }
            // A record whose getBuyerFor is true goes only to the buyer side; every other
            // surviving record goes to the write-off side.
            if(record.getBuyerFor()){
                buyerRecords.add(record);
                continue;
            }
            writeOffRecords.add(record);
        }

        // 买价按照s1,s2,s3,s4...顺序核销,卖价按照s5,s4,s3,s2...顺序核销
        if (context.getScheme().isVerifiDiffBusiNo()) {
            //买价,按基础分组键分组,按金额原币正序,业务日期正序,分录ID正序排列
            Map<String, List<ReciprocalRecord>> buyerRecordsGroupByMap = buyerRecords.stream()
                    .collect(Collectors.groupingBy(ReciprocalRecord::getBaseKey,
                            TreeMap::new, Collectors.collectingAndThen(Collectors.toList(),b->b.stream()
                                    .sorted(Comparator.comparing(ReciprocalRecord::getAmountFor)
                                            .thenComparing(ReciprocalRecord::getBizDate)
                                            .thenComparing(ReciprocalRecord::getId))
                                    .collect(Collectors.toList()))));
            // Flattening the TreeMap keeps groups in ascending base-key order, so both lists visit
            // groups in the same sequence and records of one key stay contiguous.
            buyerRecords.clear();
            for  (Map.Entry<String,List<ReciprocalRecord>> entry : buyerRecordsGroupByMap.entrySet()) {
                buyerRecords.addAll(entry.getValue());
            }

            //卖价,按基础分组键分组,按金额原币反序,业务日期反序,分录ID反序排列
            Map<String, List<ReciprocalRecord>> writeOffRecordsGroupByMap = writeOffRecords.stream()
                    .collect(Collectors.groupingBy(ReciprocalRecord::getBaseKey,
                            TreeMap::new, Collectors.collectingAndThen(Collectors.toList(),w->w.stream()
                            .sorted(Comparator.comparing(ReciprocalRecord::getAmountFor)
                                    .thenComparing(ReciprocalRecord::getBizDate)
                                    .thenComparing(ReciprocalRecord::getId).reversed())
                            .collect(Collectors.toList()))));
            // Within one key, amounts 30, 10, 20 come out here as 30, 20, 10, because reversed()
            // applies to the whole chained comparator.
            writeOffRecords.clear();
            for  (Map.Entry<String,List<ReciprocalRecord>> entry : writeOffRecordsGroupByMap.entrySet()) {
                writeOffRecords.addAll(entry.getValue());
            }
        }else {
            //买价,按基础分组键分组,按金额原币正序,业务编号正序,分录ID正序排列
            Map<String, List<ReciprocalRecord>> buyerRecordsGroupByMap = buyerRecords.stream()
                    .collect(Collectors.groupingBy(ReciprocalRecord::getBaseKey,
                            TreeMap::new, Collectors.collectingAndThen(Collectors.toList(),b->b.stream()
                                    .sorted(Comparator.comparing(ReciprocalRecord::getAmountFor)
                                            .thenComparing(ReciprocalRecord::getBizNum)
                                            .thenComparing(ReciprocalRecord::getId))
                                    .collect(Collectors.toList()))));
            // Same flattening as above; only the tie-breaker differs, using business number
            // instead of business date.
            buyerRecords.clear();
            for  (Map.Entry<String,List<ReciprocalRecord>> entry : buyerRecordsGroupByMap.entrySet()) {
                buyerRecords.addAll(entry.getValue());
            }

            //卖价,按基础分组键分组,按金额原币反序,业务编号反序,分录ID反序排列
            Map<String, List<ReciprocalRecord>> writeOffRecordsGroupByMap = writeOffRecords.stream()
                    .collect(Collectors.groupingBy(ReciprocalRecord::getBaseKey,
                            TreeMap::new, Collectors.collectingAndThen(Collectors.toList(),w->w.stream()
                                    .sorted(Comparator.comparing(ReciprocalRecord::getAmountFor)
                                            .thenComparing(ReciprocalRecord::getBizNum)
                                            .thenComparing(ReciprocalRecord::getId).reversed())
                                    .collect(Collectors.toList()))));
            writeOffRecords.clear();
            for  (Map.Entry<String,List<ReciprocalRecord>> entry : writeOffRecordsGroupByMap.entrySet()) {
                writeOffRecords.addAll(entry.getValue());
            }
        }
        // The iterators are kept as fields so later batches continue from the next unconsumed
        // record instead of restarting.
        buyerIterator = buyerRecords.iterator();
        writeOffIterator = writeOffRecords.iterator();
    }

    /**
     * Returns the voucher ids touched by up to 500 matched pairs, or an empty list when either
     * side has nothing left.
     */
    @Override
    protected List<Long> getBatchRecords() {
        Set<Long> vchIds = new HashSet<>();
        if (!buyerIterator.hasNext() || !writeOffIterator.hasNext()) return new ArrayList<>(vchIds) ;
        int iCount = 0;
        ReciprocalRecord buyerRecord = buyerIterator.next();
        // The first record of each side seeds the walk. The empty for-loop does all its work in
        // getNextRecords, called once per step until the result reports no next step.
        ReciprocalRecord writeOffRecord = writeOffIterator.next();
        //开始核销
        for (RecordIteratorResult result = new RecordIteratorResult(buyerRecord,writeOffRecord,iCount,true);
                result.hasNext(); result = getNextRecords(vchIds,result)) {

        }
        // Several pairs can share a voucher; the set keeps each voucher id once.
        return new ArrayList<>(vchIds);
    }

    /**
     * Advances the walk one step using compareToByInt under the scheme. Zero stores a match and
     * advances both sides, positive advances only the write-off side, and negative advances only
     * the buyer side. Example: with the counter at 998, a match makes it 1000. The pair is stored,
     * neither iterator moves and the walk stops, so the next batch starts from the following
     * records.
     */
    private RecordIteratorResult getNextRecords(Set<Long> vchIds, RecordIteratorResult result) {
        ReciprocalRecord buyerRecord = result.getBuyerRecord();
        ReciprocalRecord writeOffRecord = result.getWriteOffRecord();
        int iCount = result.getCount();
        Integer compareRst = buyerRecord.compareToByInt(writeOffRecord, context.getScheme());
        Boolean hasNext = Boolean.TRUE;
        // 1:1等额匹配
        if (compareRst == 0) {
            // Keyed by buyer id, so each buyer maps to exactly one write-off entry.
            srcAndTgtEntryMap.put(buyerRecord.getId(),writeOffRecord.getId());
            vchIds.add(buyerRecord.getVoucherId());
            vchIds.add(writeOffRecord.getVoucherId());
            iCount += COUNT;
            if (iCount >= 1000) {
                hasNext = Boolean.FALSE;
            } else {
                buyerRecord = getNextRecord(buyerIterator);
                writeOffRecord = getNextRecord(writeOffIterator);
            }
        } else if (compareRst > 0){
            writeOffRecord = getNextRecord(writeOffIterator);
        } else {
            buyerRecord = getNextRecord(buyerIterator);
        }
        return new RecordIteratorResult(buyerRecord,writeOffRecord,iCount,hasNext);
    }

    /**
     * Returns null once the iterator is exhausted, so the next RecordIteratorResult carries a null
     * record on that side.
     */
    private ReciprocalRecord getNextRecord(Iterator<ReciprocalRecord> iterator) {
        if (!iterator.hasNext()) {
            return null;
        }
        return iterator.next();
    }

    /**
     * Looks up both records of each stored pair by id and generates a write-off log for them. The
     * map is then cleared so the next batch starts empty.
     */
    @Override
    protected void doEveryWriteOff() {
        for(Map.Entry<Long, Long> entrySet: this.srcAndTgtEntryMap.entrySet()){
            Long buyerEntryId = entrySet.getKey();
            Long writeOffEntryId = entrySet.getValue();
            ReciprocalRecord buyerRecord = getRecordById(buyerEntryId);
            ReciprocalRecord writeOffRecord = getRecordById(writeOffEntryId);
            generateWriteOffLog(buyerRecord, writeOffRecord);
        }
        this.srcAndTgtEntryMap.clear();
    }

    @Override
    public Boolean isNeedSplit() {
        return Boolean.TRUE;
    }

    @Override
    protected String getQuerySourceType() {
        return "-1";
    }

    @Override
    protected String getWriteOffSourceType() {
        return "-1";
    }
}
