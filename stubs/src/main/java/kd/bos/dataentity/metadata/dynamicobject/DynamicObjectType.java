// Stand-in for the platform type kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class DynamicObjectType extends DataEntityType {
    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        super(name);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        if (properties == null) {
            properties = new DynamicPropertyCollection(this);
        }
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = getProperties().get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public void addProperty(IDataEntityProperty property) {
        DataEntityPropertyCollection props = getProperties();
        IDataEntityProperty old = props.get(property.getName());
        if (old != null) {
            props.remove(old);
        }
        if (property instanceof DynamicProperty) {
            DynamicProperty dp = (DynamicProperty) property;
            dp.setParent(this);
        }
        props.add(property);
        for (int i = 0; i < props.size(); i++) {
            if (props.get(i) instanceof DynamicProperty) {
                ((DynamicProperty) props.get(i)).setOrdinal(i);
            }
        }
        if (property instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) property).isPrimaryKey()) {
            this.primaryKey = (ISimpleProperty) property;
        }
        // a base-data field comes with the property of its id ("x_id"), as in the entity's metadata
        if (property instanceof kd.bos.entity.property.BasedataProp
                && props.get(((kd.bos.entity.property.BasedataProp) property).getRefIdPropName()) == null) {
            addProperty(((kd.bos.entity.property.BasedataProp) property).createRefIDProp());
        }
    }

    public DynamicSimpleProperty registerProperty(String name, Class<?> propertyType, Object defaultValue, boolean nullable) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(name, propertyType, defaultValue);
        addProperty(p);
        return p;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        return property;
    }

    public DynamicComplexProperty registerComplexProperty(DynamicComplexProperty property) {
        addProperty(property);
        return property;
    }

    public DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty property) {
        if (property.getItemType() != null && property.getItemType().getParent() == null) {
            property.getItemType().setParent(this);
        }
        addProperty(property);
        return property;
    }

    private final java.util.Set<String> fullIndexFields = new java.util.LinkedHashSet<>();

    /** The fields searched as full text (none unless a run sets them). */
    public java.util.Set<String> getFullIndexFields() {
        return fullIndexFields;
    }

    private final java.util.Map<String, DynamicObjectType> itemTypes = new java.util.concurrent.ConcurrentHashMap<>();

    /** Stand-in helper: the item type of a collection property, declared or made on first use. */
    public DynamicObjectType getOrCreateItemType(String name) {
        IDataEntityProperty p = getProperties().get(name);
        if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
            return ((DynamicCollectionProperty) p).getItemType();
        }
        return itemTypes.computeIfAbsent(name.toLowerCase(), k -> {
            DynamicObjectType t = new DynamicObjectType(name);
            t.setParent(this);
            return t;
        });
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    public PkSnapshotSet getPkSnapshot(DynamicObject dataEntity) {
        PkSnapshotSet set = dataEntity.getDataEntityState().getPkSnapshotSet();
        if (set == null) {
            set = new PkSnapshotSet();
            PkSnapshot snapshot = new PkSnapshot();
            snapshot.TableName = getAlias();
            snapshot.Oids = new Object[] {dataEntity.getPkValue()};
            set.Snapshots.add(snapshot);
        }
        return set;
    }

    public List<DynamicCollectionProperty> getCollectionPropertyList() {
        List<DynamicCollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                list.add((DynamicCollectionProperty) p);
            }
        }
        return list;
    }

    public boolean isCollectionProperty(String name) {
        IDataEntityProperty p = getProperties().get(name);
        return p != null && DynamicObjectCollection.class.isAssignableFrom(p.getPropertyType());
    }
}
