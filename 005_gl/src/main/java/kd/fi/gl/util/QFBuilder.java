package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query filters one condition at a time; the conditions are joined with "and" by the
 * query that receives them.
 */
public class QFBuilder {

    /**
     * Filters keep the order they were added in.
     */
    private final List<QFilter> filters = new ArrayList<>(8);

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    /**
     * Same as add: the conditions are all joined with "and".
     */
    public QFBuilder and(String property, String cp, Object value) {
        // There is no "or"; every condition narrows the result.
        return add(property, cp, value);
    }

    /**
     * A null filter is skipped.
     */
    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    /**
     * Adds every filter of the collection.
     */
    public QFBuilder add(Collection<QFilter> filters) {
        // Null filters in the collection are skipped; a null collection throws.
        filters.forEach(this::add);
        return this;
    }

    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    public void clear() {
        filters.clear();
    }

    public QFilter[] toArray() {
        // Each call builds a new array.
        return filters.toArray(new QFilter[0]);
    }

    /**
     * A copy: changing it does not change the builder.
     */
    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }
}
