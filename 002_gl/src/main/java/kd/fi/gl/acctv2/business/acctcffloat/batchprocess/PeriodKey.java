/*
 * Hash key for a book type and a sequence of period ids. The hash uses only the book type and the
 * first and last period ids, while equality compares the book type and the whole array element by
 * element.
 */
package kd.fi.gl.acctv2.business.acctcffloat.batchprocess;

import java.util.Arrays;
import java.util.Objects;

public class PeriodKey {
    private long bookTypeId;

    /**
     * Must be non-empty, because start and end read the first and last elements and an empty array
     * fails in the constructor. Example: {101, 102, 103} gives start 101 and end 103.
     */
    private Long[] periodIds;

    private int hashcode;

    public long getBookTypeId() {
        return bookTypeId;
    }

    /**
     * The cached hash is not recomputed here, so the book type should change only while the key is
     * not stored in a hash-based collection.
     */
    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public final long getEndPeriodId() {
        return this.periodIds[this.periodIds.length -1];
    }

    public final long getStartPeriodId() {
        return this.periodIds[0];
    }

    public PeriodKey(long bookTypeId, Long[] periodIds) {
        this.bookTypeId = bookTypeId;
        this.periodIds = periodIds;
        long startPeriodId = getStartPeriodId();
        long endPeriodId = getEndPeriodId();
        this.hashcode = calcHashCode(bookTypeId, startPeriodId, endPeriodId);
    }

    private static int calcHashCode(long bookTypeId, long startPeriodId, long endPeriodId) {
        return Objects.hash(bookTypeId, startPeriodId, endPeriodId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PeriodKey that = (PeriodKey) o;
        return equals(this, that.bookTypeId, that.periodIds);
    }

    /**
     * Because of Arrays.equals, {101, 102, 103} and {101, 103} are different keys even though they
     * share a hash. A null element compares equal only to null.
     */
    public static boolean equals(PeriodKey keyObject, long bookTypeId, Long[] periodIds) {
        return Objects.equals(keyObject.bookTypeId, bookTypeId) &&
                Arrays.equals(keyObject.periodIds, periodIds);
    }

    @Override
    public int hashCode() {
        return this.hashcode;
    }

    @Override
    public String toString() {
        return "CashFlowKey{" +
                "bookTypeId=" + bookTypeId +
                ", periodId=" + periodIds +
                '}';
    }
}
