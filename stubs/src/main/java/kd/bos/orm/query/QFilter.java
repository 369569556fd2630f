// Stand-in for the platform type kd.bos.orm.query.QFilter: not the real platform, only what the general ledger calls.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;

/**
 * A filter: field, compare operator (see QCP) and value, chained with and/or. test(obj) evaluates it
 * against an entity object; dotted fields walk referenced objects and entry rows.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    /** One and/or link to a further filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return " " + op + " " + filter;
        }
    }

    private String property;
    private String cp;
    private Object value;
    private String expression;
    private Object[] expressionParams;
    private String joinEntityPath;
    private String joinField;
    private QFilter joinFilter;
    private ORMHint.JoinHint joinHint;
    private String joinSql;
    private Object joinSqlParam;
    private List<QFilterNest> nests = new ArrayList<>();
    private transient Expr parsed;

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter(String property, String cp, Object value, boolean ignoreCase) {
        this(property, cp, value);
    }

    public QFilter(String property, String cp) {
        this(property, cp, QEmptyValue.value);
    }

    private QFilter() {
    }

    // ------------------------------------------------------------ factories

    /** An expression filter: its property is "1" and its value the expression's text, as callers read a raw expression. */
    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter();
        f.expression = expression;
        f.expressionParams = params == null ? new Object[0] : params;
        f.cp = "expr";
        f.property = "1";
        f.value = expression;
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, QEmptyValue.value);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, QEmptyValue.value);
    }

    /** The field has no value (no joined or referenced row, or a null value). */
    public static QFilter notExists(String property) {
        return new QFilter(property, "not exists", QEmptyValue.value);
    }

    /** The field is empty (null, blank or 0) or has no row at all. */
    public static QFilter emptyOrNotExists(String property) {
        return new QFilter(property, "empty or not exists", QEmptyValue.value);
    }

    /**
     * A join to another entity: rows of the entity named before the dot in joinField whose field
     * equals this object's localField and that pass joinFilter.
     */
    public static QFilter join(String localField, String joinField, QFilter joinFilter, ORMHint.JoinHint hint, boolean filterBeforeJoin) {
        QFilter f = new QFilter();
        f.cp = "join";
        f.property = localField;
        f.joinField = joinField;
        f.joinFilter = joinFilter;
        f.joinHint = hint == null ? ORMHint.JoinHint.INNER : hint;
        f.joinEntityPath = joinField.contains(".") ? joinField.substring(0, joinField.lastIndexOf('.')) : joinField;
        f.value = QEmptyValue.value;
        return f;
    }

    /** A raw SQL join clause for a database query; it does not restrict in-memory objects. */
    public static QFilter joinSQL(String entity, String sql, Object param) {
        QFilter f = new QFilter();
        f.cp = "joinsql";
        f.joinEntityPath = entity;
        f.joinSql = sql;
        f.joinSqlParam = param;
        f.value = QEmptyValue.value;
        return f;
    }





    // ------------------------------------------------------------ chaining

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The top-level and-links split into separate filters (an or-chain stays one filter). */
    public QFilter[] recombine() {
        for (QFilterNest n : nests) {
            if (!n.isAnd()) {
                return new QFilter[] {this};
            }
        }
        List<QFilter> list = new ArrayList<>();
        QFilter head = __copy(false);
        list.add(head);
        for (QFilterNest n : nests) {
            list.addAll(java.util.Arrays.asList(n.getFilter().recombine()));
        }
        return list.toArray(new QFilter[0]);
    }

    // ------------------------------------------------------------ accessors

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public String getJoinEntityPath() {
        return joinEntityPath;
    }

    public String getExpression() {
        return expression;
    }

    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return nests;
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    public QFilter copy() {
        return __copy(true);
    }

    /** A copy of this filter, with copies of its links when withNests is true. */
    public QFilter __copy(boolean withNests) {
        QFilter f = new QFilter();
        f.property = property;
        f.cp = cp;
        f.value = value;
        f.expression = expression;
        f.expressionParams = expressionParams;
        f.joinEntityPath = joinEntityPath;
        f.joinField = joinField;
        f.joinFilter = joinFilter == null ? null : joinFilter.copy();
        f.joinHint = joinHint;
        f.joinSql = joinSql;
        f.joinSqlParam = joinSqlParam;
        if (withNests) {
            for (QFilterNest n : nests) {
                f.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
            }
        }
        return f;
    }

    // ------------------------------------------------------------ serialization

    public String toSerializedString() {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static QFilter fromSerializedString(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a serialized filter", e);
        }
    }

    // ------------------------------------------------------------ evaluation

    /** Joined rows by entity name, for join filters and names that go through a joined entity. */
    public static final class JoinContext {
        final Map<String, List<DynamicObject>> rows = new HashMap<>();

        public List<DynamicObject> get(String entity) {
            return rows.get(entity.toLowerCase(Locale.ROOT));
        }
    }

    /** Stand-in evaluation: does the object pass this filter (with its and/or links, left to right)? */
    public boolean test(DynamicObject obj) {
        return test(obj, buildJoins(obj, new QFilter[] {this}));
    }

    /** Stand-in evaluation of several filters that all must pass. */
    public static boolean testAll(DynamicObject obj, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        JoinContext ctx = buildJoins(obj, filters);
        for (QFilter f : filters) {
            if (f != null && !f.test(obj, ctx)) {
                return false;
            }
        }
        return true;
    }

    private static void collectJoins(QFilter f, List<QFilter> out) {
        if (f == null) {
            return;
        }
        if ("join".equals(f.cp)) {
            out.add(f);
        }
        for (QFilterNest n : f.nests) {
            collectJoins(n.getFilter(), out);
        }
    }

    private static JoinContext buildJoins(DynamicObject obj, QFilter[] filters) {
        JoinContext ctx = new JoinContext();
        List<QFilter> joins = new ArrayList<>();
        for (QFilter f : filters) {
            collectJoins(f, joins);
        }
        for (QFilter j : joins) {
            String entity = j.joinEntityPath;
            String field = j.joinField.substring(j.joinField.lastIndexOf('.') + 1);
            List<Object> local = values(obj, j.property, ctx);
            String stored = entity;
            if (!ORM.storeHas(entity) && entity.equalsIgnoreCase(j.property) && entity.matches("(?i)(fa|assgrp)_\\w+")) {
                // a flex property that a query adds on the assist group column: the group's flex details (gl_assist_bd)
                stored = "gl_assist_bd";
                Object assgrp = obj.get("assgrp");
                local = java.util.Collections.singletonList(assgrp instanceof DynamicObject ? ((DynamicObject) assgrp).getPkValue() : assgrp);
            }
            List<DynamicObject> hits = new ArrayList<>();
            if (ORM.storeHas(stored)) {
                for (DynamicObject row : ORM.storeLoad(stored, null)) {
                    boolean keyMatch = false;
                    for (Object v : local) {
                        if (Expr.same(row.get(field), v)) {
                            keyMatch = true;
                            break;
                        }
                    }
                    if (keyMatch && (j.joinFilter == null || j.joinFilter.testPrefixed(row, entity))) {
                        hits.add(row);
                    }
                }
            }
            ctx.rows.put(entity.toLowerCase(Locale.ROOT), hits);
        }
        return ctx;
    }

    /** Tests a row of a joined entity whose filter names its fields as "entity.field". */
    private boolean testPrefixed(DynamicObject row, String entity) {
        DynamicObject wrapper = new DynamicObject();
        wrapper.set(entity, row);
        return test(wrapper, new JoinContext()) || test(row, new JoinContext());
    }

    /** Stand-in helper: the (first) value a field path reaches from an object. */
    public static Object valueOf(DynamicObject obj, String path) {
        return values(obj, path, null).get(0);
    }

    /** The values a field path reaches from an object: one value, or one per entry row. */
    static List<Object> values(DynamicObject obj, String path, JoinContext ctx) {
        List<Object> out = new ArrayList<>();
        if (path == null || path.matches("\\d+")) { // a number in place of a field is itself, as in "1 = 1"
            out.add(path);
            return out;
        }
        int dot = path.indexOf('.');
        if (dot > 0 && ctx != null && ctx.get(path.substring(0, dot)) != null && !obj.containsProperty(path.substring(0, dot))) {
            for (DynamicObject row : ctx.get(path.substring(0, dot))) {
                out.addAll(values(row, path.substring(dot + 1), null));
            }
            if (out.isEmpty()) {
                out.add(null);
            }
            return out;
        }
        walk(obj, path, out);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private static void walk(Object cur, String path, List<Object> out) {
        if (cur == null) {
            return;
        }
        if (cur instanceof Collection) {
            for (Object o : (Collection<?>) cur) {
                walk(o, path, out);
            }
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            return;
        }
        DynamicObject d = (DynamicObject) cur;
        if (d.containsProperty(path) || path.indexOf('.') < 0) {
            Object v = d.get(path);
            if (v == null && path.indexOf('.') < 0) {
                v = heldId(d, path);
            }
            if (v instanceof Collection) {
                out.addAll((Collection<?>) v);
            } else {
                out.add(v);
            }
            return;
        }
        if (path.matches("(?i)(fa|assgrp)_\\w+\\.(assval|asstype|hg)") && d.get(path.substring(0, path.indexOf('.'))) == null) { // a flex join: the flex field's value in the assist group, its type, the group
            String flex = path.substring(path.indexOf('_') + 1, path.indexOf('.'));
            Object value = flexValue(d.get("assgrp"), flex);
            Object group = d.get("assgrp") instanceof DynamicObject ? ((DynamicObject) d.get("assgrp")).getPkValue() : d.get("assgrp");
            out.add(path.endsWith(".assval") ? value : path.endsWith(".hg") ? group
                    : Long.valueOf(0L).equals(value) ? null : flex); // the group has a value of that type
            return;
        }
        int dot = path.indexOf('.');
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object next = d.get(head);
        if (!(next instanceof DynamicObject) && !(next instanceof Collection)) {
            DynamicObject stored = storedReference(d, head, next);
            if (stored != null) {
                next = stored;
            }
        }
        if (next == null && "id".equalsIgnoreCase(rest)) {
            out.add(d.get(head + "_id"));
            return;
        }
        String field = rest.split("\\.")[0];
        if (next instanceof DynamicObject && ((DynamicObject) next).get(field) == null && !"id".equalsIgnoreCase(field)
                && ((DynamicObject) next).getDataEntityType().getName() != null) { // a reference read at query time: the record as stored now
            DynamicObject stored = ORM.storeGet(((DynamicObject) next).getDataEntityType().getName(), ((DynamicObject) next).getPkValue());
            next = stored != null ? stored : next;
        }
        if (next instanceof Collection || next instanceof DynamicObject) {
            walk(next, rest, out);
        } else if (next != null && "id".equalsIgnoreCase(rest)) {
            out.add(next);
        } else {
            out.add(null);
        }
    }

    /** The value of a flex field in an assist group (gl_assist: JSON in "value" or "assvals"); 0 for none. */
    private static Object flexValue(Object assgrp, String flexField) {
        Object id = assgrp instanceof DynamicObject ? ((DynamicObject) assgrp).getPkValue() : assgrp;
        DynamicObject group = assgrp instanceof DynamicObject && ((DynamicObject) assgrp).get("value") != null ? (DynamicObject) assgrp
                : id == null ? null : ORM.storeGet("gl_assist", id);
        String json = group == null ? null : group.getString("value") != null ? group.getString("value") : group.getString("assvals");
        Object v = json == null || json.trim().isEmpty() ? null : com.alibaba.fastjson.JSON.parseObject(json).get(flexField);
        return v == null ? Long.valueOf(0L) : v instanceof Number ? (Object) ((Number) v).longValue() : v;
    }

    /** The id a reference holds as "name_id" when the object has no value under the name itself. */
    private static Object heldId(DynamicObject d, String name) {
        for (Map.Entry<String, Object> e : d.getValues().entrySet()) {
            if (e.getKey().equalsIgnoreCase(name + "_id")) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The stored object a reference property points to when the object holds only its id. */
    private static DynamicObject storedReference(DynamicObject d, String name, Object value) {
        kd.bos.dataentity.metadata.IDataEntityProperty p = d.getDataEntityType().getProperties().get(name);
        if (!(p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty)) {
            return null;
        }
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t =
                ((kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) p).getComplexType();
        Object pk = value != null ? value : d.get(name + "_id");
        if (t == null || t.getName() == null || pk == null) {
            return null;
        }
        return ORM.storeGet(t.getName(), pk);
    }

    private static boolean isEmptyValue(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof String) {
            return ((String) v).trim().isEmpty();
        }
        if (v instanceof Number) {
            return Expr.num(v).signum() == 0;
        }
        if (v instanceof DynamicObject) {
            return isEmptyValue(((DynamicObject) v).getPkValue());
        }
        return false;
    }

    private boolean testSelf(DynamicObject obj, JoinContext ctx) {
        switch (cp) {
            case "expr":
                return testExpression(obj, ctx);
            case "join":
                return joinHint != ORMHint.JoinHint.INNER || !ctx.get(joinEntityPath).isEmpty();
            case "joinsql":
                return true;
            default:
                break;
        }
        List<Object> vals = values(obj, property, ctx);
        switch (cp) {
            case "is null":
            case "not exists":
                for (Object v : vals) {
                    if (v != null) {
                        return false;
                    }
                }
                return true;
            case "empty or not exists":
                for (Object v : vals) {
                    if (!isEmptyValue(v)) {
                        return false;
                    }
                }
                return true;
            case "is not null":
            case "exists":
                for (Object v : vals) {
                    if (v != null) {
                        return true;
                    }
                }
                return false;
            default: // an entry field matches when one of its rows does, as a join does
                for (Object v : vals) {
                    if (compareOne(v)) {
                        return true;
                    }
                }
                return false;
        }
    }

    private boolean compareOne(Object v) {
        Object x = value;
        switch (cp) {
            case "=":
            case "==":
                if (x instanceof Collection || (x != null && x.getClass().isArray())) {
                    return Expr.in(v, x);
                }
                return Expr.same(v, x) || (v == null && isEmptyValue(x) && x != null); // an empty field reads as 0 or ''
            case "!=":
            case "<>":
                return !Expr.same(v, x) && !(v == null && isEmptyValue(x) && x != null);
            case ">":
                return v != null && x != null && Expr.compare(v, x) > 0;
            case ">=":
                return v != null && x != null && Expr.compare(v, x) >= 0;
            case "<":
                return v != null && x != null && Expr.compare(v, x) < 0;
            case "<=":
                return v != null && x != null && Expr.compare(v, x) <= 0;
            case "in":
                return Expr.in(v, x);
            case "not in":
                return !Expr.in(v, x);
            case "like":
                return Expr.like(v, x);
            case "not like":
                return !Expr.like(v, x);
            case "ftlike":
            case "match":
                return v != null && x != null && v.toString().contains(x.toString().replace("%", ""));
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private boolean testExpression(DynamicObject obj, JoinContext ctx) {
        if (parsed == null) {
            parsed = Expr.parse(expression);
        }
        Expr e = parsed;
        return Expr.truth(e.eval(new Expr.Context() {
            @Override
            public Object get(String name) {
                List<Object> v = values(obj, name, ctx);
                return v.get(0);
            }

            @Override
            public Object param(int index) {
                return expressionParams[index];
            }
        }));
    }

    boolean test(DynamicObject obj, JoinContext ctx) {
        boolean result = testSelf(obj, ctx);
        for (QFilterNest n : nests) {
            boolean next = n.getFilter().test(obj, ctx);
            result = n.isAnd() ? result && next : result || next;
        }
        return result;
    }

    // ------------------------------------------------------------ text

    private static String valueText(Object v) {
        if (v == null || v instanceof QEmptyValue) {
            return "";
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            return Expr.members(v).toString().replace('[', '(').replace(']', ')');
        }
        if (v instanceof String) {
            return "'" + v + "'";
        }
        return String.valueOf(v);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        switch (cp) {
            case "expr":
                sb.append(expression);
                break;
            case "join":
                sb.append(joinHint).append(" join ").append(joinEntityPath).append(" on ").append(property).append(" = ")
                        .append(joinField).append(joinFilter == null ? "" : " and " + joinFilter);
                break;
            case "joinsql":
                sb.append(joinSql);
                break;
            default:
                sb.append(property).append(' ').append(cp);
                String v = valueText(value);
                if (!v.isEmpty()) {
                    sb.append(' ').append(v);
                }
        }
        if (nests.isEmpty()) {
            return sb.toString();
        }
        sb.insert(0, '(');
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.append(')').toString();
    }
}
