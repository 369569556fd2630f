// Stand-in for the platform type kd.bos.entity.report.ReportTaskResult: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ReportTaskResult implements java.io.Serializable {
    private String resultId;
    private List<AbstractReportColumn> reportColumns = new ArrayList<>();
    private RowMeta rowMeta;
    private List<Row> rows = new ArrayList<>();

    public ReportTaskResult(String resultId, List<AbstractReportColumn> reportColumns) {
        this.resultId = resultId;
        this.reportColumns = reportColumns;
    }

    public String getResultId() { return resultId; }
    public void setResultId(String resultId) { this.resultId = resultId; }
    public List<AbstractReportColumn> getReportColumns() { return reportColumns; }
    public void setReportColumns(List<AbstractReportColumn> reportColumns) { this.reportColumns = reportColumns; }
    public RowMeta getRowMeta() { return rowMeta; }
    public void setRowMeta(RowMeta rowMeta) { this.rowMeta = rowMeta; }
    public List<Row> getRows() { return rows; }
    public void setRows(List<Row> rows) { this.rows = rows; }

    public ReportTaskResult() {
    }

    public int getRowCount() {
        return rows.size();
    }

    public ReportRowSet getData(int start, int limit) {
        int from = Math.max(0, Math.min(start, rows.size()));
        int to = Math.min(rows.size(), from + Math.max(0, limit));
        Map<String, Integer> index = new HashMap<>();
        if (rowMeta != null) {
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                index.put(rowMeta.getField(i).getName(), i);
            }
        }
        return new ReportRowSet(rowMeta, new ArrayList<>(rows.subList(from, to)), index);
    }
}
