// Stand-in for the platform type kd.bos.logorm.LogORM: not the real platform, only what the general ledger calls.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/** Log entities are stored like any other entity in the in-memory store. */
public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public Object[] insert(List<DynamicObject> objs) {
        Object[] ids = new Object[objs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ORM.storeSave(objs.get(i)).getPkValue();
        }
        return ids;
    }

    public Object insert(DynamicObject obj) {
        return ORM.storeSave(obj).getPkValue();
    }
}
