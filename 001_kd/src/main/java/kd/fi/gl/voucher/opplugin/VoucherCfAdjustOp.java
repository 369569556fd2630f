/*
 * Assigns supplementary cash flow items to voucher entries from the account-to-item mapping stored
 * in gl_accedit for the voucher's org and book type. A validator first rejects archived vouchers,
 * vouchers in closed periods unless the history parameter allows it, and vouchers whose status the
 * org does not allow to change. Inside the transaction, setCf sets each mapped entry's item and
 * amount and recomputes the voucher's supplementary status. The base class then logs balances and
 * saves the vouchers.
 */
package kd.fi.gl.voucher.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

/**
 * 补充资料调整：按科目设置（gl_accedit）的科目与补充资料项目对应关系，为凭证分录指定补充资料项目和金额
 */
public class VoucherCfAdjustOp extends AbstractVoucherCfAdjustPlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Ids from all entities are gathered first, so the archive check and the voucher
                // query each run once per batch rather than once per voucher.
                Set<Long> vchIds = new HashSet<>(dataEntities.length);
                for (ExtendedDataEntity entity : dataEntities) {
                    vchIds.add(entity.getDataEntity().getLong("id"));
                }
                Set<Long> archived = getArchivedVocuher(vchIds);
                Map<Long, DynamicObject> vchDyns = new HashMap<>(vchIds.size());
                // A fresh query supplies org, book type, period and bill status for each id,
                // independent of the loaded entity fields.
                for (DynamicObject vch : QueryServiceHelper.query("gl_voucher", "id,org,booktype,period,billstatus", new QFilter("id", "in", vchIds).toArray())) {
                    vchDyns.put(vch.getLong("id"), vch);
                }
                for (ExtendedDataEntity entity : dataEntities) {
                    long vchId = entity.getDataEntity().getLong("id");
                    DynamicObject vch = vchDyns.get(vchId);
                    long orgId = vch.getLong("org");
                    // The checks run in order and only the first failing one adds a message:
                    // archived, then closed period, then the status parameter.
                    if (archived.contains(vchId)) {
                        addErrorMessage(entity, ResManager.loadKDString("凭证已归档，无法调整。", "VoucherCfAdjustOp_0", "fi-gl-opplugin"));
                    } else if (!SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false)
                            && GLUtil.isClosePeriod(orgId, vch.getLong("booktype"), vch.getLong("period"))) {
                        // A closed period blocks the change only when parameter mdifyhiscfitem is
                        // false for the org; when the parameter is unset it is read as false.
                        addErrorMessage(entity, ResManager.loadKDString("当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数。", "VoucherCfAdjustOp_1", "fi-gl-opplugin"));
                    } else if (!GLUtil.isCurrentVoucherAllowModifyCF(orgId, vch.getLong("booktype"), vch.getLong("period"), vch.getString("billstatus"))) {
                        addErrorMessage(entity, ResManager.loadKDString("“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证不允许修改补充资料。", "VoucherCfAdjustOp_4", "fi-gl-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    protected void setCf(DynamicObject[] vouchers) {
        Map<String, Map<Long, Long>> accSuppItems = new HashMap<>(2);
        for (DynamicObject voucher : vouchers) {
            // The mapping is loaded once per org and book type pair, keyed as org id, "-", book
            // type id (e.g. "100-200"), and reused for the other vouchers of that pair in the
            // batch.
            Map<Long, Long> accSuppItem = accSuppItems.computeIfAbsent(voucher.getLong("org_id") + "-" + voucher.getLong("booktype_id"),
                    k -> getAccSuppItem(voucher.getLong("org_id"), voucher.getLong("booktype_id")));
            boolean designated = false;
            BigDecimal suppAmt = BigDecimal.ZERO;
            for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
                // Entries whose account is not in the mapping keep whatever supplementary item and
                // amount they already had.
                Long suppItemId = accSuppItem.get(entry.getLong("account_id"));
                if (suppItemId != null) {
                    entry.set("suppcfitem", BusinessDataServiceHelper.loadSingleFromCache(suppItemId, "gl_cashflowitem"));
                    // The amount is local credit minus local debit, e.g. credit 0 and debit 150
                    // give -150.
                    entry.set("suppcfamount", entry.getBigDecimal("creditlocal").subtract(entry.getBigDecimal("debitlocal")));
                }
                // Both newly set and already present items count toward the total, so an entry
                // left untouched still affects the status.
                if (entry.getDynamicObject("suppcfitem") != null) {
                    designated = true;
                    suppAmt = suppAmt.add(entry.getBigDecimal("suppcfamount"));
                }
            }
            // 指定的补充资料金额合计为0时调整完成，否则为部分调整
            if (designated) {
                // E.g. entries of +150 and -150 sum to 0 and give "c", while +150 alone gives "b".
                // A voucher with no entry carrying an item keeps its current suppstatus.
                voucher.set("suppstatus", suppAmt.signum() == 0 ? "c" : "b");
            }
        }
    }

    /**
     * 科目设置：科目id -> 补充资料项目id
     */
    private static Map<Long, Long> getAccSuppItem(long orgId, long bookTypeId) {
        Map<Long, Long> map = new HashMap<>(8);
        // Only one gl_accedit row is looked up for the org and book type; with none, the empty map
        // means setCf sets no new items.
        DynamicObject dyn = QueryServiceHelper.queryOne("gl_accedit", "id",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)});
        if (dyn == null) {
            return map;
        }
        // The full record is loaded because the accounts sit in a multi-value field on each
        // entryentity row.
        DynamicObject accedit = BusinessDataServiceHelper.loadSingle(dyn.getLong("id"), "gl_accedit");
        for (DynamicObject row : accedit.getDynamicObjectCollection("entryentity")) {
            DynamicObjectCollection accounts = row.getDynamicObjectCollection("accounts");
            for (DynamicObject account : accounts) {
                // Each account in a row maps to that row's item; an account listed in several rows
                // ends up with the item of the last row read.
                map.put(account.getLong("fbasedataid_id"), row.getLong("suppitem_id"));
            }
        }
        return map;
    }

    @Override
    protected String getFailMessage() {
        return ResManager.loadKDString("“补充资料调整”调整失败。", "VoucherCfAdjustOp_2", "fi-gl-opplugin");
    }
}
