/*
 * Finds write-off log rows whose buyer entry or write-off entry has no matching row in the
 * current-account table, and repairs them. The repair adds each log's amounts back onto whichever
 * linked records still exist, resets their status, writes them back by master id and deletes the
 * logs. queryCheckDataSet builds the check set from two left-join queries, and repairByCondition
 * turns that set into log ids for repairSelected. repairSelected re-reads logs and records after
 * locking their vouchers, all inside nested new transactions. It records a repair log whether it
 * succeeds or fails, and getColums lays out the report columns for the check set.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalLog;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLUtil;

/**
 * Description:往来日志行无对应挂账记录或核销记录，回退日志数据
 */
public class ReciprocalLogNoAcccurrentUnit extends AbstractDataCheckAndRepairService {

    /**
     * Parameter order must match the Object[] built in reWriteReciprocalRecord: local balance,
     * foreign balance, status, modify time, write-off person, master id. Rows are matched on
     * FMASTERID, not FID.
     */
    private static final String UPDATE_ACCCURRENT_SQL =
        "UPDATE T_GL_ACCCURRENT SET FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=?, FMODIFYTIME=?, FWRITEOFFPERSONID=? WHERE FMASTERID=?";

    private static final String BIZNUM = "biznum";
    private static final String SOURCETYPE = "sourcetype";
    private static final String DESCRIPTION = "description";
    // 往来记录默认大小
    private static final int INIT_RECORD_CAPACITY = 8;
    private static final String ID = "id";
    private static final String WRITEOFFENTRY = "writeoffentry";
    private static final String BUYERENTRY = "buyerentry";
    private static final String VOUCHERID = "voucherid";
    private static final String MODIFYTIME = "modifytime";
    private static final String AMOUNTBAL = "amountbal";
    private static final String AMOUNT = "amount";
    private static final String AMOUNTBALFOR = "amountbalfor";
    private static final String LOCALCURRENCY = "localcurrency";
    private static final String AMOUNTFOR = "amountfor";
    private static final String RECIPROCAL_LOG = "gl_reciprocal_log";
    private static final String ORG = "org";
    private static final String BOOKTYPE = "booktype";
    private static final String PERIOD = "period";
    private static final String ACCOUNT = "account";
    private static final String ASSGRP = "assgrp";
    private static final String CURRENCY = "currency";
    private static final String STATUS = "status";
    private static final String ACCOUNTTABLE = "accounttable";
    /**
     * Aliases such as org.id org and voucherentry vchentryid are the names getRecord reads back,
     * so renaming an alias here means changing the matching getter key there.
     */
    private static final String SELECTFIELDS = "id, masterid, org.id org, booktype.id booktype,"
	    + "accounttable.id accounttable, period.id period,"
	    + "account.id account, assgrp.id assgrp,currency.id currency,"
	    + "amountfor,amountbalfor,localcurrency,"
	    + "amount,amountbal,biznum,voucherid,voucherentry vchentryid,"
	    + "sourcetype,modifytime,status, effectivedate, uneffectivedate";

