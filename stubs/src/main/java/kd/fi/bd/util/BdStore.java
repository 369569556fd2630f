// Stand-in for the platform type kd.fi.bd.util.BdStore: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Stand-in only: plain reads of the in-memory store that the base-data helpers share. */
public final class BdStore {
    private BdStore() {
    }

    public static List<DynamicObject> all(String entity) {
        return ORM.storeLoad(entity, new QFilter[0]);
    }

    public static List<DynamicObject> where(String entity, Predicate<DynamicObject> condition) {
        return all(entity).stream().filter(condition).collect(Collectors.toList());
    }

    public static DynamicObject byId(String entity, Object id) {
        if (id == null) {
            return null;
        }
        long key = idOf(id);
        for (DynamicObject obj : all(entity)) {
            if (idOf(obj.getPkValue()) == key) {
                return obj;
            }
        }
        return null;
    }

    /** The id of a value: a referenced object gives its primary key, a number or text gives itself. */
    public static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return DynamicObject.toLong(((DynamicObject) value).getPkValue());
        }
        return DynamicObject.toLong(value);
    }

    /** The id held in a (possibly referenced) property of an object. */
    public static long refId(DynamicObject obj, String property) {
        if (obj == null) {
            return 0L;
        }
        Object v = obj.get(property);
        if (v == null && obj.containsProperty(property + "_id")) {
            v = obj.get(property + "_id");
        }
        return idOf(v);
    }

    public static boolean idIn(long id, Collection<?> ids) {
        if (ids == null) {
            return false;
        }
        for (Object o : ids) {
            if (o != null && idOf(o) == id) {
                return true;
            }
        }
        return false;
    }

    public static boolean inDateRange(Date date, Date begin, Date end) {
        if (date == null) {
            return false;
        }
        return (begin == null || !date.before(begin)) && (end == null || date.getTime() <= end.getTime() + 86399999L);
    }
}
