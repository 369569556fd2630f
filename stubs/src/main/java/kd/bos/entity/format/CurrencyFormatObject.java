// Stand-in for the platform type kd.bos.entity.format.CurrencyFormatObject: not the real platform, only what the general ledger calls.
package kd.bos.entity.format;

public class CurrencyFormatObject implements java.io.Serializable {
    private String currencySymbols;
    private String currencyNumber;
    private int minimumFractionDigits = 2;
    private String groupingSymbols = ",";
    private String decimalSymbols = ".";

    public String getCurrencySymbols() { return currencySymbols; }
    public void setCurrencySymbols(String currencySymbols) { this.currencySymbols = currencySymbols; }
    public String getCurrencyNumber() { return currencyNumber; }
    public void setCurrencyNumber(String currencyNumber) { this.currencyNumber = currencyNumber; }
    public int getMinimumFractionDigits() { return minimumFractionDigits; }
    public void setMinimumFractionDigits(int minimumFractionDigits) { this.minimumFractionDigits = minimumFractionDigits; }
    public String getGroupingSymbols() { return groupingSymbols; }
    public void setGroupingSymbols(String groupingSymbols) { this.groupingSymbols = groupingSymbols; }
    public String getDecimalSymbols() { return decimalSymbols; }
    public void setDecimalSymbols(String decimalSymbols) { this.decimalSymbols = decimalSymbols; }
}
