/*
 * Lists the subsidiary ledger row kinds, each with a numeric code that is stored as text in the
 * row's rowtype field.
 */
package kd.fi.gl.report.subsidiary.v2.core.model;

/**
 * report row Type.
 */
public enum RowType {

    /**
     * BEGIN
     */
    BEGIN(1),
    /**
     * LEAF
     */
    LEAF(2),
    /**
     * PERIOD
     */
    PERIOD(3),
    /**
     * YEAR
     */
    YEAR(4),
    /**
     * TOTAL
     */
    TOTAL(5);

    public final int value;

    RowType(int value) {
        this.value = value;
    }

    /**
     * Parses the stored text code. Any other text, such as "01" or " 1", throws
     * IllegalArgumentException, and a null string makes the switch throw NullPointerException.
     */
    public static RowType of(String value) {
        switch (value) {
            case "1":
                return BEGIN;
            case "2":
                return LEAF;
            case "3":
                return PERIOD;
            case "4":
                return YEAR;
            case "5":
                return TOTAL;
            default:
                throw new IllegalArgumentException();
        }
    }
}
