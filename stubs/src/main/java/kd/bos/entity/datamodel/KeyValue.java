// Stand-in for the platform type kd.bos.entity.datamodel.KeyValue: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel;

public class KeyValue implements java.io.Serializable {
    private String key;
    private Object value;
    private Object[] params;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public KeyValue(String key, Object value, Object[] params) {
        this.key = key;
        this.value = value;
        this.params = params;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
    public Object[] getParams() { return params; }
    public void setParams(Object[] params) { this.params = params; }

    public KeyValue() {
    }

    /** Its key, as an export writes a caption that is a KeyValue of the caption and its format. */
    @Override
    public String toString() {
        return key;
    }
}
