package kd.fi.gl.common;

/**
 * The entry merge options of a voucher conversion rule, stored as JSON: which differences between
 * entries still let them be merged.
 */
public class EntryMergeop {

    /** entries with different descriptions may be merged */
    private boolean despdiff;
    /** entries on different sides (debit/credit) may be merged */
    private boolean dcdiff;
    /** entries with different prices may be merged, the price being recalculated */
    private boolean pricediff;

    /**
     * Every flag starts false, so a flag that is never set forbids merging entries that differ in
     * that respect.
     */
    public boolean isDespdiff() {
        return despdiff;
    }

    public void setDespdiff(boolean despdiff) {
        this.despdiff = despdiff;
    }

    public boolean isDcdiff() {
        return dcdiff;
    }

    public void setDcdiff(boolean dcdiff) {
        this.dcdiff = dcdiff;
    }

    public boolean isPricediff() {
        return pricediff;
    }

    public void setPricediff(boolean pricediff) {
        this.pricediff = pricediff;
    }
}
