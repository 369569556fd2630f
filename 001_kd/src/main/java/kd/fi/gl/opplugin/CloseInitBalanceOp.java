/*
 * Finishes general-ledger initialization for the account balances of one book. getInitData reads
 * the book's gl_initbalance rows, replacing the account and, where an assist's value source has a
 * master id, each common assist id with its master id. doUpdate streams those rows into batches
 * that go to UpdateBalThread tasks, and also into one AcctSumBatchInitInfo covering the whole set.
 * After every task has finished, it applies that summary through AcctBalanceUpdate. saveInitFlag
 * then marks the book as ended and purges the initial rows flagged as deleted.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.balcal.log.DataChangeLog;
import kd.fi.gl.closeinit.AcctSumBatchInitInfo;
import kd.fi.gl.closeinit.BatchInitInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.opplugin.closeinit.AcctBalanceUpdate;
import kd.fi.gl.opplugin.closeinit.BalanceUpdate;
import kd.fi.gl.opplugin.closeinit.UpdateBalThread;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.sdk.fi.gl.extpoint.bal.BalKey;

/**
 * 总账结束初始化操作插件（科目余额）
 */
public class CloseInitBalanceOp extends CloseInitOp {
    private static final Log logger = LogFactory.getLog(CloseInitBalanceOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the book fields read later: bookstype and startperiod by getInitData,
        // deleteInitBalance and doUpdate, and isendinit by saveInitFlag.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bookstype");
        fieldKeys.add("basecurrency");
        fieldKeys.add("startperiod");
        fieldKeys.add("isendinit");
        fieldKeys.add("enable");
    }

    /**
     * Fills none of the lists and returns false; account balances are written by doUpdate instead
     * of through this per-row hook.
     */
    @Override
    protected boolean setBalanceUpdParam(DynamicObject book, Row initBal, MainEntityType balType, List<DynamicObject> objList, List<Object> rmvList, List<BalKey> delDemension, Map<String, DataChangeLog> id2Log) {
        return false;
    }

    @Override
    protected void saveInitFlag(DynamicObject book) {
        // 系统标识
        book.set("isendinit", "1");
        BusinessDataWriter.save(book.getDataEntityType(), new Object[]{book});
        // 更新后删除初始化余额表中已标记删除的数据
        deleteInitBalance(book);
    }

    /**
     * Deletes only gl_initbalance rows of this book's org and book type whose isdeleted is "1";
     * unmarked rows stay.
     */
    private void deleteInitBalance(DynamicObject book) {
        QFilter orgF = new QFilter("org", "=", book.getLong(GLField.id_("org")));
        QFilter bookTypeF = new QFilter("booktype", "=", book.getLong(GLField.id_("bookstype")));
        QFilter deleteF = new QFilter("isdeleted", "=", "1");
        DeleteServiceHelper.delete("gl_initbalance",new QFilter[]{orgF,bookTypeF,deleteF});
    }
    /**
     * Returns null; account balance rows are not built one at a time through this hook.
     */
    @Override
    protected DynamicObject newBalance(Row initBalance, DynamicObject book, long endPeriodId) {
        return null;
    }

    @Override
    protected AbstractValidator getCloseInitValidator() {
        return new CloseInitBalanceValidator();
    }

