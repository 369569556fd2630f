/*
 * Holds one voucher break-point record that cannot be changed once built. The record has its
 * break-point id, voucher id, new voucher number, book type id and current voucher number.
 * toString lists all five values.
 */
package kd.fi.gl.upgradeservice;

/**
 * 一条凭证断点记录：断点id、凭证、新凭证号、账簿类型、当前凭证号
 */
class VoucherBPUpdateParam {

    /**
     * The break-point id is a primitive, so it always has a value. The other ids are boxed and may
     * be null.
     */
    private final long breakPointId;
    private final Long voucherId;
    private final String newVoucherNo;
    private final Long bookTypeId;
    private final String curVoucherNo;

    VoucherBPUpdateParam(long breakPointId, Long voucherId, String newVoucherNo, Long bookTypeId, String curVoucherNo) {
        this.breakPointId = breakPointId;
        this.voucherId = voucherId;
        this.newVoucherNo = newVoucherNo;
        this.bookTypeId = bookTypeId;
        this.curVoucherNo = curVoucherNo;
    }

    long getBreakPointId() {
        return breakPointId;
    }

    Long getVoucherId() {
        return voucherId;
    }

    String getNewVoucherNo() {
        return newVoucherNo;
    }

    Long getBookTypeId() {
        return bookTypeId;
    }

    String getCurVoucherNo() {
        return curVoucherNo;
    }

    @Override
    public String toString() {
        // Null fields print as "null".
        return "VoucherBPUpdateParam{id=" + breakPointId + ", voucherId=" + voucherId + ", newVoucherNo=" + newVoucherNo
                + ", bookTypeId=" + bookTypeId + ", curVoucherNo=" + curVoucherNo + '}';
    }
}
