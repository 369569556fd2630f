/*
 * Immutable value key holding an organization number, a book type number and a booked date; equals
 * and hashCode use all three fields with null-safe comparison, so two keys with a null date and
 * the same numbers match. The date is kept by reference, so changing that Date after the key is
 * placed in a map changes its hash.
 */
package kd.fi.gl.acccurrent.constant;

import java.util.Date;
import java.util.Objects;

/**
 * Map key for the formulas computed together in one batch: organization number, book type number and
 * booked date (null: the end of the formula period).
 */
public class AcccurrentBatchKey {

    private final String orgNum;

    private final String bookTypeNum;

    private final Date bookedDate;

    public AcccurrentBatchKey(String orgNum, String bookTypeNum, Date bookedDate) {
        this.orgNum = orgNum;
        this.bookTypeNum = bookTypeNum;
        this.bookedDate = bookedDate;
    }

    public String getOrgNum() {
        return orgNum;
    }

    public String getBookTypeNum() {
        return bookTypeNum;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof lets a subclass instance equal a base instance that has the same three
        // fields.
        if (!(o instanceof AcccurrentBatchKey)) {
            return false;
        }
        AcccurrentBatchKey that = (AcccurrentBatchKey) o;
        return Objects.equals(orgNum, that.orgNum) && Objects.equals(bookTypeNum, that.bookTypeNum)
            && Objects.equals(bookedDate, that.bookedDate);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal keys always hash alike.
        return Objects.hash(orgNum, bookTypeNum, bookedDate);
    }

    @Override
    public String toString() {
        return "AcccurrentBatchKey{" + "orgNum='" + orgNum + '\'' + ", bookTypeNum='" + bookTypeNum + '\''
            + ", bookedDate=" + bookedDate + '}';
    }
}
