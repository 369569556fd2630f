/*
 * Works in two passes. The first reads the whole data set into memory, grouping rows by the
 * group-field values in first-seen order and recording, per group and function, whether a
 * characteristic row has asked to remain. The second builds a new data set from only the groups
 * whose flags are all set. The input is closed after reading, so callers use only the returned
 * data set; when no function is registered, the input comes back unchanged and still open.
 */
package kd.fi.gl.report.fiilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按分组字段把报表行分组，逐组用过滤函数判断去留：每个过滤函数只看组内的特征行，
 * 有一行需要保留，该函数即通过；所有函数都通过的组整组保留，保留行的原有次序
 */
public class ReportGroupFilter {

    public interface IGroupFilterFunction {

        /**
         * 特征行是否要求保留其所在分组
         */
        boolean needRemain(Row row);

        /**
         * 是否为决定分组去留的特征行
         */
        boolean isCharacteristicRow(Row row);
    }

    private final List<String> groupFields;
    private final List<IGroupFilterFunction> filterFunctions = new ArrayList<>(2);

    public ReportGroupFilter(List<String> groupFields) {
        this.groupFields = new ArrayList<>(groupFields);
    }

    public ReportGroupFilter addFilterFunction(IGroupFilterFunction function) {
        filterFunctions.add(function);
        return this;
    }

    public DataSet doFilter(DataSet ds) {
        if (filterFunctions.isEmpty()) {
            return ds;
        }
        RowMeta rowMeta = ds.getRowMeta();
        int fieldCount = rowMeta.getFieldCount();
        // Group fields missing from the row meta are skipped; if none match, every key is empty
        // and all rows form one group.
        int[] grpIdx = groupFields.stream().mapToInt(f -> rowMeta.getFieldIndex(f, false)).filter(i -> i != -1).toArray();

        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        Map<List<Object>, boolean[]> passed = new LinkedHashMap<>();
        for (Row row : ds) {
            List<Object> key = new ArrayList<>(grpIdx.length);
            for (int idx : grpIdx) {
                key.add(row.get(idx));
            }
            Object[] values = new Object[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                values[i] = row.get(i);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(values);
            // Flags start false, so a group with no characteristic row for some function is
            // dropped.
            boolean[] flags = passed.computeIfAbsent(key, k -> new boolean[filterFunctions.size()]);
            for (int i = 0; i < filterFunctions.size(); i++) {
                IGroupFilterFunction function = filterFunctions.get(i);
                // Once a flag is set, the function is no longer called for later rows of that
                // group.
                if (!flags[i] && function.isCharacteristicRow(row) && function.needRemain(row)) {
                    flags[i] = true;
                }
            }
        }
        ds.close();

        DataSetBuilder builder = Algo.create(ReportGroupFilter.class.getName()).createDataSetBuilder(rowMeta);
        for (Map.Entry<List<Object>, List<Object[]>> entry : groups.entrySet()) {
            boolean keep = true;
            for (boolean flag : passed.get(entry.getKey())) {
                keep &= flag;
            }
            if (keep) {
                entry.getValue().forEach(builder::append);
            }
        }
        return builder.build();
    }
}
