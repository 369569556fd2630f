// Stand-in for the platform type kd.fi.bd.lock.AssisstAddingLockHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.lock;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;

/**
 * The lock that serializes assist adding on one top-level cash flow item. The action gets the taken
 * lock and must unlock it when its work (possibly in the background) ends.
 */
public class AssisstAddingLockHelper {
    private static final String PREFIX = "fi/bd/cfitem/addingassist/";
    private static final Map<String, DLock> LOCKS = new ConcurrentHashMap<>();
    private static final Map<String, String> DESCS = new ConcurrentHashMap<>();

    public static Optional<DLockInfo> getWorkingLockInfo(String key) {
        DLock lock = DLock.create(PREFIX + key);
        if (lock.tryLock()) {
            lock.unlock();
            DESCS.remove(key);
            return Optional.empty();
        }
        String desc = DESCS.get(key);
        return Optional.of(new DLockInfo(PREFIX + key, null, desc));
    }

    public static void assistAddingWithLock(String key, String desc, Consumer<DLock> action) {
        DLock lock = DLock.create(PREFIX + key);
        if (!lock.tryLock()) {
            return;
        }
        DESCS.put(key, desc);
        LOCKS.put(key, lock);
        action.accept(lock);
    }
}
