package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;

/**
 * Summing data sets.
 */
public class DataSetUtils {

    /**
     * The column names of the data set; see DataSetHelper.getDataSetCols.
     */
    public static List<String> getFields(DataSet dataSet) {
        return DataSetHelper.getDataSetCols(dataSet);
    }

    /**
     * One row for each distinct combination of the non-amount columns, with the amount (decimal)
     * columns summed; the columns keep their order.
     */
    public static DataSet gainSumDataSet(DataSet dataSet) {
        List<String> groupFields = new ArrayList<>();
        List<String> sumFields = new ArrayList<>();
        for (Field field : dataSet.getRowMeta().getFields()) {
            // Only BigDecimal columns are summed. Every other column, integer ones included,
            // becomes a group key.
            if (field.getDataType() == DataType.BigDecimalType) {
                sumFields.add(field.getAlias());
            } else {
                groupFields.add(field.getAlias());
            }
        }
        String[] order = dataSet.getRowMeta().getFieldNames();
        GroupbyDataSet grouped = dataSet.groupBy(groupFields.toArray(new String[0]));
        for (String sumField : sumFields) {
            grouped = grouped.sum(sumField);
        }
        // select restores the column order of the input after grouping.
        return grouped.finish().select(order);
    }
}
