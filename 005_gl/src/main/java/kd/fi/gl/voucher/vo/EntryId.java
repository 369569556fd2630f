/*
 * Identifies a voucher entry by its entry id alone, with the sequence number always null, and
 * compares by that id, so such keys can sit in hash sets and maps.
 */
package kd.fi.gl.voucher.vo;

import java.util.Objects;

import kd.fi.gl.voucher.IVoucherEntryPK;

/**
 * A voucher entry known by its entry id only; the sequence number is unknown (null).
 */
public class EntryId implements IVoucherEntryPK {

    private final Long entryId;

    public EntryId(Long entryId) {
        this.entryId = entryId;
    }

    @Override
    public Long getEntryId() {
        return entryId;
    }

    @Override
    public Integer getSeq() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Only the id counts, and two keys whose ids are both null are equal; the getClass check
        // keeps an EntrySeq or a subclass from ever matching.
        return Objects.equals(entryId, ((EntryId) o).entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(entryId);
    }
}
