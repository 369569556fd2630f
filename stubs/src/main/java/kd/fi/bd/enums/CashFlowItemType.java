// Stand-in for the platform type kd.fi.bd.enums.CashFlowItemType: not the real platform, only what the general ledger calls.
package kd.fi.bd.enums;

public enum CashFlowItemType {
    MAIN("0"), SUPPLEMENT("3");

    private final String value;

    CashFlowItemType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
