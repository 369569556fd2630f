/*
 * Wraps a loaded voucher object as a voucher key: the id is copied from its "id" field and its
 * "entries" collection is kept, so a write-off voucher can index the source voucher's lines.
 */
package kd.fi.gl.voucher.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicVoucher extends VoucherPK {
    private final DynamicObject voucher;
    private final DynamicObjectCollection entries;

    public DynamicVoucher(DynamicObject voucher) {
        this.voucher = voucher;
        setId(voucher.getLong("id"));
        this.entries = voucher.getDynamicObjectCollection("entries");
    }

    public DynamicObject getVoucher() {
        return voucher;
    }

    public DynamicObjectCollection getEntries() {
        return entries;
    }
}
