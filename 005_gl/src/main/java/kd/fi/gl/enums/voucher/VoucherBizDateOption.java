package kd.fi.gl.enums.voucher;

/**
 * Where a voucher keeps its business date: on the header only, or on the entries only.
 */
public enum VoucherBizDateOption {
    /**
     * The two options exclude each other; neither keeps the date in both places.
     */
    ONLY_HEADER,
    ONLY_ENTRY
}
