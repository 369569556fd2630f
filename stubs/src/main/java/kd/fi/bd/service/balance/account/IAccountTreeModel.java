// Stand-in for the platform type kd.fi.bd.service.balance.account.IAccountTreeModel: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.balance.account;

public interface IAccountTreeModel {
}
