package kd.fi.gl.formplugin.voucher.args;

import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * The entry row that takes the balancing difference when the user asks for auto balance.
 */
public class AutoBalanceArg {
	private VoucherEditView view;
	private int rowIndex;

	/**
	 * Leaves view null and row 0 until the setters fill them.
	 */
	public AutoBalanceArg() {
	}

	public AutoBalanceArg(VoucherEditView view, int rowIndex) {
		this.view = view;
		this.rowIndex = rowIndex;
	}

	public VoucherEditView getView() {
		return view;
	}

	public void setView(VoucherEditView view) {
		this.view = view;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
}
