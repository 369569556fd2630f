package kd.fi.gl.report.export;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A cursor over a batch of report rows, reading the current row's values by column name.
 */
public class ReportRowSet {

    private final RowMeta rowMeta;

    private final Iterator<Row> rows;

    private final Map<String, Integer> colIndexMap;

    private Row current;

    public ReportRowSet(RowMeta rowMeta, List<Row> rows, Map<String, Integer> colIndexMap) {
        this.rowMeta = rowMeta;
        // The list is read once through its iterator, so the row set can't be rewound; changes to
        // the list after this point are not safe to iterate.
        this.rows = rows.iterator();
        this.colIndexMap = colIndexMap;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * Moves to the next row; false when there is none.
     */
    public boolean next() {
        if (rows.hasNext()) {
            current = rows.next();
            return true;
        }
        // Cleared at the end so getObject returns null once the rows run out, not the values of
        // the last row.
        current = null;
        return false;
    }

    public boolean containsColumn(String column) {
        return colIndexMap.containsKey(column);
    }

    /**
     * The current row's value of the column; null for an unknown column.
     */
    public Object getObject(String column) {
        Integer index = colIndexMap.get(column);
        // Before the first next() there is no current row either, so every column reads null.
        return index == null || current == null ? null : current.get(index);
    }
}
