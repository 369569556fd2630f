package kd.fi.gl.accountref.constant;

/**
 * Which balances an account-table version change carries over.
 */
public enum BalTransferType {
    /** account balances (gl_balance and the account summary balance) */
    ACCOUNTBALANCE,
    /** current-account (reciprocal) balances */
    ACCCURRENT,
    /** other balances, moved the plain way */
    DEFAULT;
}
