/*
 * Reverses month-end closing for a batch of general-ledger account books inside the operation
 * transaction. beginOperationTransaction first works out the periods to reverse: a JSON list from
 * the options in open-period mode, otherwise the current period of the first book. It can then run
 * a pre-check that raises warnings for reconciliation accounts whose initialisation ended after
 * the target period. Next it runs singlePeriodAntiClose for each book and period, which applies a
 * chain of checks and then either records an opened period or moves the book's current period
 * back. Failures build up in errorMsg and logMsg, and the per-book option variables curPeriodId,
 * realPeriodId and bookTypeName carry period data from singlePeriodAntiClose to addBatchLog. At
 * the end, only the books that succeeded stay as the operation's data entities.
 */
package kd.fi.gl.opplugin;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.business.service.archive.ArchiveService;
import kd.fi.gl.business.service.ms.Result;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.closing.ClosingErrorCode;
import kd.fi.gl.constant.AccountBook;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.helper.service.ms.MServiceHelper;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SpecialPermItemHelper;

/**
 * <p>
 * 反月结
 */
public class AntiClosePeriodOp extends AbstractOperationServicePlugIn {
    /**
     * Option key for open-period mode. The value "true", in any case, turns the mode on; so does
     * the GL bill parameter OPEN_PERIOD.
     */
    private static final String IS_OPEN_PERIOD = "is_open_period";
    private static final String DELIMITER = "\n";
    /**
     * Books for which at least one selected period was reversed. It is rebuilt on each
     * beginOperationTransaction call and then becomes the data-entity array.
     */
    private List<DynamicObject> successBooks;
    /**
     * Fatal messages already passed through formatMsg. If any exist, they are joined with
     * DELIMITER into a single error info.
     */
    private List<String> errorMsg;
    /**
     * Last unformatted message given to addErrorMsg. The failure text of the batch log is built
     * from it.
     */
    private String logMsg;
    private static final Log LOG = LogFactory.getLog(AntiClosePeriodOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        //操作对象（账簿）
        DynamicObject[] fakeBooks = args.getDataEntities();
        // With no entities there is nothing to reverse, and the data entities are left as they
        // are.
        if (fakeBooks.length == 0) {
            return;
        }
        // The option is read with a default of "false", so the GL parameter alone decides the mode
        // when the option is absent.
        boolean isOpenPeriod = Boolean.TRUE.toString().equalsIgnoreCase(getOption().getVariableValue(IS_OPEN_PERIOD, String.valueOf(Boolean.FALSE))) || GLBillParamEnum.OPEN_PERIOD.getBooleanValue();
        // 前端选择的期间列表
        String selectedPeriodsStrOnOption = getOption().getVariableValue("mul_select_period", "");
        List<Long> selectFakePeriodIds;
        // The selected-period list is honoured only in open-period mode. Each element is converted
        // through toString, so both numeric and string ids parse; for example ["101", 102] gives
        // [101L, 102L]. In every other case, the first book's curperiod is the single period used
        // for every book in the batch.
        if (StringUtils.isNotBlank(selectedPeriodsStrOnOption) && isOpenPeriod) {
            List<Object> mulSelectPeriodIds = (List<Object>) SerializationUtils.fromJsonString(selectedPeriodsStrOnOption, List.class);
            selectFakePeriodIds = mulSelectPeriodIds.stream().map(x -> Long.valueOf(x.toString())).collect(Collectors.toList());
        } else {
            selectFakePeriodIds = Collections.singletonList((Long) fakeBooks[0].getLong("curperiod"));
        }
        // 储存成功的账簿
        successBooks = new ArrayList<>(fakeBooks.length);
        // 储存不成功的账簿原因
        errorMsg = new ArrayList<>(fakeBooks.length);
        // 检测是否要跳过检查
        boolean ignored = getOption().containsVariable(ClosingErrorCode.UNINITIALIZE_CURRENT_ACCOUNT_WARN.getCode());
        boolean pass = true;
        if (!ignored) {
            // Every book and period pair is checked before any change is made, so all warnings
            // appear together. Each selected period id is first mapped to the book's own period
            // for its book type and organisation.
            for (DynamicObject fakeBook : fakeBooks) {
                for (Long selectFakePeriodId : selectFakePeriodIds) {
                    long orgId = fakeBook.getLong("org.id");
                    long bookTypeId = fakeBook.getLong("bookstype");
                    //获取真实的期间id
                    long realPeriodId = ClosePeriodUtils.getSelfPeriodIdByPeriodId(selectFakePeriodId, bookTypeId, orgId);
                    if (!uninitializeCurrentAccountCheck(orgId, bookTypeId, realPeriodId)) {
                        pass = false;
                    }
                }
            }
        }
        // Any warning stops the whole operation before any book changes. The data entities stay
        // untouched, and addWarnMsg has already marked the result as failed.
        if (!pass) {
            return;
        }

        // 反月结
        for (DynamicObject singleBook : fakeBooks) {
            // Clears the per-book variables so that addBatchLog cannot pick up values left by the
            // previous book when this book fails before singlePeriodAntiClose writes them.
            operateOption.setVariableValue("curPeriodId", "");
            operateOption.setVariableValue("realPeriodId", "");
            operateOption.setVariableValue("bookTypeName", "");
            // 只有全部失败才算失败
            Boolean isAnyOperateSuccess = selectFakePeriodIds.stream().map(fakePeriodId -> singlePeriodAntiClose(singleBook, fakePeriodId, isOpenPeriod)).reduce(false, (anySuccess, success) -> anySuccess || success);
            if (isAnyOperateSuccess) {
                // The batch log is written for every book, whether it succeeded or failed.
                addSuccessBook(singleBook);
            }
            // 生成单个账簿的日志
            addBatchLog(singleBook, isAnyOperateSuccess, args.getOperationKey());
        }
        // 处理结果，存在错误信息时操作不成功，失败原因是errorMsg所有元素的拼接
        if (!errorMsg.isEmpty()) {
            // The operation is marked failed whenever any message exists, even when some books
            // succeeded. Those books still remain as data entities below.
            operationResult.setSuccess(false);
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setMessage(String.join(DELIMITER, errorMsg));
            errorInfo.setErrorLevel(ErrorLevel.FatalError.name());
            operationResult.addErrorInfo(errorInfo);
        }
        // 账簿结果集改为成功的账簿集
        args.setDataEntities(successBooks.toArray(new DynamicObject[0]));
    }

