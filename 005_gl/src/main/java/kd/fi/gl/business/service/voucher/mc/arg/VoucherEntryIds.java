package kd.fi.gl.business.service.voucher.mc.arg;

import java.util.List;

import kd.fi.gl.business.vo.voucher.IVoucher;

/**
 * Pairs a voucher with the ids of its entries, for vouchers whose entries are not loaded in memory;
 * the list is held as given.
 */
public class VoucherEntryIds {

    private IVoucher voucher;

    private List<Long> entryIds;

    /**
     * Leaves both fields null until the setters fill them.
     */
    public VoucherEntryIds() {
    }

    public VoucherEntryIds(IVoucher voucher, List<Long> entryIds) {
        this.voucher = voucher;
        this.entryIds = entryIds;
    }

    public IVoucher getVoucher() {
        return voucher;
    }

    public void setVoucher(IVoucher voucher) {
        this.voucher = voucher;
    }

    public List<Long> getEntryIds() {
        return entryIds;
    }

    /**
     * Stores the list itself; later changes by the caller show through getEntryIds.
     */
    public void setEntryIds(List<Long> entryIds) {
        this.entryIds = entryIds;
    }
}
