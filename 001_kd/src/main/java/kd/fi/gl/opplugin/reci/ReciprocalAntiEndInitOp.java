/*
 * Operation plugin that reverses the end of reciprocal initialization account by account inside
 * the operation transaction. beginOperationTransaction reads the book from the org and bookstype
 * variables and calls antiEndInit for each selected entity. It also bumps a shared progress
 * counter and turns each refusal or exception into a validation error. onReturnOperation then
 * drops every entity with an error from the success list.
 */
package kd.fi.gl.opplugin.reci;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

/**
 * 往来管理-反结束初始化操作插件
 * <p>
 * The reversal and its checks are the general ledger's reciprocal init service
 * (ReciprocalInitEndInitService.unInitCurrentBalance), reached as a micro-service and asked for one account at a
 * time, so that its answer belongs to that account.
 */
public class ReciprocalAntiEndInitOp extends AbstractOperationServicePlugIn {

    /**
     * Shared cache holding the progress counter, stored under the value of the finishedCountKey
     * option variable.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.reciEndInit);

    private static final Log logger = LogFactory.getLog(ReciprocalAntiEndInitOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // org and bookstype must be present as numeric variables; a missing or non-numeric value
        // throws before any account is handled.
        long orgId = Long.parseLong(getOption().getVariableValue("org"));
        long bookTypeId = Long.parseLong(getOption().getVariableValue("bookstype"));
        AccountBookInfo accountBookInfo = new AccountBookInfo(orgId, bookTypeId);
        // Keeps failed entities in processing order, so errors are listed in the order the
        // accounts were handled.
        Map<DynamicObject, String> failDyns = new LinkedHashMap<>(8);
        for (DynamicObject entity : e.getDataEntities()) {
            try {
                String refusal = antiEndInit(accountBookInfo, entity.getDynamicObject("account").getLong("id"));
                if (refusal != null) {
                    failDyns.put(entity, refusal);
                }
            } catch (Exception ex) {
                logger.error("handleAntiEndInit: ABORT on error:" + ex.getMessage(), ex);
                failDyns.put(entity, String.format(ResManager.loadKDString("%1$s：科目反结束初始化失败。", "ReciprocalAntiEndInitOp_0",
                        "fi-gl-opplugin"), entity.getString("account.number")));
            } finally {
                // Progress counter for callers, as for end-init: once per entity, refused or not.
                if (operateOption.containsVariable("finishedCountKey")) {
                    // Read, increment, write: a missing value starts the count at 1, otherwise it
                    // goes up by one, so 4 becomes 5.
                    String finishedCountKey = cache.get(operateOption.getVariableValue("finishedCountKey"));
                    if (Objects.isNull(finishedCountKey)) {
                        finishedCountKey = "1";
                    } else {
                        finishedCountKey = String.valueOf(Long.parseLong(finishedCountKey) + 1L);
                    }
                    cache.put(operateOption.getVariableValue("finishedCountKey"), finishedCountKey);
                }
            }
        }
        // Refusals are the operation's validation errors, so both the result form and the open API list them.
        for (Map.Entry<DynamicObject, String> failDyn : failDyns.entrySet()) {
            // Each failure gets its own ValidateResult tied to the entity's primary key, which
            // onReturnOperation uses to drop the entity from the success list.
            OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, failDyn.getKey().getPkValue());
            errorInfo.setMessage(failDyn.getValue());
            ValidateResult validateResult = new ValidateResult();
            validateResult.addErrorInfo(errorInfo);
            getOperationResult().setSuccess(false);
            getOperationResult().addValidateResult(validateResult);
        }
    }

    /**
     * Reverses the end of the account's reciprocal initialization: the service's refusal, or null when it was
     * reversed (or was not ended).
     */
    private String antiEndInit(AccountBookInfo accountBookInfo, long accountId) {
        Map<String, String> param = new HashMap<>(4);
        // The service takes a single-element list of string parameters: book id, account table id
        // and account id.
        param.put("bookId", String.valueOf(accountBookInfo.getId()));
        param.put("accountTable", String.valueOf(accountBookInfo.getAccountTableId()));
        param.put("account", String.valueOf(accountId));
        String response;
        // Its own transaction: a failure rolls back this account's reversal only.
        try (TXHandle tx = TX.requiresNew()) {
            response = DispatchServiceHelper.invokeBizService("fi", "gl", "ReciprocalInitEndInitService", "unInitCurrentBalance",
                    SerializationUtils.toJsonString(Collections.singletonList(param)));
        }
        // The response is a JSON list. The first entry that is not marked successful and carries a
        // message gives the refusal, trimmed. An entry with isSuccess false but no errorMessage
        // counts as no refusal.
        List<Map<String, Object>> results = SerializationUtils.fromJsonString(response, List.class);
        for (Map<String, Object> result : results) {
            if (!Boolean.TRUE.equals(result.get("isSuccess")) && result.get("errorMessage") != null) {
                return String.valueOf(result.get("errorMessage")).trim();
            }
        }
        return null;
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        for (IOperateInfo operateInfo : e.getOperationResult().getAllErrorOrValidateInfo()) {
            // Removing the key of each error or validation entry leaves only reversed accounts
            // among the returned success ids.
            e.getOperationResult().getSuccessPkIds().remove(operateInfo.getPkValue());
        }
    }
}
