// Stand-in for the platform type kd.bos.servicehelper.BusinessDataServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Loads entity objects from the in-memory store (kd.bos.orm.ORM). Loaded objects are copies: changing one
 * changes the store only when it is saved. The "FromCache" variants read the store the same way.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * selectProperties is ignored in this stub, so the returned copies carry every stored
     * property, unlike the platform, which fills only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> objs = ORM.storeLoad(entityName, StoreSupport.nonNull(filters));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            objs.sort(comparator(orderBy));
        }
        if (top > 0 && objs.size() > top) {
            objs = objs.subList(0, top);
        }
        return StoreSupport.copies(objs);
    }

    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type) {
        return StoreSupport.copies(StoreSupport.loadByIds(type.getName(), pkIds));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        java.util.List<DynamicObject> found = StoreSupport.loadByIds(entityName, new Object[] {pk});
        return StoreSupport.copy(found.isEmpty() ? null : found.get(0));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        // The selectProperties argument is dropped here, so the result is the same full object
        // that loadSingle(pk, entityName) gives; the platform loads only the listed properties.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, String entityName) {
        return byPk(StoreSupport.copies(StoreSupport.loadByIds(entityName, pkIds)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, DynamicObjectType type) {
        return loadFromCache(pkIds, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return loadFromCache(type.getName(), filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(load(entityName, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return byPk(load(entityName, selectProperties, filters, orderBy));
    }

    /** Fills referenced objects of the given objects from the store (a reference holding only an id gets the stored object). */
    public static void loadRefence(Object[] objs, IDataEntityType type) {
        if (objs == null) {
            return;
        }
        for (Object o : objs) {
            if (o instanceof DynamicObject) {
                fillRefs((DynamicObject) o, 0);
            }
        }
    }

    public static void removeCache(DynamicObjectType type) {
        // the stand-in keeps no cache
    }

    private static void fillRefs(DynamicObject obj, int depth) {
        if (depth > 3) {
            return;
        }
        // a reference set as its id ("org_id") is loaded into the reference (the stored object, else the id)
        for (String k : new java.util.ArrayList<>(obj.getValues().keySet())) {
            String base = k.length() > 3 && k.endsWith("_id") ? k.substring(0, k.length() - 3) : null;
            Object id = obj.getValues().get(k);
            if (base != null && id != null && obj.getValues().get(base) == null) {
                IDataEntityProperty p = obj.getDataEntityType().getProperties().get(base);
                DynamicObject stored = p instanceof kd.bos.entity.property.BasedataProp
                        ? ORM.storeGet(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId(), id) : null;
                obj.getValues().put(base, stored != null ? stored : id);
            }
        }
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Object pk = ref.getPkValue();
                String refEntity = ref.getDataEntityType() == null ? null : ref.getDataEntityType().getName();
                if (pk != null && refEntity != null) {
                    DynamicObject stored = ORM.storeGet(refEntity, pk);
                    if (stored != null && stored != ref) {
                        e.setValue(stored);
                    }
                }
            } else if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                    fillRefs(row, depth + 1);
                }
            }
        }
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            m.put(o.getPkValue(), o);
        }
        return m;
    }

    static java.util.Comparator<DynamicObject> comparator(String orderBy) {
        java.util.Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            if (p[0].isEmpty()) {
                continue;
            }
            final String field = p[0];
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            java.util.Comparator<DynamicObject> c = (a, b) -> compareValues(a.get(field), b.get(field));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        return cmp == null ? (a, b) -> 0 : cmp;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
