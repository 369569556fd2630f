/*
 * Base class for reciprocal write-off units that settle in-memory current-account records in
 * batches and, in a real run, write the results back to the database. invokeWriteOff loads this
 * unit's records from the shared ReciprocalContext by getWriteOffSourceType and skips the unit if
 * there are none. Otherwise it runs beforeWriteOffEvent and then either the simulated or the
 * automatic loop. Both loops call getBatchRecords until it returns an empty list and run
 * doEveryWriteOff on each batch. The automatic loop also locks the batch's vouchers, saves the
 * log, updates T_GL_ACCCURRENT and drops zero-balance records, all inside one new transaction per
 * batch.
 */
package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLUtil;

public abstract class AbstractRcpWriteOffLoginUnit extends AbstractReciprocalLogicUnit {

    /**
     * Starting size of the batch parameter list in reWriteReciprocalRecord.
     */
    protected static final int INIT_CAPACITY = 1024;

    private static final DBRoute GL = new DBRoute("gl");

    protected static final int BATCH_COUNT = 1000;

    private static final String RECIPROCAL_LOG = "gl_reciprocal_log";

    /**
     * The placeholder order must match the Object[] built in reWriteReciprocalRecord: balance,
     * foreign-currency balance, status, modify time, writer, master id.
     */
    private static final String UPDATE_ACCCURRENT_SQL = "UPDATE T_GL_ACCCURRENT SET FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=?, FMODIFYTIME=?, FWRITEOFFPERSONID=? WHERE FMASTERID=?";

    /**
     * Set by initCurUnitVariables; stays null until invokeWriteOff has run.
     */
    private List<ReciprocalRecord> lstCurUnitRecords;
    protected List<ReciprocalRecord> getAllRecords() {
        return lstCurUnitRecords;
    }
    /**
     * Reads the context's entry-to-record map and returns null for an unknown id.
     */
    protected ReciprocalRecord getRecordById(Long id) {
        return context.getEntryAndRecordMap().get(id);
    }

    private static final Log logger = LogFactory.getLog(AbstractRcpWriteOffLoginUnit.class);

    /**
     * Shared distributed cache of the writeoff module, used here only to total write-off counts
     * per organization and book type.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.writeoff);

    /**
     * 获取凭证包含的记录
     */
    protected List<ReciprocalRecord> getRecordsByVchId(Long vchId) {
        // An unknown voucher gives an empty list, and entry ids with no record in the map are
        // skipped rather than added as nulls.
        final Set<Long> lstIds = context.getVoucherAndEntryMap().get(vchId);
        final  Map<Long, ReciprocalRecord> entryAndMapRecord = context.getEntryAndRecordMap();
        List<ReciprocalRecord> lstRecords = new ArrayList<>();
        if (lstIds != null) {
            for (Long id : lstIds) {
                ReciprocalRecord record = entryAndMapRecord.get(id);
                if (record != null) {
                    lstRecords.add(record);
                }
            }
        }
        return lstRecords;
    }

    /**
     * 获取本单元待勾销的来源类型
     */
    protected abstract String getQuerySourceType();

    /**
     * 获取本单元勾销的来源类型
     */
    protected abstract String getWriteOffSourceType();

    /**
     * 是否将勾销类型拆分
     */
    public abstract Boolean isNeedSplit();

    public Boolean reLoadRecords() {
        return true;
    }

    @Override
    protected void execute() {
        // All control is handed to RcpWriteOffUtils with this unit as the argument.
        RcpWriteOffUtils.writeOff(this);
    }

    /**
     * 勾销前置事件
     */
    protected abstract void beforeWriteOffEvent();

    /**
     * 勾销事件
     */
    private void writeOffEvent() {
        // The context's simulate flag decides whether anything is persisted.
        if (context.IsSimulate()) {
            simulateWriteOffEvent();
        } else {
            autoWriteOffEvent();
        }
    }

    /**
     * 调用我的入口
     */
    public void invokeWriteOff() {
        // With no records for this unit's source type, neither the before hook nor the write-off
        // loop runs.
        if (!initCurUnitVariables()) {
            return;
        }
        beforeWriteOffEvent();
        writeOffEvent();
    }

