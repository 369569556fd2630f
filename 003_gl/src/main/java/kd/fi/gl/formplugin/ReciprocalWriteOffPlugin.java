/*
 * Runs the write-off and reverse write-off actions of two reciprocal-account reports: the account
 * report `gl_reciprocal_acct_report` and the log report `gl_rpt_reciprocal_log`. Toolbar clicks
 * and finished operations lead to checks, then to confirm boxes, picker dialogs or a background
 * write-off run. Page-cache keys carry the chosen record ids, log ids and account ids from one
 * request to the callback that finishes the job. A batch write-off is guarded by a distributed
 * cache entry keyed by org and book type. That entry holds running, finished, success and count
 * flags, which the progress-bar form reads through the same task id.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportRowSet;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.Task;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.reciprocal.ReciprocalLog;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLUtil;

/**
 * One plugin instance serves both reports, so most branches first test the form id. Actions run in
 * two steps: a check or picker, then a confirm or close callback that does the work.
 */
public class ReciprocalWriteOffPlugin extends AbstractReportFormPlugin {
    private static final Log logger = LogFactory.getLog(ReciprocalWriteOffPlugin.class);
    /**
     * Close-callback id for the write-off picker dialog. It sends the chosen opposite record ids
     * back to closedCallBack.
     */
    private static final String WRITEOFF_CALLBACK = "WriteOffCallBack";
    /**
     * Used both as the confirm-box callback id for batch reversal and as the close-callback id for
     * the single-record reversal dialog.
     */
    private static final String UNWRITEOFF_CALLBACK = "UnWriteOffCallBack";
    /**
     * Removed from the page cache after a write-off callback. No method in this class ever writes
     * this key.
     */
    private static final String WRITEOFF_CURRECORD_ID = "WriteOffCurRecord";
    /**
     * Page-cache key for the JSON set of selected record ids that had at least one opposite
     * candidate.
     */
    private static final String WRITEOFF_CURRECORD_ID_LIST = "WriteOffCurRecordList";
    /**
     * Page-cache key for the JSON set of account ids of the selected rows. writeOffAllByCondition
     * reads it back.
     */
    private static final String SELECT_ACCOUNT_IDS = "selectAccountIds";
    /**
     * Page-cache key for the JSON set of account master ids of the selected rows. It is passed
     * into writeOffAllByCondition as accountListFromPage.
     */
    private static final String ACCOUNT_MASTER_IDS = "accountMasterIds";
    /**
     * Page-cache key holding the record id chosen for single-record reversal, as a decimal string.
     */
    private static final String UNWRITEOFF_CURRECORD_ID = "UnWriteOffCurRecord";
    /**
     * Page-cache key holding the log ids to reverse, serialized with GLUtil, between the confirm
     * prompt and its callback.
     */
    private static final String UNWRITEOFF_LOG_ID = "UnWriteOffLogId";
    /**
     * Close-callback id of the progress-bar form. Closing that form triggers a report refresh.
     */
    private static final String RECIPROCAL_WRITEOFF_PROGRESSBAR = "reciprocalWriteoffProgressbar";
    private static final String select_fileds = "number,name,useorg,account,currency,verifiorder,reverordersamedire,noverifibusinoempty,moneyequacanverfi,excluunpostvoucher";
    /**
     * Distributed cache shared between this page and the background write-off task. Keys are the
     * task id plus the suffixes isFinish, isSuccess, haswriteoffcount and allcount.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.writeoff);
    private static final String ID = "id";
    /**
     * Serves as both the toolbar item key and the confirm callback id for "write off everything
     * under the current query".
     */
    private static final String WRITEOFFALL = "writeoffall";

