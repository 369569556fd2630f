/*
 * Identifies a transfer-out balance by four dimensions: the common assist map, account, assgrp and
 * measure unit. Value-based equals and hashCode let it serve as a HashMap key. buildNewKey
 * projects a key onto chosen dimensions by emptying or zeroing the rest, so keys that differ only
 * in dropped dimensions collapse into one.
 */
package kd.fi.gl.autotrans;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 转出科目余额的判别条件
 * <p>
 * 注意：本类型用于辅助计算转出的科目余额
 *
 */
public class TransOutBalanceKey {

    /**
     * 通用辅助项
     */
    private Map<Integer, Long> comAssistMap;
    /**
     * 科目
     */
    private long accountId;
    /**
     * 核算维度
     */
    private long assgrpId;
    /**
     * 计量单位
     */
    private long measureUnitId;

    public TransOutBalanceKey(Map<Integer, Long> comAssistMap, long accountId, long assgrpId, long measureUnitId) {
        // A null map is replaced by an empty one, so equals and hashCode never see null, and a key
        // built with null matches one built with an empty map.
        this.comAssistMap = Objects.isNull(comAssistMap) ? new HashMap<>(2) : comAssistMap;
        this.accountId = accountId;
        this.assgrpId = assgrpId;
        this.measureUnitId = measureUnitId;
    }

    public Map<Integer, Long> getComAssistMap() {
        return comAssistMap;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public long getMeasureUnitId() {
        return measureUnitId;
    }

    /**
     * 构建新的key对象
     *
     * @param fields 需要取得的新key的字段
     */
    public TransOutBalanceKey buildNewKey(TransOutSumField... fields) {
        // Repeated fields are harmless because they go into a set. A call with no fields keeps no
        // dimension and yields an empty map and three zeros.
        Set<TransOutSumField> fieldSet = new HashSet<>(Arrays.asList(fields));
        Map<Integer, Long> comAssistMap = new HashMap<>(2);
        long accountId = 0L;
        long assgrpId = 0L;
        long measureUnitId = 0L;
        if (fieldSet.contains(TransOutSumField.COMMON_ASSIST)) {
            // The map reference is shared with this key, not copied, so both keys see any later
            // change to its entries.
            comAssistMap = this.comAssistMap;
        }
        if (fieldSet.contains(TransOutSumField.ACCOUNT)) {
            accountId = this.accountId;
        }
        if (fieldSet.contains(TransOutSumField.ASSGRP)) {
            assgrpId = this.assgrpId;
        }
        if (fieldSet.contains(TransOutSumField.MEASURE_UNIT)) {
            measureUnitId = this.measureUnitId;
        }
        // Example: keeping only ACCOUNT on the key (map {1=5}, account 100, assgrp 7, unit 3)
        // gives (map {}, 100, 0, 0).
        return new TransOutBalanceKey(comAssistMap, accountId, assgrpId, measureUnitId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TransOutBalanceKey that = (TransOutBalanceKey) o;
        return accountId == that.accountId &&
                assgrpId == that.assgrpId &&
                measureUnitId == that.measureUnitId &&
                Objects.equals(comAssistMap, that.comAssistMap);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals. Because the map's hash depends on its entries, the
        // map must not change while the key sits in a hash map.
        return Objects.hash(comAssistMap, accountId, assgrpId, measureUnitId);
    }

    @Override
    public String toString() {
        return
                "TransOutBalanceKey{" +
                        "comAssistMap=" + comAssistMap +
                        ", accountId=" + accountId +
                        ", assgrpId=" + assgrpId +
                        ", measureUnitId=" + measureUnitId +
                        '}';
    }
}
