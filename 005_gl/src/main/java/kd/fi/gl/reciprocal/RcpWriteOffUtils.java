/*
 * Loads reciprocal entries from gl_acccurrent for a write-off logic unit, turns each row into a
 * ReciprocalRecord held in the shared ReciprocalContext, and runs the unit's write-off either once
 * after loading everything or repeatedly while loading in ID batches. generateWriteOffLog pairs
 * two records, lowers both balances by the smaller opposite-direction balance and updates their
 * status. Outside simulation it also records the success and queues a ReciprocalLog, which
 * saveReciprocalLog later writes to gl_reciprocal_log before clearing the queue. Simulated runs
 * add back pre-occupied amounts and skip the permission filter, and they skip the write-off itself
 * unless the scheme shows by amount. The remaining helpers compare the signs of amounts and build
 * empty DataSets with the write-off column layout.
 */
package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.simulate.SimulateRecord;
import kd.fi.gl.util.CommonAssistUtil;

public class RcpWriteOffUtils {
    private static final Log logger = LogFactory.getLog(RcpWriteOffUtils.class);
    /**
     * Aliases such as "org.id org" and "voucherentry vchentryid" are the column names getRecord
     * reads back, so renaming an alias here means changing the matching getRecord call. Common
     * assist columns are appended per query by CommonAssistUtil.
     */
    private static final String SELECTFIELDS = "id, org.id org, booktype.id booktype, accounttable.id accounttable, period.id period, account.id account, assgrp.id assgrp, assgrp.value assval, "
        + "currency.id currency,amountfor,amountbalfor,localcurrency,amount,amountbal,biznum,bizDate,voucherid,voucherentry vchentryid," + "sourcetype,modifytime,status,expiredate,description, "
        + "masterid,writeoffperson,creator,entrydc,bookeddate";
    /**
     * Maximum number of ids in one "in" filter during batched loading; for example, 4500 ids
     * become batches of 2000, 2000 and 500.
     */
    private static final int BatchCount_Query = 2000;
    /**
     * An intermediate write-off pass runs only once loaded entry types "0" and "1" have each
     * reached this count.
     */
    private static final int BatchCount_WriteOff = 15000;

    /**
     * Picks batched or load-all processing from unit.isNeedSplit; the chosen message is logged
     * only after that path returns.
     */
    public static void writeOff(AbstractRcpWriteOffLoginUnit unit) {
        String log = "";
        // 1、加载数据
        if (unit.isNeedSplit()) {
            log = String.format(ResManager.loadKDString("执行单元%s分批执行。", "RcpWriteOffUtils_0", "fi-gl-common", new Object[0]), unit.getClass().getName());
            splitWriteOffRecords(unit);
        } else {
            log = String.format(ResManager.loadKDString("执行单元%s全部查询后执行。", "RcpWriteOffUtils_1", "fi-gl-common", new Object[0]), unit.getClass().getName());
            writeOffAllRecords(unit);
        }
        logInfo(unit, log);
    }

    private static void splitWriteOffRecords(AbstractRcpWriteOffLoginUnit unit) {
        // 执行单元需要时分批重新加载数据
        if (unit.reLoadRecords()) {
            reLoadRecords(unit);
        }
        // 等额核销单元：未开启等额优先且不允许等额核销时不执行核销
        if (unit instanceof AmtEqlWriteOffLogicUnit && !unit.context.getScheme().isEqualamountpriority() && !unit.context.getScheme().isEquaCanVerfi()) {
            return;
        }
        doWriteOff(unit);
    }

