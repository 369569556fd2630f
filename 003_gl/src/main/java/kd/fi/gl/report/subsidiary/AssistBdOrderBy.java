/*
 * Sorts a DataSet descending on the given fields by AssistBdObj rules. A first map wraps those
 * columns, orderBy sorts the rows, and a second map unwraps every wrapped value, so the rows come
 * back with the original row meta and their original values.
 */
package kd.fi.gl.report.subsidiary;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class AssistBdOrderBy {

    static DataSet orderDesc(DataSet assistBd, String... orderFields) {
        RowMeta rowMeta = assistBd.getRowMeta();
        // A field missing from the row meta gets index -1 and is dropped here, so no column is
        // wrapped for it, though it still appears in the orderBy list.
        Set<Integer> orderIdxes = Arrays.stream(orderFields)
                .map(f -> rowMeta.getFieldIndex(f, false))
                .filter(i -> i >= 0).collect(Collectors.toSet());

        // Sorting descending reverses the AssistBdObj order, so values it ranks greater, such as
        // zero and null, come first.
        String[] orderBys = Arrays.stream(orderFields).map(field -> field + " desc").toArray(String[]::new);

        // 排序字段先包装为AssistBdObj以使用其比较规则，排序后再还原为原值
        return assistBd.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] values = ((AbstractRow) row).values();

                for (int i = 0; i < values.length; i++) {
                    if (orderIdxes.contains(i)){
                        values[i] = new AssistBdObj(values[i]);
                    }
                }

                return values;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        }).orderBy(orderBys).map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] values = ((AbstractRow) row).values();

                for (int i = 0; i < values.length; i++) {
                    if (values[i] instanceof AssistBdObj){
                        values[i] = ((AssistBdObj) values[i]).getVal();
                    }
                }

                return values;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });


    }
}
