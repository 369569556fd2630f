/*
 * Applies one account replacement's changes to the account balance table: inserting rows with
 * freshly generated ids, updating existing rows' begin, year debit and credit, and end amounts,
 * and deleting rows. Each change set is passed to the handler's BalChangeLogger before its SQL
 * runs. Inserts and updates bind positional parameter arrays to fixed SQL and send them through
 * patchExecute in batches of at most 5000, while deletion uses the inherited deleteBalData.
 */
package kd.fi.gl.accountref.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.BalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.balcal.log.ChangeType;
import kd.fi.gl.interfaces.service.bal.log.BalChangeLogger;

/**
 * 保存科目余额表数据及日志
 */
public class SaveAcctSumBalDataHandler extends AbstractSaveDataHandler {


    /**
     * Shared table name, used for id generation, change logging and deletion.
     */
    protected static final String T_GL_ACCTBALANCE = "T_GL_ACCTBALANCE";

    /**
     * 22 placeholders; the insert arrays must fill them in exactly this column order, with
     * FMODIFYTIME last.
     */
    private static final String INSERT_BAL_SQL = "INSERT INTO T_GL_ACCTBALANCE(FID,FORGID,FBOOKTYPEID,FPERIODID,FENDPERIODID,FACCOUNTTABLEID,FACCOUNTID,FCURRENCYID," +
            "FMEASUREUNITID,FBEGINFOR,FBEGINLOCAL,FBEGINQTY,FYEARDEBITFOR,FYEARDEBITLOCAL,FYEARDEBITQTY,FYEARCREDITFOR,FYEARCREDITLOCAL,FYEARCREDITQTY," +
            "FENDFOR,FENDLOCAL,FENDQTY,FMODIFYTIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * 14 placeholders: twelve amount columns, then the modify time, with FID bound last for the
     * WHERE clause.
     */
    private static final String UPDATE_BAL_SQL = "UPDATE T_GL_ACCTBALANCE SET FBEGINFOR=?,FBEGINLOCAL=?,FBEGINQTY=?,FYEARDEBITFOR=?,FYEARDEBITLOCAL=?,FYEARDEBITQTY=?,FYEARCREDITFOR=?," +
            "FYEARCREDITLOCAL=?,FYEARCREDITQTY=?,FENDFOR=?,FENDLOCAL=?,FENDQTY=?,FMODIFYTIME=? WHERE FID=?";

    /**
     * One logger per handler instance, used for the insert, update and delete records.
     */
    protected final BalChangeLogger balLogger = BalChangeLogger.create();

    /**
     * 保存科目余额表数据及日志
     * @param context 单科目替换上下文
     */
    @Override
    public void handle(SingleAccountRefContext context) {
        // Inserts run first, then updates, then deletes, each logged before it is written.
        insertBalData(context);
        updateBalData(context);
        List<AbstractBalData> deleteBalDatas = context.getAcctSumBalCtx().getDeleteBalDatas();

        // Deletions create no rows, so an empty id array is passed.
        balLogger.recordBalTransData(context, T_GL_ACCTBALANCE, deleteBalDatas, ChangeType.delete, new long[0]);

        deleteBalData(deleteBalDatas, T_GL_ACCTBALANCE);
    }

    protected void updateBalData(SingleAccountRefContext context) {
        List<Object[]> updateParams = new ArrayList<>(1024);
        List<AbstractBalData> updateBalDatas = context.getAcctSumBalCtx().getUpdateBalDatas();
        // Updated rows keep their existing ids, so the logger again gets an empty id array.
        balLogger.recordBalTransData(context, T_GL_ACCTBALANCE, updateBalDatas, ChangeType.updateBal, new long[0]);
        for (AbstractBalData updateBalData : updateBalDatas) {
            BalData balData = (BalData) updateBalData;
            Object[] updateParam = new Object[14];
            updateParam[0] = balData.getBeginFor();
            updateParam[1] = balData.getBeginLocal();
            updateParam[2] = balData.getBeginQty();
            updateParam[3] = balData.getYearDebitFor();
            updateParam[4] = balData.getYearDebitLocal();
            updateParam[5] = balData.getYearDebitQty();
            updateParam[6] = balData.getYearCreditFor();
            updateParam[7] = balData.getYearCreditLocal();
            updateParam[8] = balData.getYearCreditQty();
            updateParam[9] = balData.getEndFor();
            updateParam[10] = balData.getEndLocal();
            updateParam[11] = balData.getEndQty();
            // A new Date is taken for each row, so modify times within one call can differ
            // slightly.
            updateParam[12] = new Date();
            // The row id goes last, to bind the WHERE FID placeholder.
            updateParam[13] = balData.getId();
            updateParams.add(updateParam);
            // 执行更新
            if (updateParams.size() >= 5000) {
                patchExecute(UPDATE_BAL_SQL, updateParams);
                updateParams.clear();
            }
        }
        if (!updateParams.isEmpty())
            patchExecute(UPDATE_BAL_SQL, updateParams);
    }

    private void insertBalData(SingleAccountRefContext context) {
        List<Object[]> insertParams = new ArrayList<>(1024);
        List<AbstractBalData> newBalDatas = context.getAcctSumBalCtx().getInsertBalDatas();
        // The same id array goes to the logger and is then used in iteration order below, so each
        // new row gets a distinct id.
        long[] pkIds = DB.genLongIds(T_GL_ACCTBALANCE,newBalDatas.size());
        balLogger.recordBalTransData(context, T_GL_ACCTBALANCE, newBalDatas, ChangeType.insert, pkIds);
        int pkIdx=0;
        Long orgId = context.getOrgId(),bookTypeId = context.getBookTypeId(),acctTblId = context.getAcctTblRef().getNewAccountTableId(),
                periodId  = context.getPeriodId();
        for (AbstractBalData newBalData : newBalDatas) {
            BalData balData = (BalData) newBalData;
            Object[] insertParam = new Object[22];
            insertParam[0] = pkIds[pkIdx];
            insertParam[1] = orgId;
            insertParam[2] = bookTypeId;
            insertParam[3] = periodId;
            insertParam[4] = balData.getEndPeriodId();
            insertParam[5] = acctTblId;
            // The account column is filled with the account master id.
            insertParam[6] = balData.getAcctMasterId();
            insertParam[7] = balData.getCurrencyId();
            insertParam[8] = balData.getMeasureUnitId();
            insertParam[9] = balData.getBeginFor();
            insertParam[10] = balData.getBeginLocal();
            insertParam[11] = balData.getBeginQty();
            insertParam[12] = balData.getYearDebitFor();
            insertParam[13] = balData.getYearDebitLocal();
            insertParam[14] = balData.getYearDebitQty();
            insertParam[15] = balData.getYearCreditFor();
            insertParam[16] = balData.getYearCreditLocal();
            insertParam[17] = balData.getYearCreditQty();
            insertParam[18] = balData.getEndFor();
            insertParam[19] = balData.getEndLocal();
            insertParam[20] = balData.getEndQty();
            insertParam[21] = new Date();
            insertParams.add(insertParam);
            pkIdx++;
            // 执行插入
            if (insertParams.size() >= 5000) {
                patchExecute(INSERT_BAL_SQL, insertParams);
                insertParams.clear();
            }
        }
        // An empty insert list results in no SQL call.
        if (!insertParams.isEmpty())
            patchExecute(INSERT_BAL_SQL, insertParams);
    }

}
