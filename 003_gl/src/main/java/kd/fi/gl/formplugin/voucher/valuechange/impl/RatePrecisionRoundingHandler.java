/*
 * Rounds the local exchange rate on an entry row to that row's rate precision when the entered
 * value has more decimal places. It writes the rounded value back to the model and cancels the
 * original change.
 */
package kd.fi.gl.formplugin.voucher.valuechange.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.valuechange.IRowValueChangedListener;
import kd.fi.gl.formplugin.voucher.valuechange.annotation.CaptureField;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

public class RatePrecisionRoundingHandler implements IRowValueChangedListener {

    @Override
    @CaptureField(fields = "localrate")
    public void onUpdate(UpdateRowEventArgs args) {
        IRowValueChangedListener.super.onUpdate(args);

        // The cast expects the localrate value to be a BigDecimal or null. A null rate leaves the
        // row untouched.
        BigDecimal exchangeRate = (BigDecimal) args.getNewValue();

        if (exchangeRate == null) {
            return;
        }

        VoucherEditView voucherEditView = args.getVoucherEditView();

        int rowIndex = args.getRowIndex();

        int ratePrecision = voucherEditView.getValueGetter().getExchangeRatePrecision(rowIndex);

        // stripTrailingZeros ignores padding zeros. With precision 4, 6.50000 (scale 1 once
        // stripped) is left alone, while 6.123456 is written back as 6.1235 using HALF_UP.
        if (exchangeRate.stripTrailingZeros().scale() > ratePrecision) {
            voucherEditView.getVoucherEditModel().setValue("localrate", exchangeRate.setScale(ratePrecision, RoundingMode.HALF_UP), rowIndex);
            args.setCancel(true);
        }
    }


}
