// Stand-in for the platform type kd.fi.bd.service.balance.VoucherQueryUtils: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.ORM;
import kd.fi.bd.util.BillParamUtil;

/** Voucher ('gl_voucher') queries. */
public class VoucherQueryUtils {
    public static final String ENTITY = "gl_voucher";

    public static DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBy, int top) {
        return ORM.select(ENTITY, selectFields, filters, orderBy, top);
    }

    public static DataSet ormQueryDataSet(MainEntityType entityType, String selectFields, QFilter[] filters, String orderBy, int top) {
        return ORM.select(entityType.getName(), selectFields, filters, orderBy, top);
    }

    public static boolean exists(QFilter[] filters) {
        return !ORM.storeLoad(ENTITY, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject obj : ORM.storeLoad(ENTITY, filters)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(obj.getPkValue());
        }
        return pks;
    }

    public static boolean isEntryRedundantFilterEnable() {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.entryredundantfilter", false);
    }

    public static QFilter[] enhanceFilters(QFilter[] filters, boolean selectEntry) {
        return filters == null ? new QFilter[0] : Arrays.copyOf(filters, filters.length);
    }

    public static QFilter[] enhanceFilters(QFilter[] filters, boolean selectEntry, MainEntityType entityType) {
        return enhanceFilters(filters, selectEntry);
    }

    private static boolean allMatch(QFilter filter, Predicate<QFilter> predicate) {
        if (!predicate.test(filter)) {
            return false;
        }
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            if (!nest.isAnd() || !allMatch(nest.getFilter(), predicate)) {
                return false;
            }
        }
        return true;
    }

    /** The filters that match, together with all the filters nested in them. */
    public static List<QFilter> getFilterMatchAndNestsAllMatchFilterList(List<QFilter> filters, Predicate<QFilter> predicate) {
        List<QFilter> result = new ArrayList<>();
        for (QFilter f : filters) {
            if (f != null && allMatch(f, predicate)) {
                result.add(f);
            }
        }
        return result;
    }

    public static List<QFilter> removeFilterMatchAndNestsAllMatchFilterList(List<QFilter> filters, Predicate<QFilter> predicate) {
        List<QFilter> result = new ArrayList<>();
        for (QFilter f : filters) {
            if (f != null && !allMatch(f, predicate)) {
                result.add(f);
            }
        }
        return result;
    }

    /** A filter value as a list: arrays and collections are spread, a single value is wrapped. */
    public static List<Object> convertFilterValue(Object value) {
        List<Object> result = new ArrayList<>();
        if (value instanceof Object[]) {
            result.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof Collection) {
            result.addAll((Collection<?>) value);
        } else if (value != null) {
            result.add(value);
        }
        return result;
    }

    /** Splits "a, entries.b desc" into the head part "a" and the entry part "entries.b desc". */
    public static Tuple<String, String> splitHeadAndEntryOrder(String orderBys) {
        List<String> head = new ArrayList<>();
        List<String> entry = new ArrayList<>();
        if (orderBys != null) {
            for (String item : orderBys.split(",")) {
                String t = item.trim();
                if (t.isEmpty()) {
                    continue;
                }
                (t.startsWith("entries.") ? entry : head).add(t);
            }
        }
        return Tuple.create(String.join(",", head), String.join(",", entry));
    }
}
