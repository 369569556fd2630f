/*
 * Keeps a time-stamped history of id replacements in T_GL_ASSIST_REPLACERECORD on the fi route.
 * createTable makes the table, its FID key and an index on FCREATETIME. insert writes
 * AssistReplaceVO pairs in one batch, and list reads back the pairs created after a given time, a
 * query the index serves.
 */
package kd.fi.gl.tools.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.CollectionUtils;

/**
 * 用于记录替换操作
 */
public class ReplaceRecordDAO {

    private static String TABLE_NAME = "T_GL_ASSIST_REPLACERECORD";

    public static void createTable() {

        // The replacement column is spelled FREPLACID, and insert and list use that same spelling,
        // so renaming it means changing all three statements.
        String script = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_GL_ASSIST_REPLACERECORD')  " +
                "CREATE TABLE T_GL_ASSIST_REPLACERECORD (     FID BIGINT DEFAULT 0 NOT NULL,     FREMOVEID BIGINT DEFAULT 0 NOT NULL,     FREPLACID BIGINT DEFAULT 0 NOT NULL,     FCREATETIME DATETIME );";
        DB.execute(DBRoute.of("fi"), script);
        script = "EXEC P_ALTERPK 'PK_T_GL_ASSIST_REPLACERECORD', 'T_GL_ASSIST_REPLACERECORD', 'FID', '1'; ";
        DB.execute(DBRoute.of("fi"), script);

        script = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_GL_ASSIST_REPLACERECORD_TIME') CREATE INDEX IDX_T_GL_ASSIST_REPLACERECORD_TIME ON T_GL_ASSIST_REPLACERECORD ( FCREATETIME );";
        DB.execute(DBRoute.of("fi"), script);
    }

    public static void insert(List<AssistReplaceVO> vos) {
        if (CollectionUtils.isEmpty(vos)) {
            return;
        }

        List<Object[]> params = new ArrayList<>(8);
        Date date = new Date();
        // Ids are generated in one call sized to the list, and every row gets the same timestamp.
        long[] ids = DB.genLongIds("T_GL_ASSIST_REPLACERECORD", vos.size());

        for (int i = 0; i < vos.size(); i++) {
            AssistReplaceVO vo = vos.get(i);
            params.add(new Object[]{ids[i], vo.getRemoveId(), vo.getReplaceId(), date});
        }
        DB.executeBatch(DBRoute.of("fi"), "insert into T_GL_ASSIST_REPLACERECORD(FID,FREMOVEID,FREPLACID,FCREATETIME) values (?,?,?,?)", params);
    }

    public static DataSet list(Date date) {
        // Returns the FREMOVEID and FREPLACID of rows strictly later than date, so a row stamped
        // exactly at date is left out. The DataSet comes back open and the caller closes it.
        return DB.queryDataSet("queryReplaceVOs", DBRoute.of("fi"), "select FREMOVEID,FREPLACID from " + TABLE_NAME + " WHERE FCREATETIME > ?", new Object[]{date});
    }
}
