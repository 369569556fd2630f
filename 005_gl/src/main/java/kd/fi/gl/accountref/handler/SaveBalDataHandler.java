/*
 * Writes one context's prepared balance changes to T_GL_BALANCE and tells BalExtendTrigger about
 * them. handle runs the inserts and updates first, then calls BalExtendTrigger.updateBal. After
 * that it logs the rows to delete, deletes them, and reports them to BalExtendTrigger.delBal as
 * AccountKey values. Inserts and updates are turned into positional parameter arrays that follow
 * the column order of the two SQL constants. These arrays go to patchExecute in batches of at most
 * 5000 rows. balLogger records every set of rows before that set is written.
 */
package kd.fi.gl.accountref.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.BalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.balcal.BalExtendTrigger;
import kd.fi.gl.balcal.log.ChangeType;
import kd.fi.gl.interfaces.service.bal.log.BalChangeLogger;
import kd.sdk.fi.gl.extpoint.bal.AccountKey;
import kd.sdk.fi.gl.extpoint.bal.BalKey;

public class SaveBalDataHandler extends AbstractSaveDataHandler {

    protected static final String T_GL_BALANCE = "T_GL_BALANCE";

    /**
     * Holds 23 columns and 23 placeholders, with FID first and FMODIFYTIME last. The indexes of
     * insertParam in insertBalData must follow this exact order.
     */
    private static final String INSERT_BAL_SQL =
            "INSERT INTO " +
                    T_GL_BALANCE +
                    "(FID,FORGID,FBOOKTYPEID,FPERIODID,FENDPERIODID,FACCOUNTTABLEID," +
                    "FACCOUNTID,FCURRENCYID,FASSGRPID,FMEASUREUNITID," +
                    "FBEGINFOR,FBEGINLOCAL,FBEGINQTY," +
                    "FYEARDEBITFOR,FYEARDEBITLOCAL,FYEARDEBITQTY," +
                    "FYEARCREDITFOR,FYEARCREDITLOCAL,FYEARCREDITQTY," +
                    "FENDFOR,FENDLOCAL,FENDQTY,FMODIFYTIME) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * The 13 SET placeholders come first and FID is bound last, so updateParam[13] must hold the
     * row id.
     */
    private static final String UPDATE_BAL_SQL = "UPDATE " +
            T_GL_BALANCE +
            " SET FBEGINFOR=?,FBEGINLOCAL=?,FBEGINQTY=?," +
            "FYEARDEBITFOR=?,FYEARDEBITLOCAL=?,FYEARDEBITQTY=?," +
            "FYEARCREDITFOR=?,FYEARCREDITLOCAL=?,FYEARCREDITQTY=?," +
            "FENDFOR=?,FENDLOCAL=?,FENDQTY=?,FMODIFYTIME=? " +
            "WHERE FID=?";
    protected final BalChangeLogger balLogger = BalChangeLogger.create();

    public SaveBalDataHandler() {
    }

    @Override
    public void handle(SingleAccountRefContext context) {
        // Taken before any row is written. Each inserted or updated row gets its own new Date()
        // later on, so this value is the time passed to updateBal rather than any row's
        // FMODIFYTIME.
        Date updateTime = new Date();
        // 插入余额表
        insertBalData(context);
        // 更新余额表
        updateBalData(context);
        BalExtendTrigger.updateBal(context.getOrgId(), context.getBookTypeId(), updateTime, true);
        // 记录数据需要先于删除操作，否则要删除的数据id就全部在删除
        balLogger.recordBalTransData(context, T_GL_BALANCE, context.getDeleteBalDatas(), ChangeType.delete, new long[0]);
        // 删除余额表
        deleteBalData(context.getDeleteBalDatas(), T_GL_BALANCE);
        // Built only after the delete. Each key copies the deleted row's account, dimension,
        // period and id with an empty list. Every deleted entry must be a BalData or the cast
        // fails.
        List<BalKey> demission = new ArrayList<>();
        context.getDeleteBalDatas().forEach(x -> {
            BalData data = (BalData) x;
            AccountKey key = new AccountKey(data.getAcctMasterId(), data.getAssgrpId(), data.getCurrencyId()
                    , data.getMeasureUnitId(), data.getPeriodId(), data.getEndPeriodId(),
                    data.getId(), new ArrayList<>());
            demission.add(key);
        });
        BalExtendTrigger.delBal(context.getOrgId(), context.getBookTypeId(), demission, true);
    }

