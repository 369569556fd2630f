// Stand-in for the platform type kd.bos.entity.property.IntegerProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        this.propertyType = Integer.class;
    }
}