    /**
     * 反期控制校验：需要控制时，只有结账人本人才能反结账
     *
     * @param orgID        核算组织ID
     * @param bookID       账簿ID
     * @param truePeriodID 真实期间ID
     * @return 是否允许反结账
     */
    private boolean checkValidityOfReperiodClose(long orgID, long bookID, Long truePeriodID) {
        // 存在反期控制且当前用户没有该特殊权限时，只有结账人本人才能反结账
        if (!isThereAnyNeedToFilter()) {
            // Without an active controller, or when the user holds the special permission, anyone
            // may reverse the close.
            return true;
        }
        Long curUser = UserServiceHelper.getCurrentUserId();
        Long periodUser = getUserByAntiClosePeriod(orgID, truePeriodID, bookID);
        // A missing closer (null or 0) allows anyone. For example, if the closer is 5, user 5 is
        // allowed and user 7 is refused.
        return periodUser == null || periodUser == 0L || periodUser.equals(curUser);
    }

    /*
     * 核算组织的gl_closestate中closestate为1时，取closeuser，其余情况返回null
     */
    private Long getUserByAntiClosePeriod(long orgID, Long truePeriodID, Long bookID) {
        // The book id is compared as a string, and only close-state rows from the two account-book
        // forms are considered.
        QFilter orgFilter = new QFilter("company", "=", orgID);
        QFilter bookFilter = new QFilter("accountbooks", "=", bookID.toString());
        QFilter periodFilter = new QFilter("period", "=", truePeriodID);
        QFilter bizAppFilter = new QFilter("subsysformnum", "in", new String[]{"gl_accountbook", "bd_accountbooks"});
        DynamicObject closeStateObject = QueryServiceHelper.queryOne("gl_closestate", "company, period, closestate, closeuser",
                new QFilter[]{orgFilter.and(bookFilter).and(periodFilter).and(bizAppFilter)});
        if (null == closeStateObject) {
            return null;
        }
        String successState = "1";
        String failState = "2";
        String defaultState = "0";
        String state = closeStateObject.getString("closestate");
        // Only state "1" yields the closing user. Any other state, or no row at all, yields null,
        // which the caller treats as unrestricted.
        switch (state) {
            case "0":
            case "2":
                return null;
            case "1":
                return closeStateObject.getLong("closeuser");
            default:
                return null;
        }
    }

