// Stand-in for the platform type kd.bos.servicehelper.operation.DeleteServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.StoreSupport;

/** Deletes entity objects from the in-memory store and their table rows; answers how many were deleted. */
public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : ORM.storeLoad(entityName, StoreSupport.nonNull(filters))) {
            boolean stored = ORM.storeDelete(entityName, o.getPkValue());
            if (ORM.storeDeleteTable(entityName, o.getPkValue()) || stored) {
                n++;
            }
        }
        return n;
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        int n = 0;
        if (pks != null) {
            for (Object pk : pks) {
                boolean stored = ORM.storeDelete(type.getName(), pk);
                if (ORM.storeDeleteTable(type.getName(), pk) || stored) {
                    n++;
                }
            }
        }
        return n;
    }
}