    /**
     * Queries the task's entry ids for the unit's source type in batches and adds every row to the
     * context. An intermediate write-off runs whenever enough source and target entries have built
     * up, which keeps memory bounded.
     */
    private static void reLoadRecords(AbstractRcpWriteOffLoginUnit unit) {
        ReciprocalContext context = unit.context;
        ReciprocalScheme scheme = context.getScheme();
        String sourceType = unit.getQuerySourceType();
        Set<Long> curRecordIds = context.getCurTask().getEntryIds(sourceType);
        if (DebugTrace.enable()) {
            logger.info(
                "=====reciprocalAging_taskId:{}_RcpWriteOffUtils_reLoadRecords_当前方案:{}_组织:{}_执行单元:{}_sourceType:{}_curRecordIdsSize:{}_curRecordIds:{}=====",
                context.getCurTask().getTaskId(), scheme.getNumber(), scheme.getOrg(), unit.getClass().getName(), sourceType, curRecordIds == null ? 0 : curRecordIds.size(),
                curRecordIds == null ? 0 : JSON.toJSON(curRecordIds));
        }
        // With no ids there is nothing to query; splitWriteOffRecords still calls doWriteOff
        // afterwards.
        if (curRecordIds == null) {
            return;
        }
        // 后处理中，如果有部分成功的数据，要移除
        Set<Long> loadedRecordIds = context.getLoadedRecordIds();
        // removeAll changes the set returned by getEntryIds in place, dropping entries already
        // loaded by an earlier, partially successful run.
        curRecordIds.removeAll(loadedRecordIds);

        String orderString = getOrderString(scheme);
        logInfo(unit, String.format(ResManager.loadKDString("执行单元%1$s共%2$s条查询数据，将分批读取数据进行核销。", "RcpWriteOffUtils_2", "fi-gl-common", new Object[0]), unit.getClass().getName(), curRecordIds.size()));
        // 按ID分批查询加载
        List<List<Long>> ids = splitQueryRecordIds(curRecordIds);
        int iSrcCount = 0;
        int iTgtCount = 0;
        String logMsg = ResManager.loadKDString("执行单元%1$s分批查询，本批次加载%2$s条记录到内存。", "RcpWriteOffUtils_3", "fi-gl-common", new Object[0]);
        // Stays null in simulation, so the batch queries then run without a permission
        // restriction.
        QFilter permQFilter = null;
        // 模拟数据没有权限过滤
        if (!context.IsSimulate()) {
            permQFilter = getPermQFilter(context);
        }
        int count = 0;
        for (List<Long> splitIds : ids) {
            String log = String.format(logMsg, unit.getClass().getName(), splitIds.size());
            logInfo(unit, log);
            QFilter idFilter = new QFilter("id", "in", splitIds);
            QFilter[] filters = new QFilter[] {idFilter, permQFilter};
            String selFields = CommonAssistUtil.appendComAssistField(false, scheme.getAccountTableId(), SELECTFIELDS);
            // Rows come back in the scheme's write-off order within each batch. Ordering is per
            // query, not across batches.
            try (DataSet dsSet = QueryServiceHelper.queryDataSet("LoadRcpRecordUtils.splitWriteOffRecords", "gl_acccurrent", selFields, filters, orderString)) {
                for (Row row : dsSet) {
                    count++;
                    ReciprocalRecord record = addRecord(context, row);
                    // Entries are counted by entry type even when addRecord does not place them
                    // into the context.
                    iSrcCount += addCount(record, "0");
                    iTgtCount += addCount(record, "1");
                    // Both sides must reach the threshold. After the pass only the surplus of the
                    // larger side carries over; for example, src 15200 and tgt 15000 leave src 200
                    // and tgt 0.
                    if (iSrcCount >= BatchCount_WriteOff && iTgtCount >= BatchCount_WriteOff) {
                        doWriteOff(unit);
                        if (iSrcCount > iTgtCount) {
                            iSrcCount -= iTgtCount;
                            iTgtCount = 0;
                        } else {
                            iTgtCount -= iSrcCount;
                            iSrcCount = 0;
                        }
                    }
                }
            }
        }
        if (DebugTrace.enable()) {
            List<ReciprocalRecord> records = context.getRecords("-1");
            logger.info(
                "=====reciprocalAging_taskId:{}_RcpWriteOffUtils_reLoadRecords_当前方案:{}_组织:{}_执行单元:{}_count:{}_allRecordsSize:{}_allRecords:{}=====", context.getCurTask().getTaskId(),
                scheme.getNumber(), scheme.getOrg(), unit.getClass().getName(), count, records == null ? 0 : records.size(), records == null ? 0 : JSON.toJSON(records));
        }
    }

    private static void logInfo(AbstractRcpWriteOffLoginUnit unit, String msg) {
        unit.context.logInfo(msg);
    }

