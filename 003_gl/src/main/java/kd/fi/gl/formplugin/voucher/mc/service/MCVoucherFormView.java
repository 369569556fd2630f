/*
 * Wraps a form view so that one multi-local configuration's entry columns can be shown or hidden
 * together.
 */
package kd.fi.gl.formplugin.voucher.mc.service;

import kd.bos.entity.list.SummaryType;
import kd.bos.form.IFormView;
import kd.bos.form.field.AmountEdit;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;

public class MCVoucherFormView implements IMCVoucherFormView {

	private final IFormView view;

	public MCVoucherFormView(IFormView view) {
		this.view = view;
	}

	@Override
	public IFormView getFormView() {
		return view;
	}

	@Override
    public void setMCEntryColumnVisible(MulLocalConfig config, boolean visible) {
        // When hiding, summary is first turned off on the debit and credit amount controls;
        // showing leaves the summary setting as it is.
        if (!visible) {
            // The cast requires these controls to be amount edits; any other control type throws
            // ClassCastException.
            AmountEdit debit = (AmountEdit) getFormView().getControl(config.getDebitField());
            debit.setSummary(SummaryType.NOT.getValue());
            AmountEdit credit = (AmountEdit) getFormView().getControl(config.getCreditField());
            credit.setSummary(SummaryType.NOT.getValue());
        }
        // Visibility covers four fields together: debit, credit, exchange rate and rate type.
        getFormView().setVisible(visible, config.getDebitField(), config.getCreditField(), config.getExRateField(), config.getExRateTypeField());
    }
}
