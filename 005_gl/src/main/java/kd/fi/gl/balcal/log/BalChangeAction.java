package kd.fi.gl.balcal.log;

/**
 * What caused a balance change; name() is stored as the log's operation name.
 */
public enum BalChangeAction {
    /** balance updated from the voucher balance logs */
    CAL_BAL_LOG,
    /** balance recalculated */
    RE_CAL,
    /** opening balances written when initialization ends */
    END_INIT,
    /** balance carried to a new account table version */
    BAL_TRANSFER;
}
