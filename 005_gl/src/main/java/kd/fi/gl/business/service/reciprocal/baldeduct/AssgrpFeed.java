/*
 * Collects, for one booking date and account master, the currency and assistant-account pairs
 * whose balances must be recalculated, and decides when partial recalculation should give way to a
 * full one. Callers pass records through feedUnAcccurrentRecord and feedChangeRecord, then read
 * isFullReCalculate and getCalculateAssgrp. Both feed methods share the full-recalculation flag;
 * once set it is never cleared, and it turns every later feed into a no-op.
 */
package kd.fi.gl.business.service.reciprocal.baldeduct;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.exception.KDBizException;

/**
 * 收集需要重新计算的币别/辅助账<br>
 * 辅助账为0或数量超过阈值时，转为全量重算
 */
public class AssgrpFeed<K> {

    private final Date bookDate;
    private final long accMasterId;
    /*
     * 需要重新计算的币别/辅助账
     * {币别:[辅助账]}
     * 判断是否部分计算的核心辅助对象
     * */
    private Map<K, Set<Long>> assgrpMap = new HashMap<>(8);
    /*是否全量重算*/
    private boolean isFullReCalculate = false;
    /*是否存在未核销记录*/
    private boolean existUnAcccurrent = false;
    /*触发全量重算阈值*/
    private int thresholdAssgrpIdCount;

    /**
     * bookDate must not be null because every unsettled record's write-off dates are compared
     * against it. The threshold is compared with the total count of distinct ids across all
     * currencies.
     */
    public AssgrpFeed(Date bookDate, long accMasterId, int assgrpIdCountThreshold) {
        if (Objects.isNull(bookDate)) {
            throw new KDBizException("The accounting date cannot be empty");
        }
        this.bookDate = bookDate;
        this.accMasterId = accMasterId;
        this.thresholdAssgrpIdCount = assgrpIdCountThreshold;
    }

    public void feedUnAcccurrentRecord(Date forWriteoffDate, Date localWriteOffDate, K currencyId, long assgrpId) {
        // Set before the zero-id check, so a record with assistant account 0 still counts as an
        // unsettled record.
        existUnAcccurrent = true;
        if (checkFullReCalculate(assgrpId)) return;
        // Only a write-off date strictly after bookDate counts, and null dates are ignored. With
        // bookDate on the 31st, a forWriteoffDate on the 31st and a null local date, the record is
        // skipped.
        boolean isReCal =
                (null != forWriteoffDate && forWriteoffDate.compareTo(bookDate) > 0) ||
                        (null != localWriteOffDate && localWriteOffDate.compareTo(bookDate) > 0);
        if (isReCal) {
            updateAssgrpMap(currencyId, assgrpId);
        }
    }

    public void feedChangeRecord(K currencyId, long assgrpId) {
        if (checkFullReCalculate(assgrpId)) return;
        updateAssgrpMap(currencyId, assgrpId);
    }

    private boolean checkFullReCalculate(long assgrpId) {
        if (isFullReCalculate) return true;
        // 辅助账为0时全量重算
        if (0 == assgrpId) {
            isFullReCalculate = true;
            return true;
        }
        return false;
    }

    private void updateAssgrpMap(K currencyId, long assgrpId) {
        Set<Long> assgrpSet = assgrpMap.get(currencyId);
        if (null == assgrpSet) {
            assgrpSet = new HashSet<>(8);
            assgrpMap.put(currencyId, assgrpSet);
        }
        assgrpSet.add(assgrpId);
        // The count is summed over every currency, so a duplicate id within one currency adds
        // nothing. With threshold 2, feeding (A,5), (A,5), (B,5) gives counts 1, 1, 2, none above
        // 2. A further (B,6) gives 3 and forces full recalculation.
        int curAssgrpCnt = assgrpMap.values().stream().mapToInt(x -> x.size()).sum();
        if (curAssgrpCnt > thresholdAssgrpIdCount) {
            // 超过阈值限制，全量重算
            isFullReCalculate = true;
        }
    }

    /**
     * 是否全量重算
     */
    public boolean isFullReCalculate() {
        // If no unsettled record was ever fed, this answers true even while the internal flag is
        // still false.
        if (!existUnAcccurrent) {
            // 不存在未核销记录时全量重算
            return true;
        }
        return isFullReCalculate;
    }

    /**
     * 需要重新计算的币别/辅助账
     */
    public Map<K, Set<Long>> getCalculateAssgrp() {
        // The map is a read-only view, but the sets inside it are the live sets the feed methods
        // keep adding to. Entries gathered before full recalculation was triggered stay in the
        // map.
        return Collections.unmodifiableMap(assgrpMap);
    }

    @Override
    public String toString() {
        return "AssgrpFeed{" + "bookDate=" + bookDate + ", accMasterId=" + accMasterId + ", assgrpMap=" + assgrpMap + ", isFullReCalculate=" + isFullReCalculate + ", thresholdAssgrpIdCount=" + thresholdAssgrpIdCount + '}';
    }
}
