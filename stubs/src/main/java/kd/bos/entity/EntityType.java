// Stand-in for the platform type kd.bos.entity.EntityType: not the real platform, only what the general ledger calls.
package kd.bos.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    protected String appId;
    protected Set<String> fullIndexFields = new HashSet<>();
    private Map<String, EntryType> entryTypes = new java.util.concurrent.ConcurrentHashMap<>(); // entry types made on several threads at once

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The app whose number the entity's name begins with (gl_voucher: gl), unless its metadata names another. */
    public String getAppId() {
        return appId != null || name == null || name.indexOf('_') < 0 ? appId : name.substring(0, name.indexOf('_'));
    }
    public void setAppId(String appId) { this.appId = appId; }
    public Set<String> getFullIndexFields() { return fullIndexFields; }

    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof ICollectionProperty)) {
                map.put(p.getName(), p);
            }
        }
        for (IDataEntityProperty p : getProperties()) { // a base data field's id property is not a field of its own
            if (p instanceof kd.bos.entity.property.BasedataProp && ((kd.bos.entity.property.BasedataProp) p).getRefIdProp() != null) {
                map.remove(((kd.bos.entity.property.BasedataProp) p).getRefIdProp().getName());
            }
        }
        return map;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : t.getFields().entrySet()) {
                map.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return map;
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        collectEntities(this, map);
        return map;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> map) {
        map.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                IDataEntityType item = ((ICollectionProperty) p).getItemType();
                if (item instanceof EntityType && !map.containsKey(p.getName())) {
                    map.put(p.getName(), (EntityType) item);
                    collectEntities((EntityType) item, map);
                }
            }
        }
        for (EntryType item : type.entryTypes.values()) {
            if (!map.containsKey(item.getName())) {
                map.put(item.getName(), item);
                collectEntities(item, map);
            }
        }
    }

    /**
     * Returns this whole type and ignores the property list, whereas the platform's
     * getSubEntityType builds a type that holds only the named properties, so callers here always
     * see every field of the entity.
     */
    public EntityType getSubEntityType(Collection<String> properties) {
        return this;
    }

    @Override
    public DynamicObjectType getOrCreateItemType(String name) {
        IDataEntityProperty p = getProperties().get(name);
        if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
            return ((DynamicCollectionProperty) p).getItemType();
        }
        return entryTypes.computeIfAbsent(name.toLowerCase(), k -> {
            EntryType t = new EntryType(name);
            t.setParent(this);
            return t;
        });
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        EntityType t = (EntityType) super.clone();
        t.entryTypes = new java.util.concurrent.ConcurrentHashMap<>(entryTypes);
        t.fullIndexFields = new HashSet<>(fullIndexFields);
        return t;
    }
}
