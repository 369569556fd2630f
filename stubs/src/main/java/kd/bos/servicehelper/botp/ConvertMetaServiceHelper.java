// Stand-in for the platform type kd.bos.servicehelper.botp.ConvertMetaServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.botp;

public class ConvertMetaServiceHelper {
}
