// Stand-in for the platform type kd.bos.entity.property.LongProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

public class LongProp extends PKFieldProp {
    public LongProp() {
        this.propertyType = Long.class;
    }

    public void setDefaultValue(long value) {
        super.setDefaultValue(value);
    }

    public void setPrimaryKey(Boolean primaryKey) {
        super.setPrimaryKey(primaryKey != null && primaryKey);
    }
}
