/*
 * A mutable voucher key holding only the voucher id; equality, hash code and text all derive from
 * that id.
 */
package kd.fi.gl.voucher.vo;

import java.util.Objects;

import kd.fi.gl.voucher.IVoucherPK;

/**
 * A voucher known by its id; two keys with the same id (and class) are equal.
 */
public class VoucherPK implements IVoucherPK {

    private Long id;

    /**
     * Leaves id null until setId is called; because hashCode follows id, changing it after the key
     * has gone into a hash set or map leaves it filed under the old hash.
     */
    public VoucherPK() {
    }

    public VoucherPK(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(id, ((VoucherPK) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Gives the text "null" when no id is set.
        return String.valueOf(id);
    }
}
