// Stand-in for the platform's runtime (no such platform class): JSON to entity objects and back, and call arguments.
package kd.bos.host;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.ORM;

public class HostJson {
    private static final String DATE = "\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?";

    /**
     * An entity object built from JSON (not stored): a nested object with an id is a reference (with only "$entity": an
     * empty reference field), an array of objects an entry collection (a row with "$template": true only declares its
     * fields and their default values). The entity type is registered (a bill type) with a property for each field seen.
     */
    public static DynamicObject toObject(String entity, JSONObject json) {
        String metaClass = json.getBooleanValue("$basedata") ? "BasedataEntityType" : json.getString("$type");
        if (metaClass != null) { // the entity's metadata class, such as BasedataEntityType for base data ("$basedata": true)
            try {
                EntityMetadataCache.register((MainEntityType) Class.forName("kd.bos.entity." + metaClass)
                        .getConstructor(String.class).newInstance(entity));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no entity type " + metaClass, e);
            }
        }
        DynamicObject obj = fill(entityType(entity), json);
        if (json.get("$fullIndex") instanceof JSONArray) { // the fields searched as full text, as its metadata gives them
            obj.getDataEntityType().getFullIndexFields().addAll(json.getJSONArray("$fullIndex").toJavaList(String.class));
        }
        if (json.getString("$route") != null) { // the entity's database route, as its metadata gives it
            ((kd.bos.dataentity.metadata.clr.DataEntityType) obj.getDataEntityType()).setDBRouteKey(json.getString("$route"));
        }
        if (json.getString("$name") != null) { // the entity's display name, as its metadata gives it
            obj.getDataEntityType().setDisplayName(new kd.bos.dataentity.entity.LocaleString(json.getString("$name")));
        }
        return obj;
    }

    /** The registered type of an entity, made a bill type when it is neither a bill nor a base-data type yet. */
    static MainEntityType entityType(String entity) {
        MainEntityType old = EntityMetadataCache.getDataEntityType(entity);
        if (old instanceof BillEntityType || old instanceof BasedataEntityType) {
            return old;
        }
        BillEntityType type = new BillEntityType(entity);
        type.setAlias(old.getAlias() != null ? old.getAlias() : "t_" + entity); // its header table, t_<entity> as the store reads it
        type.setDBRouteKey(old.getDBRouteKey());
        for (IDataEntityProperty p : new ArrayList<>(old.getProperties())) {
            type.addProperty(p);
        }
        EntityMetadataCache.register(type);
        return type;
    }

