/*
 * Identifies a voucher entry by its sequence number alone, with the entry id always null, and
 * compares by that number so entries can be looked up by position.
 */
package kd.fi.gl.voucher.vo;

import java.util.Objects;

import kd.fi.gl.voucher.IVoucherEntryPK;

/**
 * A voucher entry known by its sequence number only; the entry id is unknown (null).
 */
public class EntrySeq implements IVoucherEntryPK {

    private final Integer seq;

    public EntrySeq(Integer seq) {
        this.seq = seq;
    }

    @Override
    public Long getEntryId() {
        return null;
    }

    @Override
    public Integer getSeq() {
        return seq;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Only seq counts, and getClass is compared first, so EntrySeq(1) never equals EntryId(1)
        // although both implement the same key interface.
        return Objects.equals(seq, ((EntrySeq) o).seq);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(seq);
    }
}
