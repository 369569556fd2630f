package kd.fi.gl.util;

/**
 * Base data kept per organization with a shared master record.
 */
public class MasterBaseDataUtils {

    /**
     * "masterid" when the entity keeps a master id (see CommonAssistUtil.hasMasteridProp), else "".
     */
    public static String getMasterIdField(String entityId) {
        // Gives empty text, not null, when there is no master id.
        return CommonAssistUtil.hasMasteridProp(entityId) ? "masterid" : "";
    }
}
