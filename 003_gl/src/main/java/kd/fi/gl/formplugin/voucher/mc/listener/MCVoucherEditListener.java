/*
 * Forwards voucher row events to the multi-currency form service bound to the edit view. Copied
 * rows are handed over whole. Updates are handled only for book type, currency and entry
 * direction.
 */
package kd.fi.gl.formplugin.voucher.mc.listener;

import kd.fi.gl.formplugin.voucher.mc.service.MCVoucherFormService;
import kd.fi.gl.formplugin.voucher.valuechange.IRowValueChangedListener;
import kd.fi.gl.formplugin.voucher.valuechange.annotation.CaptureField;
import kd.fi.gl.formplugin.voucher.valuechange.events.CopyRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

public class MCVoucherEditListener implements IRowValueChangedListener {
    @Override
    public void onCopy(CopyRowEventArgs args) {
        MCVoucherFormService.get(args.getVoucherEditView()).onCopyRow(args);
    }

    @Override
    @CaptureField(fields = {"booktype", "currency", "entrydc"})
    public void onUpdate(UpdateRowEventArgs args) {
        Object newValue = args.getNewValue();
        // A null new value is ignored, so clearing any of these fields triggers nothing.
        if (newValue == null) {
            return;
        }
        MCVoucherFormService service = MCVoucherFormService.get(args.getVoucherEditView());
        switch (args.getPropKey()) {
            case "booktype":
                // Visibility is refreshed before the local currency is set for the new book type.
                service.initVisible();
                service.setLocalCurrency();
                break;
            case "currency":
                service.onCurrencyChanged(args);
                break;
            case "entrydc":
                service.onEntryDCChanged(args);
                break;
            default:
                break;
        }
    }


}
