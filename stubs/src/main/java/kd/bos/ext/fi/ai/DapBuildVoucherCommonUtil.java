// Stand-in for the platform type kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.ai;

import java.util.Collection;

public class DapBuildVoucherCommonUtil {
    public enum executeType {
        INSERTWRITE, DELETEWRITE, UPDATEWRITE
    }

    /** Records that the bills of an entity went through an operation, for voucher generation to pick up. */
    public static void executeWriteBillDBOperation(String entityNumber, String operation, Collection<?> billIds, executeType type) {
        if (billIds == null) {
            return;
        }
        for (Object id : billIds) {
            DapRecords.recordWriteBack(type + ":" + entityNumber + ":" + operation + ":" + id);
        }
    }

    public static void executeWriteBillDBOperation(String entityNumber, String operation, Object[] billIds, executeType type) {
        executeWriteBillDBOperation(entityNumber, operation, billIds == null ? null : java.util.Arrays.asList(billIds), type);
    }
}
