// Stand-in for the platform type kd.bos.entity.report.ReportRowSet: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import java.util.List;
import java.util.Map;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ReportRowSet {
    private RowMeta rowMeta;
    private List<Row> rows;
    private Map<String, Integer> colIndexMap;

    public ReportRowSet(RowMeta rowMeta, List<Row> rows, Map<String, Integer> colIndexMap) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.colIndexMap = colIndexMap;
    }

    public RowMeta getRowMeta() { return rowMeta; }
    public List<Row> getRows() { return rows; }
    public Map<String, Integer> getColIndexMap() { return colIndexMap; }

    private int cursor = -1;

    public boolean next() {
        if (cursor + 1 < rows.size()) {
            cursor++;
            return true;
        }
        return false;
    }

    public boolean containsColumn(String name) {
        return colIndexMap.containsKey(name);
    }

    public Object getObject(String name) {
        Integer i = colIndexMap.get(name);
        return i == null ? rows.get(cursor).get(name) : rows.get(cursor).get(i);
    }
}
