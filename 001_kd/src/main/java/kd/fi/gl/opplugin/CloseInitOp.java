/*
 * Ends the initialization phase of a ledger book by turning its initial balance rows into records
 * of a balance form, inside the operation transaction. For each book, endInit loads the book's
 * common assist list and the enabled local currencies into shared fields. It then runs
 * updateBalance under an org and book-type lock, refreshes the extended balances and saves the
 * init flag. updateBalance streams the subclass's dataset, lets setBalanceUpdParam queue removals
 * and updates, creates new balances for rows it did not handle, and writes in batches. Subclasses
 * supply the validator, the query, the row handling, the form id and the lock key.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.balcal.BalExtendTrigger;
import kd.fi.gl.balcal.log.BalChangeAction;
import kd.fi.gl.balcal.log.DataChangeLog;
import kd.fi.gl.business.dao.balance.BalanceDelLogDao;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.interfaces.service.bal.log.BalChangeLogger;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.GLUtil;
import kd.sdk.fi.gl.extpoint.bal.BalKey;

public abstract class CloseInitOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CloseInitOp.class);
    /**
     * Overwritten for each book by initComassist; its size drives getComfield and is passed to the
     * change logger in doDataUpdate, so it always describes the book currently being processed.
     */
    protected List<CommonAssist> commonAssists = new ArrayList<>(2);
    /**
     * Replaced for each book by initMulCur; not read in this class, only kept for subclasses.
     */
    protected Collection<LocalCurrencyConfigVO> localCurList = new ArrayList<>(3);

    /**
     * Records removed, inserted and updated rows with the END_INIT action before each delete or
     * save, so the log is written in the same transaction as the data.
     */
    private final BalChangeLogger balLogger = BalChangeLogger.create();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(getCloseInitValidator());
    }

    protected abstract AbstractValidator getCloseInitValidator();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Books are handled one by one; a lock failure on one book only adds an error and returns,
        // so the loop still processes the remaining books.
        for (DynamicObject book : e.getDataEntities()) {
            endInit(book);
        }
    }

    private void endInit(DynamicObject book) {
        long orgId = book.getLong(GLField.id_("org"));
        long bookTypeId = book.getLong(GLField.id_("bookstype"));

        // Both loads must run before the lock callback, because updateBalance and its helpers read
        // commonAssists and localCurList.
        initComassist(book);
        initMulCur(book);

        // 结束初始化
        Date updateTime = new Date();
        // When tryLock returns false, the book is reported as busy with voucher operations and
        // neither updateBal nor saveInitFlag runs for it.
        if (!Lock.tryLock(orgId, bookTypeId, getLockKey(), () -> updateBalance(book))) {
            OperateErrorInfo error = new OperateErrorInfo();
            error.setLevel(ErrorLevel.Error);
            error.setMessage(ResManager.loadKDString("有凭证操作，请稍后再试。", "CloseInitOp_0", "fi-gl-opplugin"));
            this.getOperationResult().addErrorInfo(error);
            return;
        }
        // The last flag is true only for the gl_balance form; updateTime was taken before the
        // balance writes.
        BalExtendTrigger.updateBal(orgId, bookTypeId, updateTime, "gl_balance".equals(getFormId()));
        this.saveInitFlag(book);
    }

    protected void initMulCur(DynamicObject book) {
        localCurList = LocalCurrencyConfigService.queryEnableCurrencies();
    }

    protected void initComassist(DynamicObject book) {
        //辅助核算项信息
        ComAssistTable table = ComAssistTable.get(book.getLong(GLField.id_("accounttable")));
        commonAssists = table.getCommonAssists();
    }

    /**
     * Empty hook; it is the whole update path when the form is gl_balance.
     */
    protected void doUpdate(DynamicObject book) {

    }

    /**
     * Example: with three common assists this returns ",comassist1,comassist2,comassist3"; with
     * none it returns an empty string. The leading comma lets it follow an existing column list.
     */
    protected String getComfield() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= commonAssists.size(); i++) {
            sb.append(",comassist").append(i);
        }
        return sb.toString();
    }

    protected void updateBalance(DynamicObject book) {
        // The gl_balance form bypasses the generic row loop below entirely.
        if ("gl_balance".equals(getFormId())) {
            doUpdate(book);
            return;
        }
        MainEntityType balType = EntityMetadataCache.getDataEntityType(getFormId());
        List<DynamicObject> objList = new ArrayList<>();
        List<Object> rmvList = new ArrayList<>();
        List<Object> rmvInitList = new ArrayList<>(10);// 流量：有现金流量项目的初始化需要删除
        List<BalKey> delDemension = new ArrayList<>(10);
        Map<String, DataChangeLog> id2Log = new HashMap<>(256);
        // 余额表
        DataSet balance = getInitData(book);
        try {
            while (balance.hasNext()) {
                Row initBal = balance.next();
                // Cashflow rows flagged tabdelete queue their ids for deletion from
                // gl_initcashflow.
                if ("gl_cashflow".equals(getFormId()) && initBal.getBoolean("tabdelete")) {
                    rmvInitList.add(initBal.get("id"));
                }
                // A new balance is built only when setBalanceUpdParam did not consume the row and
                // the row is not a cashflow tabdelete row; a null from newBalance is skipped.
                if (!setBalanceUpdParam(book, initBal, balType, objList, rmvList, delDemension, id2Log)
                        && (!"gl_cashflow".equals(getFormId()) || !initBal.getBoolean("tabdelete"))) {
                    DynamicObject obj = newBalance(initBal, book, GLUtil.MAX_PERIOD);
                    if (obj != null) {
                        objList.add(obj);
                    }
                }
                // A flush starts once any list exceeds 500 entries, that is at 501. This keeps
                // memory bounded, and deletes are written before saves.
                if (rmvList.size() > 500 || objList.size() > 500 || rmvInitList.size() > 500) {
                    if (!rmvList.isEmpty()) {
                        Object[] pks = rmvList.toArray();
                        // The removal is logged before the delete so the log still has the keys.
                        // The table name is fixed to T_GL_CASHFLOW whatever the form.
                        balLogger.recordRemoveData("T_GL_CASHFLOW", pks, id2Log, BalChangeAction.END_INIT);
                        BusinessDataWriter.delete(balType, pks);
                        if (DebugTrace.enable()) {
                            logger.info("A Delete Cashflow Balance：" + rmvList);
                        }
                        rmvList.clear();
                    }
                    if (!objList.isEmpty()) {
                        doDataUpdate(balType, objList);
                        objList.clear();
                    }

                    if (!rmvInitList.isEmpty()) {
                        deleteInitCashFlow(rmvInitList);
                        rmvInitList.clear();
                    }
                }
            }
            // Writes whatever is left after the loop, in the same order as the in-loop flush.
            if (!rmvList.isEmpty()) {
                Object[] pks = rmvList.toArray();
                balLogger.recordRemoveData("T_GL_CASHFLOW", pks, id2Log, BalChangeAction.END_INIT);
                BusinessDataWriter.delete(balType, pks);
                if (DebugTrace.enable()) {
                    logger.info("A Delete Cashflow Balance：" + rmvList);
                }
                rmvList.clear();
            }
            // This final save goes through doDataUpdate, the same as the flushes inside the loop.
            if (!objList.isEmpty()) {
                doDataUpdate(balType, objList);
                objList.clear();
            }
            // The list is cleared inside deleteInitCashFlow only for the gl_cashflow form.
            if (!rmvInitList.isEmpty()) {
                deleteInitCashFlow(rmvInitList);
            }

            // Dimensions queued by setBalanceUpdParam are removed from extended balances and
            // logged once at the end, not in batches.
            if (!delDemension.isEmpty()) {
                BalExtendTrigger.delBal(book.getLong("org_id"), book.getLong("bookstype_id"), delDemension, false);
                BalanceDelLogDao.saveCfitemLog(book.getLong("org_id"), book.getLong("bookstype_id"), delDemension);
                delDemension.clear();
            }
        } finally {
            // Closes the dataset even when a write throws.
            balance.close();
        }

    }

    /**
     * 执行数据更新
     */
    void doDataUpdate(MainEntityType balType, List<DynamicObject> objList) {
        // 插入的需要分配id
        List<DynamicObject> inserts = new ArrayList<>(objList.size() / 2);
        List<DynamicObject> updates = new ArrayList<>(objList.size() / 2);
        for (DynamicObject bal : objList) {
            // A key that is null or 0L marks a new record. Example: keys 0, null, 12 give two
            // inserts and one update.
            if (Objects.isNull(bal.getPkValue()) || bal.getPkValue().equals(0L)) {
                inserts.add(bal);
            } else {
                updates.add(bal);
            }
        }

        // The ids are generated in one call and assigned in list order, so each insert gets its
        // own id before logging and saving.
        long[] ids = ORM.create().genLongIds(balType, inserts.size());
        ISimpleProperty primaryKey = balType.getPrimaryKey();
        for (int i = 0; i < inserts.size(); i++) {
            primaryKey.setValueFast(inserts.get(i), ids[i]);
        }

        // The common assist count tells the logger how many comassist columns each record carries.
        balLogger.recordInsertDyo("T_GL_CASHFLOW", inserts, BalChangeAction.END_INIT, commonAssists.size());
        balLogger.recordInitUpdateCF(updates, commonAssists.size());
        // Inserts and updates are saved together in one call, after the ids are assigned.
        BusinessDataWriter.save(balType, objList.toArray());
        List<Object> collect = objList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        if (DebugTrace.enable()) {
            logger.info("B Update Cashflow Balance：" + collect);
        }
    }

    private void deleteInitCashFlow(List<Object> rmvInitList) {
        // 删除初始化表中的对应记录
        if ("gl_cashflow".equals(getFormId())) {
            MainEntityType initCashFlowType = EntityMetadataCache.getDataEntityType("gl_initcashflow");
            BusinessDataWriter.delete(initCashFlowType, rmvInitList.toArray());
            if (DebugTrace.enable()) {
                logger.info("C删除的初始化数据：" + rmvInitList);
            }
            rmvInitList.clear();
        }
    }

    // 余额表总sql
    protected abstract DataSet getInitData(DynamicObject book);

    // 移除数据设置相关参数
    protected abstract boolean setBalanceUpdParam(DynamicObject book, Row initBal, MainEntityType balType, List<DynamicObject> objList, List<Object> rmvList,
                                                  List<BalKey> delDemension, Map<String, DataChangeLog> id2Log);

    // 保存初始化结束标记
    protected abstract void saveInitFlag(DynamicObject book);

    // 余额表新增dy
    protected abstract DynamicObject newBalance(Row initBal, DynamicObject book, long period);

    // balance表
    protected abstract String getFormId();

    // 锁
    protected abstract LockKey getLockKey();
}
