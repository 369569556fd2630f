/*
 * Deletes the vouchers that each final-processing scheme generated in its account book's current
 * period, and keeps in the operation only the schemes whose deletion fully worked. Subclasses
 * supply the book type field and the relation type used to find vouchers in gl_voucherrelation.
 * First each scheme's voucher ids are collected or an error is recorded. Then each scheme's
 * vouchers go through the gl_voucher delete operation, sharing a list of already deleted ids.
 * Errors are keyed by scheme primary key and reported as fatal entries.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 删除方案在当前期间生成的凭证
 */
public abstract class AbstractFinalProcessingDelVchOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Loads the name used in error messages and the book type field that, together with the
        // org, finds the account book.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("name");
        fieldKeys.add(getBookTypeFieldKey());
    }
    /**
     * 账簿类型字段标识
     */
    protected abstract String getBookTypeFieldKey();

    /**
     * 获取凭证关联关系类型
     */
    protected abstract String getVoucherRelationType();

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> successDyns = new ArrayList<>(dataEntities.length);
        Map<Object, String> pkToError = new HashMap<>(dataEntities.length);
        Map<DynamicObject, List<Object>> scheme2vouchers = new HashMap<>(dataEntities.length);
        List<Object> successPks = new ArrayList<>(dataEntities.length);
        for (DynamicObject dyn : dataEntities) {
            StringBuilder msg = new StringBuilder();
            long orgId = dyn.getLong("org_id");
            // The reference id is read through the key plus _id, so a subclass returning bookstype
            // reads bookstype_id.
            long bookTypeId = dyn.getLong(getBookTypeFieldKey() + "_id");
            AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            if (accountBookInfo == null) {
                // 方案名称：该方案的账簿信息不存在。
                msg.append(String.format(ResManager.loadKDString("%s：该方案的账簿信息不存在。", "AbstractFinalProcessingDelVchOp_0",
                        "fi-gl-opplugin"), dyn.getString("name")));
            } else {
                // Only vouchers linked in the book's current period are looked up, so vouchers of
                // earlier periods stay untouched.
                long curPeriodId = accountBookInfo.getCurPeriodId();
                Object pkValue = dyn.getPkValue();
                QFilter srcEntityFilter = new QFilter("srcentity", "=", pkValue);
                QFilter typeFilter = new QFilter("type", "=", getVoucherRelationType());
                QFilter periodFilter = new QFilter("period", "=", curPeriodId);
                // Each gl_voucherrelation row whose source is this scheme and whose type and
                // period match gives one target voucher id.
                List<Object> voucherIds = QueryServiceHelper.query("gl_voucherrelation", "targentity", new QFilter[] { srcEntityFilter, typeFilter, periodFilter }).stream().map(x -> x.get("targentity"))
                        .collect(Collectors.toList());
                if (voucherIds.isEmpty()) {
                    // 方案名称：该方案未生成凭证，不能删除。
                    msg.append(String.format(ResManager.loadKDString("%s：该方案未生成凭证，不能删除。", "AbstractFinalProcessingDelVchOp_1",
                            "fi-gl-opplugin"), dyn.getString("name")));
                } else {
                    scheme2vouchers.put(dyn, voucherIds);
                }
            }
            // A scheme with a message never reaches the deletion loop, since it was not put into
            // scheme2vouchers.
            if (msg.length() > 0) {
                pkToError.put(dyn.getPkValue(), msg.toString());
            }
        }
        // HashMap order is not defined, so which scheme deletes a voucher shared with another
        // scheme can vary between runs.
        scheme2vouchers.forEach((k, v) -> {
            StringBuilder msg1 = new StringBuilder();
            // Drops ids already deleted for a scheme handled earlier in this loop, so the same
            // voucher is not deleted twice; this changes the list stored in the map.
            v.removeAll(successPks);
            // If every voucher was already removed by another scheme, the scheme gets no error
            // and is passed on as done.
            if (!v.isEmpty()) {
                OperationResult result = OperationServiceHelper.executeOperate("delete", "gl_voucher",
                        v.toArray(), null);
                // Only successes are shared, so failed ids are tried again by any later scheme
                // that also lists them.
                successPks.addAll(result.getSuccessPkIds());
                if (!result.isSuccess()) {
                    // For example, 5 vouchers with 3 deleted gives the partial message with count
                    // 3, while 0 deleted gives the plain failure message.
                    int successCount = result.getSuccessPkIds().size();
                    if (successCount > 0) {
                        // 方案“%1$s”删除凭证成功%2$d条，部分失败。
                        msg1.append(String.format(
                                ResManager.loadKDString("方案“%1$s”删除凭证成功%2$d条，部分失败。", "AbstractFinalProcessingDelVchOp_2",
                                        "fi-gl-opplugin"), k.getString("name"), successCount));
                    } else {
                        // 方案名称：该方案删除凭证失败。
                        msg1.append(String.format(ResManager.loadKDString("%s：该方案删除凭证失败。", "AbstractFinalProcessingDelVchOp_3",
                                "fi-gl-opplugin"), k.getString("name")));
                    }
                    // Each error or validation message from the delete is appended on its own line
                    // under the scheme's summary.
                    List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
                    for (IOperateInfo info : infos) {
                        msg1.append('\n');
                        msg1.append(info.getMessage());
                    }
                }
                if (msg1.length() > 0) {
                    pkToError.put(k.getPkValue(), msg1.toString());
                } else {
                    successDyns.add(k);
                }
            } else {
                successDyns.add(k);
            }
        });
        // Each failed scheme becomes one fatal DelVchError entry keyed by its primary key, and the
        // whole result is marked unsuccessful.
        if (!pkToError.isEmpty()) {
            OperationResult delResult = getOperationResult();
            for (Map.Entry<Object, String> errorInfo : pkToError.entrySet()) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("DelVchError", ErrorLevel.FatalError, errorInfo.getKey());
                operateErrorInfo.setMessage(errorInfo.getValue());
                operateErrorInfo
                        .setTitle(ResManager.loadKDString("删除凭证", "AbstractFinalProcessingDelVchOp_4", "fi-gl-opplugin"));
                delResult.addErrorInfo(operateErrorInfo);
            }
            delResult.setSuccess(false);
            delResult.setMessage("");
        }
        // Only schemes whose vouchers were all deleted, or had none left after sharing, stay in
        // the operation's data entities.
        e.setDataEntities(successDyns.toArray(new DynamicObject[0]));
    }
}
