/*
 * Runs the antipost action on vouchers: it adds the post time to the loaded fields and registers
 * VoucherAntiPostValidator on top of the parent's validators, leaving the work itself to the
 * parent's service.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.gl.voucher.validate.VoucherAntiPostValidator;

/**
 * 凭证反过账类
 */
public class VoucherAntiPostOp extends AbstractVoucherServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("posttime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new VoucherAntiPostValidator());
    }

    @Override
    protected String getVoucherAction() {
        return "antipost";
    }

}
