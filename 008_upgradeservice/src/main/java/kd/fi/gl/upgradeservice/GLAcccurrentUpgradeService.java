/*
 * Copies each voucher's creator and each voucher entry's debit/credit direction onto the matching
 * rows of t_gl_acccurrent. doUpgrade streams a three-table join and writes the values back in
 * fixed-size batch updates through executeBatch. beforeExecuteSqlWithResult wraps the work so that
 * any exception becomes a failed UpgradeResult instead of being thrown.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.util.GLUtil;

public class GLAcccurrentUpgradeService  implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName){
        UpgradeResult result=new UpgradeResult();
        try {
            this.doUpgrade();
            result.setSuccess(true);
        }catch (Exception e){
            // The error text is prefixed with the table name, so the upgrade log shows which step
            // failed.
            result.setErrorInfo("gl_acccurrent:"+ GLUtil.printError(e));
            result.setSuccess(false);
        }
        return result;
    }

    private void doUpgrade(){
        // The inner join returns only acccurrent rows whose fvchentryid matches a voucher entry
        // that itself has a voucher header, so rows with no such entry are left unchanged.
        DataSet ds= DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"),
                "select a.fid,c.fcreatorid,b.fentryid ,b.fentrydc from t_gl_acccurrent a , T_GL_VOUCHERENTRY b,T_GL_VOUCHER c where a.fvchentryid  = b.fentryid and b.fid = c.fid ");
        try(ds){
            Iterator<Row> iterRow=ds.iterator();
            List<Object[]> batchParams = new ArrayList<>(1024);
            String updateSql="update t_gl_acccurrent set fcreatorid = ? , fentrydc = ? where fvchentryid = ? and fid=?";
            while (iterRow.hasNext()){
                Row row=iterRow.next();
                Long entryid=row.getLong("fentryid");
                Long createId=row.getLong("fcreatorid");
                String entryDc=row.getString("fentrydc");
                long id = row.getLong("fid");

                // The array order must match the placeholders in updateSql: creator, direction,
                // entry id, then the acccurrent row id.
                batchParams.add(new Object[]{
                    createId,entryDc,entryid,id
                });
                // The list is flushed and cleared at each 1024 rows. For example, 2500 rows give
                // batches of 1024 and 1024 inside the loop, and the last 452 are written after it.
                if(batchParams.size()==1024){
                    executeBatch(updateSql, batchParams);
                    batchParams.clear();
                }
            }

            // 更新余量
            if(batchParams.size()>0){
                executeBatch(updateSql,batchParams);
            }
        }
    }

    /**
     * This uses the same "fi" route that the query reads from.
     */
    private void executeBatch(String sql,List<Object[]> batchParams) {
        DB.executeBatch(new DBRoute("fi"),sql,batchParams);
    }
}
