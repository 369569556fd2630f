// Stand-in for the platform type kd.bos.orm.ORM: not the real platform, only what the general ledger calls.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.algo.Field;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;

/**
 * Queries over the in-memory entity store. The store keeps entity objects by entity name and primary
 * key; the static store* helpers are the stand-in's own entry points for the other stand-ins.
 */
public class ORM {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();
    /** Objects whose header row SQL deleted while their entry rows stay in the entry table (by entity, then key). */
    private static final Map<String, Map<Object, DynamicObject>> HEADLESS = new ConcurrentHashMap<>();

    private final Map<String, IDataEntityType> types = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    // ------------------------------------------------------------ the store (stand-in helpers)

    /**
     * Entities whose metadata binds them to another entity's table: the account book's initialization and close views,
     * and the voucher's cash-flow edit form (shown with a voucher's pk, it reads and saves the voucher and its entries).
     */
    private static final Map<String, String> SAME_TABLE = Map.of("gl_endinit", "gl_accountbook", "gl_autocloseperiod", "gl_accountbook",
            "gl_voucher_cashflowedit", "gl_voucher");

    static String key(String entity) {
        String name = entity == null ? "" : entity.toLowerCase(Locale.ROOT);
        return SAME_TABLE.getOrDefault(name, name);
    }

