// Stand-in for the platform type kd.bos.entity.property.TextProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        this.propertyType = String.class;
    }

    public void setDbIgnore(Boolean dbIgnore) {
        super.setDbIgnore(dbIgnore != null && dbIgnore);
    }
}