    /**
     * Subscribes to the toolbar named toolbarap, without which itemClick would never fire for
     * writeoffall or unwriteoffall.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs after a form operation finishes and dispatches on its key. writeoff opens the
        // picker. unwriteoff and unwriteoffall gather log ids and go through the permission check
        // before the confirm prompt.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Nothing happens when there is no result or validation failed, so a rejected operation
        // never opens a dialog.
        if (operationResult == null || !operationResult.getValidateResult().isSuccess()) {
            return;
        }
        // The form id decides which report this instance sits on, because the column layout and
        // reversal flow differ between the two reports.
        String formId = this.getView().getFormShowParameter().getFormId();
        switch (operateKey) {
            case "writeoff":
                showWriteOffForm();
                break;
            case "unwriteoff": {
                // On the account report a reversal works on one record and lets the user pick the
                // opposite records. The log-based path below is used only on the log report.
                if ("gl_reciprocal_acct_report".equals(formId)) {
                    showUnWriteOffForm();
                    break;
                }
                // On the log report each selected row is a write-off log line. The id column is
                // the write-off entry, entryid is the log id and writerid_id is who wrote it off.
                ReportList control = getControl("reportlistap");
                int[] selectRows = control.getEntryState().getSelectedRows();
                if (selectRows.length <= 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择至少一行日志记录进行反核销。",
                                    "ReciprocalWriteOffPlugin_0", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                List<Long> logIds = new ArrayList<>(selectRows.length);
                // Writer per write-off entry, used by the special-permission check. If two rows
                // share a write-off entry, the later row's writer wins in the map, while the list
                // keeps both.
                Map<Long, Long> entryAndWriterMap = new HashMap<Long, Long>(selectRows.length);
                List<Long> writeOffEntryIdList = new ArrayList<>(selectRows.length);
                for (int rowIndex : selectRows) {
                    DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
                    Long writeOffEntryId = rowData.getLong(ID);
                    Long reciLogEntryId = rowData.getLong("entryid");
                    Long writerId = rowData.getLong("writerid_id");
                    logIds.add(reciLogEntryId);
                    entryAndWriterMap.put(writeOffEntryId, writerId);
                    writeOffEntryIdList.add(writeOffEntryId);
                }
                // A non-empty rule id means a special data-permission rule is in force. Then every
                // write-off entry must pass checkSpecialPerm before anything is reversed.
                String ruleId = ReciprocalUtils.checkSpecialPerm(false);

                if (StringUtils.isNotEmpty(ruleId)) {
                    if (!checkSpecialPerm(entryAndWriterMap, writeOffEntryIdList, ruleId)) {
                        return;
                    }
                }else {
                    for (int rowIndex : selectRows) {
                        DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
                        logIds.add(rowData.getLong("entryid"));
                    }
                }
                // Passing false selects the "reverse the selected rows" confirm text rather than
                // the "all records" text.
                batchUnWriteOff(logIds, false);

                break;
            }
            case "unwriteoffall":
                // The unwriteoffall operation only acts on the log report. On the account report
                // the same key is handled by itemClick instead.
                if ("gl_rpt_reciprocal_log".equals(formId)) {
                    ReportList reportControl1 = getControl("reportlistap");
                    int rowCount = reportControl1.getReportModel().getRowCount();
                    List<Long> logIds = new ArrayList<Long>(rowCount);
                    Map<Long, Long> entryAndWriterMap = new HashMap<Long, Long>(rowCount);
                    List<Long> writeOffEntryIdList = new ArrayList<>(rowCount);
                    ReportListModel reportModel = (ReportListModel)reportControl1.getReportModel();
                    // Reads every row of the finished report task, not only the selected ones, so
                    // the whole query result is reversed.
                    ReportRowSet data = reportModel.getReportTaskResult().getData(0, rowCount);
                    while (data.next()) {
                        // Columns are cast straight to Long. The report must therefore expose id,
                        // entryid and writerid as long values here, unlike the selected-row path
                        // which reads writerid_id.
                        Long writeOffEntryId = (Long) data.getObject(ID);
                        Long reciLogEntryId =  (Long) data.getObject("entryid");
                        Long writerId = (Long) data.getObject("writerid");
                        logIds.add(reciLogEntryId);
                        entryAndWriterMap.put(writeOffEntryId, writerId);
                        writeOffEntryIdList.add(writeOffEntryId);
                    }
                    String ruleId = ReciprocalUtils.checkSpecialPerm(false);
                    if (StringUtils.isNotEmpty(ruleId)) {
                        if (!checkSpecialPerm(entryAndWriterMap, writeOffEntryIdList, ruleId)) {
                            return;
                        }

                    }

                    // Passing true selects the "reverse all records under the query" confirm text.
                    batchUnWriteOff(logIds, true);
                }
                break;
            default:
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Handles toolbar clicks that need no server operation: batch write-off of the whole
        // query, and batch reversal on the account report.
        super.itemClick(evt);
        String formId = this.getView().getFormShowParameter().getFormId();
        switch (evt.getItemKey()) {
            case "writeoffall":
                // The account filter is a multi-select collection. An empty selection stops here,
                // before the confirm box, because the batch write-off is scoped by account.
                DynamicObjectCollection accountDyns = (DynamicObjectCollection)getModel().getValue("account");
                if (accountDyns.size() == 0) {

                    getView().showTipNotification(
                            ResManager.loadKDString("请选择需要核销的科目。",
                                    "ReciprocalWriteOffPlugin_21", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                // The confirm answer comes back in confirmCallBack under WRITEOFFALL. Only a Yes
                // starts writeOffAllByCondition.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(WRITEOFFALL, this);
                getView().showConfirm(ResManager.loadKDString("确定核销查询条件下的所有记录？",
                        "ReciprocalWriteOffPlugin_26", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        confirmCallBacks);
                break;
            case "unwriteoffall":
                // Batch reversal from the account report. It collects every record row that has
                // any reciprocal or write-off amount, then finds the logs in which such a record
                // took part.
                if ("gl_reciprocal_acct_report".equals(formId)) {
                    List<Long> reciLogIds = new ArrayList<Long>(32);
                    List<Long> acccurrentIds = new ArrayList<Long>(32);
                    List<ReciprocalLog> reciprocalLogList = new ArrayList<ReciprocalLog>(32);
                    ReportList reportControl = getControl("reportlistap");
                    int rowCount = reportControl.getReportModel().getRowCount();
                    ReportListModel reportModel = (ReportListModel)reportControl.getReportModel();
                    ReportRowSet data = reportModel.getReportTaskResult().getData(0, rowCount);
                    while (data.next()) {
                        // Rows whose reciprocal amount and write-off amount are both zero are
                        // skipped. For example, 0 and 0 is skipped, while 0 and 50 is kept.
                        if (BigDecimal.ZERO.compareTo((BigDecimal) data.getObject("reciprocalamount")) == 0
                                && BigDecimal.ZERO.compareTo((BigDecimal) data.getObject("writeoffamount")) == 0) {
                            continue;
                        }
                        acccurrentIds.add((Long) data.getObject("entryid"));
                    }
                    // The OR lets a log match whether the record was on the buyer side or the
                    // write-off side of that log.
                    QFilter[] logFilters = {
                            new QFilter("buyerentry", "in", acccurrentIds).or(new QFilter("writeoffentry", "in", acccurrentIds))
                    };
                    DataSet logDataSet = QueryServiceHelper.queryDataSet("gl_reciprocalWriteOffPlugin_querylog", "gl_reciprocal_log",
                            ID + ",writeoffentry,writer", logFilters, null);
                    // Try-with-resources closes the DataSet after iteration, even if building a
                    // ReciprocalLog throws.
                    try (DataSet logDataSet1 = logDataSet) {
                        for (Row row : logDataSet1) {
                            ReciprocalLog reciprocalLog = new ReciprocalLog();
                            reciprocalLog.setId(row.getLong(ID));
                            reciprocalLog.setWriteOffEntryId(row.getLong("writeoffentry"));
                            reciprocalLog.setWriter(row.getLong("writer"));
                            reciprocalLogList.add(reciprocalLog);
                            reciLogIds.add(row.getLong(ID));
                        }
                    }
                    // No matching log means nothing was ever written off for these rows, so the
                    // user gets a tip and nothing else happens.
                    if (reciLogIds.isEmpty()) {
                        getView().showTipNotification(String.format(
                                ResManager.loadKDString("没有找到可以反核销的记录。",
                                        "ReciprocalWriteOffPlugin_19", "fi-gl-formplugin", new Object[0])));
                        return;
                    }
                    String ruleId = ReciprocalUtils.checkSpecialPerm(false);
                    if (StringUtils.isNotEmpty(ruleId)) {
                        // The writer map and id list are built only when a rule is active, because
                        // only checkSpecialPerm needs them.
                        Map<Long, Long> entryAndWriterMap = new HashMap<Long, Long>(reciprocalLogList.size());
                        List<Long> writeOffEntryIdList = new ArrayList<>(reciprocalLogList.size());
                        for (ReciprocalLog reciprocalLog : reciprocalLogList) {
                            entryAndWriterMap.put(reciprocalLog.getWriteOffEntryId(), reciprocalLog.getWriter());
                            writeOffEntryIdList.add(reciprocalLog.getWriteOffEntryId());
                        }

                        if (StringUtils.isNotEmpty(ruleId)) {
                            if (!checkSpecialPerm(entryAndWriterMap, writeOffEntryIdList, ruleId)) {
                                return;
                            }
                        }

                    }

                    // Every found log id goes to batchUnWriteOff, which runs the account-version
                    // checks and then asks for confirmation.
                    batchUnWriteOff(reciLogIds, true);

                }
                break;
            default:
        }
    }

    /**
     * 反核销 特殊数据权限
     * @param entryAndWriterMap 要反核销的记录id与其核销人
     * @param writeOffEntryIdList 要反核销的记录id
     * @param ruleId 特殊数据权限规则id
     * @return 是否满足特殊数据权限
     */
    private boolean checkSpecialPerm(Map<Long, Long> entryAndWriterMap, List<Long> writeOffEntryIdList, String ruleId) {
        // Checks each write-off entry against the special permission rule. The first entry that
        // fails shows a tip and makes the method return false, so the caller aborts the whole
        // reversal.
        boolean resultCheck = true;
        ITimeService timeService = this.getView().getService(ITimeService.class);
        IUserService userService = this.getView().getService(IUserService.class);
        // Each row of params is filled by ReciprocalUtils.getUpdateWriterByLog from one (record
        // id, writer id) pair.
        List<Object[]> params = new ArrayList<Object[]>(entryAndWriterMap.size());
        for (Map.Entry entry : entryAndWriterMap.entrySet()) {
            Long recordId = (Long) entry.getKey();
            Long writerId = (Long) entry.getValue();
            ReciprocalUtils.getUpdateWriterByLog(recordId, writerId, params);
        }
        // The batch update with the collected params runs before any entry is checked. It runs
        // even when a later entry fails the rule.
        ReciprocalUtils.updateWriteoffPersonByLog(params);
        for (Long writeOffEntryId : writeOffEntryIdList) {
            // The rule filter is rebuilt per entry from the current time and user services. It is
            // then combined with an id filter, so a load returns the entry only if it satisfies
            // the rule.
            QFilter qFilter = ReciprocalUtils.getSpecialPermFilter(ruleId, timeService, userService);
            QFilter qFilter1 = new QFilter(ID, "=", writeOffEntryId);
            DynamicObject[] result = BusinessDataServiceHelper.load("gl_acccurrent", ID, new QFilter[] {qFilter, qFilter1});
            // Zero rows back means this entry is outside what the rule allows. The loop stops at
            // that entry.
            if (result.length == 0) {
                resultCheck = false;
            }
            if (!resultCheck) {
                this.getView().showTipNotification(
                        String.format(
                                ResManager.loadKDString("不满足特殊数据权限项：反核销人和核销人不为同一人。", "ReciprocalRecordUnWOF7Plugin_3", "fi-gl-formplugin", new Object[0])));
                return false;
            }

        }

        return true;

    }

