// Stand-in: shared helpers of the service-helper stand-ins over the in-memory store kept by kd.bos.orm.ORM.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class StoreSupport {
    /** A copy of a stored object: its own values and entry rows; referenced objects are shared. */
    public static DynamicObject copy(DynamicObject src) {
        return copy(src, false);
    }

    /** The same; keepChanges keeps the changed flags too (a form hands its operation its data so). */
    public static DynamicObject copy(DynamicObject src, boolean keepChanges) {
        if (src == null) {
            return null;
        }
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection c = new DynamicObjectCollection(rows.getDynamicObjectType(), dst);
                for (DynamicObject row : rows) {
                    c.add(copy(row, keepChanges));
                }
                dst.getValues().put(e.getKey(), c);
            } else {
                dst.getValues().put(e.getKey(), v);
            }
        }
        dst.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
        if (keepChanges) {
            dst.getDataEntityState().copyChangesFrom(src.getDataEntityState());
        }
        // a loaded object carries the (here empty) snapshot of the primary keys it was loaded with
        dst.getDataEntityState().setPkSnapshotSet(new PkSnapshotSet());
        return dst;
    }

    public static DynamicObject[] copies(List<DynamicObject> objs) {
        DynamicObject[] out = new DynamicObject[objs.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = copy(objs.get(i));
        }
        return out;
    }

    public static String pkName(IDataEntityType type) {
        IDataEntityProperty pk = type == null ? null : type.getPrimaryKey();
        return pk == null ? "id" : pk.getName();
    }

    public static String pkName(String entity) {
        return pkName(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity));
    }

    public static List<DynamicObject> loadByIds(String entity, Object[] ids) {
        List<DynamicObject> out = new ArrayList<>();
        if (ids == null) {
            return out;
        }
        List<DynamicObject> rows = null;
        for (Object id : ids) {
            DynamicObject o = ORM.storeGet(entity, id);
            if (o == null) { // not in the store: its table row, for an entity the store holds no object of (as storeLoad reads)
                rows = rows != null ? rows : ORM.storeLoad(entity, new QFilter[] {new QFilter("id", "in", Arrays.asList(ids))});
                o = rows.stream().filter(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(id))).findFirst().orElse(null);
            }
            if (o != null) {
                out.add(o);
            }
        }
        return out;
    }

    public static QFilter[] nonNull(QFilter[] filters) {
        if (filters == null) {
            return new QFilter[0];
        }
        return Arrays.stream(filters).filter(f -> f != null).toArray(QFilter[]::new);
    }

    public static String nameOf(DynamicObjectType type) {
        return type == null ? null : type.getName();
    }
}