    static Object pkKey(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String) {
            String s = ((String) pk).trim();
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                return s;
            }
        }
        return pk;
    }

    /** Stand-in only: the entity whose table an entity's metadata binds it to (itself unless it shares another's). */
    public static String storeTableOwner(String entity) {
        return key(entity);
    }

    /** Stand-in only: gives the type of an entity no script declared the reference fields its table names, as its metadata would. */
    public static void storeTypeReferences(kd.bos.entity.MainEntityType type) {
        TableRows.references(type);
    }

    public static boolean storeHas(String entity) {
        return STORE.containsKey(key(entity));
    }

    /** The stored objects of an entity that pass all filters (the live objects, their references read as stored now). */
    public static List<DynamicObject> storeLoad(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> m = STORE.get(key(entity));
        List<DynamicObject> out = new ArrayList<>();
        List<DynamicObject> all;
        if (m == null || m.isEmpty()) {
            all = TableRows.load(entity);
        } else {
            synchronized (m) {
                all = new ArrayList<>(m.values());
            }
        }
        for (DynamicObject o : all) {
            if (QFilter.testAll(current(o), filters)) {
                out.add(o);
            }
        }
        return out;
    }

    /** The stored object of an entity with a primary key (its references read as stored now), or null. */
    public static DynamicObject storeGet(String entity, Object pk) {
        Map<Object, DynamicObject> m = STORE.get(key(entity));
        return m == null ? null : current(m.get(pkKey(pk)));
    }

    /** The stored objects (entity:pk) whose references this thread is bringing up to date (a cycle stops there). */
    private static final ThreadLocal<Set<String>> CURRENT = ThreadLocal.withInitial(java.util.HashSet::new);

    /**
     * A stored object as it reads now: as the platform keeps a reference's id and reads the referenced row, each
     * reference (its entry rows' too) whose record the store holds takes the record's current values, the record's
     * own references read the same way; the fields the record lacks keep the holder's copy of them.
     */
    private static DynamicObject current(DynamicObject obj) {
        String self = obj == null ? null : key(obj.getDataEntityType().getName()) + ":" + pkKey(obj.getPkValue());
        if (obj != null && CURRENT.get().add(self)) {
            try {
                currentReferences(obj);
            } finally {
                CURRENT.get().remove(self);
            }
        }
        return obj;
    }

    private static void currentReferences(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    currentReferences(row);
                }
            } else if (e.getValue() instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) e.getValue();
                String entity = ref.getDataEntityType().getName();
                Map<Object, DynamicObject> m = entity == null || emptyPk(ref.getPkValue()) ? null : STORE.get(key(entity));
                DynamicObject stored = m == null ? null : m.get(pkKey(ref.getPkValue()));
                if (stored == null || stored == ref || CURRENT.get().contains(key(entity) + ":" + pkKey(ref.getPkValue()))) {
                    continue;
                }
                current(stored);
                if (stored.getValues().entrySet().stream().anyMatch(v -> v.getValue() != ref.getValues().get(v.getKey())
                        && !java.util.Objects.equals(v.getValue(), ref.getValues().get(v.getKey())))) {
                    DynamicObject now = new DynamicObject(ref.getDynamicObjectType());
                    now.getValues().putAll(ref.getValues());
                    now.getValues().putAll(stored.getValues());
                    e.setValue(now);
                }
            }
        }
    }

    private static boolean emptyPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    private static void giveIds(DynamicObject obj) {
        if (emptyPk(obj.getPkValue())) {
            IDataEntityProperty pkProp = obj.getDataEntityType().getPrimaryKey();
            String pkName = pkProp == null ? "id" : pkProp.getName();
            Class<?> t = pkProp == null ? Long.class : pkProp.getPropertyType();
            obj.set(pkName, String.class.equals(t) ? (Object) ID.genStringId() : (Object) ID.genLongId());
        }
        for (Object v : new ArrayList<>(obj.getValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    giveIds(row);
                }
            }
        }
    }

    /** Saves an object under its entity name: gives it an id when it has none, replaces by primary key. */
    public static DynamicObject storeSave(DynamicObject obj) {
        giveIds(obj);
        String entity = obj.getDataEntityType().getName();
        Map<Object, DynamicObject> m = STORE.computeIfAbsent(key(entity), k -> new LinkedHashMap<>());
        synchronized (m) {
            journal(key(entity), pkKey(obj.getPkValue()), m.put(pkKey(obj.getPkValue()), obj));
        }
        HEADLESS.getOrDefault(key(entity), new HashMap<>()).remove(pkKey(obj.getPkValue()));
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /** Stand-in only: an operation's save also writes the object's table rows (see TableRows). */
    public static void storeWriteTable(DynamicObject obj) {
        TableRows.save(obj, false);
    }

    /**
     * Stand-in only: writes the object's table rows; a new object (insert) leaves the entry rows already under its id
     * and, saved without entry rows, takes them (see TableRows).
     */
    public static void storeWriteTable(DynamicObject obj, boolean insert) {
        TableRows.save(obj, insert);
    }

    /** Stand-in only: a table's last row, before a script's insert (see storeTableInserted). */
    public static long storeTableLastRow(String table) {
        return TableRows.lastRow(table);
    }

    /** Stand-in only: a script inserted rows after the table's row "before": a row the store wrote under the same key gives way (see TableRows). */
    public static void storeTableInserted(String table, long before) {
        TableRows.inserted(table, before);
    }

    /** Stand-in only: the object whose header row SQL deleted while its entry rows stay, or null. */
    public static DynamicObject storeHeadless(String entity, Object pk) {
        return pk == null ? null : HEADLESS.getOrDefault(key(entity), new HashMap<>()).get(pkKey(pk));
    }

    /**
     * Stand-in only: SQL deleted these rows (by their key column) of a table t_<entity> or t_<entity>entry; the stored
     * objects of that entity lose them: an object whose header row went keeps its entry rows aside until they go too.
     */
    public static void storeTableDeleted(String table, String keyColumn, List<Object> keys) {
        String t = table.toLowerCase(Locale.ROOT);
        if (TableRows.WRITING.get() || keys.isEmpty() || !t.startsWith("t_")) {
            return;
        }
        Set<Object> gone = new java.util.HashSet<>();
        keys.forEach(k -> gone.add(pkKey(k)));
        Map<Object, DynamicObject> m = STORE.get(key(TableRows.entity(t)));
        if ("fid".equals(keyColumn) && m != null) {
            synchronized (m) {
                for (Object k : gone) {
                    DynamicObject obj = m.remove(k);
                    if (obj != null && obj.getValues().get("entries") instanceof DynamicObjectCollection
                            && !((DynamicObjectCollection) obj.getValues().get("entries")).isEmpty()) {
                        HEADLESS.computeIfAbsent(key(TableRows.entity(t)), x -> new ConcurrentHashMap<>()).put(k, obj);
                    }
                }
            }
        }
        if ("fentryid".equals(keyColumn) && t.endsWith("entry")) {
            String owner = key(TableRows.entity(t.substring(0, t.length() - 5)));
            for (Map<String, Map<Object, DynamicObject>> where : List.of(STORE, HEADLESS)) {
                Map<Object, DynamicObject> objs = where.getOrDefault(owner, new HashMap<>());
                synchronized (objs) {
                    objs.values().removeIf(o -> {
                        if (o.getValues().get("entries") instanceof DynamicObjectCollection) {
                            ((DynamicObjectCollection) o.getValues().get("entries")).removeIf(r -> gone.contains(pkKey(r.getPkValue())));
                        }
                        return where == HEADLESS && o.getDynamicObjectCollection("entries").isEmpty();
                    });
                }
            }
        }
    }

    /**
     * Stand-in only: SQL set these columns of a table t_<entity>; the stored objects of that entity that have a row
     * there take its values, as objects the platform loads from that table would (see TableRows).
     */
    public static void storeTableUpdated(String table, List<String> columns) {
        String t = table.toLowerCase(Locale.ROOT);
        Map<Object, DynamicObject> m = t.startsWith("t_") ? STORE.get(key(TableRows.entity(t))) : null;
        Map<Object, DynamicObject> owners = t.startsWith("t_") && t.endsWith("entry") ? STORE.get(key(TableRows.entity(t.substring(0, t.length() - 5)))) : null;
        if ((m == null || m.isEmpty()) && owners != null) { // an entry table: the stored objects' entry rows take the columns (fentryid)
            List<DynamicObject> rows = new ArrayList<>();
            synchronized (owners) {
                owners.values().forEach(o -> rows.addAll(o.getValues().get("entries") instanceof DynamicObjectCollection
                        ? (DynamicObjectCollection) o.getValues().get("entries") : new ArrayList<>()));
            }
            TableRows.refresh(t, "fentryid", columns, rows);
            return;
        }
        if (m == null || m.isEmpty()) {
            return;
        }
        List<DynamicObject> objects;
        synchronized (m) {
            objects = new ArrayList<>(m.values());
        }
        TableRows.refresh(t, "fid", columns, objects);
    }

    /** Stand-in only: an operation's delete also removes the object's table rows. */
    public static boolean storeDeleteTable(String entity, Object pk) {
        return TableRows.delete(entity, pk);
    }

    public static boolean storeDelete(String entity, Object pk) {
        Map<Object, DynamicObject> m = STORE.get(key(entity));
        if (m == null) {
            return false;
        }
        synchronized (m) {
            DynamicObject removed = m.remove(pkKey(pk));
            journal(key(entity), pkKey(pk), removed);
            return removed != null;
        }
    }

    /**
     * Within a transaction the store keeps what each save or delete replaced (null: nothing) and puts it back, the
     * latest change first, when the transaction rolls back.
     */
    @SuppressWarnings("unchecked")
    private static void journal(String entity, Object pk, DynamicObject previous) {
        Map<String, Object> scope = kd.bos.db.tx.TX.scopeValues();
        if (scope == null) {
            return;
        }
        List<Object[]> changes = (List<Object[]>) scope.computeIfAbsent("store changes", k -> {
            List<Object[]> list = new ArrayList<>();
            kd.bos.db.tx.TX.addCommitListener(rolledBack -> {
                for (int i = list.size() - 1; rolledBack && i >= 0; i--) {
                    Map<Object, DynamicObject> m = STORE.computeIfAbsent((String) list.get(i)[0], x -> new LinkedHashMap<>());
                    synchronized (m) {
                        if (list.get(i)[2] == null) {
                            m.remove(list.get(i)[1]);
                        } else {
                            m.put(list.get(i)[1], (DynamicObject) list.get(i)[2]);
                        }
                    }
                }
            });
            return list;
        });
        changes.add(new Object[] {entity, pk, previous});
    }

    /** Names (lower case) of the entities the store holds. */
    public static Set<String> storeEntities() {
        return new LinkedHashSet<>(STORE.keySet());
    }

    /** Empties the store (all entities). */
    public static void storeClear() {
        STORE.clear();
        HEADLESS.clear();
    }

    // ------------------------------------------------------------ select over the store

    /** A name's first segment when it names an entry collection of the object, else null. */
    private static String collectionHead(DynamicObject obj, String path) {
        int dot = path.indexOf('.');
        if (dot <= 0) {
            return null;
        }
        String head = path.substring(0, dot);
        if (obj.getValues().get(head) instanceof DynamicObjectCollection
                || obj.getDataEntityType().isCollectionProperty(head)) {
            return head;
        }
        return null;
    }

    /** The object with a copy of its entry rows holding the parent's id in each entry property declared on column fid. */
    private static DynamicObject withParentId(DynamicObject obj, IDataEntityType declared) {
        DynamicObject copy = obj;
        for (IDataEntityProperty coll : declared == null ? new ArrayList<IDataEntityProperty>() : declared.getProperties()) {
            if (!(coll instanceof kd.bos.dataentity.metadata.ICollectionProperty) || !(obj.getValues().get(coll.getName()) instanceof DynamicObjectCollection)) {
                continue;
            }
            for (IDataEntityProperty p : ((kd.bos.dataentity.metadata.ICollectionProperty) coll).getItemType().getProperties()) {
                if ("fid".equalsIgnoreCase(p.getAlias())) {
                    if (copy == obj) {
                        copy = new DynamicObject(obj.getDynamicObjectType());
                        copy.getValues().putAll(obj.getValues());
                    }
                    DynamicObjectCollection rows = (DynamicObjectCollection) copy.getValues().get(coll.getName());
                    DynamicObjectCollection withId = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                    for (DynamicObject row : rows) {
                        DynamicObject r = new DynamicObject(row.getDynamicObjectType());
                        r.getValues().putAll(row.getValues());
                        r.getValues().put(p.getName(), obj.getPkValue());
                        withId.add(r);
                    }
                    copy.getValues().put(coll.getName(), withId);
                }
            }
        }
        return copy;
    }

    private static DynamicObject entryView(DynamicObject obj, String collection, DynamicObject entry) {
        DynamicObject view = new DynamicObject(obj.getDynamicObjectType());
        view.getValues().putAll(obj.getValues());
        DynamicObjectCollection one = new DynamicObjectCollection(entry.getDynamicObjectType(), view);
        one.add(entry);
        view.getValues().put(collection, one);
        return view;
    }

    private static Object plainValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        return v;
    }

    private static DataType declaredType(IDataEntityType type, String path) {
        if (type == null) {
            return null;
        }
        IDataEntityProperty p = type.getProperties().get(path);
        if (p == null || p.getPropertyType() == null || DynamicObject.class.isAssignableFrom(p.getPropertyType())) {
            return null;
        }
        DataType t = DataType.fromJavaType(p.getPropertyType());
        return t == DataType.AnyType ? null : t;
    }

    /**
     * Selects fields from the stored objects of an entity: "a, b.c alias, d.id d, x+y as z". A field
     * through an entry collection ("entries.account") gives one row per entry row. orderBy is a
     * comma list with optional desc; top <= 0 means all rows.
     */
    public static DataSet select(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return select(null, entity, selectFields, filters, orderBy, top);
    }

    /** As select, with the entity type this ORM was given for the entity (its entry properties on column fid). */
    private static DataSet select(IDataEntityType declared, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> specs = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty()) { // no fields named: all the entity's fields (its entries aside)
            List<String> all = new ArrayList<>();
            for (IDataEntityProperty p : (declared != null ? declared : kd.bos.entity.EntityMetadataCache.getDataEntityType(entity)).getProperties()) {
                if (!(p instanceof kd.bos.dataentity.metadata.ICollectionProperty)) {
                    all.add(p.getName());
                }
            }
            selectFields = all.isEmpty() ? "id" : String.join(",", all);
        }
        for (String item : Expr.splitTopLevel(selectFields)) {
            specs.add(Expr.splitAlias(item));
        }
        List<String> orders = orderBy == null ? new ArrayList<>() : Expr.splitTopLevel(orderBy);
        List<String> names = new ArrayList<>();
        for (String[] s : specs) {
            Expr.parse(s[0]).names(names);
        }
        for (String o : orders) {
            names.add(o.trim().split("\\s+")[0]);
        }
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject obj : storeLoad(entity, declared == null ? filters : null)) {
            obj = withParentId(obj, declared);
            if (declared != null && !QFilter.testAll(obj, filters)) {
                continue;
            }
            String coll = null;
            for (String n : names) {
                coll = collectionHead(obj, n);
                if (coll != null) {
                    break;
                }
            }
            if (coll == null) {
                views.add(obj);
                continue;
            }
            for (DynamicObject entry : obj.getDynamicObjectCollection(coll)) {
                DynamicObject view = entryView(obj, coll, entry);
                if (QFilter.testAll(view, filters)) {
                    views.add(view);
                }
            }
        }
        if (!orders.isEmpty()) {
            java.util.Comparator<DynamicObject> cmp = (a, b) -> 0;
            for (String o : orders) {
                String[] parts = o.trim().split("\\s+");
                boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
                Expr e = Expr.parse(parts[0]);
                java.util.Comparator<DynamicObject> one = (a, b) -> Expr.compare(eval(e, a), eval(e, b));
                cmp = cmp.thenComparing(desc ? one.reversed() : one);
            }
            views.sort(cmp);
        }
        if (top > 0 && views.size() > top) {
            views = views.subList(0, top);
        }
        int n = specs.size();
        Expr[] exprs = new Expr[n];
        Field[] fields = new Field[n];
        IDataEntityType type = views.isEmpty() ? kd.bos.entity.EntityMetadataCache.getDataEntityType(entity)
                : views.get(0).getDataEntityType();
        for (int i = 0; i < n; i++) {
            exprs[i] = Expr.parse(specs.get(i)[0]);
            fields[i] = new Field(specs.get(i)[1], declaredType(type, specs.get(i)[0]));
        }
        boolean[] refs = new boolean[n];
        for (int i = 0; i < n; i++) {
            refs[i] = isReference(type, specs.get(i)[0]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject v : views) {
            Object[] r = new Object[n];
            for (int i = 0; i < n; i++) {
                r[i] = plainValue(eval(exprs[i], v));
                String path = specs.get(i)[0].trim();
                if (r[i] == null && path.matches("[\\w.]+\\.masterid")) { // base data's master id: its own id unless it has another
                    r[i] = plainValue(QFilter.valueOf(v, path.substring(0, path.length() - ".masterid".length())));
                }
                refs[i] = refs[i] || specs.get(i)[0].matches("[\\w.]+")
                        && QFilter.valueOf(v, specs.get(i)[0]) instanceof DynamicObject;
            }
            rows.add(r);
        }
        for (int i = 0; i < n; i++) {
            final int c = i;
            // a field an object leaves empty reads as its table column holds it: 0 (a number, a reference's id), "" (text)
            Object empty = rows.stream().anyMatch(r -> r[c] == null) ? TableRows.emptyValue(entity, type, specs.get(i)[0]) : null;
            if (fields[i].getDataType() == null) {
                DataType t = null;
                for (Object[] r : rows) {
                    if (r[i] != null) {
                        t = DataType.wider(t, DataType.getDataType(r[i]));
                    }
                }
                fields[i].setDataType(t == null ? (refs[i] ? DataType.LongType : empty != null ? DataType.getDataType(empty) : guessType(specs.get(i)[0])) : t);
            }
            DataType t = fields[i].getDataType();
            boolean number = t == DataType.LongType || t == DataType.IntegerType || t == DataType.BigDecimalType;
            Object zero = refs[i] && t == DataType.LongType ? Long.valueOf(0L)
                    : empty instanceof Number && number || empty instanceof String && t == DataType.StringType ? empty : null;
            for (Object[] r : rows) {
                r[i] = t.convertValue(r[i] == null ? zero : r[i]);
            }
        }
        return new MemoryDataSet(new RowMeta(fields), rows);
    }

    /** Does a selected field name a reference (base data) or its id? An empty one reads as 0, as from its column. */
    private static boolean isReference(IDataEntityType type, String path) {
        String p = path.trim().toLowerCase(Locale.ROOT);
        if (p.endsWith("_id") || p.indexOf('.') > 0 && (p.endsWith(".id") || p.endsWith(".masterid"))) { // an absent one's master id too
            return true;
        }
        String[] names = path.trim().split("\\.");
        for (int i = 0; type != null && i < names.length - 1; i++) { // an entry's field: through its entry
            IDataEntityProperty entry = type.getProperties().get(names[i]);
            type = entry instanceof kd.bos.dataentity.metadata.ICollectionProperty
                    ? ((kd.bos.dataentity.metadata.ICollectionProperty) entry).getItemType() : null;
        }
        return type != null && type.getProperties().get(names[names.length - 1]) instanceof DynamicComplexProperty;
    }

    /** The type of a column with no values: ids are longs, other names are text. */
    private static DataType guessType(String path) {
        String last = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return "id".equals(last) || last.endsWith("_id") || "masterid".equals(last) ? DataType.LongType : DataType.NullType;
    }

    private static Object eval(Expr e, DynamicObject obj) {
        return e.eval(name -> plainValue(QFilter.valueOf(obj, name)));
    }

    /** Rows of a data set as entity objects whose properties are the columns. */
    public static DynamicObjectCollection toCollection(String entity, DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        DynamicObjectType type = new DynamicObjectType(entity);
        for (Field f : meta.getFields()) {
            Class<?> c = f.getDataType() == null ? Object.class : f.getDataType().getJavaType();
            type.registerProperty(f.getName(), c, null, true);
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(type, null);
        while (ds.hasNext()) {
            Row row = ds.next();
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < meta.getFieldCount(); i++) {
                o.getValues().put(meta.getFieldName(i), row.get(i));
            }
            o.getDataEntityState().setFromDatabase(true);
            coll.add(o);
        }
        return coll;
    }

    // ------------------------------------------------------------ instance API

    public void setDataEntityType(String entity, IDataEntityType type) {
        types.put(key(entity), type);
    }

    public IDataEntityType getDataEntityType(String entity) {
        return types.get(key(entity));
    }

    public DynamicObject newDynamicObject(String entity) {
        IDataEntityType t = types.get(key(entity));
        return new DynamicObject(t instanceof DynamicObjectType ? (DynamicObjectType) t
                : kd.bos.entity.EntityMetadataCache.getDataEntityType(entity));
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return select(types.get(key(entity)), entity, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return select(types.get(key(entity)), entity, selectFields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return select(types.get(key(entity)), entity, selectFields, filters, orderBy, top);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top,
            Distinctable distinctable) {
        DataSet ds = select(types.get(key(entity)), entity, selectFields, filters, orderBy, top);
        return distinctable != null && distinctable.isDistinct() ? ds.distinct() : ds;
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, Integer start,
            Integer limit) {
        DataSet ds = select(types.get(key(entity)), entity, selectFields, filters, orderBy, -1);
        return ds.range(start == null ? 0 : start, limit == null || limit < 0 ? Integer.MAX_VALUE : limit);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int start,
            int limit, Distinctable distinctable) {
        DataSet ds = select(types.get(key(entity)), entity, selectFields, filters, orderBy, -1);
        if (distinctable != null && distinctable.isDistinct()) {
            ds = ds.distinct();
        }
        return ds.range(Math.max(start, 0), limit < 0 ? Integer.MAX_VALUE : limit);
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return toCollection(entity, select(types.get(key(entity)), entity, selectFields, filters, orderBy, top));
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection c = query(entity, selectFields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public boolean exists(String entity, QFilter[] filters) {
        return !storeLoad(entity, filters).isEmpty();
    }

    public int count(String algoKey, String entity, QFilter[] filters) {
        return storeLoad(entity, filters).size();
    }

    public int count(String algoKey, String entity, String distinctField, QFilter[] filters) {
        DataSet ds = select(types.get(key(entity)), entity, distinctField, filters, null, -1);
        Set<Object> seen = new LinkedHashSet<>();
        while (ds.hasNext()) {
            seen.add(ds.next().get(0));
        }
        return seen.size();
    }

    /** Aggregates ("sum(x) alias", "count(x)", "max(x)", "min(x)") over the stored objects, grouped by fields. */
    public DataSet aggregate(String algoKey, String entity, String[] aggregates, QFilter[] filters, String[] groupBy) {
        List<String> selects = new ArrayList<>();
        String[] groups = groupBy == null ? new String[0] : groupBy;
        for (String g : groups) {
            selects.add(g);
        }
        List<String[]> aggs = new ArrayList<>();
        int i = 0;
        for (String a : aggregates) {
            String[] ea = Expr.splitAlias(a);
            String expr = ea[0].trim();
            int open = expr.indexOf('(');
            String fn = expr.substring(0, open).trim().toLowerCase(Locale.ROOT);
            String inner = expr.substring(open + 1, expr.lastIndexOf(')')).trim();
            String col = "_agg" + i++;
            selects.add(("*".equals(inner) ? "1" : inner) + " " + col);
            aggs.add(new String[] {fn, col, ea[1].equals(ea[0]) ? fn : ea[1]});
        }
        DataSet ds = select(types.get(key(entity)), entity, String.join(",", selects), filters, null, -1);
        kd.bos.algo.GroupbyDataSet g = ds.groupBy(groups);
        for (String[] a : aggs) {
            switch (a[0]) {
                case "sum":
                    g.sum(a[1], a[2]);
                    break;
                case "max":
                    g.max(a[1], a[2]);
                    break;
                case "min":
                    g.min(a[1], a[2]);
                    break;
                case "avg":
                    g.avg(a[1], a[2]);
                    break;
                case "count":
                    g.count(a[2]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown aggregate: " + a[0]);
            }
        }
        return g.finish();
    }

    /** Aggregates over all matching objects: one value per aggregate. */
    public Object[] aggregate(String algoKey, String entity, String[] aggregates, QFilter[] filters) {
        DataSet ds = aggregate(algoKey, entity, aggregates, filters, null);
        Object[] out = new Object[aggregates.length];
        if (ds.hasNext()) {
            Row row = ds.next();
            for (int i = 0; i < out.length; i++) {
                out[i] = row.get(i);
            }
        }
        return out;
    }

    public long[] genLongIds(String entity, int count) {
        return ID.genLongIds(count);
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return ID.genLongIds(count);
    }
}
