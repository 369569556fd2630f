// Stand-in for the platform type kd.fi.bd.cfversion.CashflowItemOptionVarManager: not the real platform, only what the general ledger calls.
package kd.fi.bd.cfversion;

import kd.bos.dataentity.OperateOption;

/** The operation option variables that steer a cash flow item save. */
public class CashflowItemOptionVarManager {
    public static final String IS_VERSION = "isversion";
    public static final String IS_VERSION_ADD_LEAF = "isversionaddleaf";
    public static final String IS_ASSIGN = "isassign";
    public static final String IS_ONLY_VALIDATE = "isonlyvalidate";
    public static final String ASSIST_CHANGE = "assistchange";
    public static final String BATCH_ADDING_ASSIST = "batchaddingassist";

    private static void set(OperateOption option, String key, boolean value) {
        option.setVariableValue(key, String.valueOf(value));
    }

    public static void setIsVersion(OperateOption option, boolean value) {
        set(option, IS_VERSION, value);
    }

    public static void setIsVersionAddLeaf(OperateOption option, boolean value) {
        set(option, IS_VERSION_ADD_LEAF, value);
    }

    public static void setIsassign(OperateOption option, boolean value) {
        set(option, IS_ASSIGN, value);
    }

    public static void setIsOnlyValidate(OperateOption option, boolean value) {
        set(option, IS_ONLY_VALIDATE, value);
    }

    public static void setAssistChange(OperateOption option, boolean value) {
        set(option, ASSIST_CHANGE, value);
    }

    public static void setBatchaddingAssist(OperateOption option, boolean value) {
        set(option, BATCH_ADDING_ASSIST, value);
    }
}