    @Override
    public String repairSelected(String checkType, List<Long> recordIds) {
        // Captured once so the repair log at the end carries the start time of the run.
        Date now = new Date();
        // Never reassigned, so the repair log always receives an empty table name; logMessage is
        // set only in the failure path.
        String tableName = "";
        String logMessage = "";
        // 1：成功，0：失败
        String status = "1";
        // The outer new transaction is rolled back on any exception; the exception is still
        // rethrown after the message and status "0" are captured for the repair log.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Re-reading the log entity by the given ids keeps only ids that still exist, and
                // each matching row is returned once even if an id is repeated in recordIds.
                QFilter[] logFilters = new QFilter[] {new QFilter("id", "in", recordIds)};
                List<Long> logIds = new ArrayList<>(16);
                try (DataSet logDataSet = QueryServiceHelper.queryDataSet(
                    "gl_ReciprocalDataCheckAndRepairPlugin_querylog",
                    RECIPROCAL_LOG, "id", logFilters, null)) {
                    for (Row row : logDataSet) {
                        logIds.add(row.getLong(ID));
                    }
                }
                // With no surviving log ids nothing is changed, but the finally block still
                // records status "1" and the method returns an empty string.
                if (!logIds.isEmpty()) {
                    List<ReciprocalLog> logs = queryLogInfo(logIds);
                    // Sized for two entries per log, the buyer entry and the write-off entry; ids
                    // shared between logs collapse in the set.
                    Set<Long> entryIds = new HashSet<>(logs.size() * 2);
                    for (ReciprocalLog log : logs) {
                        entryIds.add(log.getBuyerEntryId());
                        entryIds.add(log.getWriteOffEntryId());
                    }
                    // 查询核销记录和挂账记录的凭证id
                    Set<Long> vchIds = new HashSet<>();
                    // This first read is used only to collect voucher ids for locking; its records
                    // are discarded and re-read under the lock.
                    Map<Long, ReciprocalRecord> recordMap = queryRecordsById(entryIds);
                    recordMap.values().forEach(recordValue -> vchIds.add(recordValue.getVoucherId()));
                    List<String> operationMsgs = new ArrayList<>();
                    // A second new transaction scopes the lock, the amount changes, the log
                    // deletion and the record update together, so a failure in any of them undoes
                    // all of them.
                    try (TXHandle handler = TX.requiresNew()) {
                        try {
                            // Locking before re-reading logs and records means the balances
                            // adjusted below reflect the state held under the lock, not the
                            // earlier unlocked read.
                            lockVoucher(new ArrayList<>(vchIds));
                            recordMap = queryRecordsById(entryIds);
                            logs = queryLogInfo(logIds);
                            List<Long> delLogIds = new ArrayList<>();
                            // Mutates the records inside recordMap in place and fills delLogIds;
                            // the same map is then written back below, so this call must come
                            // before reWriteReciprocalRecord.
                            unWriteOffRecord(logs, recordMap, operationMsgs, delLogIds);
                            // 删除往来日志
                            String logMsg = delReciprocalLog(delLogIds);
                            operationMsgs.add(logMsg);
                            // 更新往来记录
                            String recordMsg = reWriteReciprocalRecord(recordMap, false);
                            operationMsgs.add(recordMsg);
                        } catch (Exception exception) {
                            // Marks this inner transaction for rollback and rethrows, so the outer
                            // handler also rolls back and records the failure.
                            handler.markRollback();
                            throw exception;
                        }
                    }
                }
            } catch (Exception exception) {
                txHandle.markRollback();
                logMessage = exception.getMessage();
                status = "0";
                throw exception;
            }
        } finally {
            // Runs on both success and failure, carrying status "1" or "0" and the exception
            // message when there is one.
            ReciprocalDataRepairUtil.reciDataRepairLog(checkType, now, tableName, logMessage, status);
        }
        return "";
    }

    /**
     *
     *
     * 回写挂账记录
     *
     * @param records 挂账记录
     * @param isWriteOff 是否是核销回写
     */
    private static String reWriteReciprocalRecord(Map<Long, ReciprocalRecord> records, boolean isWriteOff) {
        // One timestamp is shared by every updated row in the batch.
        Date modifyDate = TimeServiceHelper.now();
        List<Object[]> updateParams = new ArrayList<>(INIT_RECORD_CAPACITY);
        Long zeroId = 0L;
        for (ReciprocalRecord record : records.values()) {
            // Records whose master id is 0 are skipped because the update matches rows on
            // FMASTERID.
            if (record.getMasterId().equals(zeroId)) {
                continue;
            }
            updateParams.add(new Object[] {record.getAmountBal(), record.getAmountBalFor(), record.getStatus(),
                modifyDate, isWriteOff ? ContextUtil.getUserId() : 0L, record.getMasterId()});
        }
        // Skips the database call entirely when no record qualifies; the success message is
        // returned either way.
        if (!updateParams.isEmpty()) {
            DB.executeBatch(new DBRoute("gl"), UPDATE_ACCCURRENT_SQL, updateParams);
        }
        return ResManager.loadKDString("往来账记录反写成功。", "ReciprocalUtils_10", "fi-gl-common");
    }

    /**
     *
     *
     * 删除核销日志
     *
     * @param logIds 核销日志id
     */
    private static String delReciprocalLog(Collection<Long> logIds) {
        // Deletes through the platform delete operation on the log entity rather than raw SQL; any
        // failure is turned into KDBizException carrying the operation's message.
        OperationResult result =
            OperationServiceHelper.executeOperate("delete", RECIPROCAL_LOG, logIds.toArray(new Long[0]), OperateOption.create());
        if (result.isSuccess()) {
            return ResManager.loadKDString("核销日志删除成功。", "ReciprocalUtils_2", "fi-gl-common");
        }
        throw new KDBizException(String.format(ResManager.loadKDString("删除核销日志失败：%s。", "ReciprocalUtils_3", "fi-gl-common"),
            result.getMessage()));
    }

    /**
     * Reverses one write-off by adding the log's local and foreign amounts back onto each side. A
     * side that is null, because its record is missing, is left out.
     */
    private static void unWriteOffRecordAmount(ReciprocalLog log, ReciprocalRecord srcRecord,
        ReciprocalRecord targetRecord) {
        BigDecimal writeOffAmt = log.getAmount();
        BigDecimal writeOffAmtFor = log.getAmountFor();
        // 挂账记录
        if (srcRecord != null) {
            // 原挂账记录，加本位币金额
            srcRecord.addBalLocal(writeOffAmt);
            // 原挂账记录，加原币金额
            srcRecord.addBalFor(writeOffAmtFor);
            // 余额回到原币金额为未核销(0)，否则为部分核销(1)
            if (srcRecord.getAmountBalFor().compareTo(srcRecord.getAmountFor()) == 0) {
                srcRecord.setStatus("0");
            } else {
                srcRecord.setStatus("1");
            }
        }
        // 核销记录
        if (targetRecord != null) {
            targetRecord.addBalLocal(writeOffAmt);
            targetRecord.addBalFor(writeOffAmtFor);
            // Same rule as for the source record: the status is "0" only when the foreign balance
            // equals the full foreign amount, otherwise "1".
            if (targetRecord.getAmountBalFor().compareTo(targetRecord.getAmountFor()) == 0) {
                targetRecord.setStatus("0");
            } else {
                targetRecord.setStatus("1");
            }
        }
    }

    /**
     *
     *
     * 反核销：金额退回去
     *
     * @param logs 核销日志
     * @param recordMap 行挂账和核销记录
     * @param operationMsgs 操作提示信息
     * @param delLogIds 需要删除的日志id
     */
    private static void unWriteOffRecord(List<ReciprocalLog> logs, Map<Long, ReciprocalRecord> recordMap,
        List<String> operationMsgs, List<Long> delLogIds) {
        // Because recordMap holds one object per id, several logs pointing at the same record all
        // add their amounts onto that one object before it is written back.
        for (ReciprocalLog log : logs) {
            // Either lookup can return null when the entry has no row in gl_acccurrent, which is
            // exactly the condition these logs were selected for.
            ReciprocalRecord srcRecord = recordMap.get(log.getBuyerEntryId());
            ReciprocalRecord tgtRecord = recordMap.get(log.getWriteOffEntryId());
            unWriteOffRecordAmount(log, srcRecord, tgtRecord);
            // Every log is queued for deletion whether or not either of its records was found.
            delLogIds.add(log.getId());
        }
    }

    /**
     *
     *
     * 锁定凭证
     *
     * @param vchids 凭证ids
     */
    public static void lockVoucher(List<Long> vchids) {
        // Delegates to GLUtil with the ids gathered from both sides of each log; the caller must
        // hold an open transaction so the lock spans the updates that follow.
        GLUtil.lockVouchersWithoutModify(vchids);
    }

    /**
     * Reads only the id, the two entry ids and the two write-off amounts, which is all the
     * reversal uses; the result order follows the query.
     */
    private static List<ReciprocalLog> queryLogInfo(List<Long> logIds) {
        List<ReciprocalLog> logs = new ArrayList<>();
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.doUnWriteOff", RECIPROCAL_LOG,
            "id,buyerentry,writeoffentry,amount,amountfor", new QFilter[] {new QFilter("id", "in", logIds)}, null)) {
            while (dSet.hasNext()) {
                Row row = dSet.next();
                ReciprocalLog log = new ReciprocalLog();
                log.setId(row.getLong(ID));
                log.setBuyerEntryId(row.getLong(BUYERENTRY));
                log.setWriteOffEntryId(row.getLong(WRITEOFFENTRY));
                log.setAmount(row.getBigDecimal(AMOUNT));
                log.setAmountFor(row.getBigDecimal(AMOUNTFOR));
                logs.add(log);
            }
        }
        return logs;
    }

    /**
     * The map is keyed by record id so it can be looked up with the buyer and write-off entry ids
     * held on each log.
     */
    private static Map<Long, ReciprocalRecord> queryRecordsById(Set<Long> ids) {
        List<QFilter> lstFilters = new ArrayList<>();
        lstFilters.add(new QFilter("id", "in", ids));
        Map<Long, ReciprocalRecord> records = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOneRecord",
            "gl_acccurrent", SELECTFIELDS, lstFilters.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ReciprocalRecord record = getRecord(row);
                records.put(record.getId(), record);
            }
        }
        return records;
    }

    /**
     * Each getter key is an alias from SELECTFIELDS; vchentryid and masterid are read by their
     * alias literals rather than constants.
     */
    private static ReciprocalRecord getRecord(Row row) {
        ReciprocalRecord record = new ReciprocalRecord();
        record.setId(row.getLong(ID));
        record.setOrg(row.getLong(ORG));
        record.setAccountTable(row.getLong(ACCOUNTTABLE));
        record.setBookType(row.getLong(BOOKTYPE));
        record.setPeriod(row.getLong(PERIOD));
        record.setAccount(row.getLong(ACCOUNT));
        record.setAssgrp(row.getLong(ASSGRP));
        record.setCurrency(row.getLong(CURRENCY));
        record.setAmountFor(row.getBigDecimal(AMOUNTFOR));
        record.setAmountBalFor(row.getBigDecimal(AMOUNTBALFOR));
        record.setLocalCurrency(row.getLong(LOCALCURRENCY));
        record.setAmount(row.getBigDecimal(AMOUNT));
        record.setAmountBal(row.getBigDecimal(AMOUNTBAL));
        record.setBizNum(row.getString(BIZNUM));
        record.setVoucherId(row.getLong(VOUCHERID));
        record.setVchEntryId(row.getLong("vchentryid"));
        String sourceType = row.getString(SOURCETYPE);
        record.setSourceType(sourceType);
        record.setModifyTime(row.getDate(MODIFYTIME));
        record.setStatus(row.getString(STATUS));
        record.setMasterId(row.getLong("masterid"));
        record.setEffectiveDate(row.getDate("effectivedate"));
        record.setUneffectiveDate(row.getDate("uneffectivedate"));
        return record;
    }

    @Override
    public String repairByCondition(ReportQueryParam param) {
        // The check set's id column is the log id (rin.fid), so these ids are what repairSelected
        // filters the log entity by.
        List<Long> recordIds = new ArrayList<>(8);
        try (DataSet dataSet = queryCheckDataSet(param)) {
            for (Row row : dataSet) {
                recordIds.add(row.getLong("id"));
            }
        }
        // checktype is read from the report filter and passed through only for the repair log.
        String checkType = (String)param.getFilter().getValue("checktype");
        return repairSelected(checkType, recordIds);
    }

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        Long orgId = filterInfo.getLong(ORG);
        Long bookTypeId = filterInfo.getLong(BOOKTYPE);
        Long accountTableId = filterInfo.getLong(ACCOUNTTABLE);

        // An organisation filter requires both book type and account table, otherwise a
        // KDBizException is thrown; with no organisation, all organisations are checked.
        if (orgId != null && orgId != 0) {
            if (bookTypeId == null || bookTypeId == 0) {
                throw new KDBizException(
                    ResManager.loadKDString("请选择账簿类型。", "ReciprocalDataCheckAndRepairPlugin_4", "fi-gl-common"));
            }
            if (accountTableId == null || accountTableId == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择科目表", "ReciprocalDataCheckAndRepairPlugin_8", "fi-gl-common"));
            }
        }
        // 查询挂账记录id在较验数据集中但是挂账记录不在往来记录表中的数据
        StringBuilder buyerentrySb = new StringBuilder();
        // The left join keeps only logs whose buyer entry id matches no current-account row, which
        // is what "acct.fid is null" tests.
        buyerentrySb.append("select ").append(
            " rin.fid id,rin.forgid org,rin.fbooktypeid booktype,rin.facctableid accounttable,rin.fperiodid period,rin.faccountid account, "
                + "rin.fassgrpid assgrp,rin.famountfor amountfor,rin.famount amount,rin.fwriteoffentryid writeoffentry,rin.fbuyerentryid buyerentry,rin.fcurrencyid currency")
            .append(" from t_gl_reciprocal_log rin ")
            .append(" left join t_gl_acccurrent acct on rin.FBUYERENTRYID = acct.FID ")
            .append(" where acct.fid is null");
        if (orgId != null && orgId != 0) {
            // The ids are Long values appended directly into the SQL text; they are null-checked
            // above because the organisation condition requires all three.
            buyerentrySb.append(" and rin.forgid = ").append(orgId);
            buyerentrySb.append(" and rin.fbooktypeid = ").append(bookTypeId);
            buyerentrySb.append(" and rin.facctableid = ").append(accountTableId);
        }
        DataSet buyerentrySet = DB.queryDataSet("ReciprocalLogNoAcccurrentUnit_buyerentry_queryCheckDataSet",
            DBRoute.of("gl"), buyerentrySb.toString());

        // 查询核销记录不在往来记录表中的数据
        StringBuilder writeoffentrySb = new StringBuilder();
        // Same projection as the buyer query but joined on the write-off entry id, so the two
        // result sets have identical columns and can be unioned.
        writeoffentrySb.append("select ").append(
            " rin.fid id,rin.forgid org,rin.fbooktypeid booktype,rin.facctableid accounttable,rin.fperiodid period,rin.faccountid account, "
                + "rin.fassgrpid assgrp,rin.famountfor amountfor,rin.famount amount,rin.fwriteoffentryid writeoffentry,rin.fbuyerentryid buyerentry,rin.fcurrencyid currency")
            .append(" from t_gl_reciprocal_log rin ")
            .append("left join t_gl_acccurrent acct on rin.FWRITEOFFENTRYID = acct.FID ")
            .append("where acct.fid is null");
        if (orgId != null && orgId != 0) {
            writeoffentrySb.append(" and rin.forgid = ").append(orgId);
            writeoffentrySb.append(" and rin.fbooktypeid = ").append(bookTypeId);
            writeoffentrySb.append(" and rin.facctableid = ").append(accountTableId);
        }
        DataSet writeoffentrySet = DB.queryDataSet("ReciprocalLogNoAcccurrentUnit_writeoffentry_queryCheckDataSet",
            DBRoute.of("gl"), writeoffentrySb.toString());
        // Combines logs missing their buyer entry with logs missing their write-off entry; a log
        // missing both sides matches both queries.
        return buyerentrySet.union(writeoffentrySet);
    }

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        // 组织和期间列放在传入的列之前
        List<AbstractReportColumn> customColumns = new ArrayList<>(8);
        // The organisation and period columns are placed ahead of the caller's columns; the rest
        // are appended after them.
        LocaleString orgName = new LocaleString(ResManager.loadKDString("组织", "NoAcccurrentUnit_0", "fi-gl-common"));
        // Organisation shows the bos_org name, whereas the period column below sets an entity id
        // but no display property.
        ReportColumn orgColumn = ReciprocalDataRepairUtil.createColumn(orgName, ORG, "basedata", false);
        orgColumn.setEntityId("bos_org");
        orgColumn.setDisplayProp("name");
        customColumns.add(orgColumn);
        LocaleString periodName = new LocaleString(ResManager.loadKDString("期间", "NoAcccurrentUnit_1", "fi-gl-common"));
        ReportColumn periodColumn = ReciprocalDataRepairUtil.createColumn(periodName, PERIOD, "basedata",
            false);
        periodColumn.setEntityId("bd_period");
        customColumns.add(periodColumn);
        customColumns.addAll(columns);
        LocaleString currencyName =
            new LocaleString(ResManager.loadKDString("币种", "ReciprocalLogErrorUnit_2", "fi-gl-common"));
        ReportColumn currencyColumn = ReciprocalDataRepairUtil.createColumn(currencyName, CURRENCY,
            "basedata", false);
        currencyColumn.setEntityId("bd_currency");
        currencyColumn.setDisplayProp("name");
        customColumns.add(currencyColumn);
        LocaleString idName =
            new LocaleString(ResManager.loadKDString("核销日志id", "ReciprocalLogErrorUnit_3", "fi-gl-common"));
        // The id, write-off entry and buyer entry columns use plain text type and bind to the
        // aliases produced by queryCheckDataSet.
        ReportColumn idColumn = ReciprocalDataRepairUtil.createColumn(idName, ID, "text", false);
        customColumns.add(idColumn);
        LocaleString writeoffentryName =
            new LocaleString(ResManager.loadKDString("核销记录id", "ReciprocalLogErrorUnit_4", "fi-gl-common"));
        ReportColumn writeoffentryColumn =
            ReciprocalDataRepairUtil.createColumn(writeoffentryName, WRITEOFFENTRY, "text", false);
        customColumns.add(writeoffentryColumn);
        LocaleString buyerentryName =
            new LocaleString(ResManager.loadKDString("挂账记录id", "ReciprocalLogErrorUnit_5", "fi-gl-common"));
        ReportColumn buyerentryColumn =
            ReciprocalDataRepairUtil.createColumn(buyerentryName, BUYERENTRY, "text", false);
        customColumns.add(buyerentryColumn);
        LocaleString amountforName =
            new LocaleString(ResManager.loadKDString("核销原币金额", "ReciprocalLogErrorUnit_6", "fi-gl-common"));
        ReportColumn amountforColumn = ReciprocalDataRepairUtil.createColumn(amountforName, AMOUNTFOR,
            "amount", false);
        customColumns.add(amountforColumn);
        LocaleString amountbalforName =
            new LocaleString(ResManager.loadKDString("核销本位币金额", "ReciprocalLogErrorUnit_7", "fi-gl-common"));
        // The column labelled as the local-currency amount is bound to the amount field of the
        // check set.
        ReportColumn amountbalforColumn = ReciprocalDataRepairUtil.createColumn(amountbalforName, AMOUNT,
            "amount", false);
        customColumns.add(amountbalforColumn);
        return customColumns;
    }

}
