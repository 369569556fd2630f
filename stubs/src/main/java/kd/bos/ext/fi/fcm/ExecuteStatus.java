// Stand-in for the platform type kd.bos.ext.fi.fcm.ExecuteStatus: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.fcm;

public enum ExecuteStatus {
    PASS("1"), FAIL("0"), WARN("2"), EXCEPTION("3");

    private final String code;

    ExecuteStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
