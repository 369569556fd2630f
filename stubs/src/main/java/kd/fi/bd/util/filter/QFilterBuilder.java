// Stand-in for the platform type kd.fi.bd.util.filter.QFilterBuilder: not the real platform, only what the general ledger calls.
package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

public class QFilterBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFilterBuilder() {
    }

    public QFilterBuilder(Collection<QFilter> filters) {
        if (filters != null) {
            filters.forEach(this::add);
        }
    }

    public QFilterBuilder(QFilter[] filters) {
        add(filters);
    }

    public static QFilterBuilder create(String property, String compare, Object value) {
        return new QFilterBuilder().add(property, compare, value);
    }

    public static QFilterBuilder create(QFilter... filters) {
        return new QFilterBuilder().add(filters);
    }

    public static QFilterBuilder create(Collection<QFilter> filters) {
        return new QFilterBuilder(filters);
    }

    /** A builder whose one condition no row meets: it matches nothing. */
    public static QFilterBuilder getVoidFilter() {
        return new QFilterBuilder().add(QFilter.of("1!=1"));
    }

    public QFilterBuilder add(String property, String compare, Object value) {
        filters.add(new QFilter(property, compare, value));
        return this;
    }

    public QFilterBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFilterBuilder add(QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                add(f);
            }
        }
        return this;
    }

    public QFilterBuilder add(Collection<QFilter> filters) {
        if (filters != null) {
            filters.forEach(this::add);
        }
        return this;
    }

    public QFilterBuilder addEqual(String property, Object value) {
        return add(property, "=", value);
    }

    public QFilterBuilder addEqual(String property, String compare, Object value) {
        return add(property, compare, value);
    }

    public QFilterBuilder addIn(String property, Collection<?> values) {
        return add(property, "in", values);
    }

    public QFilterBuilder addIn(String property, Object[] values) {
        return add(property, "in", values);
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    /** The conditions as an array, followed by any extra filters given (the builder itself is not changed). */
    public QFilter[] toArray(QFilter... extra) {
        List<QFilter> all = new ArrayList<>(filters);
        if (extra != null) {
            for (QFilter f : extra) {
                if (f != null) {
                    all.add(f);
                }
            }
        }
        return all.toArray(new QFilter[0]);
    }

    /** All the conditions joined with "and", or null when there is none. */
    public QFilter buildSingleFilter() {
        QFilter result = null;
        for (QFilter f : filters) {
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    public String toFilterString() {
        return filters.stream().map(String::valueOf).collect(Collectors.joining(" AND "));
    }

    @Override
    public String toString() {
        return toFilterString();
    }

    public static String buildSQLParamHolder(int count) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(')').toString();
    }

    public static String dumpQFilters(Collection<QFilter> filters) {
        return filters == null ? "null" : filters.stream().map(String::valueOf).collect(Collectors.joining("; ", "[", "]"));
    }

    /**
     * Rebuilds a filter list: each filter the matcher accepts is replaced by what the modifier gives
     * (left out when that is null); the other filters are kept as they are.
     */
    public static QFilterBuilder modifyFilters(Collection<QFilter> filters, boolean keepUnmatched,
            Function<QFilter, QFilter> modifier, Predicate<QFilter> matcher) {
        QFilterBuilder result = new QFilterBuilder();
        if (filters == null) {
            return result;
        }
        for (QFilter f : filters) {
            if (matcher.test(f)) {
                result.add(modifier.apply(f));
            } else if (keepUnmatched) {
                result.add(f);
            }
        }
        return result;
    }

    /** Accepts a filter whose property is one of the given names. */
    public static class SimpleFilterNameMatcher implements Predicate<QFilter> {
        private final Set<String> names;

        public SimpleFilterNameMatcher(String[] names) {
            this.names = new HashSet<>(Arrays.asList(names));
        }

        @Override
        public boolean test(QFilter filter) {
            return filter != null && names.contains(filter.getProperty());
        }
    }
}
