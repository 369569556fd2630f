// Stand-in for the platform type kd.bos.servicehelper.license.LicenseServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/** Licence check stand-in: there is no licence here, so every check is refused. */
public class LicenseServiceHelper {
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE, "no licence for group " + groupNumber);
    }
}
