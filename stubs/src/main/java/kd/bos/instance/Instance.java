// Stand-in for the platform type kd.bos.instance.Instance: not the real platform, only what the general ledger calls.
package kd.bos.instance;

public class Instance {
    public static String getAppName() {
        return System.getProperty("appName", "fi");
    }

    public static String getInstanceId() {
        return System.getProperty("instanceId", "local");
    }
}
