// Stand-in for the platform type kd.bos.algo.GroupbyDataSet: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** A grouping of a data set with the aggregates asked for; finish() gives the grouped rows. */
public class GroupbyDataSet {
    private final MemoryDataSet source;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();

    public GroupbyDataSet(MemoryDataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    private GroupbyDataSet agg(String kind, String expr, String alias) {
        aggs.add(new String[] {kind, expr, alias == null ? expr : alias});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field, field);
    }

    public GroupbyDataSet sum(String expression, String alias) {
        return agg("sum", expression, alias);
    }

    public GroupbyDataSet max(String field) {
        return agg("max", field, field);
    }

    public GroupbyDataSet max(String expression, String alias) {
        return agg("max", expression, alias);
    }

    public GroupbyDataSet min(String field) {
        return agg("min", field, field);
    }

    public GroupbyDataSet min(String expression, String alias) {
        return agg("min", expression, alias);
    }

    public GroupbyDataSet avg(String field) {
        return agg("avg", field, field);
    }

    public GroupbyDataSet avg(String expression, String alias) {
        return agg("avg", expression, alias);
    }

    public GroupbyDataSet count() {
        return agg("count", null, "count");
    }

    public GroupbyDataSet count(String alias) {
        return agg("count", null, alias);
    }

    /** The largest value of a field, with another field taken from the row holding it. */
    public GroupbyDataSet maxP(String field, String valueField) {
        aggs.add(new String[] {"maxP", field, valueField});
        return this;
    }

    /** The smallest value of a field, with another field taken from the row holding it. */
    public GroupbyDataSet minP(String field, String valueField) {
        aggs.add(new String[] {"minP", field, valueField});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        Map<List<Object>, List<Object[]>> groups = source.groups(keys);
        if (groups.isEmpty() && keys.length == 0) {
            groups.put(new ArrayList<>(), new ArrayList<>());
        }
        List<Field> fields = new ArrayList<>();
        for (String k : keys) {
            fields.add(meta.getField(k).copy());
        }
        int nk = keys.length;
        List<Object[]> out = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        for (String[] a : aggs) {
            exprs.add(a[1] == null ? null : Expr.parse(a[1]));
            if ("maxP".equals(a[0]) || "minP".equals(a[0])) {
                fields.add(meta.getField(a[1]).copy());
                fields.add(meta.getField(a[2]).copy());
            } else {
                fields.add(new Field(a[2], null));
            }
        }
        MemoryDataSet.RowCtx ctx = new MemoryDataSet.RowCtx(meta);
        int[] keyIdx = new int[nk];
        for (int i = 0; i < nk; i++) {
            keyIdx[i] = meta.getFieldIndex(keys[i]);
        }
        for (Map.Entry<List<Object>, List<Object[]>> g : groups.entrySet()) {
            List<Object> o = new ArrayList<>();
            for (int i = 0; i < nk; i++) {
                o.add(g.getValue().get(0)[keyIdx[i]]);
            }
            for (int i = 0; i < aggs.size(); i++) {
                String kind = aggs.get(i)[0];
                Expr e = exprs.get(i);
                if ("count".equals(kind)) {
                    o.add(g.getValue().size());
                    continue;
                }
                if ("maxP".equals(kind) || "minP".equals(kind)) {
                    int fi = meta.getFieldIndex(aggs.get(i)[1]);
                    int vi = meta.getFieldIndex(aggs.get(i)[2]);
                    Object[] best = null;
                    for (Object[] r : g.getValue()) {
                        if (r[fi] != null && (best == null
                                || (Expr.compare(r[fi], best[fi]) > 0) == "maxP".equals(kind))) {
                            best = r;
                        }
                    }
                    o.add(best == null ? null : best[fi]);
                    o.add(best == null ? null : best[vi]);
                    continue;
                }
                Object acc = null;
                int n = 0;
                for (Object[] r : g.getValue()) {
                    ctx.values = r;
                    Object v = e.eval(ctx);
                    if (v == null) {
                        continue;
                    }
                    n++;
                    if (acc == null) {
                        acc = "sum".equals(kind) || "avg".equals(kind) ? Expr.num(v) : v;
                    } else if ("sum".equals(kind) || "avg".equals(kind)) {
                        acc = ((BigDecimal) acc).add(Expr.num(v));
                    } else if ((Expr.compare(v, acc) > 0) == "max".equals(kind)) {
                        acc = v;
                    }
                }
                if ("sum".equals(kind) && acc == null) {
                    acc = BigDecimal.ZERO; // a sum over no values is 0, as its callers read it
                }
                if ("avg".equals(kind) && acc != null) {
                    acc = ((BigDecimal) acc).divide(BigDecimal.valueOf(n), 10, RoundingMode.HALF_UP);
                }
                o.add(acc);
            }
            out.add(o.toArray());
        }
        int col = nk;
        for (int i = 0; i < aggs.size(); i++) {
            String kind = aggs.get(i)[0];
            if ("maxP".equals(kind) || "minP".equals(kind)) {
                col += 2;
                continue;
            }
            Field f = fields.get(col);
            DataType t;
            if ("count".equals(kind)) {
                t = DataType.IntegerType;
            } else {
                int src = meta.getFieldIndex(aggs.get(i)[1], false);
                DataType st = src >= 0 ? meta.getDataType(src) : null;
                if ("sum".equals(kind)) {
                    t = st == DataType.IntegerType || st == DataType.LongType ? DataType.LongType : DataType.BigDecimalType;
                } else if ("avg".equals(kind)) {
                    t = DataType.BigDecimalType;
                } else {
                    t = st;
                    if (t == null) {
                        for (Object[] r : out) {
                            if (r[col] != null) {
                                t = DataType.wider(t, DataType.getDataType(r[col]));
                            }
                        }
                    }
                    if (t == null) {
                        t = DataType.NullType;
                    }
                }
            }
            f.setDataType(t);
            for (Object[] r : out) {
                r[col] = t.convertValue(r[col]);
            }
            col++;
        }
        return new MemoryDataSet(new RowMeta(fields), out);
    }

    public DataSet reduceGroup(ReduceGroupFunction function) {
        RowMeta meta = function.getResultRowMeta() == null ? source.getRowMeta() : function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : source.groups(keys).values()) {
            Iterator<Object[]> it = function.reduce(source.rowIterator(g));
            while (it != null && it.hasNext()) {
                out.add(it.next());
            }
        }
        return new MemoryDataSet(meta, out);
    }

    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        RowMeta meta = function.getResultRowMeta() == null ? source.getRowMeta() : function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : source.groups(keys).values()) {
            function.reduce(source.rowIterator(g), out::add);
        }
        return new MemoryDataSet(meta, out);
    }
}
