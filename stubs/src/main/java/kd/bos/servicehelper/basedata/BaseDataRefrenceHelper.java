// Stand-in for the platform type kd.bos.servicehelper.basedata.BaseDataRefrenceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;

/** Whether some stored object (or entry row) refers to the given object. */
public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entity, Object pk) {
        for (String other : ORM.storeEntities()) {
            for (DynamicObject o : ORM.storeLoad(other, new kd.bos.orm.query.QFilter[0])) {
                if (refers(o, entity, pk, 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject o, String entity, Object pk, int depth) {
        if (depth > 3) {
            return false;
        }
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                if (ref.getDataEntityType() != null && entity.equals(ref.getDataEntityType().getName())
                        && String.valueOf(pk).equals(String.valueOf(ref.getPkValue()))) {
                    return true;
                }
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (refers(row, entity, pk, depth + 1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