    /**
     * 初始化当前执行单元的变量
     */
    private boolean initCurUnitVariables() {
        lstCurUnitRecords = context.getRecords(getWriteOffSourceType());
        // The full record list is serialized to JSON only while debug tracing is on.
        if (DebugTrace.enable()) {
            ReciprocalScheme scheme = context.getScheme();
            String sourceType = getWriteOffSourceType();
            if (DebugTrace.enable()) {
                logger.info("=====reciprocalAging_taskId:{}_AbstractRcpWriteOffLoginUnit_initCurUnitVariables_当前方案:{}_组织:{}_执行单元:{}_sourceType:{}_unitRecordsSize:{}_unitRecords:{}=====" ,
                        context.getCurTask().getTaskId(), scheme.getNumber(), scheme.getOrg(), this.getClass().getName(), sourceType,
                        lstCurUnitRecords == null ? 0 : lstCurUnitRecords.size(),
                        lstCurUnitRecords == null ? 0 : JSON.toJSON(lstCurUnitRecords));
            }
        }
        boolean isSuccessInit = true;
        // Both null and empty count as a failed load and are logged as a skip.
        if (lstCurUnitRecords == null || lstCurUnitRecords.isEmpty()) {
            isSuccessInit = false;
            logInfo(String.format(ResManager.loadKDString("执行单元%s，获取往来账记录失败，即将跳过本单元执行逻辑。", "AbstractRcpWriteOffLoginUnit_0", "fi-gl-common", new Object[0]), this.getClass().getName()));
        } else {
            logInfo(String.format(ResManager.loadKDString("执行单元%1$s，获取往来账记录数量%2$s。", "AbstractRcpWriteOffLoginUnit_1", "fi-gl-common", new Object[0]), this.getClass().getName(), lstCurUnitRecords.size()));
        }
        return isSuccessInit;
    }

    private void logInfo(String msg) {
        context.logInfo(msg);
    }

