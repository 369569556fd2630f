// Stand-in for the platform type kd.fi.bd.service.balance.BalanceEntityAdapter: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.balance;

import kd.bos.orm.query.QFilter;

/** The entity that holds the balances a query asks for. */
public class BalanceEntityAdapter {
    public static final String BALANCE = "gl_balance";

    public static String getBalanceEntity(String selectFields, QFilter[] filters) {
        return System.getProperty("fi.bd.balance.entity", BALANCE);
    }
}
