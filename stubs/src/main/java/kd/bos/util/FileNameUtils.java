// Stand-in for the platform type kd.bos.util.FileNameUtils: not the real platform, only what the general ledger calls.
package kd.bos.util;

public class FileNameUtils {
    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId, String uid, String name) {
        return "/" + String.join("/", String.valueOf(tenantId), String.valueOf(accountId), String.valueOf(appId),
                String.valueOf(formId), "attachments", String.valueOf(uid), String.valueOf(name));
    }

    public static String getExportFileName(String tenantId, String accountId, String appId, String uid, String name) {
        return "/" + String.join("/", String.valueOf(tenantId), String.valueOf(accountId), String.valueOf(appId),
                "export", String.valueOf(uid), String.valueOf(name));
    }
}
