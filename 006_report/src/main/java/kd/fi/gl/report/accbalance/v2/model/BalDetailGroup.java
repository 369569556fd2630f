/*
 * Holds the detail part of a balance grouping key: measure unit, assgrp id and the common assist
 * ids. Instances behave as value objects: equals and hashCode use all three fields and compare the
 * id array by content, and compareTo orders by measure unit, then assgrp id, then the arrays.
 * createGrp asks the query context's cache, keyed by a hash of the fields, for an instance and
 * builds a new one when none fits.
 */
package kd.fi.gl.report.accbalance.v2.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.util.GLUtil;

public class BalDetailGroup implements Serializable, Comparable<Object> {

    private static final transient long serialVersionUID = -674577851532789368L;
    /**
     * Ten zero ids, the fallback when no common assist keys are configured; EMPTY is built on this
     * same array.
     */
    public static final transient long[] NO_COM_ASSIST = new long[10];
    public static final transient BalDetailGroup EMPTY = new BalDetailGroup(0L, 0L, NO_COM_ASSIST);

    private long assgrpId;
    private long measureUnit;
    private long[] comAssistIds;
    private transient int hashCode;
    private final static transient Comparator<BalDetailGroup> COMPARATOR = Comparator.comparing(BalDetailGroup::getMeasureUnit).thenComparing(BalDetailGroup::getAssgrpId).thenComparing((g1, g2) -> GLUtil.compareLongArr(g1.getComAssistIds(), g2.getComAssistIds()));

    public static BalDetailGroup createGrp(AccBalQueryContext context, long measureUnit, long assgrpId, long[] comAssistIds) {
        // The cache key is seeded with 2, BalSumGroup keys with 1 in the same context cache; hashes
        // can still collide, so a cached object is used only when it is this very group.
        Object cached = context.getFromCache(Objects.hash(2, measureUnit, assgrpId, Arrays.hashCode(comAssistIds)), () -> new BalDetailGroup(measureUnit, assgrpId, comAssistIds));
        if (cached instanceof BalDetailGroup) {
            BalDetailGroup grp = (BalDetailGroup) cached;
            if (grp.measureUnit == measureUnit && grp.assgrpId == assgrpId && Arrays.equals(grp.comAssistIds, comAssistIds)) {
                return grp;
            }
        }
        // On a hash collision a fresh, uncached instance is returned, and it still equals any
        // other group with the same fields.
        return new BalDetailGroup(measureUnit, assgrpId, comAssistIds);
    }

    public BalDetailGroup(long measureUnit, long assgrpId, long[] comAssistIds) {
        this.measureUnit = measureUnit;
        this.assgrpId = assgrpId;
        // The array is kept as given, so changing its contents after construction would leave the
        // precomputed hash out of step with equals.
        this.comAssistIds = comAssistIds;
        this.hashCode = Objects.hash(measureUnit, assgrpId, Arrays.hashCode(comAssistIds));
    }

    public BalDetailGroup() {
        // do nothing
    }

    public long getMeasureUnit() {
        return this.measureUnit;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public long[] getComAssistIds() {
        return comAssistIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BalDetailGroup that = (BalDetailGroup) o;
        return measureUnit == that.measureUnit && assgrpId == that.assgrpId
                && Arrays.equals(comAssistIds, that.comAssistIds);
    }

    @Override
    public int hashCode() {
        // The field is transient and the no-arg constructor leaves it 0, so a deserialized or
        // default-built group computes its hash here on the first call.
        if (hashCode == 0) {
            hashCode = Objects.hash(measureUnit, assgrpId, Arrays.hashCode(comAssistIds));
        }
        return hashCode;
    }

    @Override
    public String toString() {
        return GLUtil.toJsonStr(this);
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast, so comparing against anything but a BalDetailGroup throws
        // ClassCastException.
        return COMPARATOR.compare(this, (BalDetailGroup) o);
    }
}
