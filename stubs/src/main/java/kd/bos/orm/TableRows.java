// Stand-in only (no such platform type): an entity's table rows (t_<entity>, columns f<name>) as entity objects.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

/**
 * What the store reads for an entity it holds no object of: the rows SQL wrote to the entity's table.
 * A column is the property whose alias it is, else column fxxx gives property xxx, and fxxxid also gives the reference
 * xxx (forgid: orgid and org). An operation's save writes an object the same way into its table, and its entries into
 * t_<entity>entry.
 */
class TableRows {
    private static final DBRoute ROUTE = DBRoute.of("gl");

    /** Set while the store writes its own rows: the SQL it runs is not news for the store. */
    static final ThreadLocal<Boolean> WRITING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Per table, the fields its columns hold where the schema's column comment names one. */
    private static final java.util.Map<String, java.util.Map<String, String>> COMMENTED = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The property a column holds: the one whose alias the column is, else the field the column's comment in the schema
     * names (the entity's metadata puts that field on the column), else the column's name without its f.
     */
    private static String property(IDataEntityType type, String table, String column) {
        for (IDataEntityProperty p : type == null ? new ArrayList<IDataEntityProperty>() : type.getProperties()) {
            if (column.equalsIgnoreCase(p.getAlias())) {
                return p.getName();
            }
        }
        String field = commented(table).get(column);
        field = field == null ? "" : field.split(":")[0];
        return !field.isEmpty() ? field : column.startsWith("f") ? column.substring(1) : column;
    }

    /** Per entity, the table whose comment in the schema names it where it is not t_<entity> (t_bd_accountbooks: gl_accountbook). */
    private static final java.util.Map<String, String> TABLES = new java.util.concurrent.ConcurrentHashMap<>();

    /** The table of an entity (the one it shares, as ORM keys it): the table whose comment names the entity, else t_<entity>. */
    static String table(String entity) {
        if (TABLES.isEmpty()) {
            try (DataSet ds = DB.queryDataSet(TableRows.class.getName(), ROUTE,
                    "select table_name, remarks from information_schema.tables where remarks <> ''", new Object[0])) {
                for (Row row : ds) {
                    TABLES.put(row.getString(1).toLowerCase(Locale.ROOT), row.getString(0).toLowerCase(Locale.ROOT));
                }
            }
        }
        String name = ORM.key(entity);
        return TABLES.getOrDefault(name, "t_" + name);
    }

    /** The entity whose table this is: the one its comment names, else the table's name without t_. */
    static String entity(String table) {
        table("");
        for (java.util.Map.Entry<String, String> e : TABLES.entrySet()) {
            if (e.getValue().equalsIgnoreCase(table)) {
                return e.getKey();
            }
        }
        return table.substring(2);
    }

    /** The base-data entity a column's comment in the schema names after a colon ("account:bd_accountview"), or null. */
    private static String referenced(String table, String column) {
        String comment = commented(table).get(column);
        return comment != null && comment.indexOf(':') >= 0 ? comment.substring(comment.indexOf(':') + 1) : null;
    }

    /**
     * A type's reference field to the base data of an entity on a column (unless the type already has one of that
     * name), which the platform's metadata lists among the references to that entity (t_meta_objecttyperef, the
     * referring entity's design in t_meta_entitydesign).
     */
    private static void reference(kd.bos.entity.MainEntityType type, String table, String column, String name, String ref) {
        if (!(type.getProperties().get(name) instanceof kd.bos.entity.property.BasedataProp)) {
            kd.bos.entity.property.BasedataProp p = new kd.bos.entity.property.BasedataProp();
            p.setName(name);
            p.setAlias(column);
            p.setBaseEntityId(ref);
            p.setComplexType(EntityMetadataCache.getDataEntityType(ref));
            type.addProperty(p);
            if (exists("t_meta_objecttyperef") && exists("t_meta_entitydesign")) {
                DB.update(ROUTE, "insert into t_meta_objecttyperef (fentityid, fobjecttypeid, ftablename, ffieldname, frefobjecttypeid) values (?, ?, ?, ?, ?)",
                        type.getName(), type.getName(), table, column, ref);
                try (DataSet ds = DB.queryDataSet(TableRows.class.getName(), ROUTE, "select fid from t_meta_entitydesign where fid = ?", new Object[] {type.getName()})) {
                    if (!ds.hasNext()) {
                        DB.update(ROUTE, "insert into t_meta_entitydesign (fid, fnumber) values (?, ?)", type.getName(), type.getName());
                    }
                }
            }
        }
    }

    /**
     * Gives an entity's type the reference fields its table's column comments name ("account:bd_accountview") and, its
     * table keyed by fid, its primary key id (a LongProp on fid), as the platform's metadata types them, with their
     * columns; its database route is the one the store reads its table on.
     */
    static void references(kd.bos.entity.MainEntityType type) {
        String table = table(type.getName());
        if (exists(table)) {
            if (type.getDBRouteKey() == null) {
                type.setDBRouteKey(ROUTE.getRouteKey());
            }
            if (type.getProperties().get("id") == null && columns(table).contains("fid")) {
                kd.bos.entity.property.LongProp id = new kd.bos.entity.property.LongProp();
                id.setName("id");
                id.setAlias("fid");
                id.setDefaultValue(0L);
                id.setPrimaryKey(true);
                type.addProperty(id);
            }
            commented(table).forEach((column, comment) -> {
                String ref = referenced(table, column);
                if (ref != null) {
                    reference(type, table, column, comment.split(":")[0], ref);
                }
            });
        }
    }

    /** The table's columns whose comment names the field they hold, by column. */
    private static java.util.Map<String, String> commented(String table) {
        java.util.Map<String, String> fields = COMMENTED.get(table);
        if (fields == null) {
            fields = new java.util.HashMap<>();
            try (DataSet ds = DB.queryDataSet(TableRows.class.getName(), ROUTE,
                    "select column_name, remarks from information_schema.columns where table_name = ?", new Object[] {table.toUpperCase(Locale.ROOT)})) {
                for (Row row : ds) {
                    if (row.getString(1) != null && !row.getString(1).isEmpty()) {
                        fields.put(row.getString(0).toLowerCase(Locale.ROOT), row.getString(1));
                    }
                }
            }
            if (!fields.isEmpty()) {
                COMMENTED.put(table, fields);
            }
        }
        return fields;
    }

    /**
     * Replaces the object's row in t_<entity> (fid) and its entries' rows in t_<entity>entry (fid, fentryid), or in the table the schema names for an entry; the
     * object then holds the snapshot of the keys saved, as one loaded from the database does. A new object (insert)
     * leaves the entry rows already under its id, and one saved without entry rows takes them.
     */
    static void save(DynamicObject obj, boolean insert) {
        WRITING.set(Boolean.TRUE);
        try {
            saveRows(obj, insert);
        } finally {
            WRITING.set(Boolean.FALSE);
        }
    }

    private static void saveRows(DynamicObject obj, boolean insert) {
        String table = table(obj.getDataEntityType().getName());
        if (!write(table, obj, "fid", null)) {
            return;
        }
        uses(table, obj);
        PkSnapshotSet saved = new PkSnapshotSet();
        saved.Snapshots.add(snapshot(table, obj.getPkValue()));
        if (insert && exists(table + "entry") && obj.getDynamicObjectCollection("entries").isEmpty()) {
            readEntries(obj, table + "entry");
        }
        if (obj.getValues().get("entries") instanceof DynamicObjectCollection && exists(table + "entry")) {
            if (!insert) {
                DB.update(ROUTE, "delete from " + table + "entry where fid = ?", obj.getPkValue());
            }
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) obj.getValues().get("entries")) {
                write(table + "entry", row, "fentryid", obj.getPkValue());
                ids.add(row.getPkValue());
            }
            saved.Snapshots.add(snapshot(table + "entry", ids.toArray()));
        }
        for (String name : entryTables(obj.getDataEntityType().getName()).keySet()) { // an entry whose table the schema names: its rows there
            String entryTable = entryTables(obj.getDataEntityType().getName()).get(name);
            if (obj.getValues().get(name) instanceof DynamicObjectCollection && exists(entryTable)) {
                DB.update(ROUTE, "delete from " + entryTable + " where fid = ?", obj.getPkValue());
                for (DynamicObject row : (DynamicObjectCollection) obj.getValues().get(name)) {
                    write(entryTable, row, "fentryid", obj.getPkValue());
                }
            }
        }
        obj.getDataEntityState().setPkSnapshotSet(saved);
    }

    /**
     * A base-data table's use table (<table>_u: fdataid, fuseorgid): a row for each org that uses the object, its creating org
     * (fcreateorgid), its org (forgid) and the orgs it is assigned to, with its row's strategy and status; none when all share it ("5").
     */
    private static void uses(String table, DynamicObject obj) {
        String use = table + "_u";
        if (!exists(use) || !columns(use).containsAll(List.of("fdataid", "fuseorgid"))) {
            return;
        }
        DB.update(ROUTE, "delete from " + use + " where fdataid = ?", obj.getPkValue());
        java.util.Map<String, Object> row = new java.util.HashMap<>();
        List<String> columns = columns(table);
        try (DataSet ds = DB.queryDataSet(TableRows.class.getName(), ROUTE, "select * from " + table + " where fid = ?", new Object[] {obj.getPkValue()})) {
            for (Row r : ds) {
                for (int i = 0; i < columns.size(); i++) {
                    row.put(columns.get(i), r.get(i));
                }
            }
        }
        if ("5".equals(String.valueOf(row.get("fctrlstrategy")))) {
            return;
        }
        java.util.Set<Long> orgs = new java.util.LinkedHashSet<>();
        for (String c : List.of("fcreateorgid", "forgid")) {
            if (row.get(c) instanceof Number && ((Number) row.get(c)).longValue() != 0L) {
                orgs.add(((Number) row.get(c)).longValue());
            }
        }
        orgs.addAll(kd.bos.servicehelper.basedata.BaseDataUse.assignedOrgs(obj.getDataEntityType().getName(), ((Number) ORM.pkKey(obj.getPkValue())).longValue()));
        List<String> shared = new ArrayList<>(List.of("fctrlstrategy", "fstatus"));
        shared.retainAll(columns(use));
        shared.retainAll(columns);
        for (Long org : orgs) {
            List<Object> values = new ArrayList<>(List.of(obj.getPkValue(), org));
            shared.forEach(c -> values.add(row.get(c)));
            DB.update(ROUTE, "insert into " + use + " (fdataid, fuseorgid" + shared.stream().map(c -> ", " + c).collect(java.util.stream.Collectors.joining())
                    + ") values (?, ?" + ", ?".repeat(shared.size()) + ")", values.toArray());
        }
        WRITTEN.computeIfAbsent(use, t -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(ORM.pkKey(obj.getPkValue()));
    }

    /** An entity's entries whose tables the schema's table comments name ("bd_accountview.checkitementry": t_bd_accountasstactitem), by entry. */
    private static java.util.Map<String, String> entryTables(String entity) {
        table("");
        java.util.Map<String, String> entries = new java.util.HashMap<>();
        String prefix = ORM.key(entity) + ".";
        TABLES.forEach((named, table) -> {
            if (named.startsWith(prefix)) {
                entries.put(named.substring(prefix.length()), table);
            }
        });
        return entries;
    }

    /** The object's entry rows in the table (fid), as entry objects of its entries. */
    private static void readEntries(DynamicObject obj, String table) {
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("entries");
        IDataEntityType type = entries.getDynamicObjectType();
        try (DataSet ds = DB.queryDataSet(TableRows.class.getName(), ROUTE, "select * from " + table + " where fid = ? order by fentryid",
                new Object[] {obj.getPkValue()})) {
            String[] columns = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
                for (int i = 0; i < columns.length; i++) {
                    String c = columns[i].toLowerCase(Locale.ROOT);
                    String name = "fentryid".equals(c) ? "id" : property(type, table, c);
                    String ref = name.endsWith("id") ? name.substring(0, name.length() - 2) : null;
                    String field = type.getProperties().get(name) != null ? name : ref != null && type.getProperties().get(ref) != null ? ref : null;
                    boolean emptyRef = row.get(i) instanceof Number && ((Number) row.get(i)).longValue() == 0L
                            && type.getProperties().get(field) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
                    if (!"fid".equals(c) && field != null && !emptyRef) { // an empty reference (0) stays empty
                        entry.set(field, row.get(i));
                    }
                }
                entry.getDataEntityState().setFromDatabase(true);
                entries.add(entry);
            }
        }
    }

    private static PkSnapshot snapshot(String table, Object... ids) {
        PkSnapshot s = new PkSnapshot();
        s.TableName = table;
        s.Oids = ids;
        return s;
    }

    /** Removes the object's rows (fid) from t_<entity> and t_<entity>entry; answers whether its header row was there. */
    static boolean delete(String entity, Object pk) {
        String table = table(entity);
        WRITING.set(Boolean.TRUE);
        boolean had = false;
        try {
            List<String> tables = new ArrayList<>(List.of(table, table + "entry"));
            tables.addAll(entryTables(entity).values()); // and the entries' tables the schema names
            if (exists(table + "_u") && columns(table + "_u").contains("fdataid")) { // and its use rows
                DB.update(ROUTE, "delete from " + table + "_u where fdataid = ?", pk);
            }
            for (String t : tables) {
                if (WRITTEN.get(t) != null) {
                    WRITTEN.get(t).remove(ORM.pkKey(pk));
                }
                if (exists(t) && columns(t).contains("fid")) {
                    had = DB.update(ROUTE, "delete from " + t + " where fid = ?", pk) > 0 && t.equals(table) || had;
                }
            }
        } finally {
            WRITING.set(Boolean.FALSE);
        }
        return had;
    }

    private static boolean exists(String table) {
        return table.matches("t_[a-z0-9_]+") && DB.exitsTable(ROUTE, table);
    }

    private static boolean write(String table, DynamicObject obj, String pkColumn, Object parentId) {
        if (!exists(table)) {
            return false;
        }
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<String> columns = columns(table);
        if (!columns.contains(pkColumn)) {
            return false;
        }
        String keyField = parentId == null ? keyField(obj, table, pkColumn) : null; // a row under another field's value, one of several (a group's value rows)
        Object key = keyField == null ? obj.getPkValue() : value(obj, keyField);
        java.util.Map<String, kd.bos.algo.DataType> types = new java.util.HashMap<>();
        try (DataSet ds = DB.queryDataSet(TableRows.class.getName(), ROUTE, "select * from " + table + " where 1 = 0")) {
            java.util.Arrays.stream(ds.getRowMeta().getFields()).forEach(f -> types.put(f.getName().toLowerCase(Locale.ROOT), f.getDataType()));
        }
        java.util.Map<String, Object> held = new java.util.HashMap<>(); // the row already there (SQL wrote it): its columns no field of the object names
        try (DataSet ds = DB.queryDataSet(TableRows.class.getName(), ROUTE, "select * from " + table + " where " + pkColumn + " = ?", new Object[] {obj.getPkValue()})) {
            for (Row row : ds) {
                for (int i = 0; i < columns.size(); i++) {
                    held.put(columns.get(i), row.get(i));
                }
            }
        }
        for (String c : columns) {
            String name = property(obj.getDataEntityType(), table, c);
            Object v = c.equals(pkColumn) ? key : parentId != null && "fid".equals(c) ? parentId
                    : has(obj, name) || name.endsWith("id") && has(obj, name.substring(0, name.length() - 2)) ? value(obj, name) : held.get(c);
            v = v instanceof kd.bos.dataentity.entity.ILocaleString ? ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue() : v;
            boolean number = types.get(c) == kd.bos.algo.DataType.LongType || types.get(c) == kd.bos.algo.DataType.IntegerType
                    || types.get(c) == kd.bos.algo.DataType.BigDecimalType;
            if (number && !(v instanceof Number) && !(v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?"))
                    || v instanceof java.util.Map || v instanceof java.util.Collection) {
                v = null; // a value the column can't hold is not written
            }
            if (v != null) {
                names.add(c);
                values.add(v);
            }
        }
        DB.update(ROUTE, "delete from " + table + " where " + (keyField == null ? pkColumn + " = ?" : names.stream().map(n -> n + " = ?")
                .collect(java.util.stream.Collectors.joining(" and "))), keyField == null ? new Object[] {obj.getPkValue()} : values.toArray()); // the same row again
        DB.update(ROUTE, "insert into " + table + " (" + String.join(", ", names) + ") values ("
                + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")", values.toArray());
        WRITTEN.computeIfAbsent(table, t -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(ORM.pkKey(parentId != null ? parentId : key));
        if (parentId != null) {
            ENTRY_TABLES.add(table);
        }
        return true;
    }

    /** The field other than the object's id that the metadata puts on the key column (its alias, else the schema's comment on the column) and the object fills, or null. */
    private static String keyField(DynamicObject obj, String table, String column) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p != obj.getDataEntityType().getPrimaryKey() && column.equalsIgnoreCase(p.getAlias()) && value(obj, p.getName()) != null) {
                return p.getName();
            }
        }
        String commented = commented(table).getOrDefault(column, "").split(":")[0];
        return !commented.isEmpty() && value(obj, commented) != null ? commented : null;
    }

    /** Per table, the keys (fid: an object's, or an entry row's parent's, or the field's the metadata puts there) of the rows the store wrote there. */
    private static final java.util.Map<String, java.util.Set<Object>> WRITTEN = new java.util.concurrent.ConcurrentHashMap<>();

    /** The tables the store wrote entry rows to (keyed fentryid, under their parent's fid). */
    private static final java.util.Set<String> ENTRY_TABLES = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** The last row of a table (H2's _ROWID_), before a script's insert. */
    static long lastRow(String table) {
        if (!exists(table.toLowerCase(Locale.ROOT))) {
            return 0L;
        }
        try (DataSet ds = DB.queryDataSet(TableRows.class.getName(), ROUTE, "select coalesce(max(_ROWID_), 0) from " + table)) {
            return ds.iterator().next().getLong(0);
        }
    }

    /**
     * A script's insert into a table the store writes does not double a row: a row it adds under an object's key (fid) that the
     * store wrote replaces the store's row of that object (in an entry table, the store's row of that parent with its entry id, or
     * without one the store's rows of that parent that hold its values, or none, in the columns it fills, such as an account's assist item).
     */
    static void inserted(String table, long before) {
        String t = table.toLowerCase(Locale.ROOT);
        java.util.Set<Object> written = WRITTEN.get(t);
        if (written != null && columns(t).containsAll(List.of("fdataid", "fuseorgid"))) { // a use table: the store's row of that data and org
            WRITING.set(Boolean.TRUE);
            try (DataSet ds = DB.queryDataSet(TableRows.class.getName(), ROUTE, "select fdataid, fuseorgid from " + t + " where _ROWID_ > ?", new Object[] {before})) {
                for (Row row : ds) {
                    if (written.contains(ORM.pkKey(row.get(0)))) {
                        DB.update(ROUTE, "delete from " + t + " where fdataid = ? and fuseorgid = ? and _ROWID_ <= ?", row.get(0), row.get(1), before);
                    }
                }
            } finally {
                WRITING.set(Boolean.FALSE);
            }
            return;
        }
        if (written == null || written.isEmpty() || !columns(t).contains("fid")) {
            return;
        }
        List<String> columns = columns(t);
        List<Object[]> added = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(TableRows.class.getName(), ROUTE, "select " + String.join(", ", columns) + " from " + t + " where _ROWID_ > ?",
                new Object[] {before})) {
            for (Row row : ds) {
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                added.add(values);
            }
        }
        WRITING.set(Boolean.TRUE);
        try {
            for (Object[] row : added) {
                Object fid = row[columns.indexOf("fid")];
                if (fid == null || !written.contains(ORM.pkKey(fid))) {
                    continue;
                }
                StringBuilder where = new StringBuilder("fid = ? and _ROWID_ <= ?");
                List<Object> params = new ArrayList<>(List.of(fid, before));
                int entryId = columns.indexOf("fentryid");
                boolean keyed = entryId >= 0 && row[entryId] instanceof Number && ((Number) row[entryId]).longValue() != 0L;
                for (int i = 0; ENTRY_TABLES.contains(t) && i < columns.size(); i++) { // an entry row: the store's row of its id, else those like it
                    Object v = row[i];
                    if (keyed ? i == entryId : v != null && !"".equals(v) && !(v instanceof Number && ((Number) v).doubleValue() == 0d) && !"fid".equals(columns.get(i))) {
                        String c = columns.get(i);
                        where.append(" and ").append(keyed ? c + " = ?" : "(" + c + " = ? or " + c + " is null" + (v instanceof Number ? " or " + c + " = 0)" : ")"));
                        params.add(v);
                    }
                }
                DB.update(ROUTE, "delete from " + t + " where " + where, params.toArray());
                if (!ENTRY_TABLES.contains(t)) {
                    written.remove(ORM.pkKey(fid));
                }
            }
        } finally {
            WRITING.set(Boolean.FALSE);
        }
    }

    private static List<String> columns(String table) {
        List<String> columns = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(TableRows.class.getName(), ROUTE, "select * from " + table + " where 1 = 0")) {
            for (String column : ds.getRowMeta().getFieldNames()) {
                columns.add(column.toLowerCase(Locale.ROOT));
            }
        }
        return columns;
    }

    /** Property xxx, else the reference xxx of a column fxxxid; a reference gives its id, a flag "1" or "0". */
    private static Object value(DynamicObject obj, String name) {
        Object v = obj.getValues().get(name);
        if (v == null && name.endsWith("id")) {
            v = obj.getValues().get(name.substring(0, name.length() - 2));
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof Boolean ? ((Boolean) v ? "1" : "0")
                : v instanceof DynamicObjectCollection ? null : v;
    }

    /**
     * The objects that have a row in the table (by its key column: fid, or fentryid for entry rows) take the row's values of these columns: fxxx sets property xxx,
     * fxxxid the reference xxx by its id (and property xxxid where the object holds that too).
     */
    static void refresh(String table, String key, List<String> columns, List<DynamicObject> objects) {
        if (!exists(table) || !columns(table).contains(key) || !columns(table).containsAll(columns)) {
            return;
        }
        java.util.Map<Object, Row> rows = new java.util.HashMap<>();
        try (DataSet ds = DB.queryDataSet(TableRows.class.getName(), ROUTE, "select " + key + ", " + String.join(", ", columns) + " from " + table)) {
            for (Row row : ds) {
                rows.put(ORM.pkKey(row.get(0)), row);
            }
        }
        for (DynamicObject obj : objects) {
            Row row = rows.get(ORM.pkKey(obj.getPkValue()));
            for (int i = 0; row != null && i < columns.size(); i++) {
                String name = property(obj.getDataEntityType(), table, columns.get(i));
                String ref = name.endsWith("id") ? name.substring(0, name.length() - 2) : null;
                if (has(obj, name)) {
                    obj.set(name, row.get(i + 1));
                }
                if (ref != null && has(obj, ref)) { // an object holding both xxxid and the reference xxx: both take the id
                    obj.set(obj.get(ref) instanceof DynamicObject ? ref + "_id" : ref, row.get(i + 1));
                }
            }
        }
    }

    /**
     * What a field an object leaves empty reads as from its column ("x" in t_<entity>, "entries.x" in t_<entity>entry;
     * the column is the field's alias, else the one whose comment in the schema names the field, else fx, else fxid, a
     * reference's id): 0 from a numeric column, "" from a text one (varchar), as the platform stores such fields; null
     * when the table has no such column or it holds dates or flags.
     */
    static Object emptyValue(String entity, IDataEntityType type, String path) {
        String[] names = path.trim().toLowerCase(Locale.ROOT).split("\\.");
        if (names.length > 2 || names.length == 2 && !"entries".equals(names[0]) || !names[names.length - 1].matches("\\w+")) {
            return null;
        }
        String table = table(entity) + (names.length == 2 ? "entry" : "");
        IDataEntityProperty entries = names.length == 2 && type != null ? type.getProperties().get("entries") : null;
        IDataEntityType owner = names.length == 1 ? type : entries instanceof kd.bos.dataentity.metadata.ICollectionProperty
                ? ((kd.bos.dataentity.metadata.ICollectionProperty) entries).getItemType() : null;
        try (DataSet ds = DB.queryDataSet(TableRows.class.getName(), ROUTE, "select column_name, data_type from information_schema.columns"
                + " where table_name = ?", new Object[] {table.toUpperCase(Locale.ROOT)})) {
            for (Row row : ds) {
                String held = property(owner, table, row.getString(0).toLowerCase(Locale.ROOT));
                if (held.equalsIgnoreCase(names[names.length - 1]) || held.equalsIgnoreCase(names[names.length - 1] + "id")) {
                    switch (row.getString(1)) {
                        case "BIGINT": return 0L;
                        case "INTEGER": return 0;
                        case "NUMERIC": case "DECIMAL": return java.math.BigDecimal.ZERO;
                        case "CHARACTER VARYING": return "";
                        default: return null;
                    }
                }
            }
        }
        return null;
    }

    private static boolean has(DynamicObject obj, String name) {
        return obj.getDataEntityType().getProperties().get(name) != null || obj.getValues().containsKey(name);
    }

    static List<DynamicObject> load(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        String table = table(entity);
        DBRoute route = DBRoute.of("gl");
        if (!table.matches("t_[a-z0-9_]+") || !DB.exitsTable(route, table)) {
            return out;
        }
        try (DataSet ds = DB.queryDataSet(TableRows.class.getName(), route, "select * from " + table)) {
            String[] columns = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                kd.bos.entity.MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                DynamicObject obj = new DynamicObject(type);
                for (int i = 0; i < columns.length; i++) {
                    String column = columns[i].toLowerCase(Locale.ROOT);
                    String name = property(type, table, column);
                    String ref = referenced(table, column);
                    if (ref != null) { // a reference to the base data the schema names: its object, as the entity's metadata types it
                        reference(type, table, column, name, ref);
                        obj.set(column.substring(1), row.get(i)); // the column's id under its own name too ("accountid")
                        obj.set(name, row.get(i));
                        continue;
                    }
                    obj.set(name, row.get(i));
                    if (name.length() > 2 && name.endsWith("id")) {
                        obj.set(name.substring(0, name.length() - 2), row.get(i));
                    }
                }
                obj.getDataEntityState().setFromDatabase(true);
                out.add(obj);
            }
        }
        return out;
    }
}
