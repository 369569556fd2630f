/*
 * Presents a series of DataSet batches, taken from an iterator, as one DataSet that is read row by
 * row. Rows come from one batch at a time. When a batch runs out, hasNext pulls the next batch
 * from the iterator and skips empty ones, and close releases the current batch and every batch not
 * yet taken. Field additions are stored as functions and applied to each batch as it is pulled, so
 * they must be registered before the first pull; after that they throw. Once a row meta is known,
 * every later batch is rebuilt with it, so all batches share the first batch's structure. The
 * other DataSet operations throw UnsupportedOperationException.
 */
package kd.fi.gl.report.subledger.export;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.IntStream;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.SqlHint;
import kd.bos.algo.dataset.AbstractRow;

/**
 * 根据入参[DataSet]迭代器, 返回一个链式[DataSet];<br/>
 * 进入首次迭代的所有操作视作[全局操作],将在首次迭代之前完成,即实现[全局链路共享];<br/>
 */
public class BatchDataSet implements DataSet {
    /**
     * Source of the batches; it is consumed by getNextDS and drained by close.
     */
    private final Iterator<DataSet> innerDsItr;
    /**
     * Null until the first batch is pulled. From then on it is the structure that getNextDS forces
     * onto every later batch.
     */
    private RowMeta rowMeta;
    /**
     * Batch being read now; it stays null until getRowMeta or hasNext pulls the first one.
     */
    private DataSet current;
    /**
     * Functions applied, in registration order, to each batch in getNextDS before the batch is
     * rebuilt with the row meta.
     */
    private final List<Function<DataSet, DataSet>> simpleActionBeforeItr = new ArrayList<>();

    public BatchDataSet(Iterator<DataSet> innerDsItr) {
        // At least one batch is required; Preconditions.checkArgument throws
        // IllegalArgumentException on an empty iterator.
        Preconditions.checkArgument(innerDsItr.hasNext());
        this.innerDsItr = innerDsItr;
    }

    @Override
    public RowMeta getRowMeta() {
        // The first call pulls the first batch early so its structure is known. That batch becomes
        // current, so hasNext reads it first and no rows are skipped. The pull also sets iterated,
        // so addFields called after getRowMeta throws.
        if (rowMeta == null) {
            current = getNextDS();
            rowMeta = current.getRowMeta();
        }
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        // The returned iterator delegates to this object's own hasNext and next. Rows read through
        // it or through next directly share one cursor, and calling iterator again does not
        // restart.
        DataSet inner = this;
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return inner.hasNext();
            }

