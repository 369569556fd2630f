/*
 * Writes one summary row per call into T_GL_ASSIST_REPLACERELEGACY on the fi route, holding an
 * entity name, a field name, a count and the current time. createTable builds that table if it is
 * absent and sets FID as its key, and insert needs the table to exist before it runs.
 */
package kd.fi.gl.tools.dao;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class RecordLegacyDAO {

    private static String TABLE_NAME = "T_GL_ASSIST_REPLACERELEGACY";

    @Deprecated
    public static void createTable() {

        String script = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_GL_ASSIST_REPLACERELEGACY') \n " +
                "CREATE TABLE T_GL_ASSIST_REPLACERELEGACY ( fid BIGINT DEFAULT 0 NOT NULL, " +
                "fentity NVARCHAR(80) DEFAULT ' ' NOT NULL, ffieldname NVARCHAR(20) DEFAULT ' ' NOT NULL, " +
                "fcount BIGINT DEFAULT 0 NOT NULL, fcreatetime DATETIME );";
        DB.execute(DBRoute.of("fi"), script);
        // This runs even when the IF NOT EXISTS guard skipped the create, so the FID key is
        // applied either way.
        script = "EXEC P_ALTERPK 'PK_T_GL_ASSIST_REPLACERELEGACY', 'T_GL_ASSIST_REPLACERELEGACY', 'FID', '1';";
        DB.execute(DBRoute.of("fi"), script);
    }

    public static void insert(String entityName, String fieldName, int count) {
        Date date = new Date();
        // Asks the generator, keyed by the table name, for a single id, and ids[0] becomes FID.
        long[] ids = DB.genLongIds(TABLE_NAME, 1);

        Object[] params = new Object[]{ids[0], entityName, fieldName, count, date};
        DB.execute(DBRoute.of("fi"), "insert into T_GL_ASSIST_REPLACERELEGACY(FID,fentity,ffieldname,fcount,FCREATETIME) values (?,?,?,?,?)", params);
    }
}
