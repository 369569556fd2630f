// Stand-in for the platform type kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    protected DynamicObjectType complexType;

    public DynamicComplexProperty() {
        this.propertyType = DynamicObject.class;
    }

    public DynamicComplexProperty(String name, String alias, DynamicObjectType complexType, boolean dbIgnore) {
        this.name = name;
        this.alias = alias;
        this.complexType = complexType;
        this.dbIgnore = dbIgnore;
        this.propertyType = DynamicObject.class;
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        this(name, null, complexType, false);
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    @Override
    public IDataEntityType getComplexType(Object dataEntity) {
        if (dataEntity instanceof DynamicObject) {
            Object v = ((DynamicObject) dataEntity).get(name);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).getDynamicObjectType();
            }
        }
        return complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