    /**
     * 是否存在启用的反期控制，且当前用户没有该特殊权限
     *
     * @return 是否需要校验结账人
     */
    private boolean isThereAnyNeedToFilter() {
        // A null result means no restriction is active, so the closer check is not needed.
        DynamicObject antiClosePeriod = SpecialPermItemHelper.getInstance().getActivePermController(null, null);
        if (antiClosePeriod == null) {
            return false;
        }
        String id = antiClosePeriod.getString("id");
        Long curUserID = UserServiceHelper.getCurrentUserId();
        // Users holding the special permission item may reverse a close made by someone else.
        return !SpecialPermItemHelper.getInstance().checkUserHasTheSpecialPermItem(curUserID, id);
    }

    /**
     * Runs the checks for one book and one selected period in a fixed order: period exists, book
     * exists, period position, start period, already opened, closer, report submission, archives.
     * Each failure records a message and returns false. The result is true only when the final
     * save stores exactly one record. Exceptions from the update methods are rethrown and end the
     * whole batch.
     */
    private boolean singlePeriodAntiClose(DynamicObject singleBook, Long selectPeriodId, boolean isOpenPeriod) {
        // 组织id
        Long orgId = singleBook.getLong("org.id");
        //账簿类型
        Long bookTypeId = singleBook.getLong("bookstype");

        // 获取真实的期间id
        long realPeriodId = ClosePeriodUtils.getSelfPeriodIdByPeriodId(selectPeriodId, bookTypeId, orgId);
        // A non-positive id means the selected period has no counterpart for this book type and
        // organisation. The message therefore names the selected id.
        if (realPeriodId <= 0) {
            addErrorMsg(orgId, selectPeriodId, ResManager.loadKDString("期间不存在", "AntiClosePeriodOp_0", "fi-gl-opplugin"));
            return false;
        }

        // 账簿
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("bookstype", "=", bookTypeId);
        // The book is found by organisation and book type, not by the id of the operation entity.
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", qfBuilder.toArray());
        if (null == book) {
            addErrorMsg(orgId, selectPeriodId, ResManager.loadKDString("账簿不存在", "AntiClosePeriodOp_1", "fi-gl-opplugin"));
            return false;
        }

        //启用期间
        long startPeriodId = book.getLong(AccountBook.id_("startperiod"));
        //当前期间
        long curPeriodId = book.getLong(AccountBook.id_("curperiod"));

        //判断反月结期间和当前期间关系
        int compareToCurPeriod = ClosePeriodUtils.comparePeriod(realPeriodId, curPeriodId);

        // These values are stored before the remaining checks, so the batch log shows the period
        // pair even when a later check fails. With several periods, the last period processed
        // wins.
        operateOption.setVariableValue("curPeriodId", curPeriodId + "");
        operateOption.setVariableValue("realPeriodId", realPeriodId + "");
        operateOption.setVariableValue("bookTypeName", book.getDynamicObject("bookstype").getString("name"));

        // Only earlier periods can be reopened. The message shows the name of the current period.
        if (compareToCurPeriod > 0) {
            //大于当前期间
            DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "name", new QFilter("id", "=", curPeriodId).toArray());
            String curPeriodName = Objects.isNull(curPeriodDyn) ? "" : curPeriodDyn.getString("name");
            addErrorMsg(orgId, realPeriodId, String.format(ResManager.loadKDString("当前期间为%s。", "AntiClosePeriodOp_2", "fi-gl-opplugin"), curPeriodName));
            return false;
        }

        if (compareToCurPeriod == 0) {
            //反结期间为当前期间，不能反月结
            addErrorMsg(orgId, realPeriodId, ResManager.loadKDString("当前期间为反结期间，无需反月结。", "AntiClosePeriodOp_3", "fi-gl-opplugin"));
            return false;
        }

