// Stand-in for the platform type kd.bos.entity.property.TextAreaProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
    public TextAreaProp() {
        this.propertyType = String.class;
    }

    private int maxLenth = 255;

    public int getMaxLenth() { return maxLenth; }
    public void setMaxLenth(int maxLenth) { this.maxLenth = maxLenth; }
}
