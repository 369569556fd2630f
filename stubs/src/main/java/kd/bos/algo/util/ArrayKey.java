// Stand-in for the platform type kd.bos.algo.util.ArrayKey: not the real platform, only what the general ledger calls.
package kd.bos.algo.util;

import java.io.Serializable;
import java.util.Arrays;

/** A map key made of several values, equal when all values are equal. */
public class ArrayKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public ArrayKey(Object[] values) {
        this.values = values;
    }

    public Object[] getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayKey && Arrays.deepEquals(values, ((ArrayKey) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(values);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
