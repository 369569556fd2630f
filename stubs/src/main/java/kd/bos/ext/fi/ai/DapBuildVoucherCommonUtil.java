// Stand-in for the platform type kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.ai;

import java.util.Collection;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DapBuildVoucherCommonUtil {
    public enum executeType {
        INSERTWRITE, DELETEWRITE, UPDATEWRITE
    }

    /**
     * Records that the bills of an entity went through an operation, for voucher generation to pick up; an insert also
     * writes each bill's tracker row (t_ai_daptracker: fid, fsourcebillid) where the table exists.
     */
    public static void executeWriteBillDBOperation(String entityNumber, String operation, Collection<?> billIds, executeType type) {
        if (billIds == null) {
            return;
        }
        boolean track = type == executeType.INSERTWRITE && DB.exitsTable(DBRoute.of("ai"), "t_ai_daptracker");
        for (Object id : billIds) {
            DapRecords.recordWriteBack(type + ":" + entityNumber + ":" + operation + ":" + id);
            if (track) {
                DB.update(DBRoute.of("ai"), "insert into t_ai_daptracker (fid, fsourcebillid) values (?, ?)",
                        DB.genLongId("t_ai_daptracker"), id);
            }
        }
    }

    public static void executeWriteBillDBOperation(String entityNumber, String operation, Object[] billIds, executeType type) {
        executeWriteBillDBOperation(entityNumber, operation, billIds == null ? null : java.util.Arrays.asList(billIds), type);
    }
}
