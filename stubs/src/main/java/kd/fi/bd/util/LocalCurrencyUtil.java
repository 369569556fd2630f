// Stand-in for the platform type kd.fi.bd.util.LocalCurrencyUtil: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

public class LocalCurrencyUtil {
    /** The multi local currency feature needs a licence, which this stand-in never grants. */
    public static boolean canUseMulLocalCurrency(boolean enableMulLocalCurrency) {
        return !enableMulLocalCurrency;
    }
}