    @Override
    protected DataSet getInitData(DynamicObject book) {
        QFilter orgF = new QFilter("org", "=", book.getLong(GLField.id_("org")));
        QFilter bookTypeF = new QFilter("booktype", "=", book.getLong(GLField.id_("bookstype")));
        // The account column carries the account's master id under the name account; common assist
        // fields and, for each local currency, its opening and year amount fields are appended.
        String sel = String.join(",",
                "org","booktype","accounttable","account.masterid account","assgrp","currency","measureunit",
                "begindebitqty","begindebitfor","begindebitlocal",
                "begincreditqty","begincreditfor","begincreditlocal",
                "yeardebitqty","yeardebitfor","yeardebitlocal",
                "yearcreditqty","yearcreditfor","yearcreditlocal");
        sel = sel + getComfield() + getMulLocalField();
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initbalance", sel, new QFilter[]{orgF, bookTypeF}, null);
        Map<Integer, Set<Long>> map = new HashMap<>();
        // Collects the 1-based indexes of common assists whose value source has a master id
        // property; only those comassist columns are remapped.
        int assistSize = commonAssists.size();
        Set<Integer> hasMid = new HashSet<>(2);
        for (int i = 1; i <= assistSize; i++) {
            if (CommonAssistUtil.hasMasteridProp(commonAssists.get(i - 1).valueSource)) {
                hasMid.add(i);
            }
        }

        if (!hasMid.isEmpty()) {
            // Iterates a copy so ds itself stays unconsumed for the joins and the return; this
            // pass gathers the distinct ids in each remapped column.
            for (Row row : ds.copy()) {
                for (int i : hasMid) {
                    Set<Long> ids = map.computeIfAbsent(i, x -> new HashSet<>());
                    ids.add(row.getLong("comassist" + i));
                }
            }
            for (int i : hasMid) {
                final String comField = "comassist" + i;
                // Loads id and masterid from the assist's value source for just the gathered ids,
                // then left-joins and reselects every other column plus masterid under the old
                // comassistN name. For example, with assist 2 remapped, comassist2 id 501 becomes
                // that record's master id, and an id with no match turns null.
                DataSet comds = QueryServiceHelper.queryDataSet("AbstractCalculator.reCalculate", commonAssists.get(i - 1).valueSource, "id " + comField + ",masterid", new QFilter[]{new QFilter("id", "in", map.get(i))}, null);
                List<String> fields = GLUtil.getDataSetCols(ds);
                fields.removeIf(x -> x.equals("comassist" + i));
                ds = ds.join(comds, JoinType.LEFT).on(comField, comField).select(fields.toArray(new String[0]), new String[]{"masterid " + comField}).finish();
            }
        }
        return ds;
    }

    /**
     * Appends ", fields" for each local currency in localCurList; with an empty list it returns ""
     * and only the base amounts are selected.
     */
    protected String getMulLocalField() {
        StringBuilder sb = new StringBuilder();
        localCurList.forEach(x -> sb.append(",").append(x.getOrmInitBalanceFields(
                MCT.BEGIN_DEBIT, MCT.BEGIN_CREDIT, MCT.YEAR_DEBIT, MCT.YEAR_CREDIT)));
        return sb.toString();
    }

    @Override
    protected void doUpdate(DynamicObject book) {
        // try-with-resources closes the joined data set even when a task fails.
        try (DataSet ds = getInitData(book)) {
            long startPeriodId = book.getLong(GLField.id_("startperiod"));
            List<Future<Boolean>> resultList = new ArrayList<>(10);
            int assistSize = commonAssists.size();
            BatchInitInfo batchInitInfo = new BatchInitInfo(assistSize, localCurList);
            RequestContext context = RequestContextCreator.createForThreadPool();
            context.setTraceId(RequestContext.get().getTraceId());
            AcctSumBatchInitInfo sumBal = new AcctSumBatchInitInfo(assistSize, localCurList);

            // Every row goes into both the current batch and sumBal. The size check runs before
            // the add, so a batch is submitted once it holds 10000 initial balances, and the
            // triggering row starts the next batch.
            for (Row row : ds) {
                if (batchInitInfo.getInitBal().size() >= 10000) {
                    Future<Boolean> future = ThreadService.submit(new UpdateBalThread(batchInitInfo, book), TaskType.GL_CLOSE_INIT_UPDATE_BAL);
                    resultList.add(future);
                    batchInitInfo = new BatchInitInfo(assistSize, localCurList);
                }
                batchInitInfo.add(row, startPeriodId);
                sumBal.add(row, startPeriodId);
            }
            // Submits the last partial batch; an empty data set submits nothing.
            if (!batchInitInfo.getInitBal().isEmpty()) {
                Future<Boolean> future = ThreadService.submit(new UpdateBalThread(batchInitInfo, book), TaskType.GL_CLOSE_INIT_UPDATE_BAL);
                resultList.add(future);
            }
            // Waits for the tasks in submission order; the first failure is rethrown wrapped in
            // RuntimeException, and the summary update below is then skipped.
            for (Future<Boolean> taskResult : resultList) {
                try {
                    taskResult.get();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
            // Runs in the calling thread only after all batch tasks are done, using totals
            // gathered across every row.
            BalanceUpdate accBal = new AcctBalanceUpdate();
            accBal.update(sumBal, book);
        }
    }

    @Override
    protected String getFormId() {
        return "gl_balance";
    }

    @Override
    protected LockKey getLockKey() {
        // Balance calculation lock; the cash flow operation uses CashflowCal instead.
        return LockKey.BalanceCal;
    }
}
