// Stand-in for the platform type kd.fi.bd.consts.MCT: not the real platform, only what the general ledger calls.
package kd.fi.bd.consts;

public enum MCT {
    CURRENCY, EX_RATE, EX_RATE_TYPE, DEBIT, CREDIT, BEGIN, BEGIN_DEBIT, BEGIN_CREDIT, END,
    YEAR_DEBIT, YEAR_CREDIT, YEAR_PROFIT_DEBIT, YEAR_PROFIT_CREDIT
}
