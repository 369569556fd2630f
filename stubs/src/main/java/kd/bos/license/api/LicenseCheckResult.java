// Stand-in for the platform type kd.bos.license.api.LicenseCheckResult: not the real platform, only what the general ledger calls.
package kd.bos.license.api;

public class LicenseCheckResult {
    private final Boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
