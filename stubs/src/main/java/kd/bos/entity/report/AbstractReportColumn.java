// Stand-in for the platform type kd.bos.entity.report.AbstractReportColumn: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.format.FormatObject;

public abstract class AbstractReportColumn implements java.io.Serializable, Cloneable {
    private LocaleString caption;
    private String fieldKey;
    private boolean hide;
    private boolean hideSingleColumnRow;
    private boolean freeze;
    private LocaleString width;
    private FormatObject userFormat;

    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public boolean isHide() { return hide; }
    public void setHide(boolean hide) { this.hide = hide; }
    public boolean isHideSingleColumnRow() { return hideSingleColumnRow; }
    public void setHideSingleColumnRow(boolean hideSingleColumnRow) { this.hideSingleColumnRow = hideSingleColumnRow; }
    public boolean isFreeze() { return freeze; }
    public void setFreeze(boolean freeze) { this.freeze = freeze; }
    public LocaleString getWidth() { return width; }
    public void setWidth(LocaleString width) { this.width = width; }
    public FormatObject getUserFormat() { return userFormat; }
    public void setUserFormat(FormatObject userFormat) { this.userFormat = userFormat; }

    /** Stand-in: a copy of the column (a group's children copied too), so that a query changes its own columns only. */
    public AbstractReportColumn copy() {
        try {
            return (AbstractReportColumn) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
