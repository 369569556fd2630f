// Stand-in for the platform type kd.bos.servicehelper.DBServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    public static long[] genLongIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }

    public static long genGlobalLongId() {
        return DB.genLongIds("", 1)[0];
    }
}
