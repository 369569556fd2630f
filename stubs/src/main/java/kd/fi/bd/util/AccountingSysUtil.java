// Stand-in for the platform type kd.fi.bd.util.AccountingSysUtil: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

public class AccountingSysUtil {
}
