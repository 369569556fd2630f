package kd.fi.gl.util.findprop;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 实体属性查找基类: walks the properties of an entity and keeps the ones the subclass selects. The group
 * number names the classification (group standard) the search is for.
 */
public abstract class AbstractPropFind {

    protected final String entity;

    protected final String groupNumber;

    protected AbstractPropFind(String entity, String groupNumber) {
        this.entity = entity;
        this.groupNumber = groupNumber;
    }

    /**
     * The properties of the entity that loopProperty keeps.
     */
    public Set<IDataEntityProperty> find() {
        // The metadata is read from the cache on every call.
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entity);
        return loopProperty(entityType.getProperties());
    }

    /**
     * Receives the entity type's own property collection; whether to descend into entry properties
     * is up to the subclass.
     */
    public abstract Set<IDataEntityProperty> loopProperty(DataEntityPropertyCollection properties);

    public String getEntity() {
        return entity;
    }

    public String getGroupNumber() {
        return groupNumber;
    }
}