        //判断关系（反结期间和启用期间）
        if (isOpenPeriod && ClosePeriodUtils.comparePeriod(realPeriodId, startPeriodId) < 0) {
            addErrorMsg(orgId, realPeriodId, ResManager.loadKDString("打开的“期间”小于账簿“启用期间”。", "AntiClosePeriodOp_11", "fi-gl-opplugin"));
            return false;
        }

        if (ClosePeriodUtils.isHistoryOpenedPeriod(orgId, bookTypeId, realPeriodId)) {
            //是一个反结期间
            addErrorMsg(orgId, realPeriodId, ResManager.loadKDString("该期间已反月结。", "AntiClosePeriodOp_5", "fi-gl-opplugin"));
            return false;
        }

        if (!this.checkValidityOfReperiodClose(orgId, book.getLong("id"), realPeriodId)) {
            addErrorMsg(orgId, realPeriodId, ResManager.loadKDString("反结账人和结账人不是同一个人。", "AntiClosePeriodOp_6", "fi-gl-opplugin"));
            return false;
        }

        // The status flag is true when the external report service says reports for the period
        // were submitted. That blocks the reversal and uses the service's msg.
        Map<String, Object> map = checkReport(book, realPeriodId, isOpenPeriod);
        LOG.info("invoke bcm service, result = {}", map);
        boolean status = (boolean) map.get("status");
        if (status) {
            addErrorMsg(orgId, realPeriodId, (String) map.get("msg"));
            return false;
        }

        //判断期间内是否存在已归档的账表，存在则不允许反结账。
        if (!checkArchivePeriods(orgId, bookTypeId, realPeriodId, curPeriodId)) {
            return false;
        }

