/*
 * Runs anti-cancel checks on reversal vouchers only. It reads current statuses from the database
 * and reports saved vouchers whose row has gone. The remaining vouchers go through the parent's
 * status handling and then a check of the source voucher they reverse.
 */
package kd.fi.gl.voucher.validate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.voucher.util.VoucherUtils;

public class ReverseVoucherAntiCancelValidator extends VoucherAntiCancelValidator {

    @Override
    public void validate() {
        Map<Long, String> map = VoucherUtils.getStatusFromDB(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            boolean isReverse = dataEntity.getDataEntity().getBoolean("isreverse");
            if (isReverse) {
                DynamicObject v = dataEntity.getDataEntity();
                // A voucher read from the database but missing from the status map no longer
                // exists, so it gets one message and no further checks.
                if (v.getDataEntityState().getFromDatabase() && !map.containsKey(v.getLong("id"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("该条数据已被删除。",
                        "ReverseVoucherAntiCancelValidator_0", "fi-gl-opplugin"));
                    continue;
                }
                // Prefers the database status and falls back to the in-memory billstatus for
                // vouchers not found there.
                String status = map.get(v.getLong("id")) != null ? map.get(v.getLong("id")) : v.getString("billstatus");
                this.validateHandle(dataEntity, status);
            }
        }
    }

    @Override
    protected void validateHandle(ExtendedDataEntity voucher, String status) {
        // checkReverse runs after the parent's handling, whatever that reported.
        super.validateHandle(voucher, status);
        checkReverse(voucher);
    }

    private void checkReverse(ExtendedDataEntity v) {
        // The source voucher is found through sourcebill and loaded in full. Its status must be C,
        // or the non-booked message is raised; only then is its balance judged, and any non-blank
        // result becomes the error text.
        long id = v.getDataEntity().getLong("sourcebill");
        DynamicObject srcV = BusinessDataServiceHelper.loadSingle(id, "gl_voucher");
        if (!"C".equals(srcV.getString("billstatus"))) {
            this.addErrorMessage(v, ResManager.loadKDString("非记账凭证不允许被冲销。",
                "ReverseVoucherAntiCancelValidator_1", "fi-gl-opplugin"));
            return;
        }
        String errormsg = VoucherAgainst.judgeBalance(srcV);
        if (StringUtils.isNotBlank(VoucherAgainst.judgeBalance(srcV))) {
            this.addErrorMessage(v, errormsg);
            return;
        }
    }
}
