/*
 * When a row's debit or credit local amount changes, chooses whether to recompute the original
 * amount or the exchange rate. It also hosts the static helpers that the rate and original-amount
 * calculators reuse. The organisation's configured rule applies only when both the original amount
 * and the rate are nonzero. Otherwise the choice follows which of the two is zero.
 */
package kd.fi.gl.formplugin.voucher.backcalculate.impl;

import java.math.BigDecimal;
import java.util.Optional;

import kd.fi.bd.rate.RateType;
import kd.fi.gl.enums.voucher.OriRateReCalRuleEnum;
import kd.fi.gl.formplugin.voucher.VoucherEditArgHelper;
import kd.fi.gl.formplugin.voucher.VoucherEditValueGetter;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateChangedValue;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateResult;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculatorGroup;
import kd.fi.gl.formplugin.voucher.backcalculate.IBackCalculator;

public class LocalAmountChanged implements IBackCalculator {
	@Override
	public String group() {
		return BackCalculatorGroup.ORI_AMT_RATE_LOC_AMT.name();
	}

	@Override
	public String[] applicableChangedFields() {
		return new String[] {"debitlocal", "creditlocal"};
	}

	@Override
	public Optional<BackCalculateResult> backCalculate(BackCalculateChangedValue changedValue) {
		VoucherEditView voucherEditView = changedValue.getVoucherEditView();
		VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
		int rowIndex = changedValue.getRowIndex();
		BigDecimal originalAmount = valueGetter.getOriginalAmount(rowIndex);
		BigDecimal exchangeRate = valueGetter.getExchangeRate(rowIndex);

		OriRateReCalRuleEnum backCalculateRule = null;

		// The organisation rule is read only when both values are set, because only then is there
		// a real choice of what to recompute.
		if (originalAmount.signum() != 0 && exchangeRate.signum() != 0) {
			backCalculateRule = VoucherEditArgHelper.getOriRateReCalRule(valueGetter.getOrgId());
		}

		// Fallback when no rule applies or the rule is NO_RE_CAL: a zero rate is recomputed, or a
		// zero original amount is recomputed. When both are nonzero with NO_RE_CAL, the rule stays
		// NO_RE_CAL and the switch falls through to an empty result. When both are zero, the rule
		// stays null.
		if (backCalculateRule == null || backCalculateRule == OriRateReCalRuleEnum.NO_RE_CAL) {
			if (originalAmount.signum() != 0 && exchangeRate.signum() == 0) {
				backCalculateRule = OriRateReCalRuleEnum.RE_CAL_RATE;
			} else if (originalAmount.signum() == 0 && exchangeRate.signum() != 0) {
				backCalculateRule = OriRateReCalRuleEnum.RE_CAL_ORI;
			}
		}

		if (backCalculateRule == null) {
			return Optional.empty();
		}

		BigDecimal localAmount = changedValue.getValue();
		// Rule values not listed here reach the final return and yield no change.
		switch (backCalculateRule) {
		case RE_CAL_ORI: // 重算原币
			return calculateOriginalAmount(voucherEditView, rowIndex, localAmount, exchangeRate);
		case RE_CAL_RATE: // 重算汇率
			return calculateExchangeRate(voucherEditView, rowIndex, localAmount, originalAmount);
		}

		return Optional.empty();
	}

	/**
	 * Derives the rate from the original and local amounts using the row's rate-type calculator,
	 * rounded to the row's rate precision.
	 */
	public static Optional<BackCalculateResult> calculateExchangeRate(VoucherEditView voucherEditView, int rowIndex, BigDecimal localAmount,
			BigDecimal originalAmount) {
		VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
		// When the row currency is the local currency, the rate is fixed at 1 and no division is
		// needed.
		if (valueGetter.getCurrencyId(rowIndex) == valueGetter.getLocalCurrencyID()) {
			return Optional.of(new BackCalculateResult("localrate", BigDecimal.ONE));
		}

		RateType rateType = valueGetter.getRateType(rowIndex);
		BigDecimal exchangeRate = rateType.getRateCalculator().calRate(originalAmount, localAmount,
				valueGetter.getExchangeRatePrecision(rowIndex));
		return Optional.of(new BackCalculateResult("localrate", exchangeRate));
	}

	public static Optional<BackCalculateResult> calculateOriginalAmount(VoucherEditView voucherEditView, int rowIndex, BigDecimal localAmount,
			BigDecimal exchangeRate) {
		VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
		// the original amount is not recalculated for vouchers of source type "2"
		if ("2".equals(valueGetter.getSourceType())) {
			return Optional.empty();
		}

		// When the row currency is the local currency, the original amount simply equals the local
		// amount.
		if (valueGetter.getCurrencyId(rowIndex) == valueGetter.getLocalCurrencyID()) {
			return Optional.of(new BackCalculateResult("oriamount", localAmount));
		}

		RateType rateType = valueGetter.getRateType(rowIndex);
		// Rounds to the precision of the row's own currency.
		BigDecimal originalAmount = rateType.getRateCalculator().calOriAmount(exchangeRate, localAmount,
				valueGetter.getCurrencyAmountPrecision(rowIndex));
		return Optional.of(new BackCalculateResult("oriamount", originalAmount));
	}

	public static Optional<BackCalculateResult> calculateLocalAmount(VoucherEditView voucherEditView, int rowIndex, BigDecimal originalAmount,
			BigDecimal exchangeRate) {
		VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
		String entryDCForLocalAmount = valueGetter.getEntryDCForLocalAmount(rowIndex);
		// A debit/credit flag of "1" (case-insensitive) targets debitlocal. Any other value,
		// including null, targets creditlocal.
		String localField = "1".equalsIgnoreCase(entryDCForLocalAmount) ? "debitlocal" : "creditlocal";

		if (valueGetter.getCurrencyId(rowIndex) == valueGetter.getLocalCurrencyID()) {
			return Optional.of(new BackCalculateResult(localField, originalAmount));
		}

		RateType rateType = valueGetter.getRateType(rowIndex);
		// Unlike the original amount, the local amount is rounded to the local currency's
		// precision.
		BigDecimal localAmount = rateType.getRateCalculator().calLocAmount(exchangeRate,
				originalAmount, valueGetter.getLocalCurrencyAmountPrecision());
		return Optional.of(new BackCalculateResult(localField, localAmount));
	}
}
