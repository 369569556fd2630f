// Stand-in: the org structure over the store (bos_org_structure: org, parent, view, longnumber, level) for the org stand-ins.
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class OrgStructure {
    public static final String ENTITY = "bos_org_structure";

    /** Rows of a view given by its number (e.g. "10") or id. */
    public static List<DynamicObject> rows(String view) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : ORM.storeLoad(ENTITY, new QFilter[0])) {
            if (view == null || view.equals(r.getString("view.number")) || view.equals(String.valueOf(r.getLong("view.id")))) {
                out.add(r);
            }
        }
        return out;
    }

    public static List<Long> children(String view, long orgId) {
        List<Long> out = new ArrayList<>();
        for (DynamicObject r : rows(view)) {
            if (r.getLong("parent.id") == orgId && r.getLong("org.id") != orgId) {
                out.add(r.getLong("org.id"));
            }
        }
        return out;
    }

    public static List<Long> descendants(String view, long orgId, boolean includeSelf) {
        Set<Long> out = new LinkedHashSet<>();
        if (includeSelf) {
            out.add(orgId);
        }
        Deque<Long> todo = new ArrayDeque<>();
        todo.add(orgId);
        while (!todo.isEmpty()) {
            for (Long c : children(view, todo.poll())) {
                if (out.add(c)) {
                    todo.add(c);
                }
            }
        }
        if (!includeSelf) {
            out.remove(orgId);
        }
        return new ArrayList<>(out);
    }

    public static long parent(String view, long orgId) {
        for (DynamicObject r : rows(view)) {
            if (r.getLong("org.id") == orgId) {
                return r.getLong("parent.id");
            }
        }
        return 0L;
    }

    /** Ancestors from the direct parent up to the root. */
    public static List<Long> ancestors(String view, long orgId) {
        List<Long> out = new ArrayList<>();
        long p = parent(view, orgId);
        while (p != 0L && !out.contains(p) && p != orgId) {
            out.add(p);
            p = parent(view, p);
        }
        return out;
    }

    public static long root(String view) {
        for (DynamicObject r : rows(view)) {
            if (r.getLong("parent.id") == 0L) {
                return r.getLong("org.id");
            }
        }
        return 0L;
    }

    public static boolean contains(String view, long orgId) {
        for (DynamicObject r : rows(view)) {
            if (r.getLong("org.id") == orgId) {
                return true;
            }
        }
        return false;
    }
}
