package kd.fi.gl.formplugin.voucher.args;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * An entry row being bound to the grid: its data, its currency and the rate date; values are
 * written to the row data directly, without change events.
 */
public class EntryGridBindDataExRateArg {
	private VoucherEditView view;
	private DynamicObject entry;
	/**
	 * Fields start null or zero and are filled through setters. The row is passed as its data
	 * object rather than by index.
	 */
	private long currencyId;
	private Date exRateDate;

	public VoucherEditView getView() {
		return view;
	}

	public void setView(VoucherEditView view) {
		this.view = view;
	}

	public DynamicObject getEntry() {
		return entry;
	}

	public void setEntry(DynamicObject entry) {
		this.entry = entry;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public Date getExRateDate() {
		return exRateDate;
	}

	public void setExRateDate(Date exRateDate) {
		this.exRateDate = exRateDate;
	}
}
