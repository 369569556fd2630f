/*
 * When a row's original amount changes, keeps the local amount and exchange rate consistent using
 * LocalAmountChanged's helpers. A nonzero rate takes priority, and the local amount is recomputed
 * from the new original amount at that rate. When the rate is zero but a local amount exists, the
 * rate is derived from the two amounts instead. When both are zero, nothing is written.
 */
package kd.fi.gl.formplugin.voucher.backcalculate.impl;

import java.math.BigDecimal;
import java.util.Optional;

import kd.fi.gl.formplugin.voucher.VoucherEditValueGetter;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateChangedValue;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateResult;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculatorGroup;
import kd.fi.gl.formplugin.voucher.backcalculate.IBackCalculator;

public class OriginalAmountChanged implements IBackCalculator {
	@Override
	public String group() {
		return BackCalculatorGroup.ORI_AMT_RATE_LOC_AMT.name();
	}

	@Override
	public String[] applicableChangedFields() {
		return new String[] {"oriamount"};
	}

	@Override
	public Optional<BackCalculateResult> backCalculate(BackCalculateChangedValue changedValue) {
		VoucherEditView voucherEditView = changedValue.getVoucherEditView();
		VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
		int rowIndex = changedValue.getRowIndex();
		BigDecimal exchangeRate = valueGetter.getExchangeRate(rowIndex);
		BigDecimal localAmount = valueGetter.getLocalAmount(rowIndex);
		BigDecimal originalAmount = changedValue.getValue();

		// Checking the rate first means an existing rate is kept and the local amount follows,
		// rather than the rate being overwritten.
		if (exchangeRate.signum() != 0) {
			return LocalAmountChanged.calculateLocalAmount(voucherEditView, rowIndex, originalAmount, exchangeRate);
		} else if (localAmount.signum() != 0) {
			return LocalAmountChanged.calculateExchangeRate(voucherEditView, rowIndex, localAmount, originalAmount);
		}
		return Optional.empty();
	}
}
