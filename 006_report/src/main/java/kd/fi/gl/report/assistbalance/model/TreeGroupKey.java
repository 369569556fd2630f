/*
 * Builds the grouping key of a balance from its assist values, common assist values, currency and
 * measure unit, with equals and hashCode over all four so it can key hash maps.
 * retrievalFromCacheOrBuild interns keys: it looks the four parts up in a MultiIndexTreeCache kept
 * in ThreadCache and returns the stored instance, building and adding one on a miss, so equal
 * inputs reaching that cache share one object.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.fi.gl.util.MultiIndexTreeCache;

/**
 * 科目汇总树上的分组键：同一组织内，除科目外的维度（辅助核算、核算维度、币别、计量单位）相同的余额归为一组
 */
public class TreeGroupKey implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String _CACHE_KEY = "fi.gl.assistbalance.treegroupkey.cache";

    private final List<Object> assistValues;
    private final List<Long> comAssistVals;
    private final Long currencyId;
    private final Long measureUnitId;

    public TreeGroupKey(List<Object> assistValues, List<Long> comAssistVals, Long currencyId, Long measureUnitId) {
        this.assistValues = assistValues;
        this.comAssistVals = comAssistVals;
        this.currencyId = currencyId;
        this.measureUnitId = measureUnitId;
    }

    @SuppressWarnings("unchecked")
    public static TreeGroupKey retrievalFromCacheOrBuild(List<Object> assistValues, List<Long> comAssistVals,
                                                         Long currencyId, Long measureUnitId) {
        MultiIndexTreeCache<TreeGroupKey> keyCache = ThreadCache.get(_CACHE_KEY,
                () -> new MultiIndexTreeCache("TreeGroupKey", 200000));
        // The lookup path is the assist values in order, then the common assist values, then
        // currency and measure unit; a null currency or measure unit becomes an empty string, so
        // both always take a position in the path. Example: assist values [a, b], common assists
        // [7], currency null and unit 3 give the path a, b, 7, "", 3.
        List<Object> factors = new ArrayList<>(8);
        factors.addAll(assistValues);
        factors.addAll(comAssistVals);
        factors.add(currencyId == null ? "" : currencyId);
        factors.add(measureUnitId == null ? "" : measureUnitId);
        TreeGroupKey value = keyCache.retrieval(factors.toArray());
        if (null != value) {
            return value;
        }
        // On a miss the new key keeps the given lists by reference and a null currency or unit as
        // null, not the empty string used in the path.
        TreeGroupKey key = new TreeGroupKey(assistValues, comAssistVals, currencyId, measureUnitId);
        keyCache.addData(key, factors.toArray());
        return key;
    }

    public List<Object> getAssistValues() {
        return assistValues;
    }

    public List<Long> getComAssistVals() {
        return comAssistVals;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Long getMeasureUnitId() {
        return measureUnitId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TreeGroupKey that = (TreeGroupKey) o;
        return Objects.equals(assistValues, that.assistValues)
                && Objects.equals(comAssistVals, that.comAssistVals)
                && Objects.equals(currencyId, that.currencyId)
                && Objects.equals(measureUnitId, that.measureUnitId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(assistValues, comAssistVals, currencyId, measureUnitId);
    }

    @Override
    public String toString() {
        return "TreeGroupKey{assistValues=" + assistValues + ", comAssistVals=" + comAssistVals
                + ", currencyId=" + currencyId + ", measureUnitId=" + measureUnitId + '}';
    }
}
