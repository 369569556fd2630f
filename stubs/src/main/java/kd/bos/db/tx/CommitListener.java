// Stand-in for the platform type kd.bos.db.tx.CommitListener: not the real platform, only what the general ledger calls.
package kd.bos.db.tx;

public interface CommitListener {
    void onEnded(boolean rollbacked);
}
