package kd.fi.gl.formplugin.voucher.args;

import java.util.Date;

import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * The entry row whose rate type or rate is refreshed, and the date the rate is taken for.
 */
public class EntryExRateArg {
	private VoucherEditView view;
	private int rowIndex;
	private Date exRateDate;

	/**
	 * Leaves view and date null and row 0 until the setters fill them.
	 */
	public EntryExRateArg() {
	}

	public EntryExRateArg(VoucherEditView view, int rowIndex, Date exRateDate) {
		this.view = view;
		this.rowIndex = rowIndex;
		this.exRateDate = exRateDate;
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

	public Date getExRateDate() {
		return exRateDate;
	}

	public void setExRateDate(Date exRateDate) {
		this.exRateDate = exRateDate;
	}
}
