// Stand-in for the platform type kd.bos.olap.dataSources.OlapDataReader: not the real platform, only what the general ledger calls.
package kd.bos.olap.dataSources;

import java.util.List;

public class OlapDataReader {
    private final List<Object[]> rows;
    private final int fieldCount;
    private int index = -1;

    OlapDataReader(List<Object[]> rows, int fieldCount) {
        this.rows = rows;
        this.fieldCount = fieldCount;
    }

    public boolean next() {
        if (index + 1 < rows.size()) {
            index++;
            return true;
        }
        return false;
    }

    public int getFieldCount() {
        return fieldCount;
    }

    public void getValues(Object[] values) {
        Object[] row = rows.get(index);
        System.arraycopy(row, 0, values, 0, Math.min(values.length, row.length));
    }
}
