// Stand-in for the platform type kd.bos.print.core.data.field.IntegerField: not the real platform, only what the general ledger calls.
package kd.bos.print.core.data.field;

public class IntegerField extends Field {
    public IntegerField() {
    }

    public IntegerField(Integer value) {
        super(value);
    }

    @Override
    public Integer getValue() {
        return (Integer) value;
    }

    @Override
    public IntegerField copy() {
        return new IntegerField(getValue());
    }
}