    /**
     * Returns 1 when the record's entry type equals the requested type, otherwise 0, so summing
     * the results counts entries per type.
     */
    private static int addCount(ReciprocalRecord record, String type) {
        if (type.equals(record.entryType())) {
            return 1;
        }
        return 0;
    }

    /**
     * Chunks the ids in the set's iteration order. An empty set yields an empty list, so no query
     * runs.
     */
    private static List<List<Long>> splitQueryRecordIds(Set<Long> curRecordIds) {
        List<List<Long>> ids = new ArrayList<>();
        List<Long> tmpIds = new ArrayList<>(BatchCount_Query);
        for (Long id : curRecordIds) {
            tmpIds.add(id);
            if (tmpIds.size() >= BatchCount_Query) {
                ids.add(tmpIds);
                tmpIds = new ArrayList<>(BatchCount_Query);
            }
        }
        if (!tmpIds.isEmpty()) {
            ids.add(tmpIds);
        }
        return ids;
    }

    /*
     * 全部加载数据
     */
    private static void writeOffAllRecords(AbstractRcpWriteOffLoginUnit unit) {
        if (unit.reLoadRecords()) {
            ReciprocalContext context = unit.context;
            ReciprocalScheme scheme = context.getScheme();
            String sourceType = unit.getQuerySourceType();
            Set<Long> curRecordIds = context.getCurTask().getEntryIds(sourceType);
            if (DebugTrace.enable()) {
                logger.info(
                    "=====reciprocalAging_taskId:{}_RcpWriteOffUtils_writeOffAllRecords_当前方案:{}_组织:{}_执行单元:{}_sourceType:{}_curRecordIdsSize:{}_curRecordIds:{}=====",
                    context.getCurTask().getTaskId(), scheme.getNumber(), scheme.getOrg(), unit.getClass().getName(), sourceType, curRecordIds == null ? 0 : curRecordIds.size(),
                    curRecordIds == null ? 0 : JSON.toJSON(curRecordIds));
            }
            int count = 0;
            // A null id set skips the query; the write-off then uses only records already in the
            // context.
            if (curRecordIds != null) {
                // 后处理中，如果有部分成功的数据，要移除
                Set<Long> loadedRecordIds = context.getLoadedRecordIds();
                curRecordIds.removeAll(loadedRecordIds);
                List<QFilter> lstFilters = new ArrayList<>();
                // One "in" filter carries every remaining id, unlike the batched path, which
                // splits ids into groups of 2000.
                lstFilters.add(new QFilter("id", "in", curRecordIds));
                String orderString = getOrderString(scheme);
                QFilter permQFilter = null;
                // 模拟数据没有权限过滤
                if (!context.IsSimulate()) {
                    permQFilter = getPermQFilter(context);
                    // The permission filter is added only outside simulation, matching the batched
                    // path.
                    lstFilters.add(permQFilter);
                }
                if (DebugTrace.enable()) {
                    logger.info("=====reciprocalAging_taskId:{}_RcpWriteOffUtils_writeOffAllRecords_当前方案:{}_组织:{}_执行单元:{}_filters:{}=====",
                        unit.context.getCurTask().getTaskId(), scheme.getNumber(), scheme.getOrg(), unit.getClass().getName(), JSON.toJSON(lstFilters));
                }
                String selFields = CommonAssistUtil.appendComAssistField(false, scheme.getAccountTableId(), SELECTFIELDS);
                try (DataSet result = QueryServiceHelper.queryDataSet("LoadRcpRecordUtils.writeOffAllRecords", "gl_acccurrent", selFields, lstFilters.toArray(new QFilter[0]),
                    orderString)) {
                    for (Row row : result) {
                        count++;
                        addRecord(context, row);
                    }
                }
            }
            if (DebugTrace.enable()) {
                List<ReciprocalRecord> records = context.getRecords("-1");
                logger.info(
                    "=====reciprocalAging_taskId:{}_RcpWriteOffUtils_writeOffAllRecords_当前方案:{}_组织:{}_执行单元:{}_count:{}_allRecordsSize:{}_allRecords:{}=====",
                    unit.context.getCurTask().getTaskId(), scheme.getNumber(), scheme.getOrg(), unit.getClass().getName(), count, records == null ? 0 : records.size(),
                    records == null ? 0 : JSON.toJSON(records));
            }
        }
        doWriteOff(unit);
    }

