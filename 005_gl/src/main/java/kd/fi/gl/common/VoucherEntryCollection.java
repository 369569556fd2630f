package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The entries of one voucher being built, in entry order. Adding or clearing entries adds or
 * clears their rows in the voucher object's "entries", so the voucher saves what was built.
 */
public class VoucherEntryCollection extends ArrayList<VoucherEntryInfo> {

    private static final long serialVersionUID = 1L;

    /**
     * The voucher the entries belong to.
     */
    private final transient VoucherInfo voucher;

    public VoucherEntryCollection(VoucherInfo voucher) {
        this.voucher = voucher;
    }

    @Override
    public boolean add(VoucherEntryInfo entry) {
        // The row goes into the voucher before the list, so both keep the same order.
        lines().add(entry.getDynObj());
        return super.add(entry);
    }

    @Override
    public boolean addAll(Collection<? extends VoucherEntryInfo> entries) {
        // Every row is added to the voucher before the list takes the entries.
        entries.forEach(entry -> lines().add(entry.getDynObj()));
        return super.addAll(entries);
    }

    @Override
    public void clear() {
        // Only add, addAll and clear are mirrored into the voucher's rows.
        lines().clear();
        super.clear();
    }

    private DynamicObjectCollection lines() {
        // Read anew on each call, so it follows the voucher object's current entries collection.
        return voucher.toDynamicObject().getDynamicObjectCollection("entries");
    }
}
