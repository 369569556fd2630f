// Stand-in for the platform type kd.bos.servicehelper.org.OrgServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.org;

public class OrgServiceHelper {
}
