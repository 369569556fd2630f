// Stand-in for the platform type kd.bos.algo.DataSet: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

/** A data set: a one-pass sequence of rows with column metadata and the operations the callers use. */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    /** Told about a data set's life; kept for callers that register one. */
    interface Listener {
    }

    RowMeta getRowMeta();

    @Override
    Iterator<Row> iterator();

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    void close();

    boolean isEmpty();

    DataSet select(String... fields);

    DataSet select(boolean distinct, String... fields);

    DataSet select(String fields);

    DataSet addField(String expression, String alias);

    DataSet addFields(String[] expressions, String[] aliases);

    DataSet updateFields(String[] fields, String[] expressions);

    DataSet addNullField(String field);

    DataSet addNullField(String... fields);

    DataSet addBalanceField(String expression, String alias);

    DataSet removeFields(String... fields);

    DataSet filter(String expression);

    DataSet filter(String expression, Map<String, Object> params);

    DataSet filter(FilterFunction function);

    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy();

    GroupbyDataSet groupBy(String... fields);

    GroupbyDataSet groupBy(String[] fields, boolean[] keepNull);

    DataSet[] splitByGroup(String[] fields);

    DataSet[] splitByFilter(String[] expressions, boolean withRest);

    HashTable toHashTable(String keyField);

    HashJoinDataSet hashJoin(HashTable table, String keyField, String[] selectFields);

    HashJoinDataSet hashJoin(HashTable table, String keyField, String[] selectFields, boolean leftJoin);

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinHint hint);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet join(DataSet other, JoinType type, JoinHint hint);

    DataSet union(DataSet other);

    DataSet union(DataSet... others);

    DataSet top(int count);

    DataSet range(int start, int count);

    DataSet copy();

    int count(String field, boolean distinct);

    DataSet executeSql(String sql);

    DataSet executeSql(String sql, SqlHint hint);

    CachedDataSet cache(CacheHint hint);

    CachedDataSet.Builder cacheBuilder(CacheHint hint);

    void print(boolean all);

    void setId(String id);

    void addListener(Listener listener);

    DataSet map(MapFunction function);

    DataSet reduceGroup(ReduceGroupFunction function);

    DataSet reduceGroup(ReduceGroupFunctionWithCollector function);

    DataSet distinct();

    DataSet topBy(int count, String[] fields);

    default JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    default JoinDataSet rightJoin(DataSet other) {
        return join(other, JoinType.RIGHT);
    }

    default JoinDataSet fullJoin(DataSet other) {
        return join(other, JoinType.FULL);
    }

    default DataSet limit(int start, int count) {
        return range(start, count);
    }

    default DataSet updateField(String field, String expression) {
        return updateFields(new String[] {field}, new String[] {expression});
    }
}
