// Stand-in for the platform type kd.bos.dlock.DLockInfo: not the real platform, only what the general ledger calls.
package kd.bos.dlock;

/** Who holds a lock and why. */
public class DLockInfo {
    private final String key;
    private final String owner;
    private final String desc;

    public DLockInfo(String key, String owner, String desc) {
        this.key = key;
        this.owner = owner;
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }

    public String getOwner() {
        return owner;
    }

    public String getDesc() {
        return desc;
    }
}
