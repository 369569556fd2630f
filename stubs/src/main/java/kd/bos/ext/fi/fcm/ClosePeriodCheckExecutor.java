// Stand-in for the platform type kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.fcm;

public class ClosePeriodCheckExecutor {
}
