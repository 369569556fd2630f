/*
 * Brings the stored rows of T_GL_UNACCCURRENT in line with freshly computed rows for the same
 * source records. handle walks both DataSets in step, matching each new row's "id" against a
 * stored row's record id, and sorts every pair into an insert, an update of balances and write-off
 * dates, or a delete. Inserts are first kept as id-to-values entries and are expanded later by
 * querying gl_acccurrent. Work piles up in a Params object plus a pending map and is flushed in
 * batches to a thread pool, each batch in its own new transaction. The last batch also flags the
 * given balance log rows as calculated.
 */
package kd.fi.gl.business.service.reciprocal.realtime;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.business.dao.balance.BalanceLogDAO;
import kd.fi.gl.constant.GLConstants;
import kd.fi.gl.constant.reciprocal.UnAcccurrent;
import kd.fi.gl.util.DataSetHelper;

/**
 * 处理往来管理T_GL_UNACCCURRENT数据(增、删、改)
 */
public class UnAcccurrentHandle {

    /**
     * Written only by the debug trace output in handle.
     */
    private static final Log LOG = LogFactory.getLog(UnAcccurrentHandle.class);

    /**
     * The 34 placeholders follow the column order that getInsertParam fills.
     */
    private static final String INSERT_UNACCCURRENT_SQL = "INSERT INTO T_GL_UNACCCURRENT"
            + " (FID, FORGID, FBOOKTYPEID, FPERIODID, FACCTABLEID, FACCOUNTID, FASSGRPID, "
            + "FCURRENCYID, FAMOUNTFOR, FAMOUNTBALFOR, FLOCALCURRENCYID, FAMOUNT, FAMOUNTBAL, FBIZDATE, FEXPIREDATE, "
            + "FBIZNUM, FDESCRIPTION, FSTATUS, FVCHENTRYID, FSOURCETYPE, FVOUCHERID, FMODIFYTIME, FCREATETIME, FMASTERID, "
            + "FEFFECTIVEDATE, FUNEFFECTIVEDATE, FCREATORID, FWRITEOFFPERSONID, FENTRYDC, FBOOKEDDATE, FRECORDID, "
            + "FFORWRITEOFFDATE, FLOCALWRITEOFFDATE, FISORIGINPOINT) "
            + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

    /**
     * Bound by getUpdateParam: five new values, then the stored row's FID last.
     */
    private static final String UPDATE_UNACCCURRENT_SQL = "UPDATE T_GL_UNACCCURRENT"
            + " SET FAMOUNTBALFOR = ?, FAMOUNTBAL = ?, FFORWRITEOFFDATE = ?, FLOCALWRITEOFFDATE = ?, FISORIGINPOINT = ? WHERE FID = ?";

    /**
     * 往来管理FID缓存
     */
    private final Set<Long> handledUnAccIds = new HashSet<>(128);

