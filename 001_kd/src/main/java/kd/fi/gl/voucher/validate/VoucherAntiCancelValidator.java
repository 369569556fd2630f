/*
 * Checks each voucher before an operation that makes a voided voucher take effect again, and
 * reports failures through the validator's messages. validate first reads stored statuses for the
 * whole batch, then runs checkReci once, which scans reconciliation-check accounts and leaves a
 * list in ThreadCache. After that each voucher goes through a fixed sequence of checks: deleted
 * row, closed period, disabled book, and finally a status that must be void ("D"). A voucher stops
 * at the first check it fails, so it gets at most one message from this sequence.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.util.VoucherUtils;

public class VoucherAntiCancelValidator extends AbstractValidator {
    /**
     * ThreadCache key under which checkReci stores its account id list, so later code on the same
     * thread can read it back with the same key.
     */
    private static final String RECIPROTAL_INIT_STATE_EKY = "voucher-reciprotal-status-key";

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setOperationName(ResManager.loadKDString("凭证生效", "VoucherAntiCancelValidator_0", "fi-gl-opplugin"));
    }

    @Override
    public void validate() {
        // Statuses are read from storage for the whole batch, keyed by voucher id, rather than
        // trusting the in-memory billstatus, which may be out of date.
        Map<Long, String> map = VoucherUtils.getStatusFromDB(this.dataEntities);
        checkReci();
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            // A voucher marked as loaded from the database but with no stored status no longer has
            // a row, so it is reported as deleted. New vouchers skip this check.
            if((voucher.getDataEntityState().getFromDatabase() && !map.containsKey(voucher.getLong("id")))){
                addErrorMessage(entity, ResManager.loadKDString("该条数据已被删除。", "VoucherAntiCancelValidator_1", "fi-gl-opplugin"));
                continue;
            }

            DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(voucher.getLong("book_id"),"gl_accountbook");
            Long curPeriodId = book.getDynamicObject("curperiod").getLong("id");
            Long vchPeriodId = voucher.getDynamicObject("period").getLong("id");
            List<Long> opPeriod = GLUtil.getOpenPeriod(voucher.getLong("org.id"),voucher.getLong("booktype.id"));
            // Period ids are compared as if they were ordered in time. For example, with current
            // period 12, voucher period 10 and open periods [11, 12], 10 is earlier and not open,
            // so the voucher fails. A voucher in period 12 or in an open period passes.
            if (vchPeriodId < curPeriodId && !opPeriod.contains(vchPeriodId)) {
                addMessage(entity, ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。", "VoucherAntiCancelValidator_2", "fi-gl-opplugin"), ErrorLevel.Error);
                continue;
            }
            String enable = book.getString("enable");
            if("0".equals(enable)){
                addMessage(entity, ResManager.loadKDString("无法操作已禁用账簿的凭证。", "VoucherAntiCancelValidator_3", "fi-gl-opplugin"), ErrorLevel.Error);
                continue;
            }
            // The stored status wins; the entity's own billstatus is the fallback only when the
            // map has no entry, for example for a voucher not yet saved.
            String status = (map.get(voucher.getLong("id")) != null) ? map.get(voucher.getLong("id")) : voucher.getString("billstatus");
            validateHandle(entity, status);
        }
    }

    protected void validateHandle(ExtendedDataEntity voucher, String status) {
        // checkStatus returns true for every status except "D", so only void vouchers pass.
        if (checkStatus(status)) {
            addErrorMessage(voucher, ResManager.loadKDString("作废凭证才允许生效。", "VoucherAntiCancelValidator_4", "fi-gl-opplugin"));
            return;
        }
    }

    /**
     * 非作废状态(D)的凭证不允许生效
     */
    private boolean checkStatus(String status) {
        if ("D".equals(status)) {
            return false;
        }
        return true;
    }

    /**
     * Runs in two passes over every entry whose account has accheck set. The first pass collects
     * account master ids and loads their gl_reci_init_state rows in one query. The second pass
     * matches each entry against those rows.
     */
    private void checkReci() {
        List<Long> acctIds = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObjectCollection col = obj.getDynamicObjectCollection("entries");
            for (DynamicObject entry : col) {
                DynamicObject acct = entry.getDynamicObject("account");
                if (null != acct && acct.getBoolean("accheck")) {
                    acctIds.add(acct.getLong("masterid"));
                }
            }
        }
        Map<String, DynamicObject> map = new HashMap<>();
        if (!acctIds.isEmpty()) {
            QFilter facctId = new QFilter("account.masterid", "in", acctIds);
            DynamicObjectCollection col = QueryServiceHelper.query("gl_reci_init_state", "org,booktype,account.masterid,endinitperiod,isendinit", new QFilter[]{facctId});
            for (DynamicObject obj : col) {
                // The composite key is org, booktype and account master id, so the same account in
                // different books or orgs maps to different state rows.
                String key = obj.getLong("org") + "-" + obj.getLong("booktype") + "-" + obj.getLong("account.masterid");
                map.put(key, obj);
            }
        }
        List<Long> acctId_no = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObjectCollection col = obj.getDynamicObjectCollection("entries");
            for (DynamicObject entry : col) {
                DynamicObject acct = entry.getDynamicObject("account");
                if (null != acct && acct.getBoolean("accheck")) {
                    long acctId = acct.getLong("id");
                    // Built from the voucher's org and booktype and the entry's master id, in the
                    // same format used above, so it finds that row.
                    String key = obj.getLong("org.id") + "-" + obj.getLong("booktype.id") + "-" + acct.getLong("masterid");
                    if (map.containsKey(key)) {
                        DynamicObject reci = map.get(key);
                        long period = obj.getLong("period.id");
                        long initPeriod = reci.getLong("endinitperiod");
                        // Only vouchers dated before the account's endinitperiod are examined. For
                        // example, voucher period 5 with endinitperiod 7 adds a message if
                        // isendinit is true, and otherwise records the account id. Period 7 or
                        // later records nothing.
                        if (period < initPeriod) {
                            boolean isEndInit = reci.getBoolean("isendinit");
                            if (isEndInit) {
                                addMessage(dataEntity, ResManager.loadKDString("科目已结束往来初始化，不允许提交凭证。", "VoucherAntiCancelValidator_5", "fi-gl-opplugin"));
                            } else {
                                acctId_no.add(acctId);
                            }
                        }
                    } else {
                        // Accounts with no init-state row are always recorded. The list holds
                        // account ids, not master ids, and an account that appears in several
                        // entries is added once per entry.
                        acctId_no.add(acctId);
                    }
                }
            }
        }
        // The list is stored even when empty, so it replaces any value an earlier call left under
        // this key.
        ThreadCache.put(RECIPROTAL_INIT_STATE_EKY, acctId_no);
    }
}
