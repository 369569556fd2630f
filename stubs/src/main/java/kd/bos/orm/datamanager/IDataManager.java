// Stand-in for the platform type kd.bos.orm.datamanager.IDataManager: not the real platform, only what the general ledger calls.
package kd.bos.orm.datamanager;

public interface IDataManager {
    Object[] save(Object[] dataEntities);

    /** Marks the objects as saved (their current values become the stored state). */
    void commitSnapData(Object[] dataEntities);
}
