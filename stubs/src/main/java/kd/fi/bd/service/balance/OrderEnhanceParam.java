// Stand-in for the platform type kd.fi.bd.service.balance.OrderEnhanceParam: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.balance;

public class OrderEnhanceParam {
}
