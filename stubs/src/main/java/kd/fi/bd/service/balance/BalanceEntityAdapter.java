// Stand-in for the platform type kd.fi.bd.service.balance.BalanceEntityAdapter: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.balance;

public class BalanceEntityAdapter {
}
