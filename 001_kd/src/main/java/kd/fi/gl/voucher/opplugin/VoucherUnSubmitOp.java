/*
 * Withdraws submission under action key "unsubmit". It loads ischeck and adds
 * VoucherUnsubmitValidator after the base validators; no save step of its own is added here.
 */
package kd.fi.gl.voucher.opplugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.gl.voucher.validate.VoucherUnsubmitValidator;

/**
 * 撤销提交凭证
 */
public class VoucherUnSubmitOp extends AbstractVoucherServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("ischeck");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new VoucherUnsubmitValidator());
    }

    @Override
    protected String getVoucherAction() {
        return "unsubmit";
    }
}
