// Stand-in for the platform type kd.bos.entity.property.BillStatusProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
    public BillStatusProp() {
        this.propertyType = String.class;
    }
}
