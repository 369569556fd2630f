// Stand-in for the platform type kd.bos.entity.format.NumberFormatObject: not the real platform, only what the general ledger calls.
package kd.bos.entity.format;

public class NumberFormatObject implements java.io.Serializable {
    private int minimumFractionDigits;
    private String groupingSymbols = ",";
    private String decimalSymbols = ".";

    public int getMinimumFractionDigits() { return minimumFractionDigits; }
    public void setMinimumFractionDigits(int minimumFractionDigits) { this.minimumFractionDigits = minimumFractionDigits; }
    public String getGroupingSymbols() { return groupingSymbols; }
    public void setGroupingSymbols(String groupingSymbols) { this.groupingSymbols = groupingSymbols; }
    public String getDecimalSymbols() { return decimalSymbols; }
    public void setDecimalSymbols(String decimalSymbols) { this.decimalSymbols = decimalSymbols; }
}
