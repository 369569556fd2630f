// Stand-in for the platform type kd.fi.bd.model.schema.property.Prop: not the real platform, only what the general ledger calls.
package kd.fi.bd.model.schema.property;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

public class Prop {
    protected final String entity;
    protected final Prop parent;
    protected final String name;

    public Prop(String entity, String name) {
        this.entity = entity;
        this.parent = null;
        this.name = name;
    }

    public Prop(Prop parent, String name) {
        this.entity = parent == null ? null : parent.entity;
        this.parent = parent;
        this.name = name;
    }

    public String getEntity() {
        return entity;
    }

    public Prop getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public String toFullName() {
        return parent == null ? name : parent.toFullName() + "." + name;
    }

    public String toFullNameWithID() {
        return toFullName() + ".id";
    }

    public QFilter toFilter(Object value) {
        return toFilter("=", value);
    }

    public QFilter toFilter(String compare, Object value) {
        return new QFilter(toFullName(), compare, value);
    }

    public Object of(Row row) {
        return row.get(toFullName());
    }

    public long longOf(Row row) {
        Long v = row.getLong(toFullName());
        return v == null ? 0L : v;
    }

    public Integer integerOf(Row row) {
        return row.getInteger(toFullName());
    }

    public String stringOf(Row row) {
        return row.getString(toFullName());
    }

    public java.math.BigDecimal decimalOf(Row row) {
        return row.getBigDecimal(toFullName());
    }

    public Date dateOf(Row row) {
        return row.getDate(toFullName());
    }

    public static String toSelectFieldStr(Prop... props) {
        return Arrays.stream(props).map(Prop::toFullName).collect(Collectors.joining(","));
    }

    /** The property's own name, the key of its field in its row (toFullName() is the path from the entity). */
    @Override
    public String toString() {
        return name;
    }
}
