// Stand-in for the platform type kd.fi.bd.consts.VoucherStatus: not the real platform, only what the general ledger calls.
package kd.fi.bd.consts;

import kd.bos.dataentity.entity.DynamicObject;

/** Voucher 'billstatus' codes: A saved, B submitted, C audited, D posted, E invalid. */
public class VoucherStatus {
    public static final String SAVE = "A";
    public static final String SUBMIT = "B";
    public static final String AUDIT = "C";
    public static final String POST = "D";
    public static final String INVALID = "E";

    public static boolean canModify(DynamicObject voucher) {
        String status = voucher == null ? null : voucher.getString("billstatus");
        return status == null || status.isEmpty() || SAVE.equals(status) || SUBMIT.equals(status);
    }
}
