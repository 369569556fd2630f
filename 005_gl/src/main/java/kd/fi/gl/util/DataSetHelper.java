package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import com.google.common.collect.Lists;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;

/**
 * Building, reading and logging data sets. Reading helpers work on a copy, so the data set passed
 * in can still be used.
 */
public class DataSetHelper {

    private static final Log LOG = LogFactory.getLog(DataSetHelper.class);

    private static final int DEFAULT_PRINT_ROWS = 100;

    /**
     * The column names of the data set, in order.
     */
    public static List<String> getDataSetCols(DataSet dataSet) {
        return getIndexFieldName(dataSet.getRowMeta());
    }

    /**
     * The column names of the row meta, by column index.
     */
    public static List<String> getIndexFieldName(RowMeta rowMeta) {
        // A fresh list, so the caller may change it.
        return new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));
    }

    public static int getSize(DataSet dataSet) {
        int size = 0;
        // Counting walks a copy, so dataSet can still be read. Each call reads every row.
        for (Row ignored : dataSet.copy()) {
            size++;
        }
        return size;
    }

    public static DataSet createEmptyDataSet() {
        // No columns and no rows.
        return Algo.create(DataSetHelper.class.getName()).createDataSetBuilder(new RowMeta(new Field[0])).build();
    }

    /**
     * A data set of the given columns and rows; see SubsiDiaryHelper.createObjSet.
     */
    public static DataSet createDatSet(Class<?> caller, List<String> fields, List<DataType> dataTypes,
                                       List<List<Object>> values) {
        return SubsiDiaryHelper.createObjSet(fields, dataTypes, values);
    }

    /**
     * A data set of one row an item. Only the items that count (those the predicate accepts) are
     * limited: once limit of them are in, further counted items are left out.
     */
    public static <T> DataSet buildDataSet(List<T> items, List<ColumnMeta<T>> columns, int limit, Predicate<T> counted) {
        // The fields follow the order of columns, which is the order every row array uses.
        Field[] fields = columns.stream().map(c -> new Field(c.getName(), c.getDataType())).toArray(Field[]::new);
        DataSetBuilder builder = Algo.create(DataSetHelper.class.getName()).createDataSetBuilder(new RowMeta(fields));
        int count = 0;
        for (T item : items) {
            // Items that aren't counted are always kept. For example, with limit 2, counted a, b,
            // c and an uncounted x give a, b and x.
            if (counted.test(item)) {
                if (count >= limit) {
                    // continue rather than break, so later uncounted items are still added.
                    continue;
                }
                count++;
            }
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = columns.get(i).getValue(item);
            }
            builder.append(row);
        }
        return builder.build();
    }

    /**
     * Reads the ids in the field of idSet and runs the query for them batchSize at a time; the
     * answers are joined into one data set.
     */
    public static DataSet partitionBuild(DataSet idSet, String field, int batchSize, Function<List<Long>, DataSet> query) {
        List<Long> ids = new ArrayList<>();
        // idSet itself is iterated here, not a copy.
        for (Row row : idSet) {
            ids.add(row.getLong(field));
        }
        // With no ids the query still runs once with an empty list, so the answer has the query's
        // columns and is never null. batchSize must be positive, or Lists.partition throws.
        List<List<Long>> batches = ids.isEmpty() ? Collections.singletonList(Collections.emptyList())
                : Lists.partition(ids, batchSize);
        DataSet result = null;
        for (List<Long> batch : batches) {
            // Copied, because the partition views are backed by ids.
            DataSet part = query.apply(new ArrayList<>(batch));
            // Every part must have the same columns for the union to work.
            result = result == null ? part : result.union(part);
        }
        return result;
    }

    /**
     * The first rows of the data set as text, one line a row.
     */
    public static List<String> printDataSet(DataSet dataSet) {
        return printDataSet(dataSet, DEFAULT_PRINT_ROWS, null);
    }

    /**
     * At most maxRows rows of the data set as text, one line a row, with the given columns (all
     * when fields is null).
     */
    public static List<String> printDataSet(DataSet dataSet, int maxRows, String[] fields) {
        String[] columns = fields == null ? dataSet.getRowMeta().getFieldNames() : fields;
        List<String> lines = new ArrayList<>();
        lines.add(String.join(",", columns));
        int count = 0;
        for (Row row : dataSet.copy()) {
            // The header line is not counted, so maxRows 0 gives the header only.
            if (count++ >= maxRows) {
                break;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                // Null values print as "null".
                sb.append(row.get(columns[i]));
            }
            lines.add(sb.toString());
        }
        return lines;
    }

    /**
     * Logs the data set's rows when debug tracing is on.
     */
    public static void logDataSet(String title, DataSet dataSet) {
        // The text is built only while tracing is on, so there is no cost otherwise.
        if (DebugTrace.enable()) {
            LOG.info(title + String.join("\n", printDataSet(dataSet)));
        }
    }

    /**
     * Logs one row when debug tracing is on.
     */
    public static void logRow(String title, AbstractRow row) {
        if (DebugTrace.enable()) {
            LOG.info(title + ":" + row);
        }
    }
}
