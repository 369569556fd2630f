/*
 * Routes each exchange-rate hook of the voucher edit page to the MCVoucherFormService obtained for
 * the current view, so rate-type updates, rate updates and foreign-currency checks all run against
 * that view's multi-currency form service. The two updateExRateType overloads differ only in
 * argument type and both call setExRateType. The two boolean queries take the view as a parameter
 * instead of reading it from an argument object.
 */
package kd.fi.gl.formplugin.voucher.mc.service.impl;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.args.EntryExRateArg;
import kd.fi.gl.formplugin.voucher.args.EntryGridBindDataExRateArg;
import kd.fi.gl.formplugin.voucher.mc.service.MCVoucherFormService;
import kd.fi.gl.formplugin.voucher.service.IVoucherEditExRateService;

public class MulLocalExRateService implements IVoucherEditExRateService {

    @Override
    public void updateExRateType(EntryExRateArg arg) {
        MCVoucherFormService.get(arg.getView()).setExRateType(arg);
    }

    @Override
    public void updateExRateType(EntryGridBindDataExRateArg arg) {
        MCVoucherFormService.get(arg.getView()).setExRateType(arg);
    }

    @Override
    public void updateExRate(EntryExRateArg arg) {
        MCVoucherFormService.get(arg.getView()).setExRate(arg);
    }

    @Override
    public boolean isExistsForeignCurrencyEntry(VoucherEditView voucherEditView, DynamicObjectCollection entries) {
        return MCVoucherFormService.get(voucherEditView).isExistsForeignCurrencyEntry(entries);
    }

    @Override
    public boolean isForeignCurrencyEntry(VoucherEditView voucherEditView, int rowIndex) {
        return MCVoucherFormService.get(voucherEditView).isForeignCurrencyEntry(rowIndex);
    }

}
