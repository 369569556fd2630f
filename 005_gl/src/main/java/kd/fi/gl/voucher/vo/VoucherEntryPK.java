/*
 * Identifies one voucher line by its entry id together with its sequence number. It is built from
 * raw values or from a line object's "id" and "seq" fields, and serves as the key for the line
 * indexes and entry mappings.
 */
package kd.fi.gl.voucher.vo;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.voucher.IVoucherEntryPK;

public class VoucherEntryPK implements IVoucherEntryPK {
    private final Long entryId;
    private final Integer seq;

    public VoucherEntryPK(Long entryId, Integer seq) {
        this.entryId = entryId;
        this.seq = seq;
    }

    public VoucherEntryPK(DynamicObject entry) {
        this.entryId = entry.getLong("id");
        this.seq = entry.getInt("seq");
    }

    @Override
    public Long getEntryId() {
        return entryId;
    }

    @Override
    public Integer getSeq() {
        return seq;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means an instance is never equal to a subclass instance, even when
        // id and seq match.
        if (o == null || getClass() != o.getClass()) return false;
        VoucherEntryPK that = (VoucherEntryPK) o;
        return Objects.equals(entryId, that.entryId) &&
                Objects.equals(seq, that.seq);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entryId, seq);
    }
}
