// Stand-in for the platform type kd.bos.orm.datamanager.IDataManager: not the real platform, only what the general ledger calls.
package kd.bos.orm.datamanager;

public interface IDataManager {
    Object[] save(Object[] dataEntities);
}
