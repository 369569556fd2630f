// Stand-in for the platform type kd.bos.dataentity.utils.OrmUtils: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(dataEntity);
    }

    public static IDataEntityType getDataEntityType(Class<?> clazz) {
        return DataEntityType.getDataEntityType(clazz);
    }
}