        // Open-period mode only records the period as opened. The book's current period is not
        // moved.
        if (isOpenPeriod) {
            //写入已打开期间
            return updateOpenedPeriodList(orgId, bookTypeId, realPeriodId);
        }
        // In normal mode, a target before the start period sets the current period to the start
        // period instead. For example, a start period S with a target before S leaves the current
        // period at S.
        if (ClosePeriodUtils.comparePeriod(realPeriodId, startPeriodId) < 0) {
            // 当前期间更新为启用期间
            return updateCurperiod(orgId, bookTypeId, startPeriodId);
        }
        //修改账簿的当前期间
        return updateCurperiod(orgId, bookTypeId, realPeriodId);
    }

    protected boolean checkArchivePeriods(Long orgId, Long bookTypeId, Long realPeriodId, Long curPeriodId) {
        // Returns, for each of the two ledger report types, the archived period ids in the range
        // from the target period to the current period.
        Multimap<String, Long> archiveTypePeriodIdMap = ArchiveService.checkArchivePeriods(orgId, bookTypeId, realPeriodId, curPeriodId,
                Arrays.asList("gl_rpt_subledger", "gl_rpt_generalledger"));
        if (archiveTypePeriodIdMap.isEmpty()) {
            return true;
        }
        // Each report-type and period pair adds one message, with the entity's display name
        // filling the %s.
        archiveTypePeriodIdMap.forEach((billType, periodId) -> addErrorMsg(orgId, periodId,
                ResManager.loadKDString("%s已归档，请先执行“反归档”", "AntiClosePeriodOp_10", GLApp.instance.oppluginModule(), GLUtil.getEntityDisplayName(billType))));
        return false;
    }

    protected Map<String, Object> checkReport(DynamicObject book, long realPeriodId, boolean isOpenPeriod) {
        // The result is a map with "status" (true means blocked) and an optional "msg". The
        // default of false lets the reversal go ahead.
        Map<String, Object> result = new HashMap<>(2);
        result.put("status", false);
        // 不为主账簿
        if (!AccountBooksType.MAIN_BOOK.getValue().equals(book.getString("bookstype.accounttype"))) {
            return result;
        }
        String orgNum = book.getString("org.number");
        String bookTypeNum = book.getString("bookstype.number");
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                String.join(",", "periodyear", "begindate", "periodnumber"),
                new QFilter("id", "=", realPeriodId).toArray());
        // A missing period record is treated as not reported.
        if (Objects.isNull(periodDyn)) {
            return result;
        }
        LOG.info("invoke bcm service, orgNum={}, bookTypeNum={}, periodYear={}, beginDate={}", orgNum, bookTypeNum, periodDyn.getString("periodyear"), periodDyn.getDate("begindate"));
        Map<String, Object> param = new HashMap<>(5);
        param.put("org", orgNum);
        param.put("book", bookTypeNum);
        param.put("year", periodDyn.getString("periodyear"));
        param.put("period", periodDyn.getString("periodnumber"));
        param.put("date", periodDyn.getDate("begindate"));
        try {
            Result<Map<String, Object>> invoke;
            // Open-period mode asks isAudittedSingle for that one period. Normal mode asks
            // isAuditted.
            if (isOpenPeriod) {
                invoke = MServiceHelper.invoke("fi", "bcm", "ReportToVoucherMsService", "isAudittedSingle", new Object[]{param});
            } else {
                invoke = MServiceHelper.invoke("fi", "bcm", "ReportToVoucherMsService", "isAuditted", new Object[]{param});
            }
            // If the call returns no value, the default map with status false is used.
            return invoke.orElse(result);
        } catch (RuntimeException ex) {
            // A runtime exception is only logged, and the lookup is retried in the
            // Boolean-returning form below.
            LOG.info("invoke_bcm_error:{}", ex.getMessage());
        }
        Result<Boolean> invoke;
        if (isOpenPeriod) {
            invoke = MServiceHelper.invoke("fi", "bcm", "ReportToVoucherMsService", "isAudittedSingle", new Object[]{param});
        } else {
            // In this form, normal mode passes organisation number, book-type number, year and
            // begin date as separate arguments instead of the parameter map.
            invoke = MServiceHelper.invoke("fi", "bcm", "ReportToVoucherMsService", "isAuditted", new Object[]{orgNum, bookTypeNum, periodDyn.getString("periodyear"), periodDyn.getDate("begindate")});
        }
        // msg is set whenever the call succeeds, but the caller reads it only when status is true.
        invoke.ifSuccess(status -> {
            result.put("status", status);
            result.put("msg", ResManager.loadKDString("反结账期间中存在报表已经上报，不能反结账。", "AntiClosePeriodOp_7", "fi-gl-opplugin"));
        });
        return result;
    }


    /**
     * Finds reconciliation-account initialisation states that ended after the target period. It
     * groups "number name" strings by their end-initialisation period and adds one warning per
     * period. It returns true only when no such state exists.
     */
    private boolean uninitializeCurrentAccountCheck(Long orgId, Long bookTypeId, Long periodId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        QFilter periodFilter = new QFilter("endinitperiod", ">", periodId);
        QFilter statueFilter = new QFilter("isendinit", "=", "1");
        DataSet initAccounts = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#uninitializeCurrentAccountCheck", "gl_reci_init_state", "endinitperiod, account.number, account.name", new QFilter[]{orgFilter, bookTypeFilter, periodFilter, statueFilter}, null);
        Map<Long, List<String>> initPeriodAccountsMap = new HashMap<>(16);
        for (Row initAccount : initAccounts) {
            List<String> accounts = initPeriodAccountsMap.computeIfAbsent(initAccount.getLong("endinitperiod"), k -> new ArrayList<>());
            accounts.add(initAccount.getString("account.number") + " " + initAccount.getString("account.name"));
        }
        if (initPeriodAccountsMap.isEmpty()) {
            return true;
        }
        initPeriodAccountsMap.forEach((initPeriodId, accounts) -> addWarnMsg(orgId, initPeriodId, ClosingErrorCode.UNINITIALIZE_CURRENT_ACCOUNT_WARN.getCode(), String.join(",", accounts)));
        return false;
    }

    /**
     * The warning carries the same code that the start of the operation checks as an option
     * variable to skip this pre-check. It also marks the whole result as failed.
     */
    private void addWarnMsg(Long orgId, Long periodId, String errorCode, String msg) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Warning);
        errorInfo.setErrorCode(errorCode);
        errorInfo.setMessage(formatMsg(orgId, periodId, msg));
        getOperationResult().addErrorInfo(errorInfo);
        getOperationResult().setSuccess(false);
    }

    /**
     * Keeps the raw text for the batch log and stores the formatted text for the final error info.
     */
    protected void addErrorMsg(Long orgId, Long periodId, String errorMsg) {
        this.logMsg = errorMsg;
        this.errorMsg.add(formatMsg(orgId, periodId, errorMsg));
    }

    /**
     * The template fills %1$s with the organisation name, %2$s with the period name and %3$s with
     * the message. If either lookup finds nothing, its name is an empty string.
     */
    private String formatMsg(Long orgId, Long periodId, String msg) {
        String format = ResManager.loadKDString("核算组织“%1$s”在期间“%2$s”%3$s。", "AntiClosePeriodOp_8", "fi-gl-opplugin");
        DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name", new QFilter("id", "=", orgId).toArray());
        String orgName = Objects.isNull(orgDyn) ? "" : orgDyn.getString("name");
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "name", new QFilter("id", "=", periodId).toArray());
        String periodName = Objects.isNull(periodDyn) ? "" : periodDyn.getString("name");
        return String.format(format, orgName, periodName, msg);
    }

    private void addSuccessBook(DynamicObject book) {
        successBooks.add(book);
    }

    // 更新 gl_openedperiod
    private boolean updateOpenedPeriodList(Long orgId, Long bookTypeId, Long periodId) {
        // Runs in its own new transaction. On an exception it marks a rollback, records the
        // message and rethrows, which leaves beginOperationTransaction.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DynamicObject openedPeriod = BusinessDataServiceHelper.newDynamicObject("gl_openedperiod");
                openedPeriod.set("org", orgId);
                openedPeriod.set("booktype", bookTypeId);
                openedPeriod.set("period", periodId);
                Object[] save = SaveServiceHelper.save(new DynamicObject[]{openedPeriod});
                // Success means the save returned exactly one result.
                return save.length == 1;
            } catch (Exception ex) {
                LOG.error(ex);
                handle.markRollback();
                addErrorMsg(orgId, periodId, ex.getMessage());
                throw ex;
            }
        }
    }

    // 更新 gl_accountbook
    private boolean updateCurperiod(Long orgId, Long bookTypeId, Long periodId) {
        // Uses the same new-transaction, rollback and rethrow pattern as updateOpenedPeriodList.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("org", "=", orgId);
                qfBuilder.add("bookstype", "=", bookTypeId);
                DynamicObject glAccountBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "id,accounttable", qfBuilder.toArray());
                if (glAccountBook == null) {
                    addErrorMsg(orgId, periodId, ResManager.loadKDString("账簿不存在", "AntiClosePeriodOp_1", "fi-gl-opplugin"));
                    return false;
                }
                // With account-table versioning, the reversal is refused if any initialisation
                // state under a different account table ended after the target period.
                boolean existAccTblVersion = BalanceTransferUtils.isAccountTableVersion(orgId, bookTypeId);
                if (existAccTblVersion) {
                    QFilter orgFilter = new QFilter("org", "=", orgId);
                    QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
                    QFilter acctTblFilter = new QFilter("accounttable", "!=", glAccountBook.get("accounttable_id"));
                    QFilter periodFilter = new QFilter("endinitperiod", ">", periodId);
                    boolean exsitFutureAccheckInit = QueryServiceHelper.exists("gl_reci_init_state", new QFilter[]{orgFilter, bookTypeFilter, acctTblFilter, periodFilter});
                    if (exsitFutureAccheckInit) {
                        addErrorMsg(orgId, periodId, ResManager.loadKDString("账簿已进行科目表版本化，无法反初始化往来科目。", "AntiClosePeriodOp_9", "fi-gl-opplugin"));
                        return false;
                    }
                }
                MainEntityType type = EntityMetadataCache.getDataEntityType("gl_accountbook");
                // The book is loaded in full, not from the cache, because it is about to be
                // written.
                DynamicObject accountBookDO = BusinessDataServiceHelper.loadSingle(glAccountBook.getPkValue(), type);
                accountBookDO.set("curperiod", periodId);
                // Cash-flow initialisation is undone when its initialisation period is later than
                // the new current period.
                if (accountBookDO.getBoolean("isendinitcashflow") && accountBookDO.getLong(GLField.id_("cashinitperiod")) > periodId) {
                    accountBookDO.set("isendinitcashflow", false);
                }
                Object[] save = BusinessDataWriter.save(type, new DynamicObject[]{accountBookDO});
                // Runs after the book save, inside the same transaction. The method's result
                // depends only on how many books were saved.
                antiAccheckAccountEndInit(orgId, bookTypeId, periodId);
                return save.length == 1;
            } catch (Exception ex) {
                LOG.error(ex);
                handle.markRollback();
                addErrorMsg(orgId, periodId, ex.getMessage());
                throw ex;
            }
        }
    }

    /**
     * 取消该期间之后结束初始化的往来科目的结束初始化状态
     */
    public void antiAccheckAccountEndInit(Long orgId, Long bookTypeId, Long periodId) {
        // Uses the same organisation, book-type, period and status filters as the pre-check, then
        // clears the end-initialisation flag and stamps the current user and time on each matching
        // record.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        QFilter statusFilter = new QFilter("isendinit", "=", "1");
        QFilter periodFilter = new QFilter("endinitperiod", ">", periodId);
        DynamicObject[] reciprocalInitStates = BusinessDataServiceHelper.load("gl_reci_init_state",
                "id, account, isendinit, modifier,modifydate", new QFilter[]{orgFilter, bookTypeFilter, periodFilter, statusFilter});
        Date now = TimeServiceHelper.now();
        Long userId = ContextUtil.getUserId();
        for (DynamicObject reciprocalInitState : reciprocalInitStates) {
            reciprocalInitState.set("isendinit", false);
            reciprocalInitState.set("modifier", userId);
            reciprocalInitState.set("modifydate", now);
        }
        // With no matching records, an empty array is saved.
        SaveServiceHelper.save(reciprocalInitStates);
    }

    private void addBatchLog(DynamicObject singleBook, boolean result, String operationKey) {
        // This is empty when the book failed before a period reached the point where bookTypeName
        // is set.
        String bookTypeName = operateOption.getVariableValue("bookTypeName", "");
        long orgId = singleBook.getLong("org.id");
        // Reads the ids stored by this book's last processed period. The "before" value is the
        // book's current period and the "after" value is the target period.
        String curPeriodIdStr = this.operateOption.getVariableValue("curPeriodId", "");
        String realPeriodIdStr = this.operateOption.getVariableValue("realPeriodId", "");
        DynamicObject curperiodDyn = StringUtils.isBlank(curPeriodIdStr) ? null : ClosePeriodUtils.getPeriod(Long.parseLong(curPeriodIdStr), "number");
        DynamicObject previousPeriodDyn = StringUtils.isBlank(realPeriodIdStr) ? null : ClosePeriodUtils.getPeriod(Long.parseLong(realPeriodIdStr), "number");
        String curperiodNum = curperiodDyn == null ? "" : curperiodDyn.getString("number");
        String previousPeriodNum = previousPeriodDyn == null ? "" : previousPeriodDyn.getString("number");
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("反结账", "AntiClosePeriodOp", "fi-gl-opplugin");
        MultiLangEnumBridge opDescBridge;
        // The search keyword is the book-type name, current period number and target period
        // number, separated by commas.
        String opKeyWord = bookTypeName + "," + curperiodNum + "," + previousPeriodNum;
        String[] descParams;
        if (result) {
            opDescBridge = new MultiLangEnumBridge("反结账成功，%1$s：操作前期间：%2$s，操作后期间：%3$s", "AntiClosePeriodOpBatchLogSuccess", "fi-gl-opplugin");
            descParams = new String[]{bookTypeName, curperiodNum, previousPeriodNum};
        } else {
            opDescBridge = new MultiLangEnumBridge("反结账失败，%1$s：%2$s。", "AntiClosePeriodOpBatchLogFail", "fi-gl-opplugin");
            // Failure entries show logMsg, the last raw message recorded before this book was
            // logged.
            descParams = new String[]{bookTypeName, logMsg};
        }
        ClosePeriodUtils.addBatchLog(result, opKeyWord, operationKey, opNameBridge, opDescBridge, orgId, descParams);
    }
}
