// Stand-in for the platform type kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private boolean primaryKey;
    private int dbType;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue, boolean isPrimaryKey) {
        super(name, propertyType, defaultValue);
        this.primaryKey = isPrimaryKey;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }
}
