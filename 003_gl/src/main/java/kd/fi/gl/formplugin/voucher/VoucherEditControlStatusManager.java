/*
 * Restores the default cash flow panel state by enabling the main cash flow item, its amount and
 * its assist group controls.
 */
package kd.fi.gl.formplugin.voucher;

public class VoucherEditControlStatusManager {

    private final VoucherEditView voucherEditView;

    protected VoucherEditControlStatusManager(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    protected void resetToDefault() {
        voucherEditView.getVchFormView().setEnable(Boolean.TRUE, new String[] {"maincf", "maincfamt", "mcfassgrp"});
    }
}
