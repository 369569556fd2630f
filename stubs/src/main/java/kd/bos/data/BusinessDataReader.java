// Stand-in for the platform type kd.bos.data.BusinessDataReader: not the real platform, only what the general ledger calls.
package kd.bos.data;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.orm.ORM;

/** Reads entity objects from the in-memory store. */
public class BusinessDataReader {
    /**
     * Fills the referenced objects of each object (and of its entry rows) from the store: a reference
     * property holding an object with an id, or a "name_id" value, gets the stored object of the
     * referenced entity when the store has it.
     */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) {
                loadRefence((DynamicObject) o);
            }
        }
    }

    private static void loadRefence(DynamicObject obj) {
        for (IDataEntityProperty p : new ArrayList<>(obj.getDataEntityType().getProperties())) {
            if (p instanceof DynamicComplexProperty) {
                DynamicComplexProperty cp = (DynamicComplexProperty) p;
                if (cp.getComplexType() == null || cp.getComplexType().getName() == null) {
                    continue;
                }
                Object v = obj.getValues().get(p.getName());
                Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : obj.getValues().get(p.getName() + "_id");
                if (pk == null && v != null && !(v instanceof DynamicObject)) {
                    pk = v;
                }
                DynamicObject stored = pk == null ? null : ORM.storeGet(cp.getComplexType().getName(), pk);
                if (stored != null) {
                    obj.set(p.getName(), stored);
                }
            } else if (p instanceof DynamicCollectionProperty) {
                Object v = obj.getValues().get(p.getName());
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        loadRefence(row);
                    }
                }
            }
        }
    }
}