            @Override
            public Row next() {
                return inner.next();
            }
        };
    }

    @Override
    public boolean hasNext() {
        if (current != null && current.hasNext()) {
            return true;
        } else {
            // 当前批次已耗尽时, 切换到下一个非空批次
            while (hasNextDS()) {
                current = getNextDS();
                // If nothing set rowMeta earlier, this is where the first batch's meta is
                // recorded, so later batches are rebuilt with it. Example: batches A (empty), B
                // and C with current null. A is pulled and its meta stored. A has no rows, so B is
                // pulled, rebuilt with A's meta, and returns true.
                rowMeta = current.getRowMeta();
                if (current.hasNext()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Set by the first getNextDS and checked by checkIteratedBeforeAction, so registration is
     * blocked once any batch has been pulled.
     */
    private boolean iterated = false;

    private boolean hasNextDS() {
        return innerDsItr.hasNext();
    }

    private DataSet getNextDS() {
        // The flag is set before the pull, so registration is blocked even if this pull fails.
        iterated = true;
        DataSet next = innerDsItr.next();
        // 对每个批次执行已注册的轻量级操作, 并按首批的rowMeta固化后续批次的结构
        for (Function<DataSet, DataSet> action : simpleActionBeforeItr) {
            next = action.apply(next);
        }
        // The first batch is returned as the actions left it. Each later batch is copied row by
        // row into a new DataSet that uses the first batch's meta. Values are taken by position
        // through AbstractRow.values(), so later batches must give columns in the same order and
        // count. Their rows must also be AbstractRow instances, or the cast throws
        // ClassCastException.
        if (rowMeta != null) {
            Iterator<Row> iterator = next.iterator();
            return Algo.create("SplitDataSet#getNextDS")
                .createDataSet(
                    new Iterator<Object[]>() {
                        @Override
                        public boolean hasNext() {
                            return iterator.hasNext();
                        }

                        @Override
                        public Object[] next() {
                            return ((AbstractRow)iterator.next()).values();
                        }
                    }, rowMeta);
        } else {
            return next;
        }
    }

    /**
     * Maps each added field name to its expression. It is created on the first addFields call,
     * together with the single action that applies it to every batch.
     */
    private Map<String, String> addFieldMap;

    private void checkIteratedBeforeAction() {
        if (iterated) {
            throw new IllegalStateException("split data set has been iterated.");
        }
    }

    /**
     * Calls hasNext first so that reading moves across batch boundaries. When all batches are
     * exhausted it throws IllegalStateException.
     */
    @Override
    public Row next() {
        if (hasNext()) {
            return current.next();
        }
        throw new IllegalStateException("no next row.");
    }

    @Override
    public void close() {
        if (current != null) {
            current.close();
        }
        // Batches still in the source are closed without being read, which leaves the source
        // iterator exhausted.
        innerDsItr.forEachRemaining(DataSet::close);
    }

    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet select(String... fields) {
        throw new UnsupportedOperationException();
    }

    public DataSet select(boolean b, String... strings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet select(String s) {
        throw new UnsupportedOperationException();
    }

    /**
     * Delegates with one-element arrays, so the same iteration guard and duplicate check apply.
     */
    @Override
    public DataSet addField(String s, String s1) {
        return addFields(new String[] {s}, new String[] {s1});
    }

    @Override
    public DataSet addFields(String[] exps, String[] fields) {
        // Throws IllegalStateException once any batch has been pulled.
        checkIteratedBeforeAction();
        if (addFieldMap == null) {
            addFieldMap = new HashMap<>(4);
            // 字段在每个批次迭代前统一添加; 同名字段不允许重复添加
            simpleActionBeforeItr.add(ds -> {
                // The action reads the map when each batch is pulled, so fields added by any
                // addFields call before iteration are all applied. An empty map passes the batch
                // through unchanged.
                if (!addFieldMap.isEmpty()) {
                    int size = addFieldMap.size();
                    String[] exps2 = new String[size];
                    String[] fields2 = new String[size];
                    Iterator<Map.Entry<String, String>> exp2FieldItr = addFieldMap.entrySet().iterator();
                    // Walks the entry set once to fill two parallel arrays: expressions from the
                    // values and names from the keys. Column order follows HashMap iteration, not
                    // call order.
                    IntStream.range(0, size).forEach(idx -> {
                        Map.Entry<String, String> field2Exp = exp2FieldItr.next();
                        exps2[idx] = field2Exp.getValue();
                        fields2[idx] = field2Exp.getKey();
                    });
                    ds = ds.addFields(exps2, fields2);
                }
                return ds;
            });
        }
        // The exps and fields arrays are paired by index, so exps must be at least as long as
        // fields. A name already present throws, but names put earlier in the same call stay in
        // the map.
        for (int i = 0; i < fields.length; i++) {
            if (addFieldMap.containsKey(fields[i])) {
                throw new IllegalStateException(this.getClass().getSimpleName());
            }
            addFieldMap.put(fields[i], exps[i]);
        }
        // Returns this, so chained calls keep working on the batch wrapper.
        return this;
    }

    public DataSet updateFields(String[] strings, String[] strings1) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet addNullField(String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet addNullField(String... strings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet addBalanceField(String s, String s1) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet removeFields(String... strings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet filter(String s) {
        throw new UnsupportedOperationException();
    }

    public DataSet filter(String s, Map<String, Object> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet filter(FilterFunction filterFunction) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet orderBy(String[] strings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GroupbyDataSet groupBy() {
        throw new UnsupportedOperationException();
    }

    @Override
    public GroupbyDataSet groupBy(String[] strings) {
        throw new UnsupportedOperationException();
    }

    public GroupbyDataSet groupBy(String[] strings, boolean[] booleans) {
        throw new UnsupportedOperationException();
    }

    public DataSet[] splitByGroup(String[] strings) {
        throw new UnsupportedOperationException();
    }

    public DataSet[] splitByFilter(String[] strings, boolean b) {
        throw new UnsupportedOperationException();
    }

    public HashTable toHashTable(String s) {
        throw new UnsupportedOperationException();
    }

    public HashJoinDataSet hashJoin(HashTable hashTable, String s, String[] strings) {
        throw new UnsupportedOperationException();
    }

    public HashJoinDataSet hashJoin(HashTable hashTable, String s, String[] strings, boolean b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public JoinDataSet join(DataSet dataSet) {
        throw new UnsupportedOperationException();
    }

    public JoinDataSet join(DataSet dataSet, JoinHint joinHint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public JoinDataSet join(DataSet dataSet, JoinType joinType) {
        throw new UnsupportedOperationException();
    }

    public JoinDataSet join(DataSet dataSet, JoinType joinType, JoinHint joinHint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet union(DataSet dataSet) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet union(DataSet... dataSets) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet top(int i) {
        throw new UnsupportedOperationException();
    }

    public DataSet range(int i, int i1) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet copy() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int count(String s, boolean b) {
        throw new UnsupportedOperationException();
    }

    public DataSet executeSql(String s) {
        throw new UnsupportedOperationException();
    }

    public DataSet executeSql(String s, SqlHint sqlHint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CachedDataSet cache(CacheHint cacheHint) {
        throw new UnsupportedOperationException();
    }

    public CachedDataSet.Builder cacheBuilder(CacheHint cacheHint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void print(boolean b) {
        throw new UnsupportedOperationException();
    }

    public void setId(String s) {
        throw new UnsupportedOperationException();
    }

    public void addListener(DataSet.Listener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet map(MapFunction mapFunction) {
        throw new UnsupportedOperationException();
    }

    public DataSet reduceGroup(ReduceGroupFunction reduceGroupFunction) {
        throw new UnsupportedOperationException();
    }

    public DataSet reduceGroup(ReduceGroupFunctionWithCollector reduceGroupFunctionWithCollector) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet distinct() {
        throw new UnsupportedOperationException();
    }

    public DataSet topBy(int i, String[] strings) {
        throw new UnsupportedOperationException();
    }
}
