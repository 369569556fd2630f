// Stand-in for the platform type kd.bos.entity.plugin.ImportLogger: not the real platform, only what the general ledger calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger implements java.io.Serializable {
    private List<ImportLog> logs = new ArrayList<>();

    public List<ImportLog> getLogs() { return logs; }
    public void setLogs(List<ImportLog> logs) { this.logs = logs; }

    public static class ImportLog implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private int rowNum;
        private String message;

        public ImportLog() {
        }

        public ImportLog(int rowNum, String message) {
            this.rowNum = rowNum;
            this.message = message;
        }

        public int getRowNum() { return rowNum; }
        public String getMessage() { return message; }
    }

    public ImportLogger log(int rowNum, String message) {
        logs.add(new ImportLog(rowNum, message));
        return this;
    }
}
