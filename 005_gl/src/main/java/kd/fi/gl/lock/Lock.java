/*
 * Runs a handler under a distributed lock whose name is built from a lock key and a book string of
 * organization and host ids, with an optional third id, inside a required transaction. The tryLock
 * variants return false without running the handler when the lock is not obtained. When they do
 * obtain it, they also write a row in t_gl_transaction before the handler runs. lock blocks until
 * the lock is acquired and skips that row. Any exception marks the transaction for rollback and is
 * rethrown.
 */
package kd.fi.gl.lock;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;

public class Lock {

  public static boolean tryLock(long orgId, long hostId, LockKey lockKey,
      LockHandler handler) {
    String book = orgId + "-" + hostId;
    // For orgId 100, hostId 200 and BalanceCal, the lock name is "fi/gl/BalanceCal/100-200". The
    // transaction block is nested inside this one, so it commits or rolls back before the DLock is
    // closed.
    try (DLock lock = DLock.create("fi/gl/" + lockKey + "/" + book).fastMode()) {
      if (lock.tryLock()) {
        try(TXHandle h = TX.required("fi_gl_" + lockKey)){
          try {
            // dbLock runs inside the transaction, so its row write commits or rolls back together
            // with the handler's work.
            dbLock(book, lockKey);
            handler.handle();
          } catch (Exception e) {
            h.markRollback();
            throw e;
          }
        }
        return true;
      }
      return false;
    }
  }

  public static boolean tryLock(long orgId, long hostId, LockKey lockKey, long timeMills,
      LockHandler handler) {
    String book = orgId + "-" + hostId;
    try (DLock lock = DLock.create("fi/gl/" + lockKey + "/" + book).fastMode()) {
      if (lock.tryLock(timeMills)) {
        try(TXHandle h = TX.required("fi_gl_" + lockKey)) {
          try {
            dbLock(book, lockKey);
            handler.handle();
          } catch (Exception e) {
            h.markRollback();
            throw e;
          }
        }
        return true;
      }
      return false;
    }
  }

  public static boolean tryLock(long orgId, long hostId, long curId, LockKey lockKey,
      LockHandler handler) {
    String book = orgId + "-" + hostId + "-" + curId;
    try (DLock lock = DLock.create("fi/gl/" + lockKey + "/" + book).fastMode()) {
      if (lock.tryLock()) {
        try(TXHandle h = TX.required("fi_gl_" + lockKey)) {
          try {
            dbLock(book, lockKey);
            handler.handle();
          } catch (Exception e) {
            h.markRollback();
            throw e;
          }
        }
        return true;
      }
      return false;
    }
  }

  public static void lock(long orgId, long hostId, LockKey lockKey, LockHandler handler) {
    String book = orgId + "-" + hostId;
    try (DLock lock = DLock.create("fi/gl/" + lockKey + "/" + book).fastMode()) {
      lock.lock();
      try(TXHandle h = TX.required("fi_gl_" + lockKey)) {
        try {
          handler.handle();
        } catch (Exception e) {
          h.markRollback();
          throw e;
        }
      }
    }
  }

  public static void dbLock(String book, LockKey lockKey){
    DBRoute gl = DBRoute.of("gl");
    boolean res = DB.execute(gl,
        "update t_gl_transaction set fmodifytime = ? where fid= ?",
        new Object[]{new Date(), lockKey + "_" + book});
    // The row id is lockKey_book, for example "BalanceCal_100-200". When the update returns false,
    // the row is inserted instead.
    if(!res){
      DB.execute(gl,
          "insert into t_gl_transaction(fid,fmodifytime) values(?,?)",
          new Object[]{lockKey + "_" + book, new Date()});
    }
  }

  private Lock(){
    throw new IllegalStateException("Utility class");
  }

}
