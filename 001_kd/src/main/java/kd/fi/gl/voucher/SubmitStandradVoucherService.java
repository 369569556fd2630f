/*
 * Prepares each voucher for submission before it is handled: it runs the parent's pre-processing,
 * fills user fields through VoucherUtils, then copies the book's base currency id into
 * localcur_id. A voucher without a book stops the operation with a business exception.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * <pre>
 *  • 描述：提交标准凭证
 * </pre>
 */
public class SubmitStandradVoucherService extends AbstractVoucherService {
    @Override
    public void beforDealSingleVoucher(DynamicObject voucherInfo, OperateOption option) {
        // A null voucher returns at once, so neither the parent hook nor the filling steps run for
        // it.
        if (voucherInfo == null) {
            return;
        }
        super.beforDealSingleVoucher(voucherInfo, option);

        // 2.填入凭证人员信息
        VoucherUtils.fillUser(voucherInfo, option);

        // 3.填入头信息：本位币
        filledHeadVoucher(voucherInfo);
    }

    /**
     * <p>
     * filledHeadVoucher(填入凭证头信息：本位币)
     * </p>
     * 
     * @param voucherInfo
     */
    private void filledHeadVoucher(DynamicObject voucherInfo) {
        DynamicObject book = voucherInfo.getDynamicObject("book");
        if (book == null) {
            throw new KDBizException(ResManager.loadKDString("凭证账簿未赋值。",
                    "SubmitStandradVoucherService_0", "fi-gl-opplugin", new Object[0]));
        }
        // The local currency is overwritten with the book's base currency id whatever value it
        // held before.
        voucherInfo.set("localcur_id", book.getLong("basecurrency.id"));
    }
}
