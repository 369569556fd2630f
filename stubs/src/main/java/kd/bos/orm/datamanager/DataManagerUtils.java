// Stand-in for the platform type kd.bos.orm.datamanager.DataManagerUtils: not the real platform, only what the general ledger calls.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;

public class DataManagerUtils {
    /** A data manager that saves entity objects into the in-memory store and their table rows. */
    public static IDataManager getDataManager(IDataEntityType type) {
        return new IDataManager() {
            @Override
            public Object[] save(Object[] dataEntities) {
                for (Object o : dataEntities) {
                    ORM.storeSave((DynamicObject) o);
                    ORM.storeWriteTable((DynamicObject) o);
                }
                return dataEntities;
            }

            @Override
            public void commitSnapData(Object[] dataEntities) {
                for (Object o : dataEntities) {
                    DynamicObject d = (DynamicObject) o;
                    d.getDataEntityState().setFromDatabase(true);
                    d.getDataEntityState().setDirty(false);
                    d.getDataEntityState().setBizChanged(false);
                }
            }
        };
    }
}