    /**
     * Builds the record from the row and, in simulation, adds back the amounts pre-occupied under
     * its master id. It then decides whether the context keeps the record. The record is returned
     * in every case, so reLoadRecords can count it either way.
     */
    public static ReciprocalRecord addRecord(ReciprocalContext context, Row row) {
        ReciprocalRecord record = getRecord(context, row);
        // 模拟核销时，加回已预占用的金额
        Map<Long, SimulateRecord> recordAndWOAmountMap = context.getScheme().getSimulateMap();
        if (context.IsSimulate()) {
            // The simulate map is keyed by master id, not by the entry id.
            SimulateRecord sr = recordAndWOAmountMap.get(record.getMasterId());
            if (sr != null) {
                record.addBalFor(sr.getAmountFor());
                record.addBalLocal(sr.getAmount());
                // Leaving amounts are reset to the restored balances, because getRecord set them
                // from the balances before the add-back.
                record.setLeavingAmount(record.getAmountBal());
                record.setLeavingAmountFor(record.getAmountBalFor());
                // Status "0" when the foreign balance equals the full foreign amount, otherwise
                // "1"; for example, amountfor 1000 with balance 600 plus 400 restored gives "0".
                if (record.getAmountBalFor().compareTo(record.getAmountFor()) == 0) {
                    record.setStatus("0");
                } else {
                    record.setStatus("1");
                }
            }
        }
        // Records with status "2" are normally dropped. In simulation one is still kept while its
        // local balance is non-zero; for example, status "2" with amountbal 50 is kept.
        if (!"2".equals(record.getStatus()) || (context.IsSimulate() && record.getAmountBal().compareTo(BigDecimal.ZERO) != 0)) {
            // In simulation without show-by-amount, only records that isBuyerVch accepts enter the
            // context.
            if (context.IsSimulate() && !context.getScheme().isShowByamount()) {
                if (RcpWriteOffUtils.isBuyerVch(record)) {
                    context.addRecords(row.getString("sourcetype"), record);
                }
            } else {
                context.addRecords(row.getString("sourcetype"), record);
            }
        }
        return record;
    }

    /**
     * In simulation without show-by-amount, records are only loaded and no write-off runs.
     */
    private static void doWriteOff(AbstractRcpWriteOffLoginUnit unit) {
        ReciprocalScheme scheme = unit.context.getScheme();
        if (unit.context.IsSimulate() && !scheme.isShowByamount()) {
            return;
        }
        unit.invokeWriteOff();
    }

    /**
     * Builds the sort: verify order "0" gives "account,assgrp,bizdate,biznum,createtime,id", and
     * any other value swaps biznum and bizdate. The trailing id makes ties deterministic.
     */
    private static String getOrderString(ReciprocalScheme scheme) {
        String orderString = "account,assgrp";
        if ("0".equals(scheme.getVerifiOrder())) {
            orderString += ",bizdate,biznum";
        } else {
            orderString += ",biznum,bizdate";
        }
        orderString += ",createtime,id";
        return orderString;
    }

