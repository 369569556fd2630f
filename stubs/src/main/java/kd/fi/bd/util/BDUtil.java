// Stand-in for the platform type kd.fi.bd.util.BDUtil: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.accountref.AccountBookInfo;
import kd.bos.form.field.ComboItem;

public class BDUtil {
    public static <T, R> List<R> extractToList(Collection<T> values, Function<T, R> mapper) {
        List<R> result = new ArrayList<>();
        if (values != null) {
            for (T v : values) {
                result.add(mapper.apply(v));
            }
        }
        return result;
    }

    public static <T, R> Set<R> extractToSet(Collection<T> values, Function<T, R> mapper) {
        Set<R> result = new LinkedHashSet<>();
        if (values != null) {
            for (T v : values) {
                result.add(mapper.apply(v));
            }
        }
        return result;
    }

    public static <R> Set<R> extractToSet(DynamicObjectCollection values, Function<DynamicObject, R> mapper) {
        Set<R> result = new LinkedHashSet<>();
        if (values != null) {
            for (DynamicObject v : values) {
                result.add(mapper.apply(v));
            }
        }
        return result;
    }

    /** Removes the entries that match from the map and returns them. */
    public static <K, V> Map<K, V> popFromMap(Map<K, V> map, Predicate<Map.Entry<K, V>> condition) {
        Map<K, V> popped = new LinkedHashMap<>();
        Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<K, V> e = it.next();
            if (condition.test(e)) {
                popped.put(e.getKey(), e.getValue());
                it.remove();
            }
        }
        return popped;
    }

    public static List<Long> getKeyFieldIdsInEntry(DynamicObjectCollection entry, String field) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : entry) {
            long id = BdStore.refId(row, field);
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    public static List<String> getDataSetCols(DataSet dataSet) {
        List<String> cols = new ArrayList<>();
        for (Field f : dataSet.getRowMeta().getFields()) {
            cols.add(f.getName());
        }
        return cols;
    }

    public static String buildOperationResultFailedMsg(OperationResult result, boolean validateOnly) {
        if (result == null || result.isSuccess()) {
            return "";
        }
        List<String> msgs = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info.getMessage() != null) {
                msgs.add(info.getMessage());
            }
        }
        if (!validateOnly) {
            result.getAllErrorInfo().stream().map(IOperateInfo::getMessage).filter(m -> m != null && !msgs.contains(m))
                    .forEach(msgs::add);
            if (msgs.isEmpty() && result.getMessage() != null) {
                msgs.add(result.getMessage());
            }
        }
        return String.join("\n", msgs);
    }

    /** Org structure rows ('bos_org_structure': org, parent, view) of one org. */
    private static List<DynamicObject> structureOf(long orgId, long viewId) {
        return BdStore.where("bos_org_structure", s -> BdStore.refId(s, "org") == orgId
                && (viewId == 0L || BdStore.refId(s, "view") == viewId));
    }

    public static List<Long> getAllSuperiorOrgIds(long orgId, boolean includeSelf) {
        return getAllSuperiorOrgIds(orgId, 0L, includeSelf);
    }

    public static List<Long> getAllSuperiorOrgIds(long orgId, long viewId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        if (includeSelf) {
            ids.add(orgId);
        }
        long current = orgId;
        Set<Long> seen = new LinkedHashSet<>();
        while (seen.add(current)) {
            List<DynamicObject> rows = structureOf(current, viewId);
            long parent = rows.isEmpty() ? 0L : BdStore.refId(rows.get(0), "parent");
            if (parent == 0L || seen.contains(parent)) {
                break;
            }
            ids.add(parent);
            current = parent;
        }
        return ids;
    }

    public static boolean isLeafOrg(long orgId) {
        return BdStore.where("bos_org_structure", s -> BdStore.refId(s, "parent") == orgId).isEmpty();
    }

    public static boolean isBizUnit(long orgId) {
        DynamicObject org = BdStore.byId("bos_org", orgId);
        if (org != null && org.getBoolean("isbizunit")) {
            return true;
        }
        return !BdStore.where("gl_accountbook", b -> BdStore.refId(b, "org") == orgId && b.getBoolean("isbizunit")).isEmpty();
    }

    public static List<AccountBookInfo> getBookFromAccSys(Set<Long> orgIds, long bookTypeId) {
        return BdStore.where("gl_accountbook", b -> orgIds.contains(BdStore.refId(b, "org"))
                && BdStore.refId(b, "bookstype") == bookTypeId).stream()
                .map(b -> new AccountBookInfo(BdStore.idOf(b.getPkValue()))).collect(Collectors.toList());
    }

    /** Adds a combo item for the value when the list does not hold it yet. */
    public static void loadMissId(List<ComboItem> items, String value) {
        if (value == null || items.stream().anyMatch(i -> value.equals(i.getValue()))) {
            return;
        }
        DynamicObject org = BdStore.byId("bos_org", value);
        items.add(new ComboItem(new LocaleString(org == null ? value : org.getString("name")), value));
    }
}
