// Stand-in for the platform type kd.bos.dlock.DLock: not the real platform, only what the general ledger calls.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** A named lock, shared by everything in this JVM that uses the same name. */
public class DLock implements AutoCloseable {
    /**
     * Only threads of this one JVM exclude each other, while the platform's distributed lock also
     * excludes other servers.
     */
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final String key;
    private final ReentrantLock lock;
    private int held;

    private DLock(String key) {
        this.key = key;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key);
    }


    public String getKey() {
        return key;
    }

    public DLock fastMode() {
        return this;
    }

    public void lock() {
        lock.lock();
        held++;
    }

    public boolean tryLock() {
        if (lock.tryLock()) {
            held++;
            return true;
        }
        return false;
    }

    public boolean tryLock(long waitMillis) {
        try {
            if (lock.tryLock(waitMillis, TimeUnit.MILLISECONDS)) {
                held++;
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (held > 0 && lock.isHeldByCurrentThread()) {
            held--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (held > 0 && lock.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