    /**
     * 遍历处理往来管理
     * @param newUnAccDs 本次事务补充的往来管理数据
     * @param oldUnAccDs 原有的往来管理数据
     * @param logIds 初始余额表 FID
     */
    public void handle(DataSet newUnAccDs, DataSet oldUnAccDs, List<Long> logIds) {
        if(DebugTrace.enable()){
            DataSetHelper.logDataSet("UnAcccurrentHandle.handle#newUnAccDs:{}", newUnAccDs);
            DataSetHelper.logDataSet("UnAcccurrentHandle.handle#oldUnAccDs:{}", oldUnAccDs);
        }
        // Set to null after each flush so the loop never changes a Params already handed to a
        // worker. A fresh one is created on the next pass.
        Params params = null;

        Row dbPointer = null;
        Row newPointer = null;
        // Maps a source id to its new values for insertion. It is copied on each flush because it
        // is cleared at once afterwards.
        Map<Long, Object[]> updateValue = new HashMap<>(128);
        List<Future<Boolean>> futures = new ArrayList<>(16);
        // Works as a merge, and the id comparisons assume both streams are sorted ascending by
        // source id. A held pointer carries over to the next pass. The loop ends once both
        // DataSets have no next row, so the unequal branches must use up a held row when its own
        // stream is exhausted, or that row would be lost.
        while (newUnAccDs.hasNext() || oldUnAccDs.hasNext()){
            if (Objects.isNull(params)) {
                params = new Params();
            }
            if (null == dbPointer && oldUnAccDs.hasNext()) {
                dbPointer = oldUnAccDs.next();
            }
            if (null == newPointer && newUnAccDs.hasNext()) {
                newPointer = newUnAccDs.next();
            }
            if(DebugTrace.enable()){
                LOG.info("UnAcccurrentHandle.handle#dbPointer:{}", dbPointer);
                LOG.info("UnAcccurrentHandle.handle#newPointer:{}", newPointer);
            }
            // With no stored row left, each remaining new row becomes an insert.
            if (dbPointer == null) {
                if (newPointer != null) {
                    createUnAcccurrent(newPointer, updateValue);
                }
                newPointer = null;
            } else if (newPointer == null) {
                deleteUnAcccurrent(params, dbPointer);
                dbPointer = null;
            } else {
                Long newUnAccId = newPointer.getLong("id");
                Long oldUnAccId = dbPointer.getLong(UnAcccurrent.RECORDID);
                // Example: new id 5 against stored record id 3. No new row can match 3 any more,
                // so that stored row is deleted, and new row 5 waits for the next stored row.
                if (newUnAccId > oldUnAccId) {
                    deleteUnAcccurrent(params, dbPointer);
                    dbPointer = null;
                    // 数据流中只含有"删"操作时, 直接写入往来管理
                    if (!oldUnAccDs.hasNext()) {
                        createUnAcccurrent(newPointer, updateValue);
                        newPointer = null;
                    }
                } else if (newUnAccId.equals(oldUnAccId)) {
                    updateUnAcccurrent(params, newPointer, dbPointer);
                    dbPointer = null;
                    newPointer = null;
                } else {
                    createUnAcccurrent(newPointer, updateValue);
                    newPointer = null;
                    // 数据流中只含有"增"操作时, 直接删除往来管理
                    if (!newUnAccDs.hasNext()) {
                        deleteUnAcccurrent(params, dbPointer);
                        dbPointer = null;
                    }
                }
            }
            // The test is "greater than", so a flush happens once any collection reaches 1000
            // entries. Earlier batches may run at the same time as the loop and as each other.
            int batchSize = 999;
            if (updateValue.size() > batchSize
                    || params.getNewUnAcccurrentParams().size() > batchSize
                    || params.getUpdateUnAcccurrentParams().size() > batchSize
                    || params.getDeleteUnAcccurrentIds().size() > batchSize) {
                futures.add(buildTask(params, new HashMap<>(updateValue)));
                updateValue.clear();
                params = null;
            }
        }
        // The final flush is the only one that carries logIds, so the "calculated" flag on the
        // balance log rows is written only with the last batch, and only after every earlier batch
        // has committed. Earlier batches commit in their own transactions without it. The final
        // batch also runs when only balance log ids need flagging.
        waitForBatches(futures);
        if(updateValue.size() > 0 || Objects.nonNull(logIds) && !logIds.isEmpty()
                || Objects.nonNull(params) && (params.getNewUnAcccurrentParams().size() > 0
                || params.getUpdateUnAcccurrentParams().size() > 0 || params.getDeleteUnAcccurrentIds().size() > 0)){
            // Params is null here when the last pass just flushed or both streams were empty.
            if(Objects.isNull(params)){
                params = new Params();
            }
            params.addUpdateBalLogParams(logIds);
            // Earlier futures were all awaited above, so only the final batch is tracked.
            futures.clear();
            futures.add(buildTask(params, new HashMap<>(updateValue)));
            updateValue.clear();
            waitForBatches(futures);
        }
    }

