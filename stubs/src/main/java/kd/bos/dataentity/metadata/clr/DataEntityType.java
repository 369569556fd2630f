// Stand-in for the platform type kd.bos.dataentity.metadata.clr.DataEntityType: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.metadata.clr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityType implements IDataEntityType, java.io.Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private static final Map<Class<?>, DataEntityType> CLASS_TYPES = new ConcurrentHashMap<>();

    protected String name;
    protected String alias;
    protected String dbRouteKey;
    protected LocaleString displayName;
    protected IDataEntityType parent;
    protected ISimpleProperty primaryKey;
    protected DataEntityPropertyCollection properties;
    protected Class<?> clazz;

    public DataEntityType() {
    }

    public DataEntityType(String name) {
        this.name = name;
    }

    public static IDataEntityType getDataEntityType(Class<?> clazz) {
        return CLASS_TYPES.computeIfAbsent(clazz, DataEntityType::fromClass);
    }

    /** A type read from a class: name from @DataEntityTypeAttribute, properties from getters with @SimplePropertyAttribute. */
    private static DataEntityType fromClass(Class<?> c) {
        DataEntityTypeAttribute ta = c.getAnnotation(DataEntityTypeAttribute.class);
        DataEntityType t = new DataEntityType(ta != null && !ta.name().isEmpty() ? ta.name() : c.getSimpleName());
        t.clazz = c;
        if (ta != null) {
            t.alias = ta.tableName().isEmpty() ? null : ta.tableName();
            t.dbRouteKey = ta.dbRouteKey().isEmpty() ? null : ta.dbRouteKey();
        }
        java.util.List<java.lang.reflect.Method> getters = new java.util.ArrayList<>();
        for (java.lang.reflect.Method m : c.getMethods()) {
            if (m.getAnnotation(SimplePropertyAttribute.class) != null && m.getParameterCount() == 0) {
                getters.add(m);
            }
        }
        getters.sort(java.util.Comparator.comparing(java.lang.reflect.Method::getName));
        int ordinal = 0;
        for (java.lang.reflect.Method m : getters) {
            SimplePropertyAttribute pa = m.getAnnotation(SimplePropertyAttribute.class);
            String bean = m.getName().replaceFirst("^(get|is)", "");
            String name = pa.name().isEmpty() ? bean.toLowerCase(java.util.Locale.ROOT) : pa.name();
            java.lang.reflect.Method setter = null;
            for (java.lang.reflect.Method s : c.getMethods()) {
                if (s.getName().equals("set" + bean) && s.getParameterCount() == 1) {
                    setter = s;
                    break;
                }
            }
            SimpleProperty p = new SimpleProperty(name, m, setter);
            p.setAlias(pa.alias().isEmpty() ? null : pa.alias());
            p.setDbType(pa.dbType());
            p.setPrimaryKey(pa.isPrimaryKey());
            p.setOrdinal(ordinal++);
            p.setParent(t);
            t.getProperties().add(p);
            if (pa.isPrimaryKey()) {
                t.primaryKey = p;
            }
        }
        return t;
    }

    public Class<?> getDataEntityClass() {
        return clazz;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        if (primaryKey == null) {
            IDataEntityProperty p = getProperties().get("id");
            if (p instanceof ISimpleProperty) {
                primaryKey = (ISimpleProperty) p;
            } else { // a type no metadata describes keeps its key under "id"
                return new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty("id", Long.class, 0L, true);
            }
        }
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        if (properties == null) {
            properties = new DataEntityPropertyCollection(this);
        }
        return properties;
    }

    @Override
    public IDataEntityProperty findProperty(String name) {
        return getProperties().get(name);
    }

    @Override
    public Object createInstance() {
        try {
            return clazz == null ? null : clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** A copy with its own property list (the properties themselves are shared). */
    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            DataEntityType t = (DataEntityType) super.clone();
            if (properties != null) {
                DataEntityPropertyCollection copy = properties instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection
                        ? new kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection(t)
                        : new DataEntityPropertyCollection(t);
                for (IDataEntityProperty p : properties) { // the copy's own properties, so retyping one leaves this type as it is
                    copy.add(p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                            ? (IDataEntityProperty) ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).clone() : p);
                }
                t.properties = copy;
            }
            return t;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