    /**
     * Copies the row into a new record using the SELECTFIELDS aliases. Leaving amounts start equal
     * to the current balances.
     */
    private static ReciprocalRecord getRecord(ReciprocalContext context, Row row) {
        ReciprocalRecord record = new ReciprocalRecord();
        record.setId(row.getLong("id"));
        record.setMasterId(row.getLong("masterid"));
        record.setOrg(row.getLong("org"));
        record.setBookType(row.getLong("booktype"));
        record.setAccountTable(row.getLong("accounttable"));

        record.setAccount(row.getLong("account"));
        record.setAssgrp(row.getLong("assgrp"));
        String assgrpVal = row.getString("assval");
        // The assist group value is parsed as JSON only when non-empty; otherwise assgrpVals is
        // left unset.
        if (StringUtils.isNotEmpty(assgrpVal)) {
            record.setAssgrpVals(JSONObject.parseObject(assgrpVal));
        }

        // 加载辅助核算项数据
        ComAssistTable comAssistTable = ComAssistTable.get(row.getLong("accounttable"));
        for (CommonAssist rcpCommonAssist : comAssistTable.getRcpCommonAssists()) {
            record.putRcpComAssist(rcpCommonAssist.key, row.getLong(rcpCommonAssist.key));
        }

        // 原币
        record.setCurrency(row.getLong("currency"));
        record.setAmountFor(row.getBigDecimal("amountfor"));
        record.setAmountBalFor(row.getBigDecimal("amountbalfor"));
        // 本位币
        record.setLocalCurrency(row.getLong("localcurrency"));
        record.setAmount(row.getBigDecimal("amount"));
        record.setAmountBal(row.getBigDecimal("amountbal"));
        record.setPeriod(row.getLong("period"));
        record.setBizNum(row.getString("biznum"));
        record.setBizDate(row.getDate("bizDate"));
        record.setVoucherId(row.getLong("voucherid"));
        record.setVchEntryId(row.getLong("vchentryid"));
        // 加载来源类型
        record.setSourceType(row.getString("sourcetype"));
        record.setModifyTime(row.getDate("modifytime"));
        record.setStatus(row.getString("status"));
        record.setExpireDate(row.getDate("expiredate"));
        // 核销人
        record.setWriteOffPerson(row.getLong("writeoffperson"));
        // Description and booked date are loaded only for simulation.
        if (context.IsSimulate()) {
            record.setDescription(row.getString("description"));
            record.setBookeddate(row.getDate("bookeddate"));
        }
        record.setCreatorId(row.getLong("creator"));
        record.setEntryDc(row.getString("entrydc"));
        record.setLeavingAmount(record.getAmountBal());
        record.setLeavingAmountFor(record.getAmountBalFor());
        return record;
    }

    /**
     * Instantiates the scheme's time and user service classes by name through their no-argument
     * constructors, then asks ReciprocalUtils for a special-permission filter. Any exception is
     * logged, and null is returned, meaning no permission filter.
     */
    private static QFilter getPermQFilter(ReciprocalContext context) {
        try {
            ITimeService timeService = (ITimeService) Class.forName(context.getScheme().getTimeService()).newInstance();
            IUserService userService = (IUserService) Class.forName(context.getScheme().getUserService()).newInstance();
            String ruleId = ReciprocalUtils.checkSpecialPerm(true);
            // A null or empty rule id means no special permission applies, so no filter is
            // returned.
            if (!StringUtils.isNotEmpty(ruleId)) {
                return null;
            } else {
                return ReciprocalUtils.getSpecialPermFilter(ruleId, timeService, userService);
            }
        } catch (Exception e) {
            logger.error(e.toString());
        }
        return null;
    }

