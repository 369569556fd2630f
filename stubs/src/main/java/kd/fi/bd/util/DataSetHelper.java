// Stand-in for the platform type kd.fi.bd.util.DataSetHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DataSetHelper {
    /** The rows of a copy of the data set, as text. */
    public static List<String> printDataSet(DataSet dataSet) {
        List<String> rows = new ArrayList<>();
        try (DataSet copy = dataSet.copy()) {
            for (Row row : copy) {
                rows.add(String.valueOf(row));
            }
        }
        return rows;
    }
}
