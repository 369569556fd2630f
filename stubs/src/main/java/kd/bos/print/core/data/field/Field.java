// Stand-in for the platform type kd.bos.print.core.data.field.Field: not the real platform, only what the general ledger calls.
package kd.bos.print.core.data.field;

public class Field {
    protected Object value;

    public Field() {
    }

    public Field(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Field copy() {
        return new Field(value);
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
