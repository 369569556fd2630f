/*
 * For each selected entity, deletes the reciprocal initialization records that match its account,
 * currency and dimension values. It then has TransBalToReciUtil convert that period's balances
 * into new records and save them. Deletion and conversion run entity by entity, in that order.
 * Conversion messages become errors on the entity, and onReturnOperation removes those entities
 * from the success list.
 */
package kd.fi.gl.opplugin.reci;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.TransBalToReciUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 往来管理-导入核算维度余额（gl_initacccurrent 的 importbal）：每个科目先删除原有往来初始化数据
 * （限所选币别、核算维度），再把科目余额表初始化期间的期初余额转成往来初始化数据保存。
 * 变量：org、bookstype，period（初始化期间，未给时取账簿当前期间）。
 */
public class ReciprocalImportBalOp extends AbstractOperationServicePlugIn {

    private static final String INIT = "gl_initacccurrent";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        long orgId = Long.parseLong(getOption().getVariableValue("org"));
        long bookTypeId = Long.parseLong(getOption().getVariableValue("bookstype"));
        AccountBookInfo bookInfo = new AccountBookInfo(orgId, bookTypeId);
        // period, when given, must be numeric; otherwise the book's current period is used for
        // every entity.
        long periodId = getOption().containsVariable("period") ? Long.parseLong(getOption().getVariableValue("period"))
                : bookInfo.getCurPeriodId();
        for (DynamicObject entity : e.getDataEntities()) {
            DynamicObject account = entity.getDynamicObject("account");
            DynamicObject currency = entity.getDynamicObject("currency");
            DynamicObject assgrp = entity.getDynamicObject("assgrp");
            // No assist group, or one with id 0, means no dimension filter; otherwise the group's
            // JSON value maps each dimension key to its value.
            Map<String, Object> assist = new HashMap<>(assgrp == null || assgrp.getLong("id") == 0L ? Collections.emptyMap()
                    : SerializationUtils.fromJsonString(assgrp.getString("value"), Map.class));
            // Null, empty and "0" values are dropped so unset dimensions narrow neither the
            // deletion nor the conversion.
            assist.values().removeIf(v -> v == null || "".equals(v.toString()) || "0".equals(v.toString()));
            deleteInit(bookInfo, account, currency, assist);
            List<AssistFilterEntry> entries = null;
            // entries stays null when no dimension is left; each remaining dimension becomes one
            // filter entry holding a single id.
            if (!assist.isEmpty()) {
                entries = new ArrayList<>(assist.size());
                for (Map.Entry<String, Object> value : assist.entrySet()) {
                    entries.add(new AssistFilterEntry(value.getKey(), Collections.singleton(Long.valueOf(value.getValue().toString())),
                            FlexEntityMetaUtils.getFlexProperty(value.getKey())));
                }
            }
            // When no currency is selected, null is passed instead of an id array.
            Long[] currencyIds = currency == null ? null : new Long[]{currency.getLong("id")};
            StringBuilder msg = new TransBalToReciUtil().transBalanceToReciprocalAndSave(account, entries, periodId, currencyIds, bookInfo);
            // Any non-empty message marks the entity failed, and the message is trimmed before it
            // is shown.
            if (msg.length() > 0) {
                OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, entity.getPkValue());
                errorInfo.setMessage(msg.toString().trim());
                getOperationResult().setSuccess(false);
                getOperationResult().addErrorInfo(errorInfo);
            }
        }
    }

    /** 删除科目下原有的往来初始化数据：选了币别、核算维度时只删其下的 */
    private void deleteInit(AccountBookInfo bookInfo, DynamicObject account, DynamicObject currency, Map<String, Object> assist) {
        // Records are matched through account.masterid, so any account row sharing that masterid
        // qualifies.
        QFBuilder qf = new QFBuilder("org", "=", bookInfo.getOrgId()).and("booktype", "=", bookInfo.getBookTypeId())
                .and("account.masterid", "=", account.get("masterid"));
        if (currency != null) {
            qf.and("currency", "=", currency.getPkValue());
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject init : QueryServiceHelper.query(INIT, "id,assgrp.value", qf.toArray())) {
            String value = init.getString("assgrp.value");
            Map<String, Object> initAssist = value == null ? Collections.emptyMap() : SerializationUtils.fromJsonString(value, Map.class);
            // A record is marked for deletion when every selected dimension appears in it with the
            // same string value. Extra dimensions on the record do not matter, and an empty
            // selection matches every record. Example: selection {f1: 5} matches {f1: 5, f2: 7}
            // but not {f2: 7}.
            if (assist.entrySet().stream().allMatch(x -> initAssist.get(x.getKey()) != null
                    && Objects.equals(x.getValue().toString(), initAssist.get(x.getKey()).toString()))) {
                ids.add(init.get("id"));
            }
        }
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(INIT), ids.toArray());
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        for (OperateErrorInfo errorInfo : e.getOperationResult().getAllErrorInfo()) {
            // Removes every entity that got an error from the success ids.
            e.getOperationResult().getSuccessPkIds().remove(errorInfo.getPkValue());
        }
    }
}
