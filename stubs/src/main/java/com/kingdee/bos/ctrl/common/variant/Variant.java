// Stand-in for the platform type com.kingdee.bos.ctrl.common.variant.Variant: not the real platform, only what the general ledger calls.
package com.kingdee.bos.ctrl.common.variant;

import java.math.BigDecimal;

public class Variant {
    private final Object value;

    public Variant(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public BigDecimal toBigDecimal() {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