    /*
     * 生成核销记录
     */
    public static void generateWriteOffLog(ReciprocalRecord srcRecord, ReciprocalRecord targetRecord, ReciprocalContext ctx, Boolean isSeparateDeduct) {
        if (DebugTrace.enable()) {
            logger.info("==FifoAutoWriteOffService firstRecord:{}", srcRecord);
            logger.info("==FifoAutoWriteOffService curRecord:{} \r\n", targetRecord);
        }

        // 剩余金额相乘为0时不处理
        if (isZero(srcRecord.getAmountBalFor().multiply(targetRecord.getAmountBalFor())) && isZero(srcRecord.getAmountBal().multiply(targetRecord.getAmountBal()))) {
            return;
        }

        ReciprocalRecord buyerRecord = null;
        ReciprocalRecord writeOffRecord = null;

        // 确定买方记录与被核销记录
        if (srcRecord.getBuyerFor() || (isSameDc(srcRecord.getAmountBalFor(), targetRecord.getAmountBalFor()) && srcRecord.getBuyerLocal())) {
            buyerRecord = srcRecord;
            writeOffRecord = targetRecord;
        } else {
            buyerRecord = targetRecord;
            writeOffRecord = srcRecord;
        }

        BigDecimal srcAmt = srcRecord.getAmountBal().abs();
        BigDecimal srcAmtFor = srcRecord.getAmountBalFor().abs();
        BigDecimal tgtAmt = targetRecord.getAmountBal().abs();
        BigDecimal tgtAmtFor = targetRecord.getAmountBalFor().abs();
        // Per currency, the amount is zero when isSameDc reports the same direction, otherwise the
        // smaller absolute balance. For example, src 300 and tgt -500 give 300, while src 300 and
        // tgt 200 give 0.
        BigDecimal writeOffAmtLocal = isSameDc(srcRecord.getAmountBal(), targetRecord.getAmountBal()) ? BigDecimal.ZERO : srcAmt.compareTo(tgtAmt) <= 0 ? srcAmt : tgtAmt;
        BigDecimal writeOffAmtFor = isSameDc(srcRecord.getAmountBalFor(), targetRecord.getAmountBalFor()) ? BigDecimal.ZERO : srcAmtFor.compareTo(tgtAmtFor) <= 0 ? srcAmtFor : tgtAmtFor;
        // Neither currency has an opposite-direction balance to offset, so no balance or status
        // changes.
        if (isZero(writeOffAmtLocal) && isZero(writeOffAmtFor)) {
            return;
        }

        // 核销扣减
        // 1、买方记录原币与本位币方向相反
        if (isSeparateDeduct && buyerRecord.getAmount().multiply(buyerRecord.getAmountFor()).compareTo(BigDecimal.ZERO) < 0) {
            // 原币与本位币分别扣减
            if (writeOffAmtFor.compareTo(BigDecimal.ZERO) > 0) {
                // 原币核销金额为正数，才能扣减
                buyerRecord.substractBalFor(writeOffAmtFor);
                buyerRecord.setLeavingAmountFor(buyerRecord.getAmountBalFor());
                writeOffRecord.substractBalFor(writeOffAmtFor);
                writeOffRecord.setLeavingAmountFor(writeOffRecord.getAmountBalFor());
            }
            if (writeOffAmtLocal.compareTo(BigDecimal.ZERO) > 0) {
                // 本位币核销金额为正数，才能扣减
                buyerRecord.substractBalLocal(writeOffAmtLocal);
                buyerRecord.setLeavingAmount(buyerRecord.getAmountBal());
                writeOffRecord.substractBalLocal(writeOffAmtLocal);
                writeOffRecord.setLeavingAmount(writeOffRecord.getAmountBal());
            }
        } else {
            // 2、正常扣减
            buyerRecord.substractBalFor(writeOffAmtFor);
            buyerRecord.setLeavingAmountFor(buyerRecord.getAmountBalFor());
            writeOffRecord.substractBalFor(writeOffAmtFor);
            writeOffRecord.setLeavingAmountFor(writeOffRecord.getAmountBalFor());
            buyerRecord.substractBalLocal(writeOffAmtLocal);
            buyerRecord.setLeavingAmount(buyerRecord.getAmountBal());
            writeOffRecord.substractBalLocal(writeOffAmtLocal);
            writeOffRecord.setLeavingAmount(writeOffRecord.getAmountBal());
        }

        // A record whose two balances are both zero becomes status "2" and is registered as a
        // zero-balance record; any other record becomes "1".
        if ((writeOffRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0) && (writeOffRecord.getAmountBal().compareTo(BigDecimal.ZERO) == 0)) {
            writeOffRecord.setStatus("2");
            ctx.addBalZeroRecord(writeOffRecord);
        } else {
            writeOffRecord.setStatus("1");
        }
        if ((buyerRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0) && (buyerRecord.getAmountBal().compareTo(BigDecimal.ZERO) == 0)) {
            buyerRecord.setStatus("2");
            ctx.addBalZeroRecord(buyerRecord);
        } else {
            buyerRecord.setStatus("1");
        }
        // 模拟核销不需要执行
        if (!ctx.IsSimulate()) {
            ctx.addSuccessRecord(writeOffRecord);
            ctx.addSuccessRecord(buyerRecord);
            // The counter rises once per written-off pair, although two records are added as
            // successes.
            ctx.getSuccessWriteOffSize().addAndGet(1);
            // 添加核销日志
            addReciprocalLog(buyerRecord, writeOffRecord, writeOffAmtLocal, writeOffAmtFor, ctx);
        }
    }

