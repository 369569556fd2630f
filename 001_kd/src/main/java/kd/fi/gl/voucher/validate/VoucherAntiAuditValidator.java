/*
 * Checks each voucher for unaudit in a fixed order and stops at the first failure: deleted, not
 * audited, posted, then closed period. Status comes from the database when a stored row exists;
 * otherwise it falls back to the entity's own billstatus.
 */
package kd.fi.gl.voucher.validate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * 反审核校验：只有已审核、未过账、所属期间未结账的凭证才允许反审核
 */
public class VoucherAntiAuditValidator extends AbstractValidator {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setOperationName(ResManager.loadKDString("反审核", "VoucherAntiAuditValidator_0", "fi-gl-opplugin"));
    }

    @Override
    public void validate() {
        Map<Long, String> statusMap = VoucherUtils.getStatusFromDB(this.dataEntities);
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            long id = voucher.getLong("id");
            // Only an entity that came from the database can be judged deleted. A new, unsaved
            // entity has no stored row and falls through to its in-memory status.
            if (voucher.getDataEntityState().getFromDatabase() && !statusMap.containsKey(id)) {
                addErrorMessage(entity, ResManager.loadKDString("该条数据已被删除。", "VoucherAntiAuditValidator_1", "fi-gl-opplugin"));
                continue;
            }
            String status = statusMap.get(id) != null ? statusMap.get(id) : voucher.getString("billstatus");
            if (!"C".equals(status)) {
                addErrorMessage(entity, ResManager.loadKDString("只有已审核的凭证才允许反审核。", "VoucherAntiAuditValidator_2", "fi-gl-opplugin"));
                continue;
            }
            if (voucher.getBoolean("ispost")) {
                addErrorMessage(entity, ResManager.loadKDString("凭证已过账，不允许反审核。", "VoucherAntiAuditValidator_3", "fi-gl-opplugin"));
                continue;
            }
            DynamicObject book = voucher.getDynamicObject("book");
            DynamicObject period = voucher.getDynamicObject("period");
            // Without a book or a period the closed-period check cannot run, so the voucher passes
            // at this step.
            if (book == null || period == null) {
                continue;
            }
            long curPeriodId = book.getLong("curperiod_id");
            long periodId = period.getLong("id");
            // Period ids are compared numerically. A period at or after the book's current period
            // is treated as open without any query.
            if (periodId < curPeriodId) {
                // For an earlier period, the open periods of the voucher's org and book type are
                // queried once per voucher. If the voucher's period is not among them, it counts
                // as closed.
                List<Long> openPeriods = GLUtil.getOpenPeriod(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
                if (!openPeriods.contains(periodId)) {
                    addErrorMessage(entity, ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。", "VoucherAntiAuditValidator_4", "fi-gl-opplugin"));
                }
            }
        }
    }
}
