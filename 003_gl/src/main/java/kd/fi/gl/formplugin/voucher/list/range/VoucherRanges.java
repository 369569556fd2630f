/*
 * Holds the contiguous index ranges of a sorted voucher list, each tied to one slice property, and
 * converts to and from JSON for the list cache. The Builder assigns indexes in the order rows are
 * added, and getSubRanges picks the slices a page touches.
 */
package kd.fi.gl.formplugin.voucher.list.range;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;

public class VoucherRanges {

    private final List<VoucherRange> ranges;

    @JsonCreator
    public VoucherRanges(@JsonProperty("ranges") final List<VoucherRange> ranges) {
        this.ranges = Collections.unmodifiableList(ranges);
    }

    public List<VoucherRange> getRanges() {
        return this.ranges;
    }

    /**
     * Returns every range that overlaps the inclusive window from start to start+limit-1. With
     * ranges [0,4] and [5,9], start 3 and limit 4 give the window [3,6], which touches both
     * ranges.
     */
    @JsonIgnore
    public List<VoucherRange> getSubRanges(final int start, final int limit) {
        final int endIndex = start + limit - 1;
        return Collections.unmodifiableList(ranges.stream()
            .filter(x -> start <= x.getEndIndex() && endIndex >= x.getStartIndex())
            .collect(Collectors.toList()));
    }

    @JsonIgnore
    public String serialization() {
        return SerializationUtils.toJsonString(this);
    }

    @JsonIgnore
    public static VoucherRanges deserialization(final String value) throws JsonProcessingException {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        final ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
        return mapper.readValue(value, VoucherRanges.class);
    }

    @Override
    public String toString() {
        return "PropertyRanges{" +
            "ranges=" + ranges +
            '}';
    }

    public static class Builder {

        private final int start = 0;
        private final List<VoucherRange> ranges;
        private int totalCount = 0;
        private VoucherRange last;

        public Builder() {
            this.ranges = new ArrayList<>(10);
        }

        /**
         * Counts of zero or less are ignored. A property equal to the last range's property
         * extends that range; otherwise a new range starts right after it. Adding A with 3, then A
         * with 2, then B with 5 gives A at [0,4] and B at [5,9]. Math.addExact throws if the int
         * total overflows.
         */
        public void add(final IRangeProperty property, final int count) {
            if (count <= 0) {
                return;
            }
            if (this.last != null && this.last.getProperty().equals(property)) {
                this.last.setEndIndex(this.last.getEndIndex() + count);
            } else {
                final int startIndex = this.last == null
                    ? start
                    : this.last.getEndIndex() + 1;
                this.last = new VoucherRange(property, startIndex, startIndex + count - 1);
                this.ranges.add(this.last);
            }
            this.totalCount = Math.addExact(this.totalCount, count);
        }

        public int getTotalCount() {
            return totalCount;
        }

        public VoucherRanges build() {
            return new VoucherRanges(ranges);
        }
    }
}
