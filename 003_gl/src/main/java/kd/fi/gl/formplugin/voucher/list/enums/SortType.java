package kd.fi.gl.formplugin.voucher.list.enums;

import java.util.Comparator;

/**
 * Sort direction of an order-by term, with the comparator that sorts values the same way.
 */
public enum SortType {
    ASC,
    DESC;

    public <T extends Comparable<? super T>> Comparator<T> getComparator() {
        // ASC puts nulls first. DESC reverses the whole comparator, so nulls come last: (null, 1,
        // 3) becomes (3, 1, null).
        Comparator<T> natural = Comparator.nullsFirst(Comparator.<T>naturalOrder());
        return this == DESC ? natural.reversed() : natural;
    }
}