    private static DynamicObject fill(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        JSONObject types = json.getJSONObject("$types"); // fields whose metadata is a given property class
        for (String name : types == null ? new ArrayList<String>() : types.keySet()) {
            String c = types.getString(name);
            try {
                DynamicProperty p = (DynamicProperty) Class.forName(c.contains(".") ? c : "kd.bos.entity.property." + c).getDeclaredConstructor().newInstance();
                p.setName(name);
                type.addProperty(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no property class " + c, e);
            }
        }
        JSONObject items = json.getJSONObject("$items"); // a combo field's items (value: name), as its metadata lists them
        for (String name : items == null ? new ArrayList<String>() : items.keySet()) {
            if (!(type.getProperties().get(name) instanceof kd.bos.entity.property.ComboProp)) {
                kd.bos.entity.property.ComboProp combo = new kd.bos.entity.property.ComboProp();
                combo.setName(name);
                type.addProperty(combo);
            }
            kd.bos.entity.property.ComboProp combo = (kd.bos.entity.property.ComboProp) type.getProperties().get(name);
            items.getJSONObject(name).forEach((value, text) -> combo.addComboItem(value, String.valueOf(text)));
        }
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            if (name.startsWith("$")) {
                continue;
            }
            if (v instanceof JSONObject && (((JSONObject) v).containsKey("id") || ((JSONObject) v).containsKey("$entity"))) {
                IDataEntityProperty known = type.getProperties().get(name);
                DynamicObject ref = reference(name, known instanceof BasedataProp ? ((BasedataProp) known).getBaseEntityId() : null, (JSONObject) v);
                if (known instanceof BasedataProp && ((BasedataProp) known).getBaseEntityId() == null) { // declared in "$types": it refers to this entity
                    ((BasedataProp) known).setBaseEntityId(ref.getDataEntityType().getName());
                    ((BasedataProp) known).setComplexType(ref.getDataEntityType());
                    type.addProperty(((BasedataProp) known).createRefIDProp());
                }
                if (!(known instanceof BasedataProp)) {
                    BasedataProp p = new BasedataProp();
                    p.setName(name);
                    p.setBaseEntityId(ref.getDataEntityType().getName());
                    p.setComplexType(ref.getDataEntityType());
                    type.addProperty(p);
                    type.addProperty(p.createRefIDProp());
                }
                obj.set(name, ((JSONObject) v).get("id") != null ? ref : null); // {"$entity": ...} alone or with "id": null: an empty reference
            } else if (v instanceof JSONArray && ((JSONArray) v).stream().allMatch(JSONObject.class::isInstance)) { // [] too: an entry without rows
                DynamicObjectType itemType = type.getOrCreateItemType(name);
                boolean multiRows = !((JSONArray) v).isEmpty() && ((JSONObject) ((JSONArray) v).get(0)).keySet().stream()
                        .filter(k -> !"$template".equals(k)).collect(java.util.stream.Collectors.toSet()).equals(java.util.Set.of("fbasedataid")); // a template row declares one too
                if (multiRows && itemType.getProperties().get("pkid") == null) { // a multi base-data row, as the platform's: pkid, fbasedataid, fbasedataid_id
                    itemType.addProperty(new DynamicSimpleProperty("pkid", Long.class, 0L, true));
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, obj);
                for (Object row : (JSONArray) v) {
                    DynamicObject r = fill(itemType, (JSONObject) row);
                    if (!((JSONObject) row).getBooleanValue("$template")) {
                        rows.add(r);
                        continue;
                    }
                    for (String k : ((JSONObject) row).keySet()) { // a template row: the entry's fields and their defaults, no row
                        if (itemType.getProperties().get(k) instanceof DynamicSimpleProperty) {
                            ((DynamicSimpleProperty) itemType.getProperties().get(k)).setDefaultValue(r.get(k));
                        }
                    }
                }
                IDataEntityProperty picked = itemType.getProperties().get("fbasedataid");
                boolean multi = picked instanceof BasedataProp && multiRows;
                if (!(type.getProperties().get(name) instanceof DynamicCollectionProperty)) {
                    if (multi) { // a multi base-data field: rows that only hold the picked base data (fbasedataid)
                        MulBasedataProp p = new MulBasedataProp();
                        p.setName(name);
                        p.setItemType(itemType);
                        p.setBaseEntityId(((BasedataProp) picked).getBaseEntityId());
                        type.addProperty(p);
                    } else {
                        type.addProperty(new EntryProp(name, itemType));
                    }
                } else if (((DynamicCollectionProperty) type.getProperties().get(name)).getItemType() == null) {
                    ((DynamicCollectionProperty) type.getProperties().get(name)).setItemType(itemType); // declared in "$types"
                }
                rows.removeIf(row -> multi && row.get("fbasedataid") == null); // [{"fbasedataid":{"$entity":...}}]: none picked
                obj.set(name, rows);
            } else {
                Class<?> declared = types != null && types.containsKey(name) ? type.getProperties().get(name).getPropertyType() : null;
                Object value = declared != null && v != null ? TypeUtils.castToJavaBean(simple(v), declared) : simple(v); // as its property holds it
                if (type.getProperties().get(name) == null) { // a null declares the field, empty
                    Class<?> c = value == null ? Object.class : value instanceof Map ? Map.class : value instanceof List ? List.class : value.getClass();
                    Object def = c == Long.class ? (Object) 0L : c == BigDecimal.class ? BigDecimal.ZERO : c == Boolean.class ? Boolean.FALSE : null;
                    if ("id".equals(name) && c == Long.class) { // a whole-number id: the entity's primary key, a LongProp as the platform makes it
                        LongProp id = new LongProp();
                        id.setName(name);
                        id.setDefaultValue(0L);
                        id.setPrimaryKey(true);
                        type.addProperty(id);
                    } else {
                        type.addProperty(new DynamicSimpleProperty(name, c, def, "id".equals(name)));
                    }
                }
                boolean integer = value instanceof Long && type.getProperties().get(name).getPropertyType() == Integer.class;
                obj.set(name, integer ? (Object) ((Long) value).intValue() : value); // an integer field ($types IntegerProp)
            }
        }
        JSONObject names = json.getJSONObject("$names"); // the fields' display names, as the metadata gives them
        for (String name : names == null ? new ArrayList<String>() : names.keySet()) {
            if (type.getProperties().get(name) instanceof DynamicProperty) {
                ((DynamicProperty) type.getProperties().get(name)).setDisplayName(new kd.bos.dataentity.entity.LocaleString(names.getString(name)));
            }
        }
        JSONObject aliases = json.getJSONObject("$aliases"); // the fields' table columns, as the metadata gives them
        for (String name : aliases == null ? new ArrayList<String>() : aliases.keySet()) {
            if (type.getProperties().get(name) instanceof DynamicProperty) {
                ((DynamicProperty) type.getProperties().get(name)).setAlias(aliases.getString(name));
            }
        }
        JSONObject defaults = json.getJSONObject("$defaults"); // the fields' default values, as the metadata gives them: a new object reads them
        for (String name : defaults == null ? new ArrayList<String>() : defaults.keySet()) {
            Object def = simple(defaults.get(name));
            if (type.getProperties().get(name) == null) {
                type.addProperty(new DynamicSimpleProperty(name, def == null ? Object.class : def.getClass(), def, false));
            } else if (type.getProperties().get(name) instanceof DynamicSimpleProperty) {
                ((DynamicSimpleProperty) type.getProperties().get(name)).setDefaultValue(def);
            }
        }
        return obj;
    }

