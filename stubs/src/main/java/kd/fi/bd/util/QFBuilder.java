// Stand-in for the platform type kd.fi.bd.util.QFBuilder: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String compare, Object value) {
        add(property, compare, value);
    }

    public QFBuilder add(String property, String compare, Object value) {
        filters.add(new QFilter(property, compare, value));
        return this;
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    @Override
    public String toString() {
        return filters.toString();
    }
}
