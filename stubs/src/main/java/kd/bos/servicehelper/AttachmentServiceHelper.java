// Stand-in for the platform type kd.bos.servicehelper.AttachmentServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper;

public class AttachmentServiceHelper {
}
