package kd.fi.gl.formplugin.voucher.backcalculate;

import java.math.BigDecimal;

import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

/**
 * The edited entry field a back calculation starts from: the row, the field and its new value.
 */
public class BackCalculateChangedValue {
	private final VoucherEditView voucherEditView;
	private final String propKey;
	private final int rowIndex;
	private final Object newValue;

	public BackCalculateChangedValue(UpdateRowEventArgs args) {
		this.voucherEditView = args.getVoucherEditView();
		this.propKey = args.getPropKey();
		this.rowIndex = args.getRowIndex();
		// Values are taken from the event once, at construction.
		this.newValue = args.getNewValue();
	}

	public VoucherEditView getVoucherEditView() {
		return voucherEditView;
	}

	public String getPropKey() {
		return propKey;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	/**
	 * The new value as a number; an empty or non-numeric value counts as zero.
	 */
	public BigDecimal getValue() {
		if (newValue instanceof BigDecimal) {
			return (BigDecimal) newValue;
		}
		if (newValue instanceof Number) {
			// Going through toString keeps a double's short decimal form: 0.1 becomes 0.1, not its
			// binary expansion.
			return new BigDecimal(newValue.toString());
		}
		if (newValue instanceof String && !((String) newValue).trim().isEmpty()) {
			try {
				return new BigDecimal(((String) newValue).trim());
			} catch (NumberFormatException e) {
				return BigDecimal.ZERO;
			}
		}
		return BigDecimal.ZERO;
	}

	/**
	 * True when the field was cleared: no value, or a zero amount.
	 */
	public boolean isEmptyChangedValue() {
		// "0.00" counts as cleared, just as null does.
		return newValue == null || getValue().signum() == 0;
	}
}
