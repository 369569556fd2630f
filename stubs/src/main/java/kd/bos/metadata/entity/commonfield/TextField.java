// Stand-in for the platform type kd.bos.metadata.entity.commonfield.TextField: not the real platform, only what the general ledger calls.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    private int maxLength = 255;

    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
}