    /**
     * 自动勾销实现
     */
    public void autoWriteOffEvent() {
        // The loop ends only when a subclass returns an empty batch, so doEveryWriteOff or the
        // cleanup must consume the records each batch returns.
        List<Long> vchids = getBatchRecords();
        while (!vchids.isEmpty()) {
            // Each batch opens its own TX.requiresNew handle, so a rollback covers only the batch
            // that failed.
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    // The batch's vouchers are locked first, so the later steps run while they are
                    // held in the same transaction.
                    lockVoucher(vchids);
                    doEveryWriteOff();
                    RcpWriteOffUtils.saveReciprocalLog(this.context); // 输出日志
                    // This runs after the log is saved and before zero-balance records are removed
                    // from memory.
                    reWriteReciprocalRecord(); //回写往来账记录的余额和是否结清
                    delBalZeroRecords(); //删除往来账中金额为零的记录
                } catch (Exception ex) {
                    // The rollback mark and the rethrow end the loop and leave later batches
                    // unprocessed.
                    handler.markRollback();
                    throw ex;
                }
            }
            vchids = getBatchRecords();
        }
    }

    /**
     * 模拟勾销实现
     */
    public void simulateWriteOffEvent() {
        // Only memory changes: no voucher lock, no saved log and no database write-back.
        List<Long> vchids = getBatchRecords();
        while (!vchids.isEmpty()) {
            try {
                doEveryWriteOff();
                delBalZeroRecords(); //删除往来账中金额为零的记录
            } catch (Exception e) {
                // The message goes to the context log before the exception is rethrown.
                logInfo(e.getMessage());
                throw e;
            }
            vchids = getBatchRecords();
        }
        if (DebugTrace.enable()){
            ReciprocalContext context = this.context;
            ReciprocalScheme scheme = context.getScheme();
            List<ReciprocalRecord> records = context.getRecords("-1");
            logger.info("=====reciprocalAging_taskId:{}_AbstractRcpWriteOffLoginUnit_simulateWriteOffEvent_当前方案:{}_组织:{}_执行单元:{}_执行该单元后内存数据recordsSize:{}_records:{}=====" ,
                    this.context.getCurTask().getTaskId(), scheme.getNumber(), scheme.getOrg() , this.getClass().getName(),
                    records == null ? 0 : records.size(),
                    records == null ? 0 : JSON.toJSON(records));
        }
    }

    /**
     * 获取待勾销批记录
     */
    protected abstract List<Long> getBatchRecords();

    /**
     * 锁定批次的所有凭证
     */
    private void lockVoucher(List<Long> vchids) {
        GLUtil.lockVouchersWithoutModify(vchids);
    }

    /**
     * 每一次勾销的实现
     */
    protected abstract void doEveryWriteOff();


    /**
     * 勾销完毕后，回写往来账记录的余额和是否结清
     */
    protected void reWriteReciprocalRecord() {
        // Batches an update per successful record, routed by a sharding hint on the records'
        // organizations. For example, two successes from organization 10 give two parameter rows
        // and the hint forgid in {10}.
        List<ReciprocalRecord> lstSuccessRecords = context.getSuccessRecords();
        Date modifyDate = TimeServiceHelper.now();
        List<Object[]> updateParams = new ArrayList<>(INIT_CAPACITY);
        Long zeroId = 0L;
        Set<Long> orgIds = new HashSet<>(1);
        for (ReciprocalRecord record : lstSuccessRecords) {
            // 跳过主键为0的记录
            if (zeroId.equals(record.getMasterId())) {
                continue;
            }
            updateParams.add(new Object[]{
                    record.getAmountBal(),
                    record.getAmountBalFor(),
                    record.getStatus(),
                    modifyDate,
                    context.getWriter(),
                    record.getMasterId()
            });
            orgIds.add(record.getOrg());
        }
        if (!updateParams.isEmpty()) {
            try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent", new HintCondition[]{
                    new HintCondition("forgid", "in", orgIds)
            }).prepareShardingIndex()) {
                DB.executeBatch(GL, UPDATE_ACCCURRENT_SQL, updateParams);
                // The success list is cleared only after the batch has run, so the next batch does
                // not write the same records again.
                lstSuccessRecords.clear();
            }
        }
    }

    /**
     * 移除余额为0的往来账记录
     */
    protected void delBalZeroRecords() {
        List<ReciprocalRecord> balZeroRecords = context.getBalZeroRecords();
        // 填充勾销次数缓存
        if (context.getScheme().getWriteOffType() == 1){
            String key = context.getScheme().getOrg()+""+context.getScheme().getBookType()+"haswriteoffcount";
            String writeOffCount = cache.get(key);
            int num = StringUtils.isEmpty(writeOffCount)?0:Integer.parseInt(writeOffCount);
            cache.put(key,num + context.getSuccessWriteOffSize().get()+ "");
        }
        Set<Long> excludeIds = null;
        // In a simulated run, ids of the listed records whose balance is still non-zero go to
        // removeRecords as excludeIds; a real run passes null.
        if (context.IsSimulate()){
            excludeIds = balZeroRecords.stream().filter(x -> x.getAmountBal().compareTo(BigDecimal.ZERO)!=0).map(x->x.getId()).collect(Collectors.toSet());
        }
        context.removeRecords(balZeroRecords,excludeIds);
        // Clearing the list keeps the next batch from handling these records again.
        balZeroRecords.clear();
    }

    /**
     * 生成勾销日志
     * @param srcRecord 勾销记录1
     * @param targetRecord 勾销记录2
     */
    protected void generateWriteOffLog(ReciprocalRecord srcRecord, ReciprocalRecord targetRecord){
        // Only AmtNoEqlWriteOffLogicUnit passes true as the last argument; every other unit passes
        // false.
        if (this  instanceof AmtNoEqlWriteOffLogicUnit){
            RcpWriteOffUtils.generateWriteOffLog(srcRecord, targetRecord , context , true);
        } else {
            RcpWriteOffUtils.generateWriteOffLog(srcRecord, targetRecord , context , false);
        }
    }
}
