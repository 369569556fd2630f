// Stand-in for the platform type kd.bos.entity.property.AmountProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    public AmountProp() {
        this.propertyType = java.math.BigDecimal.class;
    }

    private String controlPropName;

    public String getControlPropName() { return controlPropName; }
    public void setControlPropName(String controlPropName) { this.controlPropName = controlPropName; }
}
