// Stand-in for the platform type kd.bos.print.core.data.field.TextField: not the real platform, only what the general ledger calls.
package kd.bos.print.core.data.field;

public class TextField extends Field {
    public TextField() {
    }

    public TextField(String value) {
        super(value);
    }

    @Override
    public String getValue() {
        return value == null ? null : value.toString();
    }

    @Override
    public TextField copy() {
        return new TextField(getValue());
    }
}
