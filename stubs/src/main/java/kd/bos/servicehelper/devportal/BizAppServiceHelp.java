// Stand-in for the platform type kd.bos.servicehelper.devportal.BizAppServiceHelp: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
}
