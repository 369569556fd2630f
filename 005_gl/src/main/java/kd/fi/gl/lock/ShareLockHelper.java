/*
 * Wraps ShareLockService. requireLock acquires a shared or non-shared lock on a key with a timeout
 * in seconds and runs the handler in a required transaction only while the lock is held. The other
 * methods refresh, extend or force-release a lock by its key.
 */
package kd.fi.gl.lock;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;

public class ShareLockHelper {

  /**
   * 申请共享锁
   * @param key
   * @param isShare
   * @param secsToTimeout
   * @param handler
   * @return
   */
  public static boolean requireLock(String key, boolean isShare, long secsToTimeout,
      LockHandler handler) {
    try (ShareLockResult shareLockResult = ShareLockService.requireLock(key, isShare,
        secsToTimeout)) {
      // When the lock is not taken, the handler is skipped and false is returned. If the handler
      // throws, the rollback is marked and the exception propagates instead of a result being
      // returned.
      if (shareLockResult.isLocked()) {
        try(TXHandle h = TX.required("fi_gl_" + key)) {
          try {
            handler.handle();
          } catch (Exception e) {
            h.markRollback();
            throw e;
          }
        }
      }
      return shareLockResult.isLocked();
    }
  }

  /**
   * 刷新锁抢占时间
   * @param key
   * @return
   */
  public static boolean refreshLock(String key) {
    return ShareLockService.create().refreshLock(key);
  }

  /**
   * 设置新的锁释放时间, 设置时间必须大于原有释放时间;
   * @param key
   * @param secsToTimeout
   * @param refreshLock
   * @return
   */
  public static boolean setTimeout(String key, long secsToTimeout, boolean refreshLock) {
    return ShareLockService.create().setTimeout(key, secsToTimeout, refreshLock);
  }

  /**
   * 强制释放锁
   * @param key
   */
  public static void forseRelease(String key) {
    ShareLockService.create().forceRelease(key);
  }
}
