// Stand-in for the platform type kd.bos.ext.fi.operation.closeperiod.lock.ClosePeriodLockService: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.operation.closeperiod.lock;

public class ClosePeriodLockService {
    public static String getLockKey(String appNumber, long orgId, long bookTypeId) {
        return String.join("-", "ClosePeriod", appNumber, String.valueOf(orgId), String.valueOf(bookTypeId));
    }
}
