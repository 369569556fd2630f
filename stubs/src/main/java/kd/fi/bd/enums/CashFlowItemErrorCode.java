// Stand-in for the platform type kd.fi.bd.enums.CashFlowItemErrorCode: not the real platform, only what the general ledger calls.
package kd.fi.bd.enums;

public enum CashFlowItemErrorCode {
    AUTO_ASSIGN("AUTO_ASSIGN");

    private final String value;

    CashFlowItemErrorCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
