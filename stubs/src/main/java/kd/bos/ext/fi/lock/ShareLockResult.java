// Stand-in for the platform type kd.bos.ext.fi.lock.ShareLockResult: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.lock;

public class ShareLockResult implements IShareLock {
    private final String key;
    private final boolean share;
    private final boolean locked;
    private boolean released;

    ShareLockResult(String key, boolean share, boolean locked) {
        this.key = key;
        this.share = share;
        this.locked = locked;
    }

    @Override
    public String getKey() {
        return key;
    }

    public boolean isShare() {
        return share;
    }

    @Override
    public boolean isLocked() {
        return locked && !released;
    }

    @Override
    public synchronized void close() {
        if (locked && !released) {
            released = true;
            ShareLockService.release(key, share);
        }
    }
}
