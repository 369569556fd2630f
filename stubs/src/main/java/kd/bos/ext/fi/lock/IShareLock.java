// Stand-in for the platform type kd.bos.ext.fi.lock.IShareLock: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.lock;

public interface IShareLock extends AutoCloseable {
    String getKey();

    boolean isLocked();

    @Override
    void close();
}
