/*
 * Checks each voucher for cancellation against its stored status, falling back to the in-memory
 * billstatus for rows that are not yet stored. Each voucher gets at most one error.
 */
package kd.fi.gl.voucher.validate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * 作废校验：只有暂存、已提交（未审核、未过账）的凭证才允许作废
 */
public class VoucherCancelValidator extends AbstractValidator {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setOperationName(ResManager.loadKDString("作废", "VoucherCancelValidator_0", "fi-gl-opplugin"));
    }

    @Override
    public void validate() {
        // One database read covers the whole batch; a missing id means either a deleted row or an
        // entity that was never saved.
        Map<Long, String> statusMap = VoucherUtils.getStatusFromDB(this.dataEntities);
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            long id = voucher.getLong("id");
            // Only an entity that came from the database can be judged deleted; an unsaved entity
            // is checked by its own billstatus.
            if (voucher.getDataEntityState().getFromDatabase() && !statusMap.containsKey(id)) {
                addErrorMessage(entity, ResManager.loadKDString("该条数据已被删除。", "VoucherCancelValidator_1", "fi-gl-opplugin"));
                continue;
            }
            String status = statusMap.get(id) != null ? statusMap.get(id) : voucher.getString("billstatus");
            // An already cancelled voucher gets its own message. Otherwise && binds tighter than
            // ||, so the next branch fires when the status is neither A nor B, or when the voucher
            // is posted. For example, status B with ispost true fails, and status A with ispost
            // false passes.
            if ("D".equals(status)) {
                addErrorMessage(entity, ResManager.loadKDString("凭证已作废。", "VoucherCancelValidator_2", "fi-gl-opplugin"));
            } else if (!"A".equals(status) && !"B".equals(status) || voucher.getBoolean("ispost")) {
                addErrorMessage(entity, ResManager.loadKDString("只有暂存或已提交的凭证才允许作废。", "VoucherCancelValidator_3", "fi-gl-opplugin"));
            }
        }
    }
}
