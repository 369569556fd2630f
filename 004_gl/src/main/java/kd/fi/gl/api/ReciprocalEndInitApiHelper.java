/*
 * Exposes two open API endpoints that work on the initial balances of accounts in an account book
 * found by organization number and book type number. Both endpoints check, in the same order, that
 * the organization exists, the book type exists, a book is set up for the pair and the book
 * belongs to a business unit, and stop with one failure message at the first check that fails.
 * importBalance builds gl_initacccurrent objects for eligible accounts and runs the "importbal"
 * operation once. endinitOrAntiEndinit joins the accounts in the book's account table with a state
 * query, then runs the endinit or antiendinit operation in batches of ten. Each step records
 * success or failure maps in a list, which buildResult folds into one CustomApiResult.
 */
package kd.fi.gl.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.ext.fi.entity.property.AccountProp;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;

/**
 * Keeps no per-call state in fields, so each request builds its own lists, maps and operation
 * results.
 */
@ApiController(value = "gl", desc = "往来余额结束初始化")
public class ReciprocalEndInitApiHelper {
    /**
     * Keys of the small result maps built by buildFailResult and buildSuccessResult and read back
     * by buildResult.
     */
    private static final String SUCCESS_KEY = "success";
    private static final String MESSAGE_KEY = "message";
    /**
     * ANTIENDINIT and ENDINIT are the only accepted operationKey values, and the chosen one is
     * passed unchanged as the platform operation name.
     */
    private static final String ANTIENDINIT = "antiendinit";
    private static final String ENDINIT = "endinit";
    /**
     * Column name of the end-of-initialization period in the dataset returned by
     * ReciprocalInitUtils.
     */
    private static final String ENDINITPERIOD = "endinitperiod";

    /**
     * 通用科目结存数据 引入
     *
     * @param orgNum      组织编码
     * @param bookTypeNum 账簿类型编码
     * @param acctNums    科目编码列表
     */
    @ApiPostMapping("/importBalance")
    public CustomApiResult<String> importBalance(
            @ApiParam(value = "组织编码", example = "\"110220101\"", required = true) String orgNum,
            @ApiParam(value = "账簿类型编码", example = "\"2000001\"", required = true) String bookTypeNum,
            @ApiParam(value = "科目编码,为空则引入全部科目核算维度余额", example = "[\"1001\",\"1002\"]") List<String> acctNums) {
        // Collects every message of this call; buildResult reports failure if any entry is a
        // failure.
        List<Map<String, Object>> resultList = new ArrayList<>(8);
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", orgNum)});
        // An unknown organization number yields id 0, which is rejected straight away.
        long orgId = orgDyn == null ? 0 : orgDyn.getLong("id");
        if (orgId == 0) {
            resultList.add(buildFailResult(ResManager.loadKDString("核算主体为空", "CashflowQueryParamApi_0", "fi-gl-webapi")));
            return buildResult(resultList, 0);
        }

        DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[]{new QFilter("number", "=", bookTypeNum)});
        long bookTypeId = bookTypeDyn == null ? 0 : bookTypeDyn.getLong("id");
        if (bookTypeId == 0) {
            resultList.add(buildFailResult(ResManager.loadKDString("账簿类型不存在。", "ReciprocalEndInitApiHelper_0", "fi-gl-webapi")));
            return buildResult(resultList, 0);
        }

        // The book is looked up by the organization and book type ids; later filters use the ids
        // stored on the book.
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (bookInfo == null) {
            resultList.add(buildFailResult(ResManager.loadKDString("“账簿”为空。", "BalanceQueryParamApi_1", "fi-gl-webapi")));
            return buildResult(resultList, 0);
        }
        // Only books whose organization is a business unit may be processed.
        if (!bookInfo.isIsbizunit()) {
            resultList.add(buildFailResult(ResManager.loadKDString("请填写实体组织。", "ReciprocalEndInitApiHelper_13", "fi-gl-webapi")));
            return buildResult(resultList, 0);
        }

        // A null or empty list of account numbers means every eligible account is imported.
        boolean isImportAll = false;
        if (acctNums == null || acctNums.isEmpty()) {
            isImportAll = true;
        }

