// Stand-in for the platform type kd.bos.db.SqlBuilder: not the real platform, only what the general ledger calls.
package kd.bos.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Builds SQL text and its parameters together. */
public class SqlBuilder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder() {
    }

    /** Appends a piece; a word that would run into the previous word is kept apart by a space. */
    public SqlBuilder append(String text, Object... values) {
        if (text != null && !text.isEmpty() && sql.length() > 0 && Character.isLetterOrDigit(sql.charAt(sql.length() - 1))
                && Character.isLetter(text.charAt(0))) {
            sql.append(' ');
        }
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        return appendIn(field, values == null ? new ArrayList<>() : Arrays.asList(values));
    }

    /** field IN (one value). */
    public SqlBuilder appendIn(String field, Object value) {
        if (value instanceof Collection) {
            return appendIn(field, (Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return appendIn(field, (Object[]) value);
        }
        return appendIn(field, java.util.Collections.singletonList(value));
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        sql.append(' ').append(field);
        if (values == null || values.isEmpty()) {
            sql.append(" IN (NULL) ");
            return this;
        }
        sql.append(" IN (");
        int i = 0;
        for (Object v : values) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(v);
        }
        sql.append(") ");
        return this;
    }

    public SqlBuilder appendNotIn(String field, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            sql.append(' ').append(field).append(" IS NOT NULL OR ").append(field).append(" IS NULL ");
            return this;
        }
        sql.append(' ').append(field).append(" NOT");
        return appendIn("", values);
    }

    public SqlBuilder appendNotIn(String field, Object[] values) {
        return appendNotIn(field, values == null ? null : Arrays.asList(values));
    }

    public SqlBuilder appendSqlBuilder(SqlBuilder other) {
        sql.append(other.sql);
        params.addAll(other.params);
        return this;
    }

    public boolean isEmpty() {
        return sql.length() == 0;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
