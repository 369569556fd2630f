// Stand-in for the platform type kd.bos.data.BusinessDataWriter: not the real platform, only what the general ledger calls.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;

/** Writes entity objects straight into the in-memory store and their table rows (no operation plug-ins or validators). */
public class BusinessDataWriter {
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            DynamicObject obj = (DynamicObject) o;
            boolean insert = !obj.getDataEntityState().getFromDatabase();
            String entity = obj.getDataEntityType().getName();
            DynamicObject stored = !insert || obj.getPkValue() == null ? null
                    : ORM.storeGet(entity, obj.getPkValue()) != null ? ORM.storeGet(entity, obj.getPkValue()) : ORM.storeHeadless(entity, obj.getPkValue());
            if (stored != null) { // a new object is inserted: entry rows already stored under its id stay
                for (Map.Entry<String, Object> e : stored.getValues().entrySet()) {
                    if (e.getValue() instanceof DynamicObjectCollection && obj.getDynamicObjectCollection(e.getKey()).isEmpty()) {
                        obj.getDynamicObjectCollection(e.getKey()).addAll((DynamicObjectCollection) e.getValue());
                    }
                }
            }
            ORM.storeSave(obj);
            ORM.storeWriteTable(obj, insert);
        }
        return dataEntities;
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            ORM.storeDelete(type.getName(), pk);
            ORM.storeDeleteTable(type.getName(), pk);
        }
    }
}
