/*
 * Range of list rows, built through its constructor and also by Jackson from the property,
 * startIndex and endIndex fields. The start index is fixed once created, while setEndIndex can
 * move the end. The row count is derived from the two indexes.
 */
package kd.fi.gl.formplugin.voucher.list.range;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A contiguous, zero-based, inclusive index range of list rows that share one range key.
 */
public class VoucherRange {

    private final IRangeProperty property;
    private final int startIndex;
    private int endIndex;

    @JsonCreator
    public VoucherRange(@JsonProperty("property") final IRangeProperty property,
                        @JsonProperty("startIndex") final int startIndex,
                        @JsonProperty("endIndex") final int endIndex) {
        this.property = property;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public IRangeProperty getProperty() {
        return property;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(final int endIndex) {
        this.endIndex = endIndex;
    }

    /**
     * Kept out of the JSON because it is computed from the two indexes.
     */
    @JsonIgnore
    public int getCount() {
        // Both ends are inclusive. Start 10 and end 14 give 5 rows, and equal start and end give
        // 1.
        return endIndex - startIndex + 1;
    }

    @Override
    public String toString() {
        return "VoucherRange{" +
            "property=" + property +
            ", startIndex=" + startIndex +
            ", endIndex=" + endIndex +
            '}';
    }
}
