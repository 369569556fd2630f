/*
 * Adds voucher columns to a page of notice rows after the standard list query. getData reads each
 * notice's voucher entry id and, when counterpart columns are wanted, finds the paired entry in
 * the log entity. It then loads the gl_voucher rows of all those entries in one query, adds any
 * missing columns to the row type and fills them per notice. Subclasses supply the log entity and
 * override the two mappings. When both mappings are left empty, the rows come back as loaded.
 */
package kd.fi.gl.formplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rows of a notice list (accounting or cash-flow notices) with columns of the vouchers behind them:
 * the notice's own voucher entry, and the counterpart's entry found through the check log of the
 * notice kind. Which voucher fields fill which list columns is given by the two mappings (list
 * column to voucher field paths, the first path with a value wins).
 */
public abstract class AbstractNoticeListDataProvider extends ListDataProvider {

    private static final String VOUCHER_ENTRY = "voucherentry";

    public Map<String, List<String>> getNoticeVoucherFieldMapping() {
        return new HashMap<>(0);
    }

    public Map<String, List<String>> getOpNoticeVoucherFieldMapping() {
        return new HashMap<>(0);
    }

    /**
     * The check log entity pairing the notice's voucher entries with the counterpart's.
     */
    protected abstract String getLogEntityName();

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // The page is loaded first. A null or empty page is returned untouched and no voucher
        // query runs.
        DynamicObjectCollection notices = super.getData(start, limit);
        if (notices == null || notices.isEmpty()) {
            return notices;
        }
        Map<String, List<String>> ownMapping = getNoticeVoucherFieldMapping();
        Map<String, List<String>> opMapping = getOpNoticeVoucherFieldMapping();
        // With both mappings empty there is no column to fill, so neither query runs.
        if (ownMapping.isEmpty() && opMapping.isEmpty()) {
            return notices;
        }
        Set<Long> entryIds = new HashSet<>(notices.size());
        for (DynamicObject notice : notices) {
            entryIds.add(notice.getLong(VOUCHER_ENTRY));
        }
        // The log is queried only when some counterpart column is wanted. Otherwise every
        // counterpart lookup below finds nothing.
        Map<Long, Long> opEntryIds = opMapping.isEmpty() ? new HashMap<>(0) : queryOpEntryIds(entryIds);
        // Own and counterpart entry ids share one set, so a single voucher query covers both. An
        // entry that is both kinds is loaded once.
        Set<Long> allEntryIds = new HashSet<>(entryIds);
        allEntryIds.addAll(opEntryIds.values());
        Map<Long, DynamicObject> entryVouchers = queryVouchers(allEntryIds, ownMapping, opMapping);
        DynamicObjectType rowType = notices.getDynamicObjectType();
        // Missing columns are added to the page's row type before any row is set.
        addColumns(rowType, ownMapping);
        addColumns(rowType, opMapping);
        for (DynamicObject notice : notices) {
            long entryId = notice.getLong(VOUCHER_ENTRY);
            fill(notice, entryVouchers.get(entryId), ownMapping);
            // With no counterpart entry, opEntryIds.get gives null, entryVouchers.get(null) gives
            // null too, and fill leaves the row as it is.
            fill(notice, entryVouchers.get(opEntryIds.get(entryId)), opMapping);
        }
        return notices;
    }

    private Map<Long, Long> queryOpEntryIds(Set<Long> entryIds) {
        Map<Long, Long> opEntryIds = new HashMap<>(entryIds.size());
        QFilter filter = new QFilter("logentry.vchentryid", "in", entryIds);
        for (DynamicObject log : QueryServiceHelper.query(getLogEntityName(),
                "logentry.vchentryid vchentryid, oplogentry.opvchentryid opvchentryid", filter.toArray())) {
            // A notice entry may pair with several counterpart entries in the log. putIfAbsent
            // keeps the first row returned for each entry.
            opEntryIds.putIfAbsent(log.getLong("vchentryid"), log.getLong("opvchentryid"));
        }
        return opEntryIds;
    }

    private static Map<Long, DynamicObject> queryVouchers(Set<Long> entryIds, Map<String, List<String>> ownMapping,
            Map<String, List<String>> opMapping) {
        Set<String> fields = new HashSet<>();
        ownMapping.values().forEach(fields::addAll);
        opMapping.values().forEach(fields::addAll);
        Map<Long, DynamicObject> result = new HashMap<>(entryIds.size());
        if (entryIds.isEmpty() || fields.isEmpty()) {
            return result;
        }
        // Each result row is one voucher entry, aliased "entryid", so the map is keyed by entry
        // id. The set removes field paths that both mappings use.
        String select = "entries.id entryid," + String.join(",", fields);
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", select,
                new QFilter("entries.id", "in", entryIds).toArray())) {
            result.put(voucher.getLong("entryid"), voucher);
        }
        return result;
    }

    private static void addColumns(DynamicObjectType rowType, Map<String, List<String>> mapping) {
        for (String column : mapping.keySet()) {
            // A column already on the row type is kept as it is. A new column is a simple Object
            // property with no default.
            if (rowType.getProperties().get(column) == null) {
                rowType.addProperty(new DynamicSimpleProperty(column, Object.class, null));
            }
        }
    }

    private static void fill(DynamicObject notice, DynamicObject voucher, Map<String, List<String>> mapping) {
        if (voucher == null) {
            return;
        }
        for (Map.Entry<String, List<String>> entry : mapping.entrySet()) {
            // Paths are tried in list order and the first non-null value wins. For paths ["a","b"]
            // with a null and b "X", the column gets "X". If every value is null, the column is
            // left unchanged.
            for (String field : entry.getValue()) {
                Object value = voucher.get(field);
                if (value != null) {
                    notice.set(entry.getKey(), value);
                    break;
                }
            }
        }
    }
}
