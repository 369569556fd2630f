// Stand-in for the platform type kd.bos.entity.list.SummaryType: not the real platform, only what the general ledger calls.
package kd.bos.entity.list;

public enum SummaryType {
    NOT(0), SUM(1), AVG(2), MAX(3), MIN(4), COUNT(5);

    private final int value;

    SummaryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