    /**
     * Builds a log entry whose org, book type, period, account table, account, assist group and
     * currencies come from the buyer record. The amounts are the write-off amounts, not balances.
     * The date and writer come from the context.
     */
    public static void addReciprocalLog(ReciprocalRecord buyerRecord, ReciprocalRecord writeOffRecord, BigDecimal writeOffAmount, BigDecimal writeOffAmountFor,
        ReciprocalContext ctx) {
        ReciprocalLog rcpLog = new ReciprocalLog();
        rcpLog.setOrg(buyerRecord.getOrg());
        rcpLog.setBookType(buyerRecord.getBookType());
        rcpLog.setPeriod(buyerRecord.getPeriod());
        rcpLog.setWriteOffDate(ctx.getWriteOffDate());
        rcpLog.setAcctTable(buyerRecord.getAccountTable());

        // 方便查询，核销日志插入科目+辅助核算项
        rcpLog.setAccount(buyerRecord.getAccount());
        rcpLog.setAssgrp(buyerRecord.getAssgrp());

        rcpLog.setCurrency(buyerRecord.getCurrency());
        rcpLog.setLocalCurrency(buyerRecord.getLocalCurrency());
        rcpLog.setAmount(writeOffAmount);
        rcpLog.setAmountFor(writeOffAmountFor);
        rcpLog.setBuyerEntryId(buyerRecord.getId());
        rcpLog.setWriteOffEntryId(writeOffRecord.getId());
        rcpLog.setWriter(ctx.getWriter());
        ctx.addReciprocalLog(rcpLog);
    }

    /**
     * Converts every queued log into a gl_reciprocal_log object and saves them all in one call.
     * writeofftype is "0" for manual write-off schemes and "1" otherwise.
     */
    public static void saveReciprocalLog(ReciprocalContext ctx) {
        List<ReciprocalLog> lstLogs = ctx.getReciprocalLogs();
        boolean manualWriteoff = ctx.getScheme().isManualWriteoff();
        List<DynamicObject> lstSaveDatas = new ArrayList<>(lstLogs.size());
        DynamicObjectType logType = EntityMetadataCache.getDataEntityType("gl_reciprocal_log");
        for (ReciprocalLog log : lstLogs) {
            DynamicObject saveObj = logType.createInstance();
            saveObj.set("org", log.getOrg());

            saveObj.set("booktype", log.getBookType());
            saveObj.set("period", log.getPeriod());
            saveObj.set("writeoffdate", log.getWriteOffDate());
            saveObj.set("accounttable", log.getAcctTable());
            saveObj.set("account", log.getAccount());
            saveObj.set("assgrp", log.getAssgrp());

            saveObj.set("currency", log.getCurrency());
            saveObj.set("amountfor", log.getAmountFor());
            saveObj.set("localcurrency", log.getLocalCurrency());
            saveObj.set("amount", log.getAmount());
            saveObj.set("buyerentry", log.getBuyerEntryId());
            saveObj.set("writeoffentry", log.getWriteOffEntryId());
            saveObj.set("writer", log.getWriter());
            saveObj.set("writeofftype", manualWriteoff ? "0" : "1");
            lstSaveDatas.add(saveObj);
        }
        SaveServiceHelper.save(logType, lstSaveDatas.toArray(new DynamicObject[0]));
        // Clearing after the save stops the same logs from being saved again; if save throws, the
        // queue is left intact.
        lstLogs.clear();
    }

