// Stand-in for the platform type kd.bos.entity.property.DecimalProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        this.propertyType = java.math.BigDecimal.class;
        this.defaultValue = java.math.BigDecimal.ZERO; // a new object's number field reads 0
    }

    private int scale = 10;
    private boolean zeroShow;

    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
    public boolean isZeroShow() { return zeroShow; }
    public void setZeroShow(boolean zeroShow) { this.zeroShow = zeroShow; }
}
