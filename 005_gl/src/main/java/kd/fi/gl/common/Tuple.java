package kd.fi.gl.common;

import java.io.Serializable;
import java.util.function.BiFunction;

/**
 * A pair of values; both items are open fields (item1, item2, those of the platform pair) that callers read
 * and update in place. It is a platform pair too, so code written against either type can take it.
 */
public class Tuple<T1, T2> extends kd.bos.dataentity.Tuple<T1, T2> implements Serializable {

    private static final long serialVersionUID = 1L;

    public Tuple() {
    }

    public Tuple(T1 item1, T2 item2) {
        super(item1, item2);
    }

    /**
     * Returns a new pair on each call.
     */
    public static <T1, T2> Tuple<T1, T2> create(T1 item1, T2 item2) {
        return new Tuple<>(item1, item2);
    }

    /**
     * Combines the other pair into this one in place: item1 = f1(item1, other.item1), and so for item2.
     */
    public void merge(Tuple<T1, T2> other, BiFunction<T1, T1, T1> f1, BiFunction<T2, T2, T2> f2) {
        // Both items are replaced; other must not be null, and each function gets this pair's
        // value as its first argument.
        this.item1 = f1.apply(this.item1, other.item1);
        this.item2 = f2.apply(this.item2, other.item2);
    }
}