        List<QFilter> accountFilter = ReciprocalUtils.getAccAccountFilter(bookInfo.getOrgId(), bookInfo.getBookTypeId(), bookInfo.getAccountTableId());
        // Excludes accounts whose master id is already marked as ended in gl_reci_init_state for
        // this organization and book type, so an explicitly requested ended account is reported as
        // not eligible.
        accountFilter.add(new QFilter("masterid", QCP.not_in, endInitAccount(bookInfo)));
        if (!isImportAll) {
            accountFilter.add(new QFilter("number", QCP.in, acctNums));
        }
        // Loads only accounts that pass the table filter and, when numbers were given, match them.
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountview", "id, number, masterid", accountFilter.toArray(new QFilter[0]));
        Map<String, DynamicObject> acctNumDynMap = new HashMap<>(8);
        // Indexes accounts by number; if two loaded accounts share a number, the later one wins.
        for (DynamicObject account : accounts) {
            acctNumDynMap.put(account.getString("number"), account);
        }
        //科目编码
        acctNums = isImportAll ? new ArrayList<>(acctNumDynMap.keySet()) : acctNums;
        //当前期间
        long curPeriodId = bookInfo.getCurPeriodId();
        //单据集合
        List<DynamicObject> dynamicObjects = new ArrayList<>(8);
        List<String> notAvailableAccNums = new ArrayList<>(8);
        // Walks the requested numbers, or every loaded number in import-all mode, where nothing
        // can be missing.
        for (String accNum : acctNums) {
            DynamicObject account = acctNumDynMap.get(accNum);
            // A number outside the filtered set is not an error here; it is gathered for one
            // combined message and skipped.
            if (account == null) {
                notAvailableAccNums.add(accNum);
                continue;
            }
            // Each new object only carries its account; organization, book type and period reach
            // the operation through option variables.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gl_initacccurrent");
            dynamicObject.set("account", account);
            dynamicObjects.add(dynamicObject);
        }

        OperateOption operateOption = OperateOption.create();
        //设置操作开启变量
        operateOption.setVariableValue("org", String.valueOf(orgId));
        operateOption.setVariableValue("bookstype", String.valueOf(bookTypeId));
        // The book's current period is the period the balances are imported into.
        operateOption.setVariableValue("period", String.valueOf(curPeriodId));
        //引入数据
        OperationResult result = OperationServiceHelper.executeOperate("importbal", "gl_initacccurrent", dynamicObjects.toArray(new DynamicObject[0]), operateOption);

