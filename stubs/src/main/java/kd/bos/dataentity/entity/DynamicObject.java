// Stand-in for the platform type kd.bos.dataentity.entity.DynamicObject: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;

/** A property bag: values by property name plus its type. */
public class DynamicObject extends DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;

    private DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private transient DataEntityState state;

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.dataEntityType = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null) {
            set(pkName(), pk);
        }
    }

    private String pkName() {
        ISimpleProperty pk = dataEntityType.getPrimaryKey();
        return pk == null || pk.getName() == null ? "id" : pk.getName();
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dataEntityType;
    }

    @Override
    public DataEntityState getDataEntityState() {
        if (state == null) {
            state = new BoolDataEntityState(this);
        }
        return state;
    }

    @Override
    public Object getPkValue() {
        return get(pkName());
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The raw values by property name, as set so far. */
    public Map<String, Object> getValues() {
        return values;
    }

    private String keyOf(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    public boolean containsProperty(String name) {
        return name != null && (dataEntityType.getProperties().containsKey(name) || keyOf(name) != null);
    }

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        String key = keyOf(name);
        if (key != null) {
            return values.get(key);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String headName = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object head = get(headName);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof ILocaleString && rest.matches("[a-z]{2}(_[A-Z]{2})?")) { // a multilingual text's value in one language
                return ((ILocaleString) head).get(rest);
            }
            if (head instanceof String && LocaleString.DEFAULT_LANG.equals(rest)) { // a plain text holds the default language's
                return head;
            }
            if ("id".equalsIgnoreCase(rest) && (head != null || keyOf(headName + "_id") != null)) {
                return head != null && !(head instanceof DynamicObjectCollection) ? head : values.get(keyOf(headName + "_id"));
            }
            IDataEntityProperty p = dataEntityType.getProperties().get(headName);
            if (head != null && p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getComplexType() != null) {
                // a reference held as its plain id reads through the stored object of its entity
                DynamicObject ref = kd.bos.orm.ORM.storeGet(((DynamicComplexProperty) p).getComplexType().getName(), head);
                return ref == null ? null : ref.get(rest);
            }
            return null;
        }
        if (name.regionMatches(true, name.length() - 3, "_id", 0, 3) && name.length() > 3) { // the reference's id, "org_id" or "org_Id"
            String base = keyOf(name.substring(0, name.length() - 3));
            if (base != null && values.get(base) instanceof DynamicObject) {
                return ((DynamicObject) values.get(base)).getPkValue();
            }
            // a reference held as its plain id reads back as that id
            if (base != null && values.get(base) != null && !(values.get(base) instanceof DynamicObjectCollection)) {
                return values.get(base);
            }
        }
        IDataEntityProperty p = dataEntityType.getProperties().get(name);
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        if (p instanceof DynamicProperty) {
            return ((DynamicProperty) p).getDefaultValue();
        }
        // an entity's primary key that was never set reads as 0, a new object's id
        return "id".equals(name) && p == null ? (Object) 0L : null;
    }

    public Object get(int index) {
        return get(dataEntityType.getProperties().get(index).getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && keyOf(name) == null) {
            String head = name.substring(0, dot);
            Object ref = get(head);
            if (!(ref instanceof DynamicObject)) {
                ref = new DynamicObject(new DynamicObjectType(head));
                set(head, ref);
            }
            ((DynamicObject) ref).set(name.substring(dot + 1), value);
            return;
        }
        String key = keyOf(name);
        IDataEntityProperty basedata = dataEntityType.getProperties().get(name);
        if (basedata instanceof kd.bos.entity.property.BasedataProp && value != null && !(value instanceof DynamicObject)
                && ((kd.bos.entity.property.BasedataProp) basedata).getBaseEntityId() != null) { // a base data field set by its id
            DynamicObject ref = kd.bos.orm.ORM.storeGet(((kd.bos.entity.property.BasedataProp) basedata).getBaseEntityId(), value);
            value = ref != null ? ref : value;
        }
        IDataEntityProperty p = dataEntityType.getProperties().get(name);
        // a field never set holds its default: what get reads before the set, not the empty slot
        Object old = key == null && !(p instanceof DynamicCollectionProperty) ? get(name) : values.get(key);
        values.put(key == null ? name : key, value);
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        String idKey = keyOf(name + "_id");
        if (idKey != null && value instanceof DynamicObject) {
            values.put(idKey, ((DynamicObject) value).getPkValue());
        } else if (idKey != null && value == null) {
            values.put(idKey, null);
        }
        if (name.endsWith("_id") && name.length() > 3) {
            referenceOf(name.substring(0, name.length() - 3), value);
        }
        if (p != null && !sameValue(old, value)) { // a field set to the value it holds is not changed
            getDataEntityState().markChanged(p.getOrdinal());
        }
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return a == b || ((DynamicObject) a).getPkValue() != null && ((DynamicObject) a).getPkValue().equals(((DynamicObject) b).getPkValue());
        }
        return java.util.Objects.equals(a, b);
    }

    /** A reference set by its id ("org_id") is the object of that id: the stored one, else one holding the id only. */
    private void referenceOf(String name, Object id) {
        String key = keyOf(name);
        IDataEntityProperty p = dataEntityType.getProperties().get(name);
        Object old = key == null ? null : values.get(key);
        DynamicObjectType type = p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType()
                : old instanceof DynamicObject ? ((DynamicObject) old).getDynamicObjectType() : null;
        if (type == null || old instanceof DynamicObject && String.valueOf(id).equals(String.valueOf(((DynamicObject) old).getPkValue()))) {
            return;
        }
        boolean empty = id == null || "".equals(id) || id instanceof Number && ((Number) id).longValue() == 0L;
        DynamicObject ref = empty ? null : ORM.storeGet(type.getName(), id);
        values.put(key == null ? name : key, empty || ref != null ? ref : new DynamicObject(type, id));
    }

    public void set(int index, Object value) {
        set(dataEntityType.getProperties().get(index).getName(), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    public String getString(int index) {
        return toStr(get(index));
    }

    public String getString(IDataEntityProperty property) {
        return toStr(get(property));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(int index) {
        return toLong(get(index));
    }

    public long getLong(IDataEntityProperty property) {
        return toLong(get(property));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(int index) {
        return (int) toLong(get(index));
    }

    public int getInt(IDataEntityProperty property) {
        return (int) toLong(get(property));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public BigDecimal getBigDecimal(int index) {
        return toBigDecimal(get(index));
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return toBigDecimal(get(property));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public boolean getBoolean(int index) {
        return toBoolean(get(index));
    }

    public boolean getBoolean(IDataEntityProperty property) {
        return toBoolean(get(property));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public Date getDate(int index) {
        return toDate(get(index));
    }

    public Date getDate(IDataEntityProperty property) {
        return toDate(get(property));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(dataEntityType.getProperties().get(index).getName());
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = keyOf(name);
        Object v = key == null ? null : values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (key == null && name.indexOf('.') > 0) {
            Object head = get(name.substring(0, name.indexOf('.')));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).getDynamicObjectCollection(name.substring(name.indexOf('.') + 1));
            }
        }
        DynamicObjectType itemType = dataEntityType.getOrCreateItemType(name);
        DynamicObjectCollection coll = new DynamicObjectCollection(itemType, this);
        if (v instanceof Iterable) {
            for (Object o : (Iterable<?>) v) {
                if (o instanceof DynamicObject) {
                    coll.add((DynamicObject) o);
                }
            }
        }
        values.put(key == null ? name : key, coll);
        return coll;
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return getDynamicObjectCollection(dataEntityType.getProperties().get(index).getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        LocaleString s = new OrmLocaleValue();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                s.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        } else if (v != null) {
            s.setLocaleValue(String.valueOf(v));
        }
        if (name.indexOf('.') < 0) {
            values.put(keyOf(name) == null ? name : keyOf(name), s);
        }
        return s;
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"}) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    @Override
    public String toString() {
        return dataEntityType.getName() + values;
    }
}