    /**
     * Uses compareTo, so zeros of any scale, such as 0.00, count as zero.
     */
    public static boolean isZero(BigDecimal amt) {
        return amt.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * True when either factor is zero, because the product is then zero.
     */
    public static boolean isZeroByMultiply(BigDecimal a, BigDecimal b) {
        return a.multiply(b).compareTo(BigDecimal.ZERO) == 0;
    }

    public static boolean isEitherZero(BigDecimal a, BigDecimal b) {
        return (a.compareTo(BigDecimal.ZERO) == 0) || b.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * A positive foreign amount means buyer. When the foreign amount is zero the local amount
     * decides. A negative foreign amount is never a buyer; for example, amountFor -10 with amount
     * 50 gives false, and amountFor 0 with amount 50 gives true.
     */
    public static Boolean isBuyerVch(ReciprocalRecord record) {
        if (record.getAmountFor().compareTo(BigDecimal.ZERO) > 0) {
            return true;
        } else if (record.getAmountFor().compareTo(BigDecimal.ZERO) == 0) {
            if (record.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * A zero side takes the direction of the other side: (0, 5) is true and (0, -5) is false. Both
     * zero falls through to the product test and gives false, as does (3, -2).
     */
    public static Boolean isSameDc(BigDecimal a, BigDecimal b) {
        if (a.compareTo(BigDecimal.ZERO) == 0 && (b.compareTo(BigDecimal.ZERO) > 0)) {
            return true;
        }
        if (a.compareTo(BigDecimal.ZERO) == 0 && (b.compareTo(BigDecimal.ZERO) < 0)) {
            return false;
        }
        if (b.compareTo(BigDecimal.ZERO) == 0 && (a.compareTo(BigDecimal.ZERO) > 0)) {
            return true;
        }
        if (b.compareTo(BigDecimal.ZERO) == 0 && (a.compareTo(BigDecimal.ZERO) < 0)) {
            return false;
        }
        return a.multiply(b).compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * The column name comes from the enum's getFiled and its type from getType.
     */
    public static Field buildField(WriteOffField writeOffField) {
        return new Field(writeOffField.getFiled(), writeOffField.getType());
    }

    public static Field buildField(String name, DataType dataType) {
        return new Field(name, dataType);
    }

    /**
     * Field names and data types are paired by list position to form the row meta.
     */
    public static DataSetBuilder buildWriteOffDs(List<String> buildFields, List<DataType> buildDt) {
        RowMeta meta = new RowMeta(buildFields.toArray(new String[0]), buildDt.toArray(new DataType[0]));
        DataSetBuilder builder = Algo.create(RcpWriteOffUtils.class.getName()).createDataSetBuilder(meta);
        return builder;
    }

    public static DataSetBuilder dataSetBuilder(RowMeta rowMeta) {
        return Algo.create(RcpWriteOffUtils.class.getName()).createDataSetBuilder(rowMeta);
    }

    /**
     * The order here is the column order of buildEmptyDs; 17 fields are added, so the list grows
     * beyond its initial capacity.
     */
    public static List<WriteOffField> writeoffAllField() {
        List<WriteOffField> writeOffFields = new ArrayList<>(15);
        writeOffFields.add(WriteOffField.ID);
        writeOffFields.add(WriteOffField.ORG);
        writeOffFields.add(WriteOffField.BOOKTYPE);
        writeOffFields.add(WriteOffField.ACCOUNT);
        writeOffFields.add(WriteOffField.ASSGRP);
        writeOffFields.add(WriteOffField.ASSGRPVALUE);
        writeOffFields.add(WriteOffField.CURRENCYID);
        writeOffFields.add(WriteOffField.CURRENCYFOR);
        writeOffFields.add(WriteOffField.CURRENCYLOCAL);
        writeOffFields.add(WriteOffField.AMOUNTBAL);
        writeOffFields.add(WriteOffField.AMOUNTBALFOR);
        writeOffFields.add(WriteOffField.BIZDATE);
        writeOffFields.add(WriteOffField.EXPIREDATE);
        writeOffFields.add(WriteOffField.VOUCHERID);
        writeOffFields.add(WriteOffField.DESCRIPTION);
        writeOffFields.add(WriteOffField.BIZNUM);
        writeOffFields.add(WriteOffField.BOOKEDDATE);
        return writeOffFields;
    }

    /**
     * Builds a row-less DataSet with the fixed write-off columns plus one long column per
     * reciprocal common assist of the account table. The assist columns are named by
     * comassistFieldAppendId.
     */
    public static DataSet buildEmptyDs(Long accountTableId) {
        List<WriteOffField> fields = RcpWriteOffUtils.writeoffAllField();
        List<String> buildFields = new ArrayList<>(16);
        List<DataType> buildDt = new ArrayList<>(16);
        for (WriteOffField field : fields) {
            buildFields.add(field.getFiled());
            buildDt.add(field.getType());
        }

        // 添加辅助核算项核算字段
        ComAssistTable comAssistTable = ComAssistTable.get(accountTableId);
        for (CommonAssist rcpCommonAssist : comAssistTable.getRcpCommonAssists()) {
            buildFields.add(CommonAssistUtil.comassistFieldAppendId(rcpCommonAssist.getKey()));
            buildDt.add(WriteOffField.LONGTYPE_EXT.getType());
        }

        DataSetBuilder dataSetBuilder = buildWriteOffDs(buildFields, buildDt);
        DataSet empty = dataSetBuilder.build();
        return empty;
    }
}
