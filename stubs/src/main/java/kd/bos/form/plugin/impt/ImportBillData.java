// Stand-in for the platform type kd.bos.form.plugin.impt.ImportBillData: not the real platform, only what the general ledger calls.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportBillData {
    private final Map<String, Object> data;
    private int startIndex;

    public ImportBillData() {
        this(new LinkedHashMap<>());
    }

    public ImportBillData(Map<String, Object> data) {
        this.data = data == null ? new LinkedHashMap<>() : data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }
}
