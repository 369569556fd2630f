// Stand-in for the platform type kd.bos.dataentity.Tuple: not the real platform, only what the general ledger calls.
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.Objects;

public class Tuple<T1, T2> implements Serializable {
    private static final long serialVersionUID = 1L;

    public T1 item1;
    public T2 item2;

    public Tuple() {
    }

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <T1, T2> Tuple<T1, T2> create(T1 item1, T2 item2) {
        return new Tuple<>(item1, item2);
    }


    public T1 getItem1() {
        return item1;
    }

    public T2 getItem2() {
        return item2;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tuple && Objects.equals(item1, ((Tuple<?, ?>) o).item1) && Objects.equals(item2, ((Tuple<?, ?>) o).item2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item1, item2);
    }

    @Override
    public String toString() {
        return "(" + item1 + ", " + item2 + ")";
    }
}
