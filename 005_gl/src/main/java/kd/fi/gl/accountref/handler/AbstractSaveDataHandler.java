/*
 * Gives balance-data handlers two database helpers on the gl route. One runs a single
 * parameterized statement in batch; the other deletes rows by id with IN-list deletes of at most
 * 5000 ids each.
 */
package kd.fi.gl.accountref.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.fi.gl.accountref.constant.AbstractBalData;

public abstract class AbstractSaveDataHandler extends AbstractBalDataHandler {

    private static final String DELETE_SQL = "DELETE FROM %s WHERE FID IN (%s)";

    protected static final int SPLIT_EXECUTE_COUNT = 5000;

    protected void patchExecute(String sql, List<Object[]> insertParams) {
        DB.executeBatch(gl, sql, insertParams);
    }

    /**
     * Ids are flushed whenever the list reaches SPLIT_EXECUTE_COUNT, so 12000 records give deletes
     * of 5000, 5000 and 2000 ids. An empty collection issues no statement.
     */
    protected void deleteBalData(Collection<AbstractBalData> deleteBalDatas, String entityTableName) {
        List<String> delIds = new ArrayList<>(1024);
        for (AbstractBalData deleteBalData : deleteBalDatas) {
            delIds.add(String.valueOf(deleteBalData.getId()));
            if (delIds.size() >= SPLIT_EXECUTE_COUNT) {
                String delSql = String.format(DELETE_SQL, entityTableName, String.join(",", delIds.toArray(new String[0])));
                singleDeleteBalDatas(delSql);
                delIds.clear();
            }
        }
        if (!delIds.isEmpty()) {
            String delSql = String.format(DELETE_SQL, entityTableName, String.join(",", delIds.toArray(new String[0])));
            singleDeleteBalDatas(delSql);
        }
    }

    private void singleDeleteBalDatas(String delSql) {
        DB.execute(gl, delSql);
    }

}
