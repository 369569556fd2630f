// Stand-in for the platform type kd.bos.entity.property.VarcharProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

public class VarcharProp extends PKFieldProp {
    public VarcharProp() {
        this.propertyType = String.class;
    }
}
