// Stand-in for the platform type kd.bos.ext.fi.lock.ShareLockService: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.lock;

import java.util.HashMap;
import java.util.Map;

/** Shared/exclusive locks in memory: many shared holders, or one exclusive holder, per key. */
public class ShareLockService {
    private static final Map<String, int[]> LOCKS = new HashMap<>(); // [sharedCount, exclusive(0/1)]
    private static final Map<String, Long> EXPIRY = new HashMap<>();

    public static ShareLockService create() {
        return new ShareLockService();
    }

    public static ShareLockResult requireLock(String key, boolean isShare, long secsToTimeout) {
        synchronized (LOCKS) {
            int[] state = LOCKS.computeIfAbsent(key, k -> new int[2]);
            boolean ok = isShare ? state[1] == 0 : state[0] == 0 && state[1] == 0;
            if (ok) {
                if (isShare) {
                    state[0]++;
                } else {
                    state[1] = 1;
                }
                EXPIRY.put(key, System.currentTimeMillis() + secsToTimeout * 1000L);
            }
            return new ShareLockResult(key, isShare, ok);
        }
    }

    static void release(String key, boolean isShare) {
        synchronized (LOCKS) {
            int[] state = LOCKS.get(key);
            if (state == null) {
                return;
            }
            if (isShare) {
                state[0] = Math.max(0, state[0] - 1);
            } else {
                state[1] = 0;
            }
            if (state[0] == 0 && state[1] == 0) {
                LOCKS.remove(key);
                EXPIRY.remove(key);
            }
        }
    }

    public boolean refreshLock(String key) {
        synchronized (LOCKS) {
            return LOCKS.containsKey(key);
        }
    }

    public boolean setTimeout(String key, long secsToTimeout, boolean refreshLock) {
        synchronized (LOCKS) {
            if (!LOCKS.containsKey(key)) {
                return false;
            }
            long newExpiry = System.currentTimeMillis() + secsToTimeout * 1000L;
            if (newExpiry <= EXPIRY.getOrDefault(key, 0L)) {
                return false;
            }
            EXPIRY.put(key, newExpiry);
            return true;
        }
    }

    public void forceRelease(String key) {
        synchronized (LOCKS) {
            LOCKS.remove(key);
            EXPIRY.remove(key);
        }
    }
}
