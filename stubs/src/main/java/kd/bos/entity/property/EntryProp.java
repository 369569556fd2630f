// Stand-in for the platform type kd.bos.entity.property.EntryProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    public DynamicObjectType _collectionItemPropertyType;

    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
        this._collectionItemPropertyType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return _collectionItemPropertyType != null ? _collectionItemPropertyType : super.getItemType();
    }

    @Override
    public void setItemType(DynamicObjectType itemType) {
        super.setItemType(itemType);
        this._collectionItemPropertyType = itemType;
    }

    @Override
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
