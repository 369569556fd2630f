// Stand-in for the platform type kd.bos.data.BusinessDataWriter: not the real platform, only what the general ledger calls.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;

/** Writes entity objects straight into the in-memory store (no operation plug-ins or validators). */
public class BusinessDataWriter {
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            ORM.storeSave((DynamicObject) o);
        }
        return dataEntities;
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            ORM.storeDelete(type.getName(), pk);
        }
    }
}
