// Stand-in for the platform type kd.bos.orm.query.hugein.HugeInConfig: not the real platform, only what the general ledger calls.
package kd.bos.orm.query.hugein;

/** The size above which an in-list is handled as a huge in-list; set by the system property orm.hugein.threshold. */
public class HugeInConfig {
    public static int inThreshold() {
        return Integer.getInteger("orm.hugein.threshold", 1000);
    }
}
