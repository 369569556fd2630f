package kd.fi.gl.reciprocal;

/**
 * One step of walking two record lists against each other: the current buyer and write-off
 * records, the count matched so far and whether there is a next step.
 */
public class RecordIteratorResult {

    private final ReciprocalRecord buyerRecord;

    private final ReciprocalRecord writeOffRecord;

    private final int count;

    private final boolean hasNext;

    /**
     * Either record may be null once its list is used up; hasNext() then reports false whatever
     * flag is passed.
     */
    public RecordIteratorResult(ReciprocalRecord buyerRecord, ReciprocalRecord writeOffRecord, int count,
            boolean hasNext) {
        this.buyerRecord = buyerRecord;
        this.writeOffRecord = writeOffRecord;
        this.count = count;
        this.hasNext = hasNext;
    }

    public ReciprocalRecord getBuyerRecord() {
        return buyerRecord;
    }

    public ReciprocalRecord getWriteOffRecord() {
        return writeOffRecord;
    }

    /**
     * The count is taken as given; it is not checked against the records.
     */
    public int getCount() {
        return count;
    }

    /** A next step needs a record on both sides: the walk ends when either list is used up. */
    public boolean hasNext() {
        return hasNext && buyerRecord != null && writeOffRecord != null;
    }
}