    private void batchUnWriteOff(List<Long> logIds, boolean isUnwriteoffall) {
        // Each log links a buyer record and a write-off record, and both go into recordIds, so the
        // version and account checks cover both sides.
        DynamicObjectCollection logs = QueryServiceHelper.query("gl_reciprocal_log", "buyerentry,writeoffentry",
                new QFilter[] {new QFilter(ID, "in", logIds)});
        Set<Long> recordIds = new HashSet<Long>(16);
        for (DynamicObject log : logs) {
            recordIds.add(log.getLong("buyerentry"));
            recordIds.add(log.getLong("writeoffentry"));
        }

        // Org and book type come from the report filter model. They pick the accounting book whose
        // current account table is the reference.
        Long orgId = (Long)getModel().getValue("org_id");
        Long bookTypeId = (Long)getModel().getValue("booktype_id");
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        // Without a book the versioning check is skipped. With one, any record still on an older
        // account table blocks the reversal and lists its account numbers.
        if (bookInfo != null) {
            DynamicObjectCollection records = QueryServiceHelper.query("gl_acccurrent", "account.number number",
                    new QFilter[] {new QFilter(ID, "in", recordIds),
                            new QFilter("accounttable", "!=", bookInfo.getAccountTableId())});
            if (!records.isEmpty()) {
                Set<String> acctNums = new HashSet<String>(records.size());
                for (DynamicObject record : records) {
                    acctNums.add(record.getString("number"));
                }

                getView().showTipNotification(String.format(
                        ResManager.loadKDString("科目%s存在版本化，不允许反核销。", "ReciprocalWriteOffPlugin_1",
                                "fi-gl-formplugin", new Object[0]),
                        String.join(",", acctNums)));
                return;
            }

        }

        // Loads the involved records with no account-table restriction, only to learn their
        // accounts for the reciprocal check below.
        Map<Long, ReciprocalRecord> buyRecords = ReciprocalUtils
                .queryRecords(Collections.singleton(new QFilter(ID, "in", recordIds)), null);
        if (!buyRecords.isEmpty()) {
            Set<Long> accountIds = new HashSet<Long>(buyRecords.size());
            for (ReciprocalRecord buyRecord : buyRecords.values()) {
                accountIds.add(buyRecord.getAccount());
            }

            // checkAccountAccheck returns false when the latest version of any of these accounts
            // is no longer a reciprocal account. Such a reversal is refused.
            if (!checkAccountAccheck((Long)getModel().getValue("org_id"), accountIds)) {
                getView().showTipNotification(
                        ResManager.loadKDString("版本化的最新科目为非往来科目，不允许反核销。",
                                "ReciprocalWriteOffPlugin_16", "fi-gl-formplugin", new Object[0]));
                return;
            }

        }

        // An empty log list is only rejected here, after the queries, so the checks above run with
        // an empty "in" list first.
        if (logIds.isEmpty()) {
            getView().showTipNotification(
                    ResManager.loadKDString("无日志记录进行反核销。",
                            "ReciprocalWriteOffPlugin_30", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // The ids go into the page cache because the confirm answer arrives in a later request.
        // confirmCallBack reads and clears this key.
        getPageCache().put(UNWRITEOFF_LOG_ID, GLUtil.toSerializedString(logIds));
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(UNWRITEOFF_CALLBACK, this);
        if (isUnwriteoffall) {
            getView().showConfirm(ResManager.loadKDString("确定反核销查询条件下的所有记录？",
                    "ReciprocalWriteOffPlugin_27", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    confirmCallBacks);
        } else {
            getView().showConfirm(ResManager.loadKDString("确认对选中行进行反核销？",
                    "ReciprocalWriteOffPlugin_2", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    confirmCallBacks);
        }
    }

    private void writeOffAllByCondition(Set<Long> accountListFromPage, Collection<Long> reciIds, boolean multiWriteoff) {
        // Writes off in batch either everything under the report query (reciIds null) or the
        // selected records plus the picked opposite records. It resolves accounts, dimensions,
        // currency and periods, checks the book, the running-task lock and the schemes, then
        // starts the operation in the background and opens a progress bar.
        Map<Long, Long> acountIdAndMasterIdMap = new HashMap<Long, Long>(16);
        List<Long> accountMasterIdList = new ArrayList<>(16);
        List<Long> accountIdList = new ArrayList<>(16);
        DynamicObjectCollection accountDyns = (DynamicObjectCollection)getModel().getValue("account");
        // The method goes on when record ids were given, even with no account chosen. It stops
        // only when both are missing.
        if (((reciIds == null || reciIds.isEmpty()) && (accountDyns == null || accountDyns.size() < 1))) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择需要核销的科目。",
                            "ReciprocalWriteOffPlugin_21", "fi-gl-formplugin", new Object[0]));
            return;
        }

        for (DynamicObject accountDyn : accountDyns) {
            // fbasedataid is the referenced account row. Its id is the account version, and
            // masterid is the id shared across versions, which schemes and records use.
            DynamicObject accObj = accountDyn.getDynamicObject("fbasedataid");
            Long accountId = accObj.getLong("id");
            Long masterid = accObj.getLong("masterid");
            accountIdList.add(accountId);
            accountMasterIdList.add(masterid);
            acountIdAndMasterIdMap.put(accountId, masterid);
        }

        // From the picker path, accountListFromPage holds master ids of the selected rows. The
        // matching account ids were stored under SELECT_ACCOUNT_IDS by showWriteOffForm and are
        // added here as well.
        if (accountListFromPage != null && !accountListFromPage.isEmpty()) {
            accountIdList.addAll((Collection)SerializationUtils.fromJsonString(getPageCache().get(SELECT_ACCOUNT_IDS), Set.class));
            accountMasterIdList.addAll(accountListFromPage);
        }

        ReportQueryParam queryParam = getQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        // Flex filter items are the dimension filters of the report query. Each names a flex field
        // and may carry selected values.
        List<FilterItemInfo> iteminfos = filterInfo.getFlexFilterItems();
        Set<Long> assgrpIds = new HashSet<Long>(8);
        // If any dimension has values, the records are limited to the assist groups matching all
        // of them. Otherwise only the account list is narrowed to accounts that check every named
        // dimension.
        if (!iteminfos.isEmpty()) {
            boolean hasValues = false;
            List<String> flexfields = new ArrayList<String>(6);
            for (FilterItemInfo filterItemInfo : iteminfos) {
                String flexfield = filterItemInfo.getPropName();
                flexfields.add(flexfield);
                // Every filter value is treated as a Set. An empty set means the dimension is
                // named but not restricted.
                Set<Object> values = (Set<Object>)filterItemInfo.getValue();
                if (!values.isEmpty()) {
                    hasValues = true;
                }
            }

            if (hasValues) {
                assgrpIds = getRealItemIds(iteminfos);
            } else {
                List<QFilter> accountFilters = new ArrayList<QFilter>(8);
                accountFilters.add(new QFilter("id", "in", accountIdList));
                // Only account check items that are enabled and whose flex field is among the
                // named ones count.
                accountFilters.add(new QFilter("checkitementry.enaccheck", "=", "1"));
                accountFilters.add(new QFilter("checkitementry.asstactitem.flexfield", "in", flexfields));
                Map<Long, Integer> accountCountMap = new HashMap<Long, Integer>(8);
                List<Long> resultAccountIds = new ArrayList<Long>(16);
                List<Long> resultMasterIds = new ArrayList<Long>(16);
                // One row comes back per account and matching check item. Counting rows per
                // account shows how many of the named dimensions it checks.
                DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                        ID + ",masterid,number,checkitementry.asstactitem.flexfield assist",
                        accountFilters.toArray(new QFilter[0]), null);
                try (DataSet dSet1 = dSet) {
                    while (dSet1.hasNext()) {
                        Row row = dSet1.next();
                        Long accountId = row.getLong(ID);
                        Integer accountCount = accountCountMap.get(accountId);
                        if (accountCount == null) {
                            accountCount = 1;
                        } else {
                            accountCount = accountCount + 1;
                        }

                        accountCountMap.put(accountId, accountCount);
                    }

                    for (Map.Entry<Long, Integer> entry : accountCountMap.entrySet()) {
                        // An account is kept only if it checks all named dimensions. For example,
                        // with two flex fields, an account with two matching rows is kept and one
                        // with a single row is dropped.
                        if (entry.getValue() >= flexfields.size()) {
                            Long accId = entry.getKey();
                            resultAccountIds.add(accId);
                            // Master ids come only from the model's account list. Account ids
                            // added from SELECT_ACCOUNT_IDS have no map entry, so their master ids
                            // are re-added by the loop below.
                            Long accMasterId = acountIdAndMasterIdMap.get(accId);
                            if (accMasterId != null) {
                                resultMasterIds.add(accMasterId);
                            }

                        }

                    }

                    accountIdList = resultAccountIds;
                    accountMasterIdList = resultMasterIds;
                    // Restores the page-selected master ids that the narrowing dropped, skipping
                    // ones already present.
                    if (accountListFromPage != null && !accountListFromPage.isEmpty()) {
                        for (Long acct : accountListFromPage) {
                            if (!accountMasterIdList.contains(acct)) {
                                accountMasterIdList.add(acct);
                            }

                        }

                    }

                }
            }
        }

        String orgIdStr = ((DynamicObject)getModel().getValue("org")).getString(ID);
        // A null org or book type id string becomes 0 rather than failing in parseLong.
        Long orgId = Long.parseLong(orgIdStr == null ? "0" : orgIdStr);
        Long accountTable = ((DynamicObject)getModel().getValue("accounttable")).getLong(ID);
        String bookTypeIdStr = ((DynamicObject)getModel().getValue("booktype")).getString(ID);
        Long bookTypeId = Long.parseLong(bookTypeIdStr == null ? "0" : bookTypeIdStr);
        List<Long> currencyIdList = new ArrayList<Long>(8);
        String currencyStr = (String)getModel().getValue("currency");
        // The currency field holds either one of the words allcurrency or basecurrency, or a
        // numeric currency id. Only a numeric id limits the run. For example, "allcurrency" leaves
        // the list empty, and null is then passed to querySchemes.
        if (!"allcurrency".equalsIgnoreCase(currencyStr) && !"basecurrency".equalsIgnoreCase(currencyStr)) {
            currencyIdList.add(Long.valueOf(currencyStr));
        }

        Long startPeriod = ((DynamicObject)getModel().getValue("startperiod")).getLong(ID);
        Long endPeriod = ((DynamicObject)getModel().getValue("endperiod")).getLong(ID);
        // The voucher part of the report's common filter is handed to the operation as a
        // serialized QFilter.
        QFilter vchQFilter = filterInfo.getCommFilter("gl_voucher");
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        // The book must exist and its enable flag must equal "1". Otherwise the user gets a
        // message instead of a tip.
        if (bookInfo == null || !"1".equals(bookInfo.getEnable())) {
            getView().showMessage(
                    ResManager.loadKDString("当前所选条件没有可用账簿。",
                            "ReciprocalWriteOffPlugin_32", "fi-gl-formplugin", new Object[0]));
            return;
        }

        // 清理该组织和账簿组合的核销任务缓存
        String taskId = ((DynamicObject)getModel().getValue("org")).getString(ID)
                + ((DynamicObject)getModel().getValue("booktype")).getString(ID);
        // 如果存在，前端不允许再次点击进行核销
        if (cache.get(taskId) != null && cache.get(taskId).equals(taskId)
                && !String.valueOf(true).equals(cache.get(taskId + "isFinish"))) {
            getView().showTipNotification(
                    ResManager.loadKDString("该组织和账簿组合已经在核销，请稍后再核销。",
                            "ReciprocalWriteOffPlugin_33", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // Leftover keys from an earlier finished or abandoned run are cleared before checking
        // schemes and counting.
        cache.remove(taskId);
        cache.remove(taskId + "isSuccess");
        cache.remove(taskId + "isFinish");
        cache.remove(taskId + "haswriteoffcount");
        cache.remove(taskId + "allcount");
        Long orgid = ((DynamicObject)getModel().getValue("org")).getLong(ID);
        long acctTableId = ((DynamicObject)getModel().getValue("accounttable")).getLong(ID);
        // Schemes are looked up by org, account table, master ids and optional currency list. An
        // empty result names the accounts that have no scheme.
        DynamicObject[] schemeDys = ReciprocalUtils.querySchemes(orgid, acctTableId, accountMasterIdList,
                currencyIdList.isEmpty() ? null : currencyIdList, "1");
        if (ArrayUtils.isEmpty(schemeDys)) {
            List<String> acctNameList = new ArrayList<String>(8);
            DynamicObjectCollection acctDys = QueryServiceHelper.query("bd_accountview", "name",
                    new QFilter[] {new QFilter(ID, "in", accountIdList)});
            for (DynamicObject acctDy : acctDys) {
                acctNameList.add(acctDy.getString("name"));
            }

            getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("科目“%s”，在当前核算组织不存在核销方案。",
                                    "ReciprocalWriteOffPlugin_34", "fi-gl-formplugin", new Object[0]),
                            String.join(",", acctNameList)));
            return;
        }

        Long lastAccountTable = bookInfo.getAccountTableId();
        // When the selected table is older than the book's current table and the table is
        // versioned, every master id is mapped to its id in the current table. The operation then
        // runs on the current table.
        if (!lastAccountTable.equals(accountTable)) {
            boolean isTableVersion = BalanceTransferUtils.isAccountTableVersion(orgId, bookTypeId);
            if (isTableVersion) {
                List<Long> newAccountMasterIds = new ArrayList<>(8);
                for (Long acctMasterId : accountMasterIdList) {
                    long newAccountMasterId =
                            AccountRefUtils.getNewAccountMasterId(orgId, accountTable, lastAccountTable, acctMasterId);
                    newAccountMasterIds.add(newAccountMasterId);
                }

                accountMasterIdList = newAccountMasterIds;
                accountTable = lastAccountTable;
            }
        }

        // Removes duplicate master ids while keeping their order, since both the page path and the
        // narrowing step can add the same id.
        accountMasterIdList = accountMasterIdList.stream().distinct().collect(Collectors.toList());

        // Collections and the filter travel to the operation as Base64 Java-serialized strings.
        // queryAllRecord reads them back the same way.
        String accountMasterIdListStr = SerializationUtils.serializeToBase64(accountMasterIdList);
        String assgrpIdsStr = SerializationUtils.serializeToBase64(assgrpIds);
        String currencyIdListStr = SerializationUtils.serializeToBase64(currencyIdList);
        String vchQFilterStr = SerializationUtils.serializeToBase64(vchQFilter);

        String reciIdsStr = SerializationUtils.serializeToBase64(reciIds);
        OperateOption option = OperateOption.create();
        option.setVariableValue("org", orgId.toString());
        option.setVariableValue("booktype", bookTypeId.toString());
        option.setVariableValue("accounttable", accountTable.toString());
        //公共维度核销规则过滤条件
        Map<String, Set<Long>> comassistFilter = new LinkedHashMap<>(2);
        ComAssistTable comAssistTable = ComAssistTable.get(accountTable);
        for(CommonAssist rcpCommonAssist : comAssistTable.getRcpCommonAssists()){
            MulBasedataDynamicObjectCollection dynColl = (MulBasedataDynamicObjectCollection) getModel().getValue(rcpCommonAssist.getKey());
            if (Objects.nonNull(dynColl) && dynColl.size() > 0) {
                // Each picked row holds the basedata id in fbasedataid_id. The ids are collected
                // as a set, so repeats collapse.
                Set<Long> comassistIds = dynColl.stream().mapToLong(x -> x.getLong("fbasedataid_id")).boxed().collect(Collectors.toSet());
                comassistFilter.computeIfAbsent(rcpCommonAssist.getKey(), x -> new HashSet<>()).addAll(comassistIds);
            }
            // Written inside the loop, so the variable ends up holding the full map after the last
            // key. If the table has no common assists, the variable is never set.
            option.setVariableValue("comassistFilter", SerializationUtils.serializeToBase64(comassistFilter));
        }
        // The picker path (multiWriteoff true) leaves out period bounds, so only the given record
        // ids and accounts limit the run. The whole-query path keeps the report's period range.
        if (!multiWriteoff) {
            option.setVariableValue("startperiod", startPeriod.toString());
            option.setVariableValue("endperiod", endPeriod.toString());
        }

        option.setVariableValue("autoByPage", "1");
        option.setVariableValue("accountmater", accountMasterIdListStr);
        option.setVariableValue("assgrp", assgrpIdsStr);
        option.setVariableValue("currency", currencyIdListStr);
        option.setVariableValue("vchQFilter", vchQFilterStr);
        option.setVariableValue("reciIds", reciIdsStr);
        option.setVariableValue("manualWriteoff", "true");

        // A new, unsaved gl_reci_autowriteoff object is the data the reciprocal_writeoff operation
        // runs on. All real parameters travel in option.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gl_reci_autowriteoff");

        // 统计符合条件的记录总数
        int allRecordSize = queryAllRecord(option);
        if (allRecordSize < 1) {
            getView().showTipNotification(ResManager.loadKDString("当前所选条件没有符合条件的核销。",
                    "ReciprocalWriteOffPlugin_35", "fi-gl-formplugin", new Object[0]));
            return;
        }

        // Marks the task as running: the task id maps to itself, isFinish is "false", the done
        // count starts at 0 and allcount holds the total. The progress form and later clicks read
        // these entries.
        getPageCache().put("taskId", taskId);
        cache.remove(taskId + "isSuccess");
        cache.put(taskId, taskId);
        cache.put(taskId + "isFinish", String.valueOf(false));
        cache.put(taskId + "haswriteoffcount", "0");
        cache.put(taskId + "allcount", String.valueOf(allRecordSize) + "");

        // 设置半异步运行核销操作
        ITimeService timeService = this.getView().getService(ITimeService.class);
        IUserService userService = this.getView().getService(IUserService.class);
        // Only the class names of the time and user services are passed, as strings, for the
        // background operation.
        option.setVariableValue("ITimeService", ((Object)timeService).getClass().getName());
        option.setVariableValue("IUserService", ((Object)userService).getClass().getName());
        // The background body runs the operation, then records finish and success in the cache.
        // Those two writes are what release the lock checked above.
        Runnable writeOffTask = new Task(new Runnable() {
            @Override
            public void run() {
                OperationResult res = OperationServiceHelper.executeOperate("reciprocal_writeoff", "gl_reci_autowriteoff",
                        new DynamicObject[] {dynamicObject}, option);
                cache.put(taskId + "isFinish", String.valueOf(true));
                cache.put(taskId + "isSuccess", String.valueOf(res.isSuccess()));
            }
        });
        // Runs the task asynchronously so the modal progress form can be shown and polled while
        // the write-off proceeds.
        GLThreadService.ayncPageLoadingTask(this.getClass().getName(), writeOffTask);
        // 展现进度条
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gl_reciprocal_progressbar");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // When the progress form closes, closedCallBack refreshes the report so the written-off
        // balances show.
        showParameter.setCloseCallBack(new CloseCallBack(this, RECIPROCAL_WRITEOFF_PROGRESSBAR));
        // 添加其他参数，如使用什么缓存标识来查询进度
        showParameter.setCustomParam("taskId", taskId);
        showParameter.setCustomParam("allCount", allRecordSize);
        getView().showForm(showParameter);
    }

    /**
     * 查询符合条件的单据总数
     * 
     * @param option 核销操作参数
     */
    private int queryAllRecord(OperateOption option) {
        // Counts the reciprocal records the batch will consider. It rebuilds from the option
        // variables the same filters the operation receives: org, book type, optional period
        // range, master ids, assist groups, record ids and status 0 or 1.
        List<QFilter> accListFilter = new ArrayList<>();

        QFilter orgQFilter = new QFilter("org", "=", Long.valueOf(option.getVariableValue("org")));
        QFilter bookTypeQFilter = new QFilter("booktype", "=", Long.valueOf(option.getVariableValue("booktype")));
        if (option.containsVariable("startperiod")) {
            // A start period limits both the period id and the booked date. The date bound is the
            // first date of that period (item1).
            Long startperiod = Long.valueOf(option.getVariableValue("startperiod"));
            accListFilter.add(new QFilter("period", ">=", startperiod));
            Tuple<Date, Date> periodDate = PeriodService.getPeriodDate(startperiod);
            accListFilter.add(new QFilter("bookeddate", ">=", periodDate.item1));
        }

        if (option.containsVariable("endperiod")) {
            // An end period limits the period id and the booked date up to the last date of that
            // period (item2).
            Long endperiod = Long.valueOf(option.getVariableValue("endperiod"));
            accListFilter.add(new QFilter("period", "<=", endperiod));
            Tuple<Date, Date> periodDate = PeriodService.getPeriodDate(endperiod);
            accListFilter.add(new QFilter("bookeddate", "<=", periodDate.item2));
        }

        String accountmaterStr = option.getVariableValue("accountmater");
        List<Long> accountMasterIdList = (List<Long>) SerializationUtils.deSerializeFromBase64(accountmaterStr);
        String assgrpStr = option.getVariableValue("assgrp");
        Set<Long> assgrpIdList = (Set<Long>) SerializationUtils.deSerializeFromBase64(assgrpStr);
        String reciIdsStr = option.getVariableValue("reciIds");
        // Callers serialize either null or a Set here. A null or empty value adds no id filter, so
        // the count spans the whole query.
        Set<Long> reciIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(reciIdsStr);
        if (reciIds != null && !reciIds.isEmpty()) {
            QFilter reciIdsFilter = new QFilter("id", "in", reciIds);
            accListFilter.add(reciIdsFilter);
        }

        List<String> lstStatus = new ArrayList<>(2);
        lstStatus.add("0");
        lstStatus.add("1");
        QFilter statusQFilter = new QFilter("status", "in", lstStatus);
        accListFilter.add(statusQFilter);

        accListFilter.add(orgQFilter);
        accListFilter.add(bookTypeQFilter);
        // The account filter compares against master ids, because records store the account master
        // id.
        if (accountMasterIdList != null && !accountMasterIdList.isEmpty()) {
            QFilter accountQFilter = new QFilter("account", "in", accountMasterIdList);
            accListFilter.add(accountQFilter);
        }

        if (assgrpIdList != null && !assgrpIdList.isEmpty()) {
            QFilter assgrpQFilter = new QFilter("assgrp", "in", assgrpIdList);
            accListFilter.add(assgrpQFilter);
        }

        // Counts on the id column of the result, which selects only id and voucherid.
        DataSet accurentDt = QueryServiceHelper.queryDataSet("ReciprocalWriteOffPlugin_queryrecord", "gl_acccurrent",
                ID + ",voucherid", accListFilter.toArray(new QFilter[0]), null);
        return accurentDt.count(ID, true);
    }

    /**
     * 确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Finishes the two confirm prompts. Yes on the reversal prompt reverses the cached logs.
        // Yes on the write-off-all prompt starts a batch write-off over the whole query with
        // period bounds.
        super.confirmCallBack(evt);
        if (evt.getCallBackId().equals(UNWRITEOFF_CALLBACK)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                // The key was written by batchUnWriteOff. A missing or empty value means there is
                // nothing to reverse.
                String strlogIds = getPageCache().get(UNWRITEOFF_LOG_ID);
                if (!StringUtils.isEmpty(strlogIds)) {
                    List<Long> logIds = (List<Long>) GLUtil.fromSerializedString(strlogIds);
                    ReciprocalUtils.doUnWriteOff(logIds);
                    getView().invokeOperation("refresh");
                    getView().showSuccessNotification(
                            ResManager.loadKDString("“反核销”完成。", "ReciprocalWriteOffPlugin_3",
                                    "fi-gl-formplugin", new Object[0]));
                    ReportList control = getControl("reportlistap");
                    // Clears the row selection after refresh, so stale selected indexes are not
                    // reused on the reloaded rows.
                    control.clearEntryState();
                }

            }

            // The cached log ids are dropped whatever the answer, so a later confirm cannot reuse
            // them.
            getPageCache().remove(UNWRITEOFF_LOG_ID);
        } else if (evt.getCallBackId().equals(WRITEOFFALL)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                writeOffAllByCondition(null, null, false);
            }
        }
    }

    /**
     * 相关回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handles dialogs closing. The write-off picker returns opposite record ids to combine
        // with the selected ones. The reversal picker returns opposite records to reverse against
        // the cached record. The progress form only triggers a refresh.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IFormView view = getView();
        if (WRITEOFF_CALLBACK.equals(actionId)) {
            // Closing the picker without a choice returns null, and then nothing is written off
            // and the page-cache entries stay.
            if (e.getReturnData() != null) {
                List<Long> oppRecordIds = (List<Long>)e.getReturnData();
                Set<Long> reciIds = SerializationUtils
                    .fromJsonString(getPageCache().get(WRITEOFF_CURRECORD_ID_LIST), Set.class);
                Set<Long> accountListFromPage = (Set<Long>)SerializationUtils.fromJsonString(getPageCache().get(ACCOUNT_MASTER_IDS), Set.class);
                Set<Long> oppRecordIdsSet = oppRecordIds.stream().collect(Collectors.toSet());
                // The union of selected and picked ids becomes the record filter. For example,
                // selected {11, 12} and picked [21] give {11, 12, 21}.
                Set<Long> allReciIds = new HashSet<Long>(32);
                allReciIds.addAll(reciIds);    //当前选中记录
                allReciIds.addAll(oppRecordIdsSet);   //相对应的记录集合
                // multiWriteoff true keeps the periods out, because the ids already fix the
                // records.
                writeOffAllByCondition(accountListFromPage, allReciIds, true);    //核销当前选中的记录和相对应的记录
                // Only the record-id keys are removed. The two account-id keys stay until the next
                // picker run overwrites them.
                getPageCache().remove(WRITEOFF_CURRECORD_ID);
                getPageCache().remove(WRITEOFF_CURRECORD_ID_LIST);
            }
        } else if (UNWRITEOFF_CALLBACK.equals(actionId)) {
            if (e.getReturnData() != null) {
                List<Long> oppRecordIds = (List<Long>)e.getReturnData();
                List<QFilter> lstFilters = new ArrayList<>(8);
                lstFilters.add(new QFilter(ID, "in", oppRecordIds));
                Map<Long, ReciprocalRecord> oppRecords = ReciprocalUtils.queryRecords(lstFilters, null);
                // The record id was stored by queryUnWriteOffRecordIds just before this dialog
                // opened.
                Long id = Long.parseLong(getPageCache().get(UNWRITEOFF_CURRECORD_ID));
                ReciprocalRecord record = ReciprocalUtils.queryOneRecordById(id, null);
                // Both lookups must succeed for the reversal to run. Otherwise the dialog result
                // is dropped without a message.
                if (oppRecords != null && record != null) {
                    ReciprocalUtils.doUnWriteOff(record, oppRecords);
                    view.invokeOperation("refresh");
                    view.showSuccessNotification(
                            ResManager.loadKDString("“反核销”完成。", "ReciprocalWriteOffPlugin_3",
                                    "fi-gl-formplugin", new Object[0]));
                }

            }

            getPageCache().remove(UNWRITEOFF_CURRECORD_ID);
        } else if (RECIPROCAL_WRITEOFF_PROGRESSBAR.equals(actionId)) {
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 核销弹框界面
     */
    private void showWriteOffForm() {
        // Opens the picker of opposite records for the selected rows. The selected records must
        // share common dimensions, account, dimension and currency, be of one record type and have
        // matching balance signs. Candidates on the opposite side of the balance are then offered.
        IFormView view = this.getView();
        ReportList control = getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        if (rowIdxs != null && rowIdxs.length > 0) {
            Set<Long> recordIds = new HashSet<Long>(16);
            // The foreign and local balances of all selected rows are summed and shown in the
            // picker. For example, rows of 100 and 50 give 150.
            BigDecimal amtFor = BigDecimal.ZERO;
            BigDecimal amtLocal = BigDecimal.ZERO;
            for (int i = 0; i < rowIdxs.length; i++) {
                DynamicObject rowData = control.getReportModel().getRowData(rowIdxs[i]);
                recordIds.add(rowData.getLong("entryid"));
                amtFor = amtFor.add(rowData.getBigDecimal("amountbalfor"));
                amtLocal = amtLocal.add(rowData.getBigDecimal("amountbal"));
            }

            Map<String, BigDecimal> writeOffAmt = new HashMap<String, BigDecimal>(2);
            writeOffAmt.put("amountbalfor", amtFor);
            writeOffAmt.put("amountbal", amtLocal);

            List<QFilter> lstFilters = new ArrayList<>(16);
            lstFilters.add(new QFilter(ID, "in", recordIds));
            // Records with status "2" are left out, so a selected row of that status is skipped by
            // the checks below.
            lstFilters.add(new QFilter("status", "!=", "2"));
            Long accountTable = (Long)getModel().getValue("accounttable_id");
            Map<Long, ReciprocalRecord> recordMap = ReciprocalUtils.queryRecords(lstFilters, accountTable);
            boolean buyer = false;
            boolean writeroff = false;
            String groupKey = "";
            int amountBalForSignType = 0;
            int amountBalSignType = 0;
            List<ReciprocalRecord> reciprocalRecords = new ArrayList<>(recordMap.values());
            //含有公共维度时，选中记录还需公共维度相同
            ComAssistTable comAssistTable = ComAssistTable.get(accountTable);
            List<String> comAssistKeys = comAssistTable.getRcpCommonAssists().stream().map(CommonAssist::getKey).collect(Collectors.toList());
            boolean existComAssist = !comAssistKeys.isEmpty();
            for (int i = 0; i < reciprocalRecords.size(); i++) {
                ReciprocalRecord record = reciprocalRecords.get(i);
                // Record type "1" marks a write-off record and "0" a buyer record. Both flags stay
                // set once seen.
                String entryType = record.recordType();
                if (entryType.equals("1")) {
                    writeroff = true;
                } else if (entryType.equals("0")) {
                    buyer = true;
                }
                // The group key is each common-assist id, then account, assist group and currency,
                // joined by "_". For example, with no common assists, account 5, group 9 and
                // currency 1 give "5_9_1".
                StringBuilder groupKeySb = new StringBuilder();
                for(int j = 0; j < comAssistKeys.size(); j++){
                    String comAssistKey = comAssistKeys.get(j);
                    Long comAssistId = record.getRcpComAssist().get().get(comAssistKey);
                    groupKeySb.append(String.valueOf(comAssistId));
                    groupKeySb.append("_");
                }
                groupKeySb.append(record.getAccount());
                groupKeySb.append("_");
                groupKeySb.append(record.getAssgrp());
                groupKeySb.append("_");
                groupKeySb.append(record.getCurrency());
                // The first record sets the key. Any later record with a different key stops the
                // whole action, and the tip mentions common dimensions only when the table has
                // them.
                if ("".equals(groupKey)) {
                    groupKey = groupKeySb.toString();
                } else if (!groupKey.equals(groupKeySb.toString())) {
                    if(existComAssist){
                        getView().showTipNotification(
                                ResManager.loadKDString("请勾选相同公共维度、科目、维度、币种记录进行核销。",
                                        "ReciprocalWriteOffPlugin_37", "fi-gl-formplugin", new Object[0]));
                    }else{
                        getView().showTipNotification(
                                ResManager.loadKDString("请勾选相同科目、维度、币种记录进行核销。",
                                        "ReciprocalWriteOffPlugin_36", "fi-gl-formplugin", new Object[0]));
                    }
                    return;
                }

                // Checked after each record, so a mix of buyer and write-off records is caught as
                // soon as the second type appears.
                if (buyer && writeroff) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("无法同时选择挂账记录和核销记录进行核销。",
                                    "ReciprocalWriteOffPlugin_22", "fi-gl-formplugin", new Object[0]));
                    return;
                }

                // The first record's balance signs are the reference. For example, a first balance
                // of 100 followed by one of -20 differs in sign, and the action stops.
                if (i == 0) {
                    amountBalForSignType = ReciprocalUtils.getAmountSignType(record.getAmountBalFor());
                    amountBalSignType = ReciprocalUtils.getAmountSignType(record.getAmountBal());
                } else {
                    int amountBalForSignTypeTemp = ReciprocalUtils.getAmountSignType(record.getAmountBalFor());
                    int amountBalSignTypeTemp = ReciprocalUtils.getAmountSignType(record.getAmountBal());
                    if (amountBalForSignType != amountBalForSignTypeTemp || amountBalSignType != amountBalSignTypeTemp) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请勾选原币余额、本位币余额、币种符号均相同的记录进行核销。",
                                        "ReciprocalWriteOffPlugin_31", "fi-gl-formplugin", new Object[0]));
                        return;
                    }

                    amountBalForSignType = amountBalForSignTypeTemp;
                    amountBalSignType = amountBalSignTypeTemp;
                }

            }

            FormShowParameter showParameter = new FormShowParameter();
            Set<Long> reciIds = new HashSet<Long>(32);
            // key:accountId value:accountMasterId
            Map<Long, Long> acctIdRefMasterIdMap = new HashMap<Long, Long>(16);
            List<ReciprocalRecord> opReciprocals = new ArrayList<>(32);
            // processReciprocal fills the ids, candidates and account maps. It returns true only
            // after it has already shown a blocking tip.
            if (processReciprocal(control, rowIdxs, recordMap, reciIds, opReciprocals, acctIdRefMasterIdMap)) {
                return;
            }

            Set<Long> opReciIds = new HashSet<Long>(32);
            for (ReciprocalRecord opReci : opReciprocals) {
                int amountBalForSign = ReciprocalUtils.getAmountSignType(opReci.getAmountBalFor());
                int amountBalSign = ReciprocalUtils.getAmountSignType(opReci.getAmountBal());
                // 只保留余额方向与选中记录相反的对方记录
                if (amountBalForSignType * amountBalForSign < 0 || amountBalSignType * amountBalSign < 0) {
                    opReciIds.add(opReci.getId());
                }
            }
            if (opReciIds.isEmpty()) {
                getView().showTipNotification(
                        ResManager.loadKDString("没有找到可以核销的记录。",
                                "ReciprocalWriteOffPlugin_28", "fi-gl-formplugin", new Object[0]));
                return;
            }

            // Only rows that found candidates are in this map, so the stored account ids and
            // master ids match those rows.
            Set<Long> accountIdsFromPage = acctIdRefMasterIdMap.keySet();
            Set<Long> accountListFromPage = new HashSet<>(acctIdRefMasterIdMap.values());
            
            getPageCache().put(WRITEOFF_CURRECORD_ID_LIST, SerializationUtils.toJsonString(reciIds));    //存放当前选中的记录id集合
            getPageCache().put(SELECT_ACCOUNT_IDS, SerializationUtils.toJsonString(accountIdsFromPage));     //当前选中的分录行科目id集合
            getPageCache().put(ACCOUNT_MASTER_IDS, SerializationUtils.toJsonString(accountListFromPage));   //当前选中的分录行科目主表id集合
            showParameter.setCustomParam("writeOffAmt", writeOffAmt);
            showParameter.setCustomParam("accounttable", getModel().getValue("accounttable_id"));
            // The picker lists only the opposite candidates. Its choice comes back through
            // WRITEOFF_CALLBACK as a list of record ids.
            showParameter.setCustomParam("recordIds", opReciIds);
            showParameter.setCustomParam("orderFields", "bizdate,biznum");
            showParameter.setCustomParam("reciprocalType", "writeOff");
            showParameter.setFormId("gl_unworecordf7list");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, WRITEOFF_CALLBACK));
            // Type "0" puts the shared picker form into write-off mode. The reversal dialog passes
            // "1".
            showParameter.setCustomParam("type", "0");
            showParameter.setCaption(
                    ResManager.loadKDString("核销凭证列表", "ReciprocalWriteOffPlugin_6",
                            "fi-gl-formplugin", new Object[0]));
            this.getView().showForm(showParameter);
        } else {
            view.showTipNotification(
                    ResManager.loadKDString("请选择需要进行核销的分录行。",
                            "ReciprocalWriteOffPlugin_5", "fi-gl-formplugin", new Object[0]));
        }
    }

    private boolean processReciprocal(ReportList control, int[] rowIdxs, Map<Long, ReciprocalRecord> recordMap,
            Set<Long> reciIds,
            List<ReciprocalRecord> opReciIds, Map<Long, Long> accountListFromPage) {
        // For each selected row with a loaded record, this checks its account and book table,
        // builds the filter for opposite candidates and queries them. The first blocking problem
        // shows a tip and returns true.
        for (int i = 0; i < rowIdxs.length; i++) {
            int rowIndex = rowIdxs[i];
            DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
            Long id = rowData.getLong("entryid");
            ReciprocalRecord record = recordMap.get(id);
            if (record != null) {
                // The row index in these messages is the selected row's index taken from the entry
                // state.
                if (!checkAccountAccheck(record.getOrg(), Collections.singleton(record.getAccount()))) {
                    getView().showTipNotification(
                            ResManager.loadKDString("第%s行分录版本化的最新科目为非往来科目，不允许核销。",
                                    "ReciprocalWriteOffPlugin_23", "fi-gl-formplugin", new Object[] {rowIndex}));
                    return true;
                }

                AccountBookInfo bookInfo =
                        AccSysUtil.getBookFromAccSys(record.getOrg(), record.getBookType());
                // A record kept on an older account table than the book's current one cannot be
                // written off until it is carried over to the current account.
                if (bookInfo != null && !record.getAccountTable().equals(bookInfo.getAccountTableId())) {
                    DynamicObject acct =
                            BusinessDataServiceHelper.loadSingleFromCache(record.getAccount(), "bd_accountview");
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("第%1$s行分录,科目%2$s存在版本化，最新科目非往来，或请结转为最新科目后核销，然后刷新页面。",
                                    "ReciprocalWriteOffPlugin_24", "fi-gl-formplugin", new Object[0]),
                            rowIndex, acct != null ? acct.getString("number") : ""));
                    return true;
                }

                // Candidates share the record's org, book type, account, assist group and
                // currency, and have status 0 or 1.
                List<QFilter> customeFilters = new ArrayList<>(16);
                customeFilters.add(new QFilter("org", "=", record.getOrg()));
                customeFilters.add(new QFilter("booktype", "=", record.getBookType()));
                customeFilters.add(new QFilter("account", "=", record.getAccount()));
                customeFilters.add(new QFilter("assgrp", "=", record.getAssgrp()));
                customeFilters.add(new QFilter("currency", "=", record.getCurrency()));
                List<String> status = new ArrayList<>(2);
                status.add("0");
                status.add("1");
                customeFilters.add(new QFilter("status", "in", status));
                // Write-off records look for buyer-side candidates with a positive balance, and
                // buyer records look for negative ones. A zero foreign balance falls back to the
                // local balance. For example, amountbalfor 0 with amountbal -5 matches a buyer
                // record.
                if (record.recordType().equals("1")) {
                    customeFilters
                        .add(new QFilter("amountbalfor", ">", BigDecimal.ZERO)
                            .or(new QFilter("amountbalfor", "=", BigDecimal.ZERO)
                                .and(new QFilter("amountbal", ">", BigDecimal.ZERO))));
                } else {
                    customeFilters.add(
                            new QFilter("amountbalfor", "<", BigDecimal.ZERO)
                                .or(new QFilter("amountbalfor", "=", BigDecimal.ZERO)
                                    .and(new QFilter("amountbal", "<", BigDecimal.ZERO))));
                }

                // The scheme may add more filters. A null scheme means no scheme for this account
                // and currency, which blocks the write-off.
                ReciprocalScheme scheme = addSchemeFilter(customeFilters, record);
                if (scheme == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("第%s行分录的科目币种未配置对应的核销方案，不允许核销。",
                                    "ReciprocalWriteOffPlugin_25", "fi-gl-formplugin", new Object[] {rowIndex}));
                    return true;
                }
                Long accountTable = record.getAccountTable();
                List<String> comAssistkeys = ComAssistTable.get(accountTable).getRcpCommonAssists().stream().map(CommonAssist::getKey).collect(Collectors.toList());
                // When the table has common assists, candidates must match the record's value for
                // each of them.
                if (CollectionUtils.isNotEmpty(comAssistkeys)) {
                    Map<String, Long> stringLongMap = record.getRcpComAssist().get();
                    for(int j = 0; j < comAssistkeys.size(); j++){
                        String filterField = comAssistkeys.get(j);
                        customeFilters.add(new QFilter(filterField, "=", stringLongMap.get(filterField)));
                    }
                }
                Map<Long, ReciprocalRecord> map = ReciprocalUtils.queryRecords(customeFilters, accountTable);
                List<Long> ids = new ArrayList<>(map.keySet());
                // A row with no candidates adds nothing, so it does not count toward reciIds or
                // the account maps.
                if (ids.size() != 0) {
                    // Account id and master id come from the report row's accountno column, not
                    // from the record.
                    Long accountId = rowData.getLong("accountno.id");
                    Long accountMasterId = rowData.getLong("accountno.masterid");
                    accountListFromPage.put(accountId, accountMasterId);
                    reciIds.add(id);
                    opReciIds.addAll(new ArrayList<ReciprocalRecord>(map.values()));
                }

            }

        }

        return false;
    }

    /**
     * 反核销凭证界面
     */
    private void showUnWriteOffForm() {
        // Opens the picker of records written off against the one selected row. Only a single
        // selection is allowed because the reversal pairs one source record with the chosen
        // opposite records.
        IFormView view = this.getView();
        ReportList control = getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        if (rowIdxs != null && rowIdxs.length > 0) {
            if (rowIdxs.length > 1) {
                view.showTipNotification(
                        ResManager.loadKDString("只支持单条数据“反核销”，不支持多选数据“反核销”。",
                                "ReciprocalWriteOffPlugin_38", "fi-gl-formplugin", new Object[0]));
                return;
            }

            DynamicObject rowData = control.getReportModel().getRowData(rowIdxs[0]);
            Long id = rowData.getLong("entryid");
            ReciprocalRecord record = ReciprocalUtils.queryOneRecordById(id, null);
            // Returns opposite record ids mapped to the writer id, both as strings. Null means a
            // tip was already shown.
            Map<String, String> ids = queryUnWriteOffRecordIds(record, id);
            if (ids != null && ids.size() > 0) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("gl_unworecordf7list");
                showParameter.setCustomParam("accounttable", getModel().getValue("accounttable_id"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("recordIds", ids);
                showParameter.setCustomParam("type", "1");
                // The picker gets the source record's type and id along with the candidates. Its
                // result returns through UNWRITEOFF_CALLBACK.
                showParameter.setCustomParam("entryType", record.recordType());
                showParameter.setCustomParam("sourcerecord", rowData.getLong("entryid"));
                showParameter.setCloseCallBack(new CloseCallBack(this, UNWRITEOFF_CALLBACK));
                this.getView().showForm(showParameter);
            }
        } else {
            view.showTipNotification(ResManager.loadKDString("请选择需要进行反核销的分录行。",
                    "ReciprocalWriteOffPlugin_7", "fi-gl-formplugin", new Object[0]));
        }
    }

    private Map<String, String> queryUnWriteOffRecordIds(ReciprocalRecord record, Long id) {
        // Returns null with a tip when the row has no record (such as a total row), when its
        // account table is outdated, when the record is unwritten (status "0") or when its latest
        // account version is no longer reciprocal.
        if (record == null) {
            getView().showTipNotification(ResManager.loadKDString("当前分录为合计行，或未找到对应的核销记录，不允许反核销。",
                    "ReciprocalWriteOffPlugin_13", "fi-gl-formplugin", new Object[0]));
            return null;
        }

        AccountBookInfo bookInfo =
                AccSysUtil.getBookFromAccSys(record.getOrg(), record.getBookType());
        if (bookInfo != null && !record.getAccountTable().equals(bookInfo.getAccountTableId())) {
            DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(record.getAccount(), "bd_accountview");
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("科目%s存在版本化，不允许反核销。", "ReciprocalWriteOffPlugin_1",
                            "fi-gl-formplugin", new Object[0]),
                    acct != null ? acct.getString("number") : ""));
            return null;
        }

        if ("0".equals(record.getStatus())) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前分录未核销。",
                            "ReciprocalWriteOffPlugin_14", "fi-gl-formplugin", new Object[0]));
            return null;
        }

        if (!checkAccountAccheck(record.getOrg(), Collections.singleton(record.getAccount()))) {
            getView().showTipNotification(
                    ResManager.loadKDString("版本化的最新科目为非往来科目，不允许反核销。",
                            "ReciprocalWriteOffPlugin_16", "fi-gl-formplugin", new Object[0]));
            return null;
        }

        // Stored before the dialog opens because closedCallBack needs the source record id after
        // it closes.
        getPageCache().put(UNWRITEOFF_CURRECORD_ID, id.toString());
        Map<Long, List<ReciprocalLog>> map = ReciprocalUtils.queryOppReciprocalLog(record);
        Map<String, String> result = new HashMap<String, String>(map.size());
        for (Map.Entry entry : map.entrySet()) {
            // Each opposite record shows the writer of the first log in its list.
            result.put(entry.getKey().toString(), ((List<ReciprocalLog>)entry.getValue()).get(0).getWriter().toString());
        }

        return result;
    }

    private ReciprocalScheme addSchemeFilter(List<QFilter> customeFilters, ReciprocalRecord record) {
        // Loads the scheme for the record's org, account table, account and currency. Extra
        // candidate filters are added only in ORDER mode, and the scheme is returned in every
        // mode.
        ReciprocalScheme scheme = ReciprocalUtils.loadRcpScheme(record.getOrg(), record.getAccountTable(),
                record.getAccount(), record.getCurrency());
        if (scheme != null && scheme.getWriteOffMode() == WriteOffMode.ORDER) {
            if (scheme.isNoVerifiBusiNoEmpty()) {
                // A blank business number is written as a single space. Schemes that require a
                // business number exclude those candidates.
                customeFilters.add(new QFilter("biznum", "!=", " "));
            }

            // Unless the scheme allows different business numbers, candidates must carry the
            // record's own business number.
            if (!scheme.isVerifiDiffBusiNo()) {
                customeFilters.add(new QFilter("biznum", "=", record.getBizNum()));
            }

            // In equal-amount mode the candidate's foreign balance must be the exact negative of
            // the record's. For example, 200 requires -200.
            if (scheme.isEquaCanVerfi()) {
                customeFilters.add(new QFilter("amountbalfor", "=",
                        record.getAmountBalFor().multiply(new BigDecimal(-1))));
            }
            String voucherFilterJson = scheme.getVoucherFilterJson();
            FilterCondition filterCondition = null;
            if (StringUtils.isNotEmpty(voucherFilterJson)) {
                filterCondition =
                        SerializationUtils.fromJsonString(voucherFilterJson, FilterCondition.class);
            }

            // When the scheme excludes unposted vouchers or has its own voucher filter, the
            // candidates are limited to records from vouchers that pass. Those vouchers are found
            // by org, book type, account master, currency, posting, the scheme filter and the
            // record's dimensions.
            if (scheme.isExculdeUnPostVoucher()
                    || (filterCondition != null && filterCondition.getFilterRow().size() > 0)) {
                List<Long> includeVchIds = new ArrayList<>(64);
                List<QFilter> lstVchFilters = new ArrayList<>(64);
                lstVchFilters.add(new QFilter("org", "=", record.getOrg()));
                lstVchFilters.add(new QFilter("booktype", "=", record.getBookType()));
                lstVchFilters.add(
                        new QFilter("entries.account.masterid", "=", record.getAccount()));
                lstVchFilters.add(
                        new QFilter("entries.currency", "=", record.getCurrency()));
                if (scheme.isExculdeUnPostVoucher()) {
                    lstVchFilters.add(new QFilter("ispost", "=", "1"));
                }

                // The stored filter JSON is turned into a QFilter against the gl_voucher entity
                // through FilterBuilder.
                if (StringUtils.isNotEmpty(voucherFilterJson) && filterCondition != null
                        && filterCondition.getFilterRow().size() > 0) {
                    MainEntityType dataEntityType =
                            MetadataServiceHelper.getDataEntityType("gl_voucher");
                    FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
                    filterBuilder.buildFilter();
                    QFilter qFilter = filterBuilder.getQFilter();
                    lstVchFilters.add(qFilter);
                }

                Long assgrp = record.getAssgrp();
                // The record's dimension values become forced inner joins on the voucher query, so
                // only vouchers with those dimension values pass.
                Map<String, Set<Object>> valueMap = getAssitFlexValue(assgrp);
                FlexDynamicOrmVO flexDynamicOrmVO =
                        FlexDynamicOrmBuildHelper.build("gl_voucher", valueMap, OrmJoinType.FORCE_INNER, false);
                lstVchFilters.addAll(flexDynamicOrmVO.getFilters());
                DataSet vchIncludeSet = VoucherQueryUtils.ormQueryDataSet(flexDynamicOrmVO.getMainEntityType(), ID,
                        lstVchFilters.toArray(new QFilter[0]), null, -1);
                try (DataSet vchIncludeSet1 = vchIncludeSet) {
                    while (vchIncludeSet1.hasNext()) {
                        includeVchIds.add(vchIncludeSet1.next().getLong(ID));
                    }

                }

                // Adding 0 keeps the "in" list non-empty when no voucher passes. Records whose
                // voucher id is 0 therefore also pass this filter.
                includeVchIds.add(0L);
                customeFilters
                    .add(new QFilter("voucherid", "in", includeVchIds));
            }
        }

        return scheme;
    }

    private static Map<String, Set<Object>> getAssitFlexValue(Long grpId) {
        // Reads the dimension type and value rows of one assist group and groups the values by
        // type. For example, (A,1), (A,2) and (B,3) become A→{1,2} and B→{3}.
        DataSet assistDt = QueryServiceHelper.queryDataSet("ReciprocalWriteOffPlugin#getAssitFlexValue",
                "gl_assist_bd", "asstype,assval", new QFilter("hg", "=", grpId).toArray(), null);
        Map<String, Set<Object>> valueMap = new HashMap<>(8);
        for (Row row : assistDt) {
            String assType = row.getString("asstype");
            Long assVal = row.getLong("assval");
            valueMap.computeIfAbsent(assType, key -> new HashSet<>(8)).add(assVal);
        }

        return valueMap;
    }

    private boolean checkAccountAccheck(Long orgId, Set<Long> acctMasterId) {
        // Returns false when any matched account version, visible to the org, has an end date
        // equal to BalanceTransferUtils.getEndDate() and accheck false. Otherwise it returns true.
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("masterid", "in", acctMasterId));
        filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        filters.add(new QFilter("enddate", "=", BalanceTransferUtils.getEndDate()));
        filters.add(new QFilter("accheck", "=", false));
        Map<Object, DynamicObject> latestAcct =
                BusinessDataServiceHelper.loadFromCache("bd_accountview", "accheck", filters.toArray(new QFilter[0]));
        if (latestAcct != null && !latestAcct.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * 查询符合条件的辅助核算组合id
     * @param iteminfos 维度过滤项
     * @return 各维度过滤项同时满足的辅助核算组合id
     */
    private Set<Long> getRealItemIds(List<FilterItemInfo> iteminfos) {
        // Returns the assist-group ids that satisfy every dimension filter item, by intersecting
        // the id sets found per item. For example, {1,2,3} and {2,3,4} give {2,3}. An empty item
        // list returns null.
        Set<Long> itemIds = null;
        String sql;
        for (FilterItemInfo filterItemInfo : iteminfos) {
            Set<Object> values = (Set<Object>)filterItemInfo.getValue();
            String propName = filterItemInfo.getPropName();
            // The first parameter is the flex field and the rest are the values as strings, one
            // "?" placeholder each. The SQL never contains raw values.
            List<Object> params = new ArrayList<>(values.size() + 1);
            params.add(propName);
            if (!values.isEmpty()) {
                StringJoiner joiner = new StringJoiner(",");
                for (Object v : values) {
                    joiner.add("?");
                    params.add(String.valueOf(v));
                }

                String value = joiner.toString();
                sql = String
                    .format("select fid from t_gl_assist_bd where fflexfield=? and fvalue in (%s) ",
                        value);
            } else {
                // A dimension with no values matches every assist row of that flex field.
                sql = "select fid from t_gl_assist_bd where fflexfield=?";
            }

            Set<Long> ids = query(DBRoute.of("gl"), sql, params.toArray(), new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws Exception {
                    Set<Long> set = new HashSet<>(15);

                    try {
                        while (rs.next()) {
                            set.add(rs.getLong("fid"));
                        }

                        return set;
                    } catch (SQLException e) {
                        throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
                    }
                }
            });
            if (itemIds == null) {
                itemIds = ids;
            } else {
                // retainAll on the first item's set narrows it in place, so the returned set is
                // the running intersection.
                itemIds.retainAll(ids);
            }

        }

        return itemIds;

    }

    private Set<Long> query(DBRoute gl, String sql, Object[] params, ResultSetHandler<Set<Long>> fid) {
        // Runs the query on the given route through DB.query and returns what the handler builds.
        return DB.query(gl, sql, params, fid);
    }

    /**
     * Clears the five cache entries of one task id: the running marker, finish and success flags,
     * done count and total. These are the same keys writeOffAllByCondition clears before a run.
     */
    private void removeCache(String taskId) {
        cache.remove(taskId);
        cache.remove(taskId + "isFinish");
        cache.remove(taskId + "isSuccess");
        cache.remove(taskId + "haswriteoffcount");
        cache.remove(taskId + "allcount");
    }

}
