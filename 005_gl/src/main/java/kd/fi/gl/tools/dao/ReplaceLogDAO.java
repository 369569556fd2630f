/*
 * Stores per-record replacement details in T_GL_ASSIST_REPLACELOG on the fi route. createTable
 * builds the table and its FID key, and insert writes a list of AssistReplaceLogVO in one batch,
 * one row each. The field-name column here is spelled fieldname, unlike ffieldname in the legacy
 * table, and the insert SQL uses the same spelling.
 */
package kd.fi.gl.tools.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.CollectionUtils;

public class ReplaceLogDAO {

    public static void createTable() {

        String script = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_GL_ASSIST_REPLACELOG') \n " +
                "CREATE TABLE T_GL_ASSIST_REPLACELOG ( fid BIGINT DEFAULT 0 NOT NULL, " +
                "fentity NVARCHAR(80) DEFAULT ' ' NOT NULL, fieldname NVARCHAR(20) DEFAULT ' ' NOT NULL, fpkid BIGINT DEFAULT 0 NOT NULL, " +
                "fremoveid BIGINT DEFAULT 0 NOT NULL, freplaceid BIGINT DEFAULT 0 NOT NULL, fcreatetime DATETIME );";
        DB.execute(DBRoute.of("fi"), script);
        script = "EXEC P_ALTERPK 'PK_T_GL_ASSIST_REPLACELOG', 'T_GL_ASSIST_REPLACELOG', 'FID', '1';";
        DB.execute(DBRoute.of("fi"), script);
    }

    public static void insert(List<AssistReplaceLogVO> vos) {
        // An empty list returns before any ids are generated.
        if (CollectionUtils.isEmpty(vos)) {
            return;
        }

        List<Object[]> params = new ArrayList<>(8);
        Date date = new Date();
        // One call generates an id for every row, and all rows share one timestamp, so three VOs
        // get ids[0..2] and the same FCREATETIME.
        long[] ids = DB.genLongIds("T_GL_ASSIST_REPLACELOG", vos.size());

        for (int i = 0; i < vos.size(); i++) {
            AssistReplaceLogVO vo = vos.get(i);
            params.add(new Object[]{ids[i], vo.getEntity(), vo.getFieldName(), vo.getPkId(), vo.getRemoveAssistId(), vo.getReplaceAssistId(), date});
        }
        DB.executeBatch(DBRoute.of("fi"), "insert into T_GL_ASSIST_REPLACELOG(FID,fentity,fieldname,fpkid,fremoveid,freplaceid,FCREATETIME) values (?,?,?,?,?,?,?)", params);
    }
}
