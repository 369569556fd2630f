// Stand-in for the platform type kd.bos.entity.report.CellStyle: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

public class CellStyle implements java.io.Serializable {
    private int row;
    private String fieldKey;
    private String backColor;
    private String foreColor;

    public int getRow() { return row; }
    public void setRow(int row) { this.row = row; }
    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public String getBackColor() { return backColor; }
    public void setBackColor(String backColor) { this.backColor = backColor; }
    public String getForeColor() { return foreColor; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
}
