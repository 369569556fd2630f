/*
 * Feeds one amount field of voucher entries to an AmountAggregator, along with the precision of
 * that field's currency. The precision is read once, at construction, from the voucher's currency
 * object, so later changes to the voucher are not seen.
 */
package kd.fi.gl.voucher.util;

import kd.fi.gl.business.vo.voucher.Amount;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.business.vo.voucher.IVoucher;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;

public class LocalAmountAggregator extends AmountAggregator {
	private final AmountField field;
	private final int amtPrecision;

	public LocalAmountAggregator(AmountField field, IVoucher voucher) {
		this.field = field;
		amtPrecision = voucher.getDynamicObject(field.getCurrencyField().getField()).getInt("amtprecision");
	}

	@Override
	public int getAmtPrecision() {
		return amtPrecision;
	}

	@Override
	public Amount getAmount(IVoucherEntry entry) {
		return entry.getAmount(field);
	}

	@Override
	public AmountField getField() {
		return field;
	}

}
