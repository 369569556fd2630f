package kd.fi.gl.lock;

/**
 * The work to run while a lock is held.
 */
@FunctionalInterface
public interface LockHandler {

    /**
     * Runs while the lock is held. It returns nothing, so any result must go through state the
     * handler captures.
     */
    void handle();
}
