// Stand-in for the platform type kd.bos.dataentity.entity.CloneUtils: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Deep copies of entity objects: entry rows are copied, referenced objects are shared. */
public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        if (dataEntity instanceof DynamicObject) {
            return cloneObject((DynamicObject) dataEntity);
        }
        if (dataEntity instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) dataEntity;
            DynamicObjectCollection c = new DynamicObjectCollection(src.getDynamicObjectType(), src.getParent());
            for (DynamicObject row : src) {
                c.add(cloneObject(row));
            }
            return c;
        }
        return dataEntity;
    }

    public Object clone(kd.bos.dataentity.metadata.IDataEntityType type, Object dataEntity) {
        return clone(dataEntity);
    }


    private DynamicObject cloneObject(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            if (onlyDbProperty) {
                IDataEntityProperty p = src.getDataEntityType().getProperties().get(e.getKey());
                if (p != null && p.isDbIgnore()) {
                    continue;
                }
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection c = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    c.add(cloneObject(row));
                }
                v = c;
            } else if (v instanceof LocaleString) {
                LocaleString ls = v instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
                ls.putAll((LocaleString) v);
                v = ls;
            }
            copy.getValues().put(e.getKey(), v);
        }
        if (clearPrimaryKeyValue) {
            String pk = src.getDataEntityType().getPrimaryKey() == null ? "id" : src.getDataEntityType().getPrimaryKey().getName();
            copy.getValues().remove(pk);
        }
        return copy;
    }
}
