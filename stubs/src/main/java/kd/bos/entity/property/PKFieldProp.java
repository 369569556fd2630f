// Stand-in for the platform type kd.bos.entity.property.PKFieldProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {
    public PKFieldProp() {
        this.propertyType = Object.class;
    }
}