    /**
     * A reference: its entity is "$entity", else the one the property already refers to, else the stored entity holding
     * its id, else the property name. The stored object's fields fill what the JSON does not give.
     */
    private static DynamicObject reference(String property, String propertyEntity, JSONObject json) {
        Object id = simple(json.get("id"));
        String entity = json.getString("$entity") != null ? json.getString("$entity") : propertyEntity;
        DynamicObject stored = null;
        if (entity == null && id != null) {
            for (String e : ORM.storeEntities()) {
                stored = ORM.storeGet(e, id);
                if (stored != null) {
                    entity = stored.getDataEntityType().getName();
                    break;
                }
            }
        }
        if (entity == null) {
            entity = property;
        }
        DynamicObject ref = toObject(entity, json);
        stored = stored != null || id == null ? stored : ORM.storeGet(entity, id);
        if (stored != null) {
            for (Map.Entry<String, Object> e : stored.getValues().entrySet()) {
                if (!ref.getValues().containsKey(e.getKey())) {
                    ref.getValues().put(e.getKey(), e.getValue());
                }
            }
        }
        return ref;
    }

    private static Object simple(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches(DATE)) {
            return DynamicObject.toDate(((String) v).length() == 16 ? v + ":00" : v);
        }
        if (v instanceof JSONObject && !((JSONObject) v).isEmpty() && ((JSONObject) v).keySet().stream().allMatch(k -> k.matches("[a-z]{2}_[A-Z]{2}"))) {
            OrmLocaleValue text = new OrmLocaleValue(); // a multilingual text: {"zh_CN": "..."}
            ((JSONObject) v).forEach((k, t) -> text.put(k, String.valueOf(t)));
            return text;
        }
        if (v instanceof JSONObject) {
            return new LinkedHashMap<>((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                list.add(simple(o));
            }
            return list;
        }
        return v;
    }

    /** JSON text parsed with its objects' fields in the order written. */
    public static Object parse(String text) {
        return JSON.parse(text, Feature.OrderedField, Feature.SupportAutoType); // {"@type":"<class>",...}: an object the platform hands on
    }

    /** A value as JSON text: entity objects as their fields, entries as arrays, data sets as rows. */
    public static String toJson(Object value) {
        return JSON.toJSONString(plain(value, 0, false), SerializerFeature.WriteMapNullValue);
    }

