package kd.fi.gl.formplugin.voucher;

/**
 * The debit and credit totals of the voucher being edited (the entry summary panel).
 */
public class VoucherEditSummry {

	private final VoucherEditView voucherEditView;

	/**
	 * The view is kept as given and exposed to subclasses.
	 */
	public VoucherEditSummry(VoucherEditView voucherEditView) {
		this.voucherEditView = voucherEditView;
	}

	protected VoucherEditView getVoucherEditView() {
		return voucherEditView;
	}
}
