/*
 * Static utility with one entry point. It loads the given vouchers and has CashFlowItemHelper
 * designate and recalculate their items. It then collects each voucher's item ids, saves all the
 * vouchers, and updates the temporary cash flow records.
 */
package kd.fi.gl.voucher.preset;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.voucher.dtxservice.VoucherPresetParm;

/**
 * 保存后的凭证按现金流量预设规则指定现金流量项目：主表未填写的凭证给非现金科目分录预设主表项目，
 * 只有补充资料未填写的凭证给非损益科目分录预设补充资料项目；随后重算凭证的现金流量状态，
 * 并用指定后的项目更新临时现金流量
 */
public class CashFlowPresetService {

    private CashFlowPresetService() {
    }

    public static void batchPreset(VoucherPresetParm presetParm) {
        Set<Long> voucherIds = presetParm.getVoucherIds();
        // Null or empty id sets return before anything is loaded or saved.
        if (voucherIds == null || voucherIds.isEmpty()) {
            return;
        }
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(voucherIds.toArray(),
                EntityMetadataCache.getDataEntityType("gl_voucher"));
        // A copy of the passed map is used, so entries for vouchers outside voucherIds are kept
        // and the parameter object itself is not changed.
        Map<Long, Set<Long>> voucher2Cashflow = new HashMap<>(presetParm.getVoucher2Cashflow());
        for (DynamicObject voucher : vouchers) {
            CashFlowItemHelper.designCF(voucher);
            CashFlowItemHelper.calculateEntry(voucher, false);
            Set<Long> cfIds = new HashSet<>(8);
            for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
                long mainCf = entry.getLong("maincfitem_id");
                long suppCf = entry.getLong("suppcfitem_id");
                // An id of 0 means no item on that side and is skipped; main and supplementary ids
                // share one set, so an item used on both sides counts once.
                if (mainCf != 0L) {
                    cfIds.add(mainCf);
                }
                if (suppCf != 0L) {
                    cfIds.add(suppCf);
                }
            }
            // The newly collected set replaces any earlier entry for that voucher in the copied
            // map.
            voucher2Cashflow.put(voucher.getLong("id"), cfIds);
        }
        // Saving comes before the temporary cash flow update, which receives the original ids and
        // the org map from the parameter.
        SaveServiceHelper.save(vouchers);
        TempVoucherCFService.updateOrInsert(voucherIds, presetParm.getvId2orgId(), voucher2Cashflow);
    }
}
