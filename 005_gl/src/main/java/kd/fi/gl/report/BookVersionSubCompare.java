/*
 * Narrows the inherited book-version period check to a range that is open at the lower bound, and
 * keeps both constructors of the base class.
 */
package kd.fi.gl.report;

import kd.bos.dataentity.entity.DynamicObject;

public class BookVersionSubCompare extends ReportFormUtil.BookVersionCompare {
    public BookVersionSubCompare(DynamicObject bookVersion) {
        super(bookVersion);
    }

    public BookVersionSubCompare(long lower, long upper, long effectiveTableId) {
        super(lower, upper, effectiveTableId);
    }

    @Override
    public boolean isEffectivePeriod(long periodId) {
        // Example: lower 5 and upper 8 accept 6, 7 and 8 but reject 5.
        return periodId > this.lower && periodId <= this.upper;
    }
}
