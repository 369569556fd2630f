// Stand-in helper (not a platform type): the in-memory data set behind every DataSet the stand-ins
// hand out. Rows are Object[] under a RowMeta; operations read the rows not yet consumed and return
// a new data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.PersistedArrayRow;

public class MemoryDataSet implements DataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int pos;
    private String id;
    private final List<Listener> listeners = new ArrayList<>();

    public MemoryDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public static MemoryDataSet empty() {
        return new MemoryDataSet(new RowMeta(new Field[0]), new ArrayList<>());
    }

    /** The rows not read yet. */
    public List<Object[]> remaining() {
        return rows.subList(Math.min(pos, rows.size()), rows.size());
    }

    public String getId() {
        return id;
    }

    // ------------------------------------------------------------ iteration

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new PersistedArrayRow(rowMeta, rows.get(pos++), false);
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    // ------------------------------------------------------------ expression helpers

    /** Evaluation context over one row; names not among the fields come from params. */
    static final class RowCtx implements Expr.Context {
        final RowMeta meta;
        Object[] values;
        Map<String, Object> params;
        RowMeta outMeta;
        Object[] prevOut;
        Object[] prevIn;
        int selfIndex = -1;

        RowCtx(RowMeta meta) {
            this.meta = meta;
        }

        @Override
        public Object get(String name) {
            int i = meta.getFieldIndex(name, false);
            if (i >= 0) {
                return values[i];
            }
            if (params != null) {
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(name)) {
                        return e.getValue();
                    }
                }
            }
            throw new AlgoException("field not found: " + name + " in " + Arrays.toString(meta.getFieldNames()));
        }

        @Override
        public Object preRow(String name) {
            if (name == null) {
                return prevOut == null || selfIndex < 0 ? null : prevOut[selfIndex];
            }
            if (prevOut != null && outMeta != null) {
                int i = outMeta.getFieldIndex(name, false);
                if (i >= 0) {
                    return prevOut[i];
                }
            }
            if (prevIn != null) {
                int i = meta.getFieldIndex(name, false);
                if (i >= 0) {
                    return prevIn[i];
                }
            }
            return null;
        }
    }

    private static DataType infer(List<Object[]> out, int col, DataType fallback) {
        DataType t = null;
        for (Object[] r : out) {
            if (r[col] != null) {
                t = DataType.wider(t, DataType.getDataType(r[col]));
            }
        }
        if (t == null) {
            return fallback == null ? DataType.NullType : fallback;
        }
        return t;
    }

    /** Computes columns: each spec is {expression, alias}; a plain field name keeps its type. */
    private MemoryDataSet project(List<String[]> specs, Map<String, Object> params) {
        int n = specs.size();
        Expr[] exprs = new Expr[n];
        int[] direct = new int[n];
        Field[] fields = new Field[n];
        boolean usesPrev = false;
        for (int i = 0; i < n; i++) {
            String expr = specs.get(i)[0];
            String alias = specs.get(i)[1];
            direct[i] = rowMeta.getFieldIndex(expr, false);
            if (direct[i] < 0) {
                exprs[i] = Expr.parse(expr);
                usesPrev |= expr.toLowerCase(Locale.ROOT).contains("prerowvalue");
            }
            DataType t = direct[i] >= 0 ? rowMeta.getDataType(direct[i]) : null;
            fields[i] = new Field(alias, t);
        }
        List<Object[]> out = new ArrayList<>();
        RowCtx ctx = new RowCtx(rowMeta);
        ctx.params = params;
        ctx.outMeta = new RowMeta(fields);
        for (Object[] r : remaining()) {
            ctx.values = r;
            Object[] o = new Object[n];
            for (int i = 0; i < n; i++) {
                ctx.selfIndex = i;
                o[i] = direct[i] >= 0 ? r[direct[i]] : exprs[i].eval(ctx);
            }
            if (usesPrev) {
                ctx.prevOut = o;
                ctx.prevIn = r;
            }
            out.add(o);
        }
        for (int i = 0; i < n; i++) {
            if (fields[i].getDataType() == null) {
                fields[i].setDataType(infer(out, i, exprs[i] == null ? null : literalType(exprs[i], rowMeta)));
            }
        }
        for (Object[] o : out) {
            for (int i = 0; i < n; i++) {
                o[i] = fields[i].getDataType().convertValue(o[i]);
            }
        }
        return new MemoryDataSet(new RowMeta(fields), out);
    }

    /** The type of a computed column that got no value: the expression's type over its columns' zero values, as a typed engine gives it. */
    private static DataType literalType(Expr e, RowMeta meta) {
        try {
            Object v = e.eval(name -> {
                int i = meta.getFieldIndex(name, false);
                if (i < 0) {
                    throw new AlgoException("not a constant: " + name);
                }
                DataType t = meta.getDataType(i);
                return t == DataType.StringType ? "" : t == DataType.LongType ? (Object) 0L : t == DataType.IntegerType ? (Object) 0
                        : t == DataType.BigDecimalType ? java.math.BigDecimal.ZERO : t == DataType.BooleanType ? Boolean.FALSE : null;
            });
            return v == null ? null : DataType.getDataType(v);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private List<String[]> allFields() {
        List<String[]> specs = new ArrayList<>();
        for (Field f : rowMeta.getFields()) {
            specs.add(new String[] {f.getName(), f.getName()});
        }
        return specs;
    }

    static List<String> expandItems(String... items) {
        List<String> list = new ArrayList<>();
        for (String item : items) {
            if (item != null) {
                list.addAll(Expr.splitTopLevel(item));
            }
        }
        return list;
    }

    // ------------------------------------------------------------ column operations

    @Override
    public DataSet select(String... fields) {
        List<String[]> specs = new ArrayList<>();
        for (String item : expandItems(fields)) {
            if ("*".equals(item.trim())) {
                specs.addAll(allFields());
                continue;
            }
            String[] ea = Expr.splitAlias(item);
            int idx = rowMeta.getFieldIndex(ea[0], false);
            if (idx >= 0 && ea[0].equals(ea[1])) {
                ea[1] = rowMeta.getFieldName(idx);
            }
            specs.add(ea);
        }
        return project(specs, null);
    }

    @Override
    public DataSet select(boolean distinct, String... fields) {
        DataSet ds = select(fields);
        return distinct ? ds.distinct() : ds;
    }

    @Override
    public DataSet select(String fields) {
        return select(new String[] {fields});
    }

    @Override
    public DataSet addField(String expression, String alias) {
        return addFields(new String[] {expression}, new String[] {alias});
    }

    @Override
    public DataSet addFields(String[] expressions, String[] aliases) {
        List<String[]> specs = allFields();
        for (int i = 0; i < aliases.length; i++) {
            specs.add(new String[] {expressions[i], aliases[i]});
        }
        return project(specs, null);
    }

    @Override
    public DataSet updateFields(String[] fields, String[] expressions) {
        List<String[]> specs = allFields();
        for (int i = 0; i < fields.length; i++) {
            int idx = rowMeta.getFieldIndex(fields[i]);
            specs.set(idx, new String[] {expressions[i], rowMeta.getFieldName(idx)});
        }
        return project(specs, null);
    }

    @Override
    public DataSet addNullField(String field) {
        return addNullField(new String[] {field});
    }

    @Override
    public DataSet addNullField(String... fields) {
        List<Field> fs = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        for (String f : fields) {
            fs.add(new Field(f, DataType.NullType));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            out.add(Arrays.copyOf(r, fs.size()));
        }
        return new MemoryDataSet(new RowMeta(fs), out);
    }

    @Override
    public DataSet addBalanceField(String expression, String alias) {
        return addField(expression, alias);
    }

    @Override
    public DataSet removeFields(String... fields) {
        Set<Integer> drop = new HashSet<>();
        for (String f : expandItems(fields)) {
            drop.add(rowMeta.getFieldIndex(f));
        }
        List<String[]> specs = new ArrayList<>();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            if (!drop.contains(i)) {
                specs.add(new String[] {rowMeta.getFieldName(i), rowMeta.getFieldName(i)});
            }
        }
        return project(specs, null);
    }

    // ------------------------------------------------------------ row operations

    private MemoryDataSet withRows(List<Object[]> out) {
        return new MemoryDataSet(rowMeta, out);
    }

    @Override
    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        Expr e = Expr.parse(expression);
        RowCtx ctx = new RowCtx(rowMeta);
        ctx.params = params;
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            ctx.values = r;
            if (Expr.truth(e.eval(ctx))) {
                out.add(r);
            }
        }
        return withRows(out);
    }

    @Override
    public DataSet filter(FilterFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            if (function.test(new PersistedArrayRow(rowMeta, r, false))) {
                out.add(r);
            }
        }
        return withRows(out);
    }

    Comparator<Object[]> comparator(String[] items) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : expandItems(items)) {
            String s = item.trim();
            boolean desc = false;
            String lower = s.toLowerCase(Locale.ROOT);
            if (lower.endsWith(" desc")) {
                desc = true;
                s = s.substring(0, s.length() - 5).trim();
            } else if (lower.endsWith(" asc")) {
                s = s.substring(0, s.length() - 4).trim();
            }
            int idx = rowMeta.getFieldIndex(s, false);
            Expr e = idx >= 0 ? null : Expr.parse(s);
            RowCtx ca = new RowCtx(rowMeta);
            RowCtx cb = new RowCtx(rowMeta);
            Comparator<Object[]> one = (a, b) -> {
                Object x;
                Object y;
                if (e == null) {
                    x = a[idx];
                    y = b[idx];
                } else {
                    ca.values = a;
                    cb.values = b;
                    x = e.eval(ca);
                    y = e.eval(cb);
                }
                return Expr.compare(x, y);
            };
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        return cmp;
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> out = new ArrayList<>(remaining());
        out.sort(comparator(fields));
        return withRows(out);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return new GroupbyDataSet(this, new String[0]);
    }

    @Override
    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields, boolean[] keepNull) {
        return groupBy(fields);
    }

    Map<List<Object>, List<Object[]>> groups(String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = rowMeta.getFieldIndex(fields[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : remaining()) {
            List<Object> key = new ArrayList<>(idx.length);
            for (int i : idx) {
                key.add(JoinDataSet.keyOf(r[i]));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        return groups;
    }

    @Override
    public DataSet[] splitByGroup(String[] fields) {
        List<DataSet> list = new ArrayList<>();
        for (List<Object[]> g : groups(fields).values()) {
            list.add(withRows(g));
        }
        return list.toArray(new DataSet[0]);
    }

    @Override
    public DataSet[] splitByFilter(String[] expressions, boolean withRest) {
        int n = expressions.length;
        List<List<Object[]>> parts = new ArrayList<>();
        Expr[] exprs = new Expr[n];
        for (int i = 0; i < n; i++) {
            exprs[i] = Expr.parse(expressions[i]);
            parts.add(new ArrayList<>());
        }
        List<Object[]> rest = new ArrayList<>();
        RowCtx ctx = new RowCtx(rowMeta);
        for (Object[] r : remaining()) {
            ctx.values = r;
            boolean hit = false;
            for (int i = 0; i < n; i++) {
                if (Expr.truth(exprs[i].eval(ctx))) {
                    parts.get(i).add(r);
                    hit = true;
                    break;
                }
            }
            if (!hit) {
                rest.add(r);
            }
        }
        List<DataSet> out = new ArrayList<>();
        for (List<Object[]> p : parts) {
            out.add(withRows(p));
        }
        if (withRest) {
            out.add(withRows(rest));
        }
        return out.toArray(new DataSet[0]);
    }

    @Override
    public HashTable toHashTable(String keyField) {
        return new HashTable(rowMeta, keyField, remaining());
    }

    @Override
    public HashJoinDataSet hashJoin(HashTable table, String keyField, String[] selectFields) {
        return hashJoin(table, keyField, selectFields, false);
    }

    @Override
    public HashJoinDataSet hashJoin(HashTable table, String keyField, String[] selectFields, boolean leftJoin) {
        return new HashJoinDataSet(this, table, keyField, selectFields, leftJoin);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinHint hint) {
        return join(other);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type, JoinHint hint) {
        return join(other, type);
    }

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[] {other});
    }

    @Override
    public DataSet union(DataSet... others) {
        Field[] fields = new Field[rowMeta.getFieldCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = rowMeta.getField(i).copy();
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            out.add(r.clone());
        }
        for (DataSet o : others) {
            RowMeta m = o.getRowMeta();
            if (m.getFieldCount() != fields.length) {
                throw new AlgoException("union needs the same number of fields: " + rowMeta + " and " + m);
            }
            for (int i = 0; i < fields.length; i++) {
                fields[i].setDataType(DataType.wider(fields[i].getDataType(), m.getDataType(i)));
            }
            out.addAll(rowsOf(o));
        }
        for (Object[] r : out) {
            for (int i = 0; i < fields.length; i++) {
                r[i] = fields[i].getDataType().convertValue(r[i]);
            }
        }
        return new MemoryDataSet(new RowMeta(fields), out);
    }

    /** Reads the rows of any data set (copies for ours, consumes others). */
    public static List<Object[]> rowsOf(DataSet ds) {
        List<Object[]> out = new ArrayList<>();
        if (ds instanceof MemoryDataSet) {
            for (Object[] r : ((MemoryDataSet) ds).remaining()) {
                out.add(r.clone());
            }
            return out;
        }
        while (ds.hasNext()) {
            Row row = ds.next();
            if (row instanceof AbstractRow) {
                out.add(((AbstractRow) row).values().clone());
            } else {
                int n = ds.getRowMeta().getFieldCount();
                Object[] v = new Object[n];
                for (int i = 0; i < n; i++) {
                    v[i] = row.get(i);
                }
                out.add(v);
            }
        }
        return out;
    }

    @Override
    public DataSet top(int count) {
        List<Object[]> r = remaining();
        return withRows(new ArrayList<>(r.subList(0, Math.min(Math.max(count, 0), r.size()))));
    }

    @Override
    public DataSet range(int start, int count) {
        List<Object[]> r = remaining();
        int from = Math.min(Math.max(start, 0), r.size());
        int to = Math.min(from + Math.max(count, 0), r.size());
        return withRows(new ArrayList<>(r.subList(from, to)));
    }

    @Override
    public DataSet copy() {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            out.add(r.clone());
        }
        return withRows(out);
    }

    @Override
    public int count(String field, boolean distinct) {
        int idx = field == null || "*".equals(field) ? -1 : rowMeta.getFieldIndex(field);
        if (idx < 0) {
            return remaining().size();
        }
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : remaining()) {
            if (r[idx] != null && (!distinct || seen.add(r[idx]))) {
                n++;
            }
        }
        return n;
    }

    @Override
    public DataSet executeSql(String sql) {
        return SqlOverDataSet.run(this, sql);
    }

    @Override
    public DataSet executeSql(String sql, SqlHint hint) {
        return executeSql(sql);
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        CachedDataSet.Builder b = new CachedDataSet.Builder(rowMeta, hint);
        for (Object[] r : remaining()) {
            b.append(r);
        }
        return b.build();
    }

    @Override
    public CachedDataSet.Builder cacheBuilder(CacheHint hint) {
        return new CachedDataSet.Builder(rowMeta, hint);
    }

    @Override
    public void print(boolean all) {
        System.out.println(String.join("\t", rowMeta.getFieldNames()));
        int n = 0;
        for (Object[] r : remaining()) {
            if (!all && n++ >= 20) {
                System.out.println("...");
                break;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < r.length; i++) {
                sb.append(i == 0 ? "" : "\t").append(r[i]);
            }
            System.out.println(sb);
        }
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public DataSet map(MapFunction function) {
        RowMeta meta = function.getResultRowMeta() == null ? rowMeta : function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            out.add(function.map(new PersistedArrayRow(rowMeta, r, false)));
        }
        return new MemoryDataSet(meta, out);
    }

    Iterator<Row> rowIterator(List<Object[]> list) {
        Iterator<Object[]> it = list.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new PersistedArrayRow(rowMeta, it.next(), false);
            }
        };
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunction function) {
        return new GroupbyDataSet(this, new String[0]).reduceGroup(function);
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        return new GroupbyDataSet(this, new String[0]).reduceGroup(function);
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            if (seen.add(Arrays.asList(r))) {
                out.add(r);
            }
        }
        return withRows(out);
    }

    @Override
    public DataSet topBy(int count, String[] fields) {
        return orderBy(fields).top(count);
    }

    /** Stand-in helper: all rows not read yet, as rows. */
    public List<Row> toRows() {
        List<Row> list = new ArrayList<>();
        for (Object[] r : remaining()) {
            list.add(new PersistedArrayRow(rowMeta, r, false));
        }
        return Collections.unmodifiableList(list);
    }

    @Override
    public String toString() {
        return "DataSet" + Arrays.toString(rowMeta.getFieldNames()) + " rows=" + remaining().size();
    }
}
