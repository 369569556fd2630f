// Stand-in for the platform type kd.bos.servicehelper.operation.SaveServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.StoreSupport;

/** Saves entity objects into the in-memory store (copies, so later changes to the caller's objects are not saved) and their table rows. */
public class SaveServiceHelper {
    /** The saved objects (an array of DynamicObject), as the platform returns them. */
    public static Object[] save(DynamicObject[] objs) {
        DynamicObject[] saved = new DynamicObject[objs == null ? 0 : objs.length];
        for (int i = 0; i < saved.length; i++) {
            DynamicObject o = objs[i];
            ORM.storeSave(o);
            DynamicObject stored = StoreSupport.copy(o);
            ORM.storeSave(stored);
            ORM.storeWriteTable(o);
            saved[i] = o;
        }
        return saved;
    }

    public static Object[] save(DynamicObjectType type, Object[] objs) {
        DynamicObject[] arr = new DynamicObject[objs == null ? 0 : objs.length];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (DynamicObject) objs[i];
        }
        return save(arr);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObjectType type, DynamicObject[] objs) {
        save(objs);
    }

    /** The save operation of an entity, run through the operation service. */
    public static OperationResult saveOperate(String entityName, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, objs, option);
    }
}
