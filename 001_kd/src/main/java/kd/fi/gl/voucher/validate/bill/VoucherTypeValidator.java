/*
 * Checks that the voucher type's master id is among the types the operation context returns for
 * the voucher's org. On success it sets the voucher's vouchertype field to that type's object.
 */
package kd.fi.gl.voucher.validate.bill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.VoucherOperateContext;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 校验凭证类型在当前组织下是否可用
 * 并绑定凭证的凭证类型属性
 */
public class VoucherTypeValidator implements IVoucherValidator {

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        // The map is keyed by master id, so the lookup uses the type's master id.
        Map<Long, DynamicObject> voucherTypeMap = VoucherOperateContext.get().getVoucherTypeMap(vchExtDataEntityWrapper.getOrgId());
        Long vTypeMasterId=vchExtDataEntityWrapper.getVchDynWrapper().getVoucherTypeMasterId();
        boolean isVoucherTypeUsable = voucherTypeMap.containsKey(vTypeMasterId);
        // A failure returns before binding, so vouchertype is set only for usable types and never
        // to null by this lookup.
        if (!isVoucherTypeUsable) {
            return result.setErrorMsg(ResManager.loadKDString(
                    "当前组织下该凭证类型不可用，请前往“总账>基础设置>凭证类型”下查看当前组织该凭证类型是否已被取消分配、删除或者禁用。", "VoucherTypeValidator_0",
                    GLApp.instance.oppluginModule(), new Object[0]));
        }
        // 绑定凭证类型的单头属性
        vchExtDataEntityWrapper.getVchDynWrapper().set("vouchertype", voucherTypeMap.get(vTypeMasterId));

        return result;
    }
}
