// Stand-in for the platform type kd.fi.bd.util.BdBusinessDataServiceHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BdBusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] ids, String selectFields, String entity) {
        List<DynamicObject> list = ORM.storeLoad(entity, new QFilter[] {new QFilter("id", "in", ids)});
        return list.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String selectFields, String entity) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(ids, selectFields, entity)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
