/*
 * Holds one grouping key for voucher counts: organization, book type, period, booked date and six
 * status strings taken from the voucher table. equals and hashCode both cover all ten fields, so
 * instances can act as HashMap keys. queryVoucherForCount uses them to group vouchers, and the
 * upgrade engine turns each key into one count-table row.
 */
package kd.fi.gl.voucher.count;

import java.util.Date;
import java.util.Objects;

/**
 * 凭证计数表对象
 *
 */
public class VoucherCount {
    private Long org;
    private Long booktype;
    private Long period;
    private Date bookedDate;
    /**
     * Filled from the fbillstatus column and written back to the fbillstatus column of the count
     * table.
     */
    private String billSatus;
    private String isCheck;
    /**
     * Kept as a string because queryVoucherForCount reads fispost with getString, and the engine
     * writes it unchanged.
     */
    private String isPost;
    private String sourceType;
    private String mainStatus;
    private String suppStatus;


    /**
     * No argument is checked, so any field may be null. The upgrade engine skips keys whose org,
     * book type, period or booked date is null.
     */
    public VoucherCount(Long org, Long booktype, Long period, Date bookedDate, String billSatus, String isCheck, String isPost, String sourceType, String mainStatus, String suppStatus) {
        this.org = org;
        this.booktype = booktype;
        this.period = period;
        this.bookedDate = bookedDate;
        this.billSatus = billSatus;
        this.isCheck = isCheck;
        this.isPost = isPost;
        this.sourceType = sourceType;
        this.mainStatus = mainStatus;
        this.suppStatus = suppStatus;
    }


    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getBooktype() {
        return booktype;
    }

    public void setBooktype(Long booktype) {
        this.booktype = booktype;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public String getBillSatus() {
        return billSatus;
    }

    public void setBillSatus(String billSatus) {
        this.billSatus = billSatus;
    }

    public String getIsCheck() {
        return isCheck;
    }

    public void setIsCheck(String isCheck) {
        this.isCheck = isCheck;
    }

    public String getIsPost() {
        return isPost;
    }

    public void setIsPost(String isPost) {
        this.isPost = isPost;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getMainStatus() {
        return mainStatus;
    }

    public void setMainStatus(String mainStatus) {
        this.mainStatus = mainStatus;
    }

    public String getSuppStatus() {
        return suppStatus;
    }

    public void setSuppStatus(String suppStatus) {
        this.suppStatus = suppStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VoucherCount that = (VoucherCount) o;
        // Objects.equals treats two nulls as equal. Two vouchers with null in the same status
        // field therefore share a key, while a null against a non-null value gives two separate
        // keys.
        return Objects.equals(org, that.org) && Objects.equals(booktype, that.booktype) && Objects.equals(period, that.period) && Objects.equals(bookedDate, that.bookedDate) && Objects.equals(billSatus, that.billSatus) && Objects.equals(isCheck, that.isCheck) && Objects.equals(isPost, that.isPost) && Objects.equals(sourceType, that.sourceType) && Objects.equals(mainStatus, that.mainStatus) && Objects.equals(suppStatus, that.suppStatus);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares. If a setter changes a field after the
        // object is stored as a map key, the key sits in the wrong bucket, so stored keys must not
        // be mutated.
        return Objects.hash(org, booktype, period, bookedDate, billSatus, isCheck, isPost, sourceType, mainStatus, suppStatus);
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes but numbers and the date are not, so a null
        // status prints as 'null'.
        return "VoucherCount{" +
                "org=" + org +
                ", booktype=" + booktype +
                ", period=" + period +
                ", bookedDate=" + bookedDate +
                ", billSatus='" + billSatus + '\'' +
                ", isCheck='" + isCheck + '\'' +
                ", isPost='" + isPost + '\'' +
                ", sourceType='" + sourceType + '\'' +
                ", mainStatus='" + mainStatus + '\'' +
                ", suppStatus='" + suppStatus + '\'' +
                '}';
    }
}
