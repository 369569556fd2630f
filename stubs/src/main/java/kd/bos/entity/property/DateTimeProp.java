// Stand-in for the platform type kd.bos.entity.property.DateTimeProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        this.propertyType = java.util.Date.class;
    }
}
