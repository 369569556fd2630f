// Stand-in for the platform type kd.bos.entity.report.ReportExportDataResult: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/** One sheet of a report export: its name and its data. */
public class ReportExportDataResult {
    private String sheetName;
    private DataSet dataSet;

    public ReportExportDataResult() {
    }

    public ReportExportDataResult(String sheetName, DataSet dataSet) {
        this.sheetName = sheetName;
        this.dataSet = dataSet;
    }

    public String getSheetName() { return sheetName; }
    public void setSheetName(String sheetName) { this.sheetName = sheetName; }
    public DataSet getDataSet() { return dataSet; }
    public void setDataSet(DataSet dataSet) { this.dataSet = dataSet; }
}
