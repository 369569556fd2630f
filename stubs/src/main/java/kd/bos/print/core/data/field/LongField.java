// Stand-in for the platform type kd.bos.print.core.data.field.LongField: not the real platform, only what the general ledger calls.
package kd.bos.print.core.data.field;

public class LongField extends Field {
    public LongField() {
    }

    public LongField(Long value) {
        super(value);
    }

    @Override
    public Long getValue() {
        return (Long) value;
    }

    @Override
    public LongField copy() {
        return new LongField(getValue());
    }
}
