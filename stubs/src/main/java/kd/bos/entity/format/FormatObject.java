// Stand-in for the platform type kd.bos.entity.format.FormatObject: not the real platform, only what the general ledger calls.
package kd.bos.entity.format;

public class FormatObject implements java.io.Serializable {
    private CurrencyFormatObject currencyFormat = new CurrencyFormatObject();
    private NumberFormatObject numberFormat = new NumberFormatObject();
    private DateFormatObject dateFormat = new DateFormatObject();
    private TimeFormatObject timeFormat = new TimeFormatObject();

    public CurrencyFormatObject getCurrencyFormat() { return currencyFormat; }
    public void setCurrencyFormat(CurrencyFormatObject currencyFormat) { this.currencyFormat = currencyFormat; }
    public NumberFormatObject getNumberFormat() { return numberFormat; }
    public void setNumberFormat(NumberFormatObject numberFormat) { this.numberFormat = numberFormat; }
    public DateFormatObject getDateFormat() { return dateFormat; }
    public void setDateFormat(DateFormatObject dateFormat) { this.dateFormat = dateFormat; }
    public TimeFormatObject getTimeFormat() { return timeFormat; }
    public void setTimeFormat(TimeFormatObject timeFormat) { this.timeFormat = timeFormat; }
}
