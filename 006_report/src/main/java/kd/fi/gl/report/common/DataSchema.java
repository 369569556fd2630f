/*
 * Groups rows by chosen column positions and sums chosen numeric positions into a concurrent map
 * keyed by level plus group values. Schemas chain through parent, and setParent raises level along
 * the chain, so keys from different layers differ. Once the map grows past a configurable limit,
 * no new groups are created, but existing groups keep accumulating.
 */
package kd.fi.gl.report.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.dataset.GroupKey;

public class DataSchema {

    /**
     * 1 without parents; each non-null setParent adds 1 here and to every schema below the new
     * tail: leaf.setParent(A) then leaf.setParent(B) gives leaf 3, A 2, B 1.
     */
    private int level;
    private int[] groupIndex;

    private int[] sumIndex;

    /**
     * Group positions followed by sum positions; getValue copies only these.
     */
    private int[] allIndex;

    private DataSchema parent;

    private Map<GroupKey, Object[]> data;
    /**
     * Row-count limit read from a bill parameter, defaulting to 262144 (1024 * 256).
     */
    private int MAX_SIZE = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.dataschema.limit", 1024 * 256);

    /**
     * Latches once the limit is passed and is never cleared on this instance; copy builds a new
     * schema with it unset.
     */
    private boolean hasEnoughData;

    public DataSchema(int[] groupIndex, int[] sumIndex) {
        this.level = 1;
        this.groupIndex = groupIndex;
        this.sumIndex = sumIndex;
        this.allIndex = new int[groupIndex.length + sumIndex.length];
        System.arraycopy(groupIndex, 0, allIndex, 0, groupIndex.length);
        System.arraycopy(sumIndex, 0, allIndex, groupIndex.length, sumIndex.length);
        this.data = new ConcurrentHashMap<>(1000);
    }

    public Map<GroupKey, Object[]> getData() {
        return data;
    }

    /**
     * putIfPresent matters only when filterIt refuses: true sums into an existing group and
     * returns null for a new key, false returns the input row, so a non-null result does not prove
     * the row was stored.
     */
    public Object[] outPutData(Object[] values, Function<Map<?, ?>, Boolean> filter, boolean putIfPresent) {
        Object[] keyId = getKey(values);
        Object[] vals = getValue(values);
        GroupKey key = new GroupKey(keyId);
        if (filterIt(filter)) {
            return data.compute(key, (k, v) -> {
                if (v == null) {
                    return vals;
                } else {
                    return sum(v, vals);
                }
            });
        } else if (putIfPresent) {
            return data.computeIfPresent(key, (k, v) -> sum(v, vals));
        } else {
            return values;
        }
    }

    public Object[] outPutData(Object[] values) {
        Object[] keyId = getKey(values);
        Object[] vals = getValue(values);
        GroupKey key = new GroupKey(keyId);
        // When new groups are refused, computeIfPresent returns null for an unseen key, which
        // callers read as not stored.
        if (filterIt(x -> true)) {
            return data.compute(key, (k, v) -> {
                if (v == null) {
                    return vals;
                } else {
                    return sum(v, vals);
                }
            });
        }
        return data.computeIfPresent(key, (k, v) -> sum(v, vals));
    }

    private boolean filterIt(Function<Map<?, ?>, Boolean> filter) {
        //数据量超出上限后不再新增分组
        if (hasEnoughData || data.size() > MAX_SIZE) {
            hasEnoughData = true;
            return false;
        }
        return filter.apply(data);
    }

    private boolean filterIt(Function<Map<?, ?>, Boolean> filter, int customLimit) {
        //数据量超出上限后不再新增分组
        if (hasEnoughData || data.size() > customLimit) {
            hasEnoughData = true;
            return false;
        }
        return filter.apply(data);
    }

    public Object[] outPutData(Object[] values, int customLimit) {
        Object[] keyId = getKey(values);
        Object[] vals = getValue(values);
        GroupKey key = new GroupKey(keyId);
        if (filterIt(x -> true, customLimit)) {
            return data.compute(key, (k, v) -> {
                if (v == null) {
                    return vals;
                } else {
                    return sum(v, vals);
                }
            });
        }
        return data.computeIfPresent(key, (k, v) -> sum(v, vals));
    }

    private Object[] getKey(Object[] values) {
        // Slot 0 holds level: groupIndex {3, 5} on row r gives [level, r[3], r[5]].
        Object[] result = new Object[groupIndex.length + 1];
        result[0] = level;
        for (int i = 0; i < groupIndex.length; i++) {
            result[i + 1] = values[groupIndex[i]];
        }
        return result;
    }

    private Object[] getValue(Object[] values) {
        // Full-width array with only group and sum positions filled; every other slot is null.
        Object[] result = new Object[values.length];
        for (int index : allIndex) {
            result[index] = values[index];
        }
        return result;
    }

    /**
     * Adds into oldValue in place and returns that same array.
     */
    public Object[] sum(Object[] oldValue, Object[] newValue) {
        for (int index : sumIndex) {
            oldValue[index] = RptUtil.sum(oldValue[index], newValue[index]);
        }
        return oldValue;
    }

    public DataSchema getParent() {
        return parent;
    }

    public void setParent(DataSchema parent) {
        // null is ignored; if a parent exists, the new schema is passed down to the end of the
        // chain.
        if (parent == null) {
            return;
        }
        level++;
        if (this.parent == null) {
            this.parent = parent;
        } else {
            this.parent.setParent(parent);
        }
    }

    public int[] getGroupIndex() {
        return groupIndex;
    }

    public int[] getSumIndex() {
        return sumIndex;
    }

    public static DataSchema getDataSchema(String[] groupBy, String[] sumBy, RowMeta outPutRowMeta) {
        List<String> fieldNames = Stream.of(outPutRowMeta.getFields()).map(Field::getName).collect(Collectors.toList());
        // Names missing from the row meta are dropped, e.g. groupBy {"account", "orgid"} without
        // orgid yields a single group index.
        groupBy = Stream.of(groupBy).filter(fieldNames::contains).toArray(String[]::new);
        sumBy = Stream.of(sumBy).filter(fieldNames::contains).toArray(String[]::new);

        int[] grpIdx = new int[groupBy.length];

        int[] sumIdx = new int[sumBy.length];
        for (int i = 0; i < groupBy.length; i++) {
            grpIdx[i] = fieldNames.indexOf(groupBy[i]);
        }
        for (int i = 0; i < sumBy.length; i++) {
            sumIdx[i] = fieldNames.indexOf(sumBy[i]);
        }
        return new DataSchema(grpIdx, sumIdx);
    }

    /**
     * Shares the index arrays; level, parent, data and the limit latch start fresh.
     */
    public DataSchema copy() {
        return new DataSchema(this.groupIndex, this.sumIndex);
    }
}