    /**
     * Logs the whole update list first, then binds each BalData into the 14 parameters of
     * UPDATE_BAL_SQL. An empty list logs nothing new and executes nothing.
     */
    protected void updateBalData(SingleAccountRefContext context) {
        List<Object[]> updateParams = new ArrayList<>(1024);
        List<AbstractBalData> updateBalDatas = context.getUpdateBalDatas();
        balLogger.recordBalTransData(context, T_GL_BALANCE, updateBalDatas, ChangeType.updateBal, new long[0]);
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
            updateParam[12] = new Date();
            updateParam[13] = balData.getId();
            updateParams.add(updateParam);
            // Flushes full batches as it goes. For example, 12000 rows run as 5000 and 5000 here,
            // and the last 2000 run after the loop.
            if (updateParams.size() >= 5000) {
                patchExecute(UPDATE_BAL_SQL, updateParams);
                updateParams.clear();
            }
        }
        if (!updateParams.isEmpty()) {
            patchExecute(UPDATE_BAL_SQL, updateParams);
        }
    }

    /**
     * Gets one generated id per new row and passes the same ids to the logger. The log and the
     * inserted rows therefore share primary keys, and pkIdx matches ids to rows in list order.
     */
    private void insertBalData(SingleAccountRefContext context) {
        List<Object[]> insertParams = new ArrayList<>(1024);
        List<AbstractBalData> newBalDatas = context.getInsertBalDatas();
        long[] pkIds = DB.genLongIds(T_GL_BALANCE, newBalDatas.size());
        balLogger.recordBalTransData(context, T_GL_BALANCE, newBalDatas, ChangeType.insert, pkIds);
        int pkIdx = 0;
        // Org, book type and account table come from the context and are the same for every row.
        Long orgId = context.getOrgId();
        Long bookTypeId = context.getBookTypeId();
        // Org, book type and account table come from the context and are the same for
        // every row. The period, the end period and the dimension ids come from each row.
        Long acctTblId = context.getAcctTblRef().getNewAccountTableId();
        for (AbstractBalData newBalData : newBalDatas) {
            BalData balData = (BalData) newBalData;
            Object[] insertParam = new Object[23];
            insertParam[0] = pkIds[pkIdx];
            insertParam[1] = orgId;
            insertParam[2] = bookTypeId;
            insertParam[3] = balData.getPeriodId();
            insertParam[4] = balData.getEndPeriodId();
            insertParam[5] = acctTblId;
            insertParam[6] = balData.getAcctMasterId();
            insertParam[7] = balData.getCurrencyId();
            insertParam[8] = balData.getAssgrpId();
            insertParam[9] = balData.getMeasureUnitId();
            insertParam[10] = balData.getBeginFor();
            insertParam[11] = balData.getBeginLocal();
            insertParam[12] = balData.getBeginQty();
            insertParam[13] = balData.getYearDebitFor();
            insertParam[14] = balData.getYearDebitLocal();
            insertParam[15] = balData.getYearDebitQty();
            insertParam[16] = balData.getYearCreditFor();
            insertParam[17] = balData.getYearCreditLocal();
            insertParam[18] = balData.getYearCreditQty();
            insertParam[19] = balData.getEndFor();
            insertParam[20] = balData.getEndLocal();
            insertParam[21] = balData.getEndQty();
            insertParam[22] = new Date();
            insertParams.add(insertParam);
            pkIdx++;
            // Same batching as updates: a flush at 5000 rows, and the remainder is sent after the
            // loop.
            if (insertParams.size() >= 5000) {
                patchExecute(INSERT_BAL_SQL, insertParams);
                insertParams.clear();
            }
        }
        if (!insertParams.isEmpty()) {
            patchExecute(INSERT_BAL_SQL, insertParams);
        }
    }
}
