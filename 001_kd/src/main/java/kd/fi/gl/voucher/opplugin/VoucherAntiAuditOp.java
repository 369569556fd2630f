/*
 * Runs the unaudit action on general-ledger vouchers. Before the transaction it adds the audit
 * fields to the loaded properties and registers two validators. Inside the transaction it looks at
 * vouchers whose org has the syndel system parameter on, finds their linked vouchers in
 * gl_voucher_relation, deletes those through the gl_voucher delete operation, and removes the
 * relation rows for the deletions that succeeded. A voucher whose linked deletion fails gets an
 * error on this operation's result and is dropped from the entities that go on, so the change log
 * and later steps see only the rest. After the transaction the remaining vouchers go to
 * asynchronous ict record handling.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.util.MultiLangPunc;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.IctRecordUtil;
import kd.fi.gl.util.TipsUtils;
import kd.fi.gl.voucher.count.VoucherCountHelper;
import kd.fi.gl.voucher.validate.VoucherAntiAuditIctRecordValidator;
import kd.fi.gl.voucher.validate.VoucherAntiAuditValidator;

public class VoucherAntiAuditOp extends AbstractVoucherServicePlugIn {
    /**
     * Key of the org-level system parameter that turns on deleting linked vouchers during unaudit.
     */
    private static final String SYNDEL = "syndel";
    private static final Log logger = LogFactory.getLog(VoucherAntiAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        // Loads the audit flag, auditor and audit date with each voucher, on top of the fields the
        // parent asks for.
        keys.add("ischeck");
        keys.add("auditor");
        keys.add("auditdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new VoucherAntiAuditValidator());
        e.getValidators().add(new VoucherAntiAuditIctRecordValidator());
    }

    @Override
    protected String getVoucherAction() {
        return "antiaudit";
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        Map<Long, String> id2billNo = new HashMap<>(entities.length);
        // 反审核时，若组织开启同步删除参数，则同步删除对应的协同凭证。
        Map<Long, Boolean> map = new HashMap<>(16);
        List<Long> ids = new ArrayList<>(entities.length);
        for (DynamicObject entity : entities) {
            Long id = entity.getLong("id");
            Long orgId = entity.getLong("org.id");
            // The parameter is read once per org, and a null value counts as off; with three
            // vouchers in two orgs, getSystemParam runs twice.
            if (!map.containsKey(orgId)) {
                Object obj = GLUtil.getSystemParam(SYNDEL, orgId);
                map.put(orgId, obj != null && (Boolean) obj);
            }
            if (map.get(orgId)) {
                ids.add(id);
            }
            // Billno by voucher id, used later to name the source voucher in error messages.
            id2billNo.put(entity.getLong("id"), entity.getString("billno"));
        }
        if (!ids.isEmpty()) {
            // Reads only the relation rows whose source is an unaudited voucher in an org with
            // syndel on.
            DynamicObjectCollection dyns = QueryServiceHelper.query("gl_voucher_relation",
                    "destvoucherid, srcvoucherid", new QFilter("srcvoucherid", "in", ids).toArray());
            Map<Long, Long> src2destMap = new HashMap<>();
            dyns.forEach(synVchDyn -> {
                // Keyed by the linked (dest) voucher id with the source id as the value, so a
                // failed delete can be traced back to its source; if one dest id appears in
                // several rows, the last row read wins.
                Long previousSrc = src2destMap.put(synVchDyn.getLong("destvoucherid"), synVchDyn.getLong("srcvoucherid"));
            });
            if (!src2destMap.isEmpty()) {
                // Deletes the linked vouchers by running the standard delete operation on
                // gl_voucher with the dest ids.
                OperationResult result = OperationServiceHelper.executeOperate(
                        "delete", "gl_voucher", src2destMap.keySet().toArray(new Long[0]),
                        OperateOption.create());
                // Removes relation rows only for dest vouchers whose delete succeeded, so the rows
                // for failed ones stay.
                DeleteServiceHelper.delete("gl_voucher_relation", new QFilter("destvoucherid", "in", result.getSuccessPkIds()).toArray());
                Set<Long> failedSrcVchSet = new HashSet<>();
                result
                        .getAllErrorOrValidateInfo()
                        .stream()
                        .map(operateInfo -> {
                            // Each error carries a dest voucher id; mapping it back gives the
                            // source voucher id, which becomes the pk of the new error and the key
                            // for its billno.
                            Long errorPK = src2destMap.get(operateInfo.getPkValue());
                            String errorBillNo = id2billNo.get(errorPK);
                            OperateErrorInfo synDelError = new OperateErrorInfo("ERROR_VCH_SYN_DEL", ErrorLevel.Error, errorPK);
                            synDelError.setPkValue(errorPK);
                            // %1$s：同步删除协同凭证失败，%2$s。
                            String failedMsg = ResManager.loadKDString("%1$s：同步删除协同凭证失败，%2$s。",
                                    "VoucherAntiAuditOp_0", "fi-gl-opplugin",
                                    errorBillNo, operateInfo.getMessage());
                            synDelError.setMessage(TipsUtils.safeSuffix(failedMsg, MultiLangPunc.fullStop()));
                            return synDelError;
                        }).forEach(error -> {
                            getOperationResult().addErrorInfo(error);
                            // Collects the source ids that failed so those vouchers can be dropped
                            // below.
                            failedSrcVchSet.add((Long) error.getPkValue());
                        });
                if (!failedSrcVchSet.isEmpty()) {
                    // Vouchers whose linked delete failed leave the batch here. For example, with
                    // sources 1 and 2 where the delete of 2's linked voucher fails, only voucher 1
                    // goes on to the change log and later steps.
                    e.setDataEntities(Arrays.stream(e.getDataEntities())
                            .filter(srcVchEntity -> !failedSrcVchSet.contains(srcVchEntity.getPkValue()))
                            .toArray(DynamicObject[]::new));
                }
            }
        }
        // Runs after the filtering, so only vouchers still in the batch get an antiaudit change
        // log entry.
        VoucherCountHelper.createChangeLog(e.getDataEntities(), getVoucherAction(), true);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        IctRecordUtil.asyncIctRecordHandle(e.getDataEntities());
    }
}
