// Stand-in for the platform type kd.bos.entity.ValueTextItem: not the real platform, only what the general ledger calls.
package kd.bos.entity;

public class ValueTextItem implements java.io.Serializable {
    private String value;
    private String text;

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public ValueTextItem() {
    }
}
