package kd.fi.gl.common;

import java.util.ArrayList;

/**
 * The entries of one voucher being built, in entry order.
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
}
