/*
 * Keeps only the group properties in an entity's property collection that point at a base entity,
 * as an AbstractPropFind subclass built from an entity and a group number.
 */
package kd.fi.gl.util.findprop;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;

/**
 * 分组属性查找类（排除父级基础资料属性及未关联基础资料的属性）
 *
 */
public class GroupPropFind extends AbstractPropFind {

    public GroupPropFind(String entity, String groupNumber) {
        super(entity, groupNumber);
    }

    @Override
    public Set<IDataEntityProperty> loopProperty(DataEntityPropertyCollection properties) {
        Set<IDataEntityProperty> propertySet = new HashSet<>();
        for (IDataEntityProperty property : properties) {
            // A ParentBasedataProp is skipped even when it is also a GroupProp, so only other
            // group properties reach the base entity check.
            if (!(property instanceof GroupProp) || property instanceof ParentBasedataProp) {
                continue;
            }
            GroupProp groupProp = (GroupProp)property;
            String baseEntityId = groupProp.getBaseEntityId();
            // Any group property without a base entity id is dropped, so every returned property
            // has a non-null base entity id.
            if (null == baseEntityId) {
                continue;
            }
            propertySet.add(property);
        }
        return propertySet;
    }
}