        // Numbers that were not eligible always produce a failure entry, even when the operation
        // itself succeeded for the rest.
        boolean hasError = false;
        if (!notAvailableAccNums.isEmpty()) {
            hasError = true;
            Map<String, Object> buildResult = buildFailResult(String.format(ResManager.loadKDString("科目编码%s不符合导入核算维度余额条件。", "ReciprocalEndInitApiHelper_4", "fi-gl-webapi"), String.join(",", notAvailableAccNums)));
            resultList.add(buildResult);
        }
        // The success message is added only when the operation succeeded and no number was
        // rejected.
        if (result.isSuccess() && !hasError) {
            Map<String, Object> buildResult = buildSuccessResult(ResManager.loadKDString("导入核算维度余额成功。", "ReciprocalEndInitApiHelper_6", "fi-gl-webapi"));
            resultList.add(buildResult);
        } else if (!result.getValidateResult().getValidateErrors().isEmpty()) {
            for (ValidateResult validateError : result.getValidateResult().getValidateErrors()) {
                for (OperateErrorInfo info : validateError.getAllErrorInfo()) {
                    Map<String, Object> buildResult = buildFailResult(info.getMessage());
                    resultList.add(buildResult);
                }
            }
        } else if (!hasError) {
            Map<String, Object> buildResult = buildFailResult(ResManager.loadKDString("导入核算维度余额失败。", "ReciprocalEndInitApiHelper_5", "fi-gl-webapi"));
            resultList.add(buildResult);
        }
        // The success count is the number of primary keys the operation reports as successful.
        return buildResult(resultList, result.getSuccessPkIds().size());
    }

    /**
     * 结束初始化或反结束初始化
     *
     * @param orgNum       组织编码
     * @param bookTypeNum  账簿类型编码
     * @param accNums      科目编码和期间编码列表
     * @param operationKey 操作类型
     */
    @ApiPostMapping("/endinitOrAntiEndinit")
    public CustomApiResult<String> endinitOrAntiEndinit(
            @ApiParam(value = "组织编码", example = "\"110220101\"", required = true) String orgNum,
            @ApiParam(value = "账簿类型编码", example = "\"2000001\"", required = true) String bookTypeNum,
            @ApiParam(value = "科目编码和期间编码，为空则取所有科目", example = "[\"1001\",\"1002\"]") List<String> accNums,
            @ApiParam(value = "操作类型，结束初始化：endinit，反结束初始化：antiendinit", example = "\"endinit\"", required = true) String operationKey) {
        List<Map<String, Object>> resultList = new ArrayList<>(8);

        DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", orgNum)});
        long orgId = orgDyn == null ? 0 : orgDyn.getLong("id");
        if (orgId == 0) {
            resultList.add(buildFailResult(ResManager.loadKDString("核算主体为空", "CashflowQueryParamApi_0", "fi-gl-webapi")));
            return buildResult(resultList, 0);
        }

        DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[]{new QFilter("number", "=", bookTypeNum)});
        long bookTypeId = bookTypeDyn == null ? 0 : bookTypeDyn.getLong("id");
        if (bookTypeId == 0) {
            resultList.add(buildFailResult(ResManager.loadKDString("账簿类型不存在。", "ReciprocalEndInitApiHelper_0", "fi-gl-webapi")));
            return buildResult(resultList, 0);
        }
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (accountBookInfo == null) {
            resultList.add(buildFailResult(ResManager.loadKDString("“账簿”为空。", "BalanceQueryParamApi_1", "fi-gl-webapi")));
            return buildResult(resultList, 0);
        }
        if (!accountBookInfo.isIsbizunit()) {
            resultList.add(buildFailResult(ResManager.loadKDString("请填写实体组织。", "ReciprocalEndInitApiHelper_13", "fi-gl-webapi")));
            return buildResult(resultList, 0);
        }

        // The operation key is checked only after the organization and book checks, so a bad key
        // with a bad organization reports the organization error.
        if (!ENDINIT.equals(operationKey) && !ANTIENDINIT.equals(operationKey)) {
            resultList.add(buildFailResult(ResManager.loadKDString("操作类型参数必须为endinit或antiendinit。", "ReciprocalEndInitApiHelper_3", "fi-gl-webapi")));
            return buildResult(resultList, 0);
        }
        boolean isOperateAll = false;
        if (accNums == null || accNums.isEmpty()) {
            isOperateAll = true;
        }

        // Also decides which accounts ReciprocalInitUtils returns, so each mode only sees the
        // accounts its operation can apply to.
        boolean needEndInit = ENDINIT.equals(operationKey);
        long accountTableId = accountBookInfo.getAccountTableId();
        // The real entity is created only to borrow its display name for the lightweight entity
        // type built below.
        IDataEntityType dataEntityType = BusinessDataServiceHelper.newDynamicObject("gl_initacccurrent").getDataEntityType();
        // The in-memory type has only id, account and period, which is all the operation is given
        // for each account.
        MainEntityType mainEntityType = new MainEntityType();
        mainEntityType.setName("gl_initacccurrent");
        mainEntityType.setDisplayName(dataEntityType.getDisplayName());
        // 主键
        LongProp pkProp = new LongProp();
        pkProp.setPrimaryKey(Boolean.TRUE);
        pkProp.setName("id");
        mainEntityType.registerSimpleProperty(pkProp);
        // 科目
        mainEntityType.registerProperty("account", AccountProp.class, null, false);
        //结束期
        mainEntityType.registerProperty("period", BaseDataProp.class, null, false);
        List<DynamicObject> reciprocalInitStates = new ArrayList<>(8);

        // Aggregates the results of every batch; executeInitOrAntiInitOperate merges into it and
        // only ever turns its success flag false.
        OperationResult result = new OperationResult();
        List<String> notAvailableAccNums = new ArrayList<>(8);
        // 查询科目维度
        DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id acct", ReciprocalUtils.getAccAccountFilter(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountTableId).toArray(new QFilter[0]), null);
        DataSet endInitSet = ReciprocalInitUtils.queryIsEndInitReciprocalInit(needEndInit, accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountTableId);
        // The inner join keeps only accounts that are both in the account table and returned by
        // the state query, together with their end period.
        try (DataSet ds = endInitSet.join(dSet, JoinType.INNER).on("id", "acct")
                .select("id", ENDINITPERIOD).finish()) {
            // When the joined dataset is null, no operation runs and only the messages below are
            // reported.
            if (ds != null) {
                List<Long> acctIds = new ArrayList<>(16);
                Map<String, DynamicObject> acctNumMap = new HashMap<>(16);
                Map<Long, DynamicObject> periodIds = new HashMap<>(16);
                Map<Long, Long> acctToPeriod = new HashMap<>(16);
                long curPeriodId = accountBookInfo.getCurPeriodId();
                // The current period is preloaded as a key so it can serve as the fallback period
                // for accounts without one.
                periodIds.put(curPeriodId, null);
                // Records each joined account id and its end period; a repeated id keeps the last
                // period read.
                for (Row row : ds) {
                    Long acctId = row.getLong("id");
                    Long endInitPeriodId = row.getLong(ENDINITPERIOD);
                    acctIds.add(acctId);
                    periodIds.put(endInitPeriodId, null);
                    acctToPeriod.put(acctId, endInitPeriodId);
                }
                // Accounts are keyed by number, which matches the numbers the caller sends.
                setAcctDynById("bd_accountview", "id,number,masterid", acctIds, acctNumMap);
                // Fills the period map values in place; an id with no bd_period row keeps a null
                // value.
                setDynamicObjectById("bd_period", "id,number", periodIds);
                // In operate-all mode every joined account is processed, so none can be rejected.
                accNums = isOperateAll ? new ArrayList<>(acctNumMap.keySet()) : accNums;
                for (String acctNum : accNums) {
                    DynamicObject dynAcct = acctNumMap.get(acctNum);
                    // A requested number outside the joined set is gathered for the combined
                    // message and skipped.
                    if (dynAcct == null) {
                        notAvailableAccNums.add(acctNum);
                        continue;
                    }
                    DynamicObject reciprocalInitState = mainEntityType.createInstance();
                    long accountId = dynAcct.getLong("id");
                    // The primary key is the account id, so the success count returned counts
                    // accounts.
                    reciprocalInitState.set("id", accountId);
                    reciprocalInitState.set("account", dynAcct);
                    Long periodId = acctToPeriod.get(accountId);
                    // Falls back to the current period when no end period was mapped for the
                    // account.
                    if (periodId == null) {
                        periodId = curPeriodId;
                    }
                    reciprocalInitState.set("period", periodIds.get(periodId));
                    reciprocalInitStates.add(reciprocalInitState);
                    //每10个操作一次
                    if (reciprocalInitStates.size() % 10 == 0) {
                        executeInitOrAntiInitOperate(orgId, bookTypeId, reciprocalInitStates, result, operationKey);
                    }
                }
                // Sends the remainder smaller than ten once the loop ends.
                if (!reciprocalInitStates.isEmpty()) {
                    executeInitOrAntiInitOperate(orgId, bookTypeId, reciprocalInitStates, result, operationKey);
                }
            }
        }

        boolean hasError = false;
        if (!notAvailableAccNums.isEmpty()) {
            hasError = true;
            Map<String, Object> buildResult = buildFailResult(String.format(ResManager.loadKDString("科目编码%s不符合结束往来初始条件。", "ReciprocalEndInitApiHelper_1", "fi-gl-webapi"), String.join(",", notAvailableAccNums)));
            resultList.add(buildResult);
        }

        // The success entry has an empty message because buildResult reads messages of failures
        // only.
        if (result.isSuccess() && !hasError) {
            Map<String, Object> buildResult = buildSuccessResult("");
            resultList.add(buildResult);
        } else if (!result.getValidateResult().getValidateErrors().isEmpty()) {
            for (ValidateResult validateError : result.getValidateResult().getValidateErrors()) {
                for (OperateErrorInfo info : validateError.getAllErrorInfo()) {
                    Map<String, Object> buildResult = buildFailResult(info.getMessage());
                    resultList.add(buildResult);
                }
            }
        } else if (!hasError) {
            // Both messages are loaded, and the one matching the requested operation is used.
            String endinitMsg = ResManager.loadKDString("结束初始化失败。", "ReciprocalEndInitApiHelper_9", "fi-gl-webapi");
            String antiAndinitMsg = ResManager.loadKDString("反结束初始化失败。", "ReciprocalEndInitApiHelper_10", "fi-gl-webapi");
            Map<String, Object> buildResult = buildFailResult(needEndInit ? endinitMsg : antiAndinitMsg);
            resultList.add(buildResult);
        }
        return buildResult(resultList, result.getSuccessPkIds().size());
    }

    /**
     * Updates the values of the given map in place, keyed by the ids already present as keys; ids
     * not found keep their previous value.
     */
    private void setDynamicObjectById(String entityName, String selectProperties, Map<Long, DynamicObject> dynIdMap) {
        QFilter filter = new QFilter("id", QCP.in, dynIdMap.keySet());
        DynamicObject[] dyns = BusinessDataServiceHelper.load(entityName, selectProperties, filter.toArray());
        for (DynamicObject dyn : dyns) {
            dynIdMap.put(dyn.getLong("id"), dyn);
        }
    }

    /**
     * Unlike setDynamicObjectById, fills a map keyed by account number, so an id with no matching
     * row simply has no entry.
     */
    private void setAcctDynById(String entityName, String selectProperties, List<Long> acctIds, Map<String, DynamicObject> dynIdMap) {
        QFilter filter = new QFilter("id", QCP.in, acctIds);
        DynamicObject[] dyns = BusinessDataServiceHelper.load(entityName, selectProperties, filter.toArray());
        for (DynamicObject dyn : dyns) {
            dynIdMap.put(dyn.getString("number"), dyn);
        }
    }

    /**
     * Turns the collected entries into one response: any failure entry makes the whole call fail
     * with code "500".
     */
    private CustomApiResult<String> buildResult(List<Map<String, Object>> resultList, int successCount) {
        boolean hasFail = false;
        StringBuilder errorMsgSb = new StringBuilder();
        for (Map<String, Object> result : resultList) {
            // An entry without a success flag is treated as a failure.
            boolean success = (boolean) result.getOrDefault(SUCCESS_KEY, false);
            if (!success) {
                hasFail = true;
                // Failure messages are appended with no separator between them.
                errorMsgSb.append(result.getOrDefault(MESSAGE_KEY, ""));
            }
        }
        if (hasFail) {
            // For example, with successCount 2 and failure messages "A" and "B", the message is
            // the formatted "成功2项。" followed by "AB".
            String countMessage = ResManager.loadResFormat("成功%s项。", "ReciprocalEndInitApiHelper_11", "fi-gl-webapi", successCount);
            // Drops CR LF pairs so messages from validation errors stay on one line.
            String errorMsg = errorMsgSb.toString().replaceAll("\\r\\n", "");
            return CustomApiResult.fail("500", countMessage + errorMsg);
        }
        // An empty result list also gives the success response.
        return CustomApiResult.success(ResManager.loadKDString("操作成功。", "ReciprocalEndInitApiHelper_14", "fi-gl-webapi"));
    }

    /**
     * Runs one batch and merges its outcome into the shared result; the caller relies on the list
     * being cleared afterwards.
     */
    private void executeInitOrAntiInitOperate(long orgId, long bookTypeId, List<DynamicObject> reciprocalInitStates, OperationResult operationResultAll, String operationKey) {
        OperateOption operateOption = OperateOption.create();
        //设置操作开启变量
        operateOption.setVariableValue("org", String.valueOf(orgId));
        operateOption.setVariableValue("bookstype", String.valueOf(bookTypeId));
        // The batch size variable matches the caller's chunks of ten.
        operateOption.setVariableValue("batchsize", "10");
        //执行结束初始化或反结束初始化
        OperationResult operationResult = OperationServiceHelper.executeOperate(operationKey, "gl_initacccurrent", reciprocalInitStates.toArray(new DynamicObject[0]), operateOption);
        // Once any batch has failed, later successful batches cannot set the overall result back
        // to success.
        if (operationResultAll.isSuccess()) {
            operationResultAll.setSuccess(operationResult.isSuccess());
        }
        operationResultAll.mergeOperateResult(operationResult);
        // Clearing lets the caller reuse the same list, and resets its size for the modulo-ten
        // check.
        reciprocalInitStates.clear();
    }

    /**
     * Failure entry read by buildResult; the message text is included in the response.
     */
    private Map<String, Object> buildFailResult(String errorMessage) {
        Map<String, Object> result = new HashMap<>(8);
        result.put(SUCCESS_KEY, false);
        result.put(MESSAGE_KEY, errorMessage);
        return result;
    }

    /**
     * Success entry; its message is never shown because buildResult only reports success through a
     * fixed message.
     */
    private Map<String, Object> buildSuccessResult(String successMessage) {
        Map<String, Object> result = new HashMap<>(8);
        result.put(SUCCESS_KEY, true);
        result.put(MESSAGE_KEY, successMessage);
        return result;
    }

    /**
     * Returns the master ids of accounts already marked as ended for the book's organization and
     * book type, used by importBalance to leave those accounts out.
     */
    private Set<Long> endInitAccount(AccountBookInfo bookInfo) {
        QFilter filter = new QFilter("org", QCP.equals, bookInfo.getOrgId());
        filter.and(new QFilter("booktype", QCP.equals, bookInfo.getBookTypeId()));
        filter.and(new QFilter("isendinit", QCP.equals, true));
        return QueryServiceHelper.query("gl_reci_init_state", "account.masterid", filter.toArray()).stream()
                .map(v -> v.getLong("account.masterid"))
                .collect(Collectors.toSet());
    }
}
