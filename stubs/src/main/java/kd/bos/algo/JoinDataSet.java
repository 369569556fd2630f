// Stand-in for the platform type kd.bos.algo.JoinDataSet: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/** A join of two data sets: on(...) gives the key pairs, select(...) the columns, finish() the rows. */
public class JoinDataSet {
    private final MemoryDataSet left;
    private final MemoryDataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    public JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = asMemory(left);
        this.right = asMemory(right);
        this.type = type == null ? JoinType.INNER : type;
    }

    static MemoryDataSet asMemory(DataSet ds) {
        if (ds instanceof MemoryDataSet) {
            return (MemoryDataSet) ds;
        }
        return new MemoryDataSet(ds.getRowMeta(), MemoryDataSet.rowsOf(ds));
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** Columns named from either side (the left side first; "left.x" or "right.x" names that side's x). */
    public JoinDataSet select(String... fields) {
        List<String> l = new ArrayList<>();
        List<String> r = new ArrayList<>();
        for (String f : MemoryDataSet.expandItems(fields)) {
            String[] ea = Expr.splitAlias(f);
            String expr = ea[0];
            String side = expr.toLowerCase(java.util.Locale.ROOT).startsWith("left.") ? "left" : expr.toLowerCase(java.util.Locale.ROOT).startsWith("right.") ? "right" : null;
            if (side != null) {
                String name = expr.substring(side.length() + 1);
                ("left".equals(side) ? l : r).add(name + " " + (ea[1].equals(expr) ? name : ea[1]));
            } else if (left.getRowMeta().getFieldIndex(expr, false) < 0 && right.getRowMeta().getFieldIndex(expr, false) >= 0) {
                r.add(f);
            } else {
                l.add(f);
            }
        }
        this.leftFields = l.toArray(new String[0]);
        this.rightFields = r.toArray(new String[0]);
        return this;
    }

    static Object keyOf(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            BigDecimal n = Expr.num(v);
            return n.signum() == 0 ? "0" : n.stripTrailingZeros().toPlainString();
        }
        return v;
    }

    private static List<Object> key(Object[] row, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            k.add(keyOf(row[i]));
        }
        return k;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        String[] lf = leftFields == null ? lm.getFieldNames() : leftFields;
        String[] rf = rightFields == null ? new String[0] : rightFields;
        int[] li = new int[on.size()];
        int[] ri = new int[on.size()];
        for (int i = 0; i < on.size(); i++) {
            li[i] = lm.getFieldIndex(on.get(i)[0]);
            ri[i] = rm.getFieldIndex(on.get(i)[1]);
        }
        List<Object[]> lrows = left.remaining();
        List<Object[]> rrows = right.remaining();
        List<Object[][]> pairs = new ArrayList<>();
        if (type == JoinType.CROSS || on.isEmpty()) {
            for (Object[] l : lrows) {
                for (Object[] r : rrows) {
                    pairs.add(new Object[][] {l, r});
                }
            }
        } else {
            Map<List<Object>, List<Object[]>> index = new HashMap<>();
            for (Object[] r : rrows) {
                index.computeIfAbsent(key(r, ri), k -> new ArrayList<>()).add(r);
            }
            Set<Object[]> matched = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            for (Object[] l : lrows) {
                List<Object> k = key(l, li);
                List<Object[]> hits = k.contains(null) ? null : index.get(k);
                if (hits == null || hits.isEmpty()) {
                    if (type == JoinType.LEFT || type == JoinType.FULL) {
                        pairs.add(new Object[][] {l, null});
                    }
                    continue;
                }
                for (Object[] r : hits) {
                    pairs.add(new Object[][] {l, r});
                    matched.add(r);
                }
            }
            if (type == JoinType.RIGHT || type == JoinType.FULL) {
                for (Object[] r : rrows) {
                    if (!matched.contains(r)) {
                        pairs.add(new Object[][] {null, r});
                    }
                }
            }
        }
        int n = lf.length + rf.length;
        Field[] fields = new Field[n];
        int[] direct = new int[n];
        Expr[] exprs = new Expr[n];
        for (int i = 0; i < n; i++) {
            boolean isLeft = i < lf.length;
            RowMeta m = isLeft ? lm : rm;
            String[] ea = Expr.splitAlias(isLeft ? lf[i] : rf[i - lf.length]);
            direct[i] = m.getFieldIndex(ea[0], false);
            if (direct[i] < 0) {
                exprs[i] = Expr.parse(ea[0]);
            } else if (ea[0].equals(ea[1])) {
                ea[1] = m.getFieldName(direct[i]);
            }
            fields[i] = new Field(ea[1], direct[i] >= 0 ? m.getDataType(direct[i]) : null);
        }
        List<Field> both = new ArrayList<>(java.util.Arrays.asList(lm.getFields())); // an expression may name either side's fields
        both.addAll(java.util.Arrays.asList(rm.getFields()));
        MemoryDataSet.RowCtx bc = new MemoryDataSet.RowCtx(new RowMeta(both));
        List<Object[]> out = new ArrayList<>();
        for (Object[][] p : pairs) {
            Object[] o = new Object[n];
            for (int i = 0; i < n; i++) {
                boolean isLeft = i < lf.length;
                Object[] src = isLeft ? p[0] : p[1];
                if (src == null) {
                    continue;
                }
                if (direct[i] >= 0) {
                    o[i] = src[direct[i]];
                } else {
                    bc.values = new Object[lm.getFieldCount() + rm.getFieldCount()];
                    if (p[0] != null) {
                        System.arraycopy(p[0], 0, bc.values, 0, lm.getFieldCount());
                    }
                    if (p[1] != null) {
                        System.arraycopy(p[1], 0, bc.values, lm.getFieldCount(), rm.getFieldCount());
                    }
                    o[i] = exprs[i].eval(bc);
                }
            }
            out.add(o);
        }
        for (int i = 0; i < n; i++) {
            if (fields[i].getDataType() == null) {
                DataType t = null;
                for (Object[] r : out) {
                    if (r[i] != null) {
                        t = DataType.wider(t, DataType.getDataType(r[i]));
                    }
                }
                fields[i].setDataType(t == null ? DataType.NullType : t);
            }
        }
        return new MemoryDataSet(new RowMeta(fields), out);
    }
}
