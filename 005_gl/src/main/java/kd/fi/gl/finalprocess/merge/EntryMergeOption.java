package kd.fi.gl.finalprocess.merge;

/**
 * How voucher entries are merged: whether entries of opposite directions, with different
 * descriptions or with different prices may be merged into one. A null setting counts as false.
 */
public class EntryMergeOption {

    /**
     * Opposite debit and credit entries may be merged only when this is true.
     */
    private boolean dcMerge;

    private boolean descriptionMerge;

    private boolean priceMerge;

    public boolean isDcMerge() {
        return dcMerge;
    }

    /**
     * Only Boolean.TRUE turns merging on; null and FALSE both leave it off, so the getters never
     * need a null check.
     */
    public void setDcMerge(Boolean dcMerge) {
        this.dcMerge = Boolean.TRUE.equals(dcMerge);
    }

    public boolean isDescriptionMerge() {
        return descriptionMerge;
    }

    public void setDescriptionMerge(Boolean descriptionMerge) {
        this.descriptionMerge = Boolean.TRUE.equals(descriptionMerge);
    }

    public boolean isPriceMerge() {
        return priceMerge;
    }

    public void setPriceMerge(Boolean priceMerge) {
        this.priceMerge = Boolean.TRUE.equals(priceMerge);
    }
}