    /**
     * The first failed batch is rethrown unchecked, and futures after it are not waited on.
     */
    private void waitForBatches(List<Future<Boolean>> futures) {
        for (Future<Boolean> future : futures) {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
               throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs on the shared thread service under the write-unaccurrent task type. The future yields
     * true once the batch has committed.
     */
    private Future<Boolean> buildTask(Params params, Map<Long, Object[]> updateValue){
        return ThreadService.submit(() -> {
            this.batchStoreData(params, updateValue);
            return true;
        }, TaskType.GL_WRITE_UNACCCURRENT_CALCULATED);
    }

    /**
     * Runs on the worker thread. It turns the pending ids into full insert rows before the single
     * storeData transaction.
     */
    private void batchStoreData(Params params, Map<Long, Object[]> updateValue){
        if (updateValue.size() > 0) {
            // 交易计算的往来占用/核销日期直接回写往来管理
            this.createNewUnAcccurrentParams(params, updateValue);
        }
        updateValue.clear();
        storeData(params);
    }

    /**
     * 新增往来管理参数
     * @param params 本次事务未执行的持久化参数
     * @param updateValue 交易新计算的往来占用、核销值
     */
    protected void createNewUnAcccurrentParams(Params params, Map<Long, Object[]> updateValue){
        // Reads the source rows for the pending ids. Ids with no gl_acccurrent row produce no
        // insert.
        QFilter filter = new QFilter("id", "in", updateValue.keySet());
        try (DataSet acccurDs = QueryServiceHelper.queryDataSet(UnAcccurrentHandle.class.getName(),
                "gl_acccurrent", "id, org, booktype, period, accounttable, account, assgrp, currency, " +
                        "amountfor, amountbalfor, localcurrency, amount, amountbal, bizdate, expiredate, biznum, description, " +
                        "status, voucherentry, sourcetype, voucherid, modifytime, createtime, masterid, " +
                        "effectivedate, uneffectivedate, creator, writeoffperson, entrydc, bookeddate", filter.toArray(), null)) {
            // One new FID is reserved per requested id and used in row order. Ids left over when
            // fewer rows come back stay unused.
            long[] ids = DB.genLongIds(UnAcccurrent.Table, updateValue.size());
            int index = 0;
            while (acccurDs.hasNext()) {
                params.getNewUnAcccurrentParams().add(getInsertParam(acccurDs.next(), ids[index++], updateValue));
            }
        }
    }

    protected Object[] getInsertParam(Row row, long id, Map<Long, Object[]> updateValue){
        // Values are added in INSERT_UNACCCURRENT_SQL column order.
        List<Object> param = new ArrayList<>(34);
        // The array order comes from getUpdateValue: foreign balance, local balance, foreign
        // write-off date, local write-off date.
        Object[] values = updateValue.get(row.getLong("id"));
        param.add(id);
        param.add(row.getLong("org"));
        param.add(row.getLong("booktype"));
        param.add(row.getLong("period"));
        param.add(row.getLong("accounttable"));
        param.add(row.getLong("account"));
        param.add(row.getLong("assgrp"));
        param.add(row.getLong("currency"));
        param.add(row.getBigDecimal("amountfor"));
        // The remaining foreign balance comes from the new calculation; the original amount comes
        // from the source row.
        param.add(values[0]);
        param.add(row.getLong("localcurrency"));
        param.add(row.getBigDecimal("amount"));
        param.add(values[1]);
        param.add(row.getDate("bizdate"));
        param.add(row.getDate("expiredate"));
        param.add(row.getString("biznum"));
        param.add(row.getString("description"));
        param.add(row.getString("status"));
        param.add(row.getLong("voucherentry"));
        param.add(row.getString("sourcetype"));
        param.add(row.getLong("voucherid"));
        param.add(row.getDate("modifytime"));
        param.add(row.getDate("createtime"));
        param.add(row.getLong("masterid"));
        param.add(row.getDate("effectivedate"));
        param.add(row.getDate("uneffectivedate"));
        param.add(row.getLong("creator"));
        param.add(row.getLong("writeoffperson"));
        param.add(row.getString("entrydc"));
        param.add(row.getDate("bookeddate"));
        // FRECORDID holds the source id, which handle later matches against the new rows' "id".
        param.add(row.getLong("id"));
        param.add(values[2]);
        param.add(values[3]);
        // FISORIGINPOINT is "1" when either write-off date is set.
        param.add(isOriginPoint((Date) values[2],(Date) values[3]));
        return param.toArray();
    }

    /**
     * 删除往来管理数据SQL
     * @param tablename 表名
     * @param ids 原往来管理主键
     */
    protected SqlBuilder getDeleteUnAcccurrentSql(String tablename, List<Object> ids){
        final SqlBuilder sql = new SqlBuilder();
        sql.append("delete from ");
        sql.append(tablename);
        // The ids become an IN list on FID.
        sql.appendIn(" where fid ", ids);
        return sql;
    }

    /**
     * 初始余额表-往来管理是一对多的关系, 源单的(增、删、改)总是
     * 先一次性的传递, 故遍历该多条数据时, 需要进行数据合并操作.
     *
     * @param params 每次事务中需要保存的数据
     * @param oldUnAccRow 数据库中当前事务的往来管理数据
     */
    private void deleteUnAcccurrent(Params params, Row oldUnAccRow){
        // Deletes by the stored row's own id, not its record id. The set absorbs repeats.
        params.addDeleteUnAcccurrentIds(oldUnAccRow.getLong("id"));
    }

    private void updateUnAcccurrent(Params params, Row newUnAccRow, Row oldUnAccRow){
        Long newUnAccId = newUnAccRow.getLong("id");
        // A repeated new id paired with another stored row for the same record deletes that extra
        // stored row. For example, two new rows 7 and two stored rows for 7: the first stored row
        // is updated and the second is deleted, so one stored row per source id remains.
        if((handledUnAccIds.contains(newUnAccId))){
            this.deleteUnAcccurrent(params, oldUnAccRow);
        }else{
            if(this.isNeedUpdateUnAcccurrent(newUnAccRow, oldUnAccRow)){
                params.getUpdateUnAcccurrentParams().add(this.getUpdateParam(newUnAccRow,
                        oldUnAccRow.getLong("id")));
            }
            handledUnAccIds.add(newUnAccId);
        }
    }

    private boolean isNeedUpdateUnAcccurrent(Row newUnAccRow, Row oldUnAccRow){
        // Balances are compared with compareTo, so 1.0 and 1.00 count as equal. The last clause
        // forces an update when a write-off date is now set but the stored row is not yet flagged
        // as an origin point.
        return newUnAccRow.getBigDecimal("amountbalfor").compareTo(oldUnAccRow.getBigDecimal("amountbalfor")) != 0
                || newUnAccRow.getBigDecimal("amountbal").compareTo(oldUnAccRow.getBigDecimal("amountbal")) != 0
                || !Objects.equals(newUnAccRow.getDate(UnAcccurrent.FORWRITEOFFDATE), oldUnAccRow.getDate(UnAcccurrent.FORWRITEOFFDATE))
                || !Objects.equals(newUnAccRow.getDate(UnAcccurrent.LOCALWRITEOFFDATE), oldUnAccRow.getDate(UnAcccurrent.LOCALWRITEOFFDATE))
                || (Objects.nonNull(newUnAccRow.getDate(UnAcccurrent.FORWRITEOFFDATE)) || Objects.nonNull(newUnAccRow.getDate(UnAcccurrent.LOCALWRITEOFFDATE)))
                    && !oldUnAccRow.getBoolean("isoriginpoint");
    }

    private Object[] getUpdateParam(Row row, Long unAccId){
        List<Object> param = new ArrayList<>(10);
        param.add(row.getBigDecimal("amountbalfor"));
        param.add(row.getBigDecimal("amountbal"));
        param.add(row.getDate(UnAcccurrent.FORWRITEOFFDATE));
        param.add(row.getDate(UnAcccurrent.LOCALWRITEOFFDATE));
        // The origin-point flag is recomputed from the new dates, so clearing both dates resets it
        // to "0".
        param.add(isOriginPoint(row.getDate(UnAcccurrent.FORWRITEOFFDATE), row.getDate(UnAcccurrent.LOCALWRITEOFFDATE)));
        param.add(unAccId);
        return param.toArray();
    }

    private void createUnAcccurrent(Row newUnAccRow, Map<Long, Object[]> updateValue){
        Long newUnAccId = newUnAccRow.getLong("id");
        // Set.add returns false for an id already handled, so only the first row for an id is
        // queued, and ids already updated are never inserted.
        if(handledUnAccIds.add(newUnAccId)){
            updateValue.put(newUnAccId, getUpdateValue(newUnAccRow));
        }
    }

    private Object[] getUpdateValue(Row row){
        return new Object[]{row.getBigDecimal("amountbalfor"),
                row.getBigDecimal("amountbal"),
                row.getDate(UnAcccurrent.FORWRITEOFFDATE),
                row.getDate(UnAcccurrent.LOCALWRITEOFFDATE)};
    }

    /**
     * 每个事务(从初始余额表->往来管理)存储累积的数据
     */
    static class Params {

        /**
         * Insert rows in INSERT column order. The capacities match the flush threshold in handle.
         */
        private final List<Object[]> newUnAcccurrentParams = new ArrayList<>(999);

        private final List<Object[]> updateUnAcccurrentParams = new ArrayList<>(999);

        /**
         * A set, so one stored row queued for deletion twice is deleted once.
         */
        private final Set<Long> deleteUnAcccurrentIds = new HashSet<>(999);

        /**
         * Balance log ids to flag as calculated; handle fills this only for the final batch.
         */
        private final List<Long> updateBalLogParams = new ArrayList<>(999);

        public List<Object[]> getNewUnAcccurrentParams(){
            return newUnAcccurrentParams;
        }

        public List<Object[]> getUpdateUnAcccurrentParams(){
            return updateUnAcccurrentParams;
        }

        public Set<Long> getDeleteUnAcccurrentIds(){
            return deleteUnAcccurrentIds;
        }

        public void addDeleteUnAcccurrentIds(Long deleteUnAcccurrentId){
            deleteUnAcccurrentIds.add(deleteUnAcccurrentId);
        }

        public List<Long> getUpdateBalLogParams(){
            return updateBalLogParams;
        }

        public void addUpdateBalLogParams(List<Long> balLogIds){
            updateBalLogParams.addAll(balLogIds);
        }

        /**
         * Called by storeData only after every statement in the batch has succeeded.
         */
        public void clear(){
            newUnAcccurrentParams.clear();
            updateUnAcccurrentParams.clear();
            deleteUnAcccurrentIds.clear();
            updateBalLogParams.clear();
        }
    }

    /**
     * 保存累积的数据(新增/删除/更新)及初始余额表是否完成计算标记
     *
     * @param params 要保存的参数
     */
    protected void storeData(Params params){
        // requiresNew commits each batch on its own, apart from any transaction of the caller. A
        // failure rolls back only this batch.
        try(TXHandle h = TX.requiresNew(UnAcccurrentHandle.class.getName() + "storeData")){
            try {
                // Deletes run first, then inserts, then updates, then the balance log flags.
                if (!params.getDeleteUnAcccurrentIds().isEmpty()) {
                    DB.execute(GLConstants.GL_DBRoute, getDeleteUnAcccurrentSql(UnAcccurrent.Table, new ArrayList<>(params.getDeleteUnAcccurrentIds())));
                }
                if (!params.getNewUnAcccurrentParams().isEmpty()) {
                    DB.executeBatch(GLConstants.GL_DBRoute, INSERT_UNACCCURRENT_SQL, params.getNewUnAcccurrentParams());
                }
                if(!params.getUpdateUnAcccurrentParams().isEmpty()){
                    DB.executeBatch(GLConstants.GL_DBRoute, UPDATE_UNACCCURRENT_SQL, params.getUpdateUnAcccurrentParams());
                }
                // 当前事务计算成功的往来管理需要将初始余额对应数据的标记设置为true, 与往来管理写入在同一事务中
                if(!params.getUpdateBalLogParams().isEmpty()) {
                    // Flags are written in chunks of 999 ids. For example, 2500 ids give calls of
                    // 999, 999 and 502.
                    List<List<Long>> partition = Lists.partition(params.getUpdateBalLogParams(), 999);
                    for (List<Long> ids : partition) {
                        BalanceLogDAO.updateAcccalculated(ids.toArray(new Long[0]));
                    }
                }
                params.clear();
            }catch (Exception e){
                // Rolls back this batch's writes and leaves Params uncleared before rethrowing to
                // the future.
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 任一核销日期不为空时返回"1", 否则返回"0"
     */
    private static String isOriginPoint(Date forwriteoffdate, Date localwriteoffdate){
        // Example: (null, someDate) gives "1", and (null, null) gives "0".
        return (!Objects.nonNull(forwriteoffdate) && !Objects.nonNull(localwriteoffdate)) ? "0" : "1";
    }

}
