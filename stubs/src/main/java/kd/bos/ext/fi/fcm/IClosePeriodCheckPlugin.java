// Stand-in for the platform type kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.fcm;

public interface IClosePeriodCheckPlugin {
    CheckResult execute(CheckContext context) throws Throwable;
}