    private static Object plain(Object v, int depth, boolean asReference) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character) {
            return v;
        }
        if (depth > 12) {
            return String.valueOf(v);
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            Date d = (Date) v;
            boolean day = new SimpleDateFormat("HH:mm:ss").format(d).equals("00:00:00");
            return new SimpleDateFormat(day ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(d);
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof DynamicObject) {
            return asReference ? shortObject((DynamicObject) v) : fields((DynamicObject) v, depth);
        }
        if (v instanceof DataSet) {
            DataSet ds = (DataSet) v;
            String[] names = ds.getRowMeta().getFieldNames();
            List<Object> rows = new ArrayList<>();
            while (ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    m.put(names[i], plain(row.get(i), depth + 1, true));
                }
                rows.add(m);
            }
            return rows;
        }
        if (v instanceof OperationResult) {
            OperationResult r = (OperationResult) v;
            Map<String, Object> m = new LinkedHashMap<>(Map.of("success", r.isSuccess()));
            m.put("successPkIds", plain(r.getSuccessPkIds(), depth + 1, true));
            m.put("messages", r.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + ": " + i.getMessage()).toArray());
            m.put("message", r.getMessage());
            return m;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), plain(e.getValue(), depth + 1, asReference));
            }
            return m;
        }
        if (v instanceof Iterable || v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; v.getClass().isArray() && i < Array.getLength(v); i++) {
                list.add(plain(Array.get(v, i), depth + 1, asReference));
            }
            for (Object o : v instanceof Iterable ? (Iterable<?>) v : List.of()) {
                list.add(plain(o, depth + 1, asReference));
            }
            return list;
        }
        if (v instanceof kd.bos.entity.EntityType) { // an entity type: its fields, a base-data field as the entity it refers to
            Map<String, Object> m = new LinkedHashMap<>();
            ((kd.bos.entity.EntityType) v).getAllFields().forEach((key, p) -> m.put(key, p instanceof kd.bos.entity.property.BasedataProp
                    ? ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId() + " " + plain(p.getDisplayName(), depth + 1, true)
                    : p.getClass().getSimpleName()));
            return Map.of("entity", ((kd.bos.entity.EntityType) v).getName(), "fields", m);
        }
        if (v instanceof kd.bos.form.control.Control) { // a control (it holds its view): its class and key, a label's text
            Map<String, Object> m = new LinkedHashMap<>(Map.of("control", v.getClass().getSimpleName()));
            m.put("key", ((kd.bos.form.control.Control) v).getKey());
            if (v instanceof kd.bos.form.control.Label) {
                m.put("text", ((kd.bos.form.control.Label) v).getText());
            }
            return m;
        }
        try {
            Object bean = JSON.toJSON(v);
            return bean instanceof JSONObject && !((JSONObject) bean).isEmpty() ? plain(bean, depth + 1, asReference) : String.valueOf(v);
        } catch (RuntimeException | StackOverflowError e) { // a bean that refers back to itself
            return String.valueOf(v);
        }
    }

    /** An object's fields: references as their id or a short object, entry collections as arrays of rows. */
    private static Map<String, Object> fields(DynamicObject obj, int depth) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", null);
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            boolean refId = name.endsWith("_id") && obj.getValues().get(name.substring(0, name.length() - 3)) instanceof DynamicObject;
            if (v == null || refId) {
                continue;
            }
            m.put(name, plain(v, depth + 1, !(v instanceof DynamicObjectCollection)));
        }
        if (m.get("id") == null) {
            m.remove("id");
        }
        return m;
    }

    private static Object shortObject(DynamicObject ref) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", plain(ref.getPkValue(), 0, true));
        for (String name : new String[] {"number", "name"}) {
            Object v = ref.getValues().get(name);
            if (v != null) {
                m.put(name, plain(v, 0, true));
            }
        }
        return m.size() == 1 ? m.get("id") : m;
    }

    /** An object of a class whose constructor takes these arguments (an event's arguments, for example). */
    private static Object construct(Class<?> c, JSONArray args) {
        RuntimeException refused = null;
        for (java.lang.reflect.Constructor<?> k : c.getConstructors()) {
            if (k.getParameterCount() == args.size()) {
                try {
                    Object[] params = new Object[args.size()];
                    for (int i = 0; i < params.length; i++) {
                        params[i] = Map.class.isAssignableFrom(k.getParameterTypes()[i]) && args.get(i) instanceof JSONObject
                                ? HostForms.plain(args.get(i)) // an event's data as the platform hands it: whole numbers as Long
                                : convert(args.get(i), k.getGenericParameterTypes()[i]);
                    }
                    return k.newInstance(params);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    refused = new IllegalArgumentException("cannot make a " + c.getName() + " of " + args + ": " + e, e);
                }
            }
        }
        throw refused != null ? refused : new IllegalArgumentException(c.getName() + " has no constructor of " + args.size() + " arguments");
    }

    /** A JSON value converted to a parameter type (a RequestContext parameter is the current context). */
    public static Object convert(Object jsonValue, Type type) {
        Class<?> raw = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (RequestContext.class.isAssignableFrom(raw)) {
            return RequestContext.getOrCreate();
        }
        if (jsonValue == null) {
            return raw.isPrimitive() ? Array.get(Array.newInstance(raw, 1), 0) : null;
        }
        if ((kd.bos.entity.MainEntityType.class.isAssignableFrom(raw) || raw == DynamicObjectType.class
                || raw == kd.bos.dataentity.metadata.IDataEntityType.class) && jsonValue instanceof String) {
            return kd.bos.entity.EntityMetadataCache.getDataEntityType((String) jsonValue); // an entity type by its name
        }
        if (DynamicObject.class.isAssignableFrom(raw) && jsonValue instanceof JSONObject) {
            if (((JSONObject) jsonValue).getString("$entity") == null) {
                throw new IllegalArgumentException("an entity object argument names its entity in \"$entity\": " + jsonValue);
            }
            return reference(null, null, (JSONObject) jsonValue);
        }
        if (raw == String.class && jsonValue instanceof JSONObject && ((JSONObject) jsonValue).containsKey("$serialized")) {
            JSONObject o = (JSONObject) jsonValue; // an object of that class, serialized as the platform hands it (a report's query param)
            try {
                Object value = JSON.parseObject(o.getJSONObject("value").toJSONString(), Class.forName(o.getString("$serialized")));
                kd.bos.entity.report.FilterInfo filter = value instanceof kd.bos.entity.report.ReportQueryParam
                        ? ((kd.bos.entity.report.ReportQueryParam) value).getFilter() : null;
                for (List<kd.bos.entity.report.FilterItemInfo> items : filter == null ? new ArrayList<List<kd.bos.entity.report.FilterItemInfo>>()
                        : List.of(filter.getFilterItems(), filter.getFlexFilterItems(), filter.getTableHeadFilterItems())) {
                    for (kd.bos.entity.report.FilterItemInfo item : items) { // a filter value naming its entity is an entity object, as the platform keeps it
                        Object v = item.getValue();
                        if (v instanceof JSONObject && ((JSONObject) v).containsKey("$entity")) {
                            item.setValue(convert(v, DynamicObject.class));
                        } else if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).stream()
                                .allMatch(x -> x instanceof JSONObject && ((JSONObject) x).containsKey("$entity"))) {
                            item.setValue(convert(v, DynamicObjectCollection.class));
                        }
                    }
                }
                return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(value);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("no class " + o.getString("$serialized"), e);
            }
        }
        if (raw == String.class && (jsonValue instanceof JSONObject || jsonValue instanceof JSONArray)) {
            return JSON.toJSONString(jsonValue);
        }
        Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
        if (raw.isArray() && jsonValue instanceof JSONArray) {
            JSONArray a = (JSONArray) jsonValue;
            Object out = Array.newInstance(raw.getComponentType(), a.size());
            for (int i = 0; i < a.size(); i++) {
                Array.set(out, i, convert(a.get(i), raw.getComponentType()));
            }
            return out;
        }
        if (Collection.class.isAssignableFrom(raw) && jsonValue instanceof JSONArray && (item != Object.class || raw == DynamicObjectCollection.class)) {
            boolean rows = raw == DynamicObjectCollection.class;
            @SuppressWarnings({"unchecked", "rawtypes"})
            Collection<Object> out = rows ? (Collection) new DynamicObjectCollection()
                    : raw.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : new java.util.LinkedHashSet<>();
            for (Object o : (JSONArray) jsonValue) {
                out.add(convert(o, rows ? DynamicObject.class : item));
            }
            return out;
        }
        if (jsonValue instanceof JSONObject && raw.isAssignableFrom(JSONObject.class) && type instanceof ParameterizedType
                && ((ParameterizedType) type).getActualTypeArguments()[1] == Object.class) {
            return jsonValue; // a Map<String, Object> as its caller built it (9L a Long)
        }
        if (raw == Object.class || raw.isInstance(jsonValue) && !(type instanceof ParameterizedType)) {
            return jsonValue;
        }
        if (jsonValue instanceof JSONArray && !Collection.class.isAssignableFrom(raw) && !Map.class.isAssignableFrom(raw)) {
            return construct(raw, (JSONArray) jsonValue);
        }
        return JSON.parseObject(JSON.toJSONString(jsonValue), type, Feature.OrderedField);
    }
}
