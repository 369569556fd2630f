/*
 * Subscribes to updates of every entry-row property and hands each one, unfiltered, to the
 * back-calculation service helper, which performs the recalculation.
 */
package kd.fi.gl.formplugin.voucher.valuechange.impl;

import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateServiceHelper;
import kd.fi.gl.formplugin.voucher.valuechange.IRowValueChangedListener;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

/**
 * 凭证反算
 */
public class VoucherBackCalculationHandler implements IRowValueChangedListener {

    @Override
    public void onUpdate(UpdateRowEventArgs args) {
        BackCalculateServiceHelper.backCalc(args);
    }

    /**
     * Returning true for every key skips the annotation lookup, so this listener needs no
     * CaptureField.
     */
    @Override
    public boolean isOnUpdate(String propKey) {
        return true;
    }
}
