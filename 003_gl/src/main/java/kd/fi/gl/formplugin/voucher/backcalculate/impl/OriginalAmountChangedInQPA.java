/*
 * When a row's original amount changes, recomputes either the price or the quantity so that
 * quantity × price still matches the amount. It also hosts the static quantity, price and amount
 * helpers that the price and quantity calculators reuse. The organisation's rule decides only when
 * both quantity and price are nonzero. Otherwise the zero one is recomputed.
 */
package kd.fi.gl.formplugin.voucher.backcalculate.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;

import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.voucher.QtyPriceReCalRuleEnum;
import kd.fi.gl.formplugin.voucher.VoucherEditArgHelper;
import kd.fi.gl.formplugin.voucher.VoucherEditValueGetter;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateChangedValue;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateResult;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculatorGroup;
import kd.fi.gl.formplugin.voucher.backcalculate.IBackCalculator;

public class OriginalAmountChangedInQPA implements IBackCalculator {
	@Override
	public String group() {
		return BackCalculatorGroup.QUANTITY_PRICE_AMOUNT.name();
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
		BigDecimal quantity = valueGetter.getQuantity(rowIndex);
		BigDecimal price = valueGetter.getPrice(rowIndex);

		QtyPriceReCalRuleEnum backCalculateRule = null;

		// The configured rule is consulted only when quantity and price are both set, because only
		// then is there a choice.
		if (quantity.signum() != 0 && price.signum() != 0) {
			backCalculateRule = VoucherEditArgHelper.getQtyPriceReCalRule(valueGetter.getOrgId());
		}

		// With no rule, or NO_RE_CAL: a zero price is recomputed from a set quantity, or a zero
		// quantity is recomputed from a set price. Both zero leaves the rule null, so the result
		// is empty.
		if (backCalculateRule == null || backCalculateRule == QtyPriceReCalRuleEnum.NO_RE_CAL) {
			if (quantity.signum() != 0 && price.signum() == 0) {
				backCalculateRule = QtyPriceReCalRuleEnum.RE_CAL_PRICE;
			} else if (quantity.signum() == 0 && price.signum() != 0) {
				backCalculateRule = QtyPriceReCalRuleEnum.RE_CAL_QTY;
			}
		}

		if (backCalculateRule == null) {
			return Optional.empty();
		}

		BigDecimal originalAmount = changedValue.getValue();

		switch (backCalculateRule) {
		case RE_CAL_PRICE: // 重算价格
			return calculatePrice(voucherEditView, rowIndex, originalAmount, quantity);
		case RE_CAL_QTY: // 重算数量
			return calculateQuantity(voucherEditView, rowIndex, originalAmount, price);
		// Covers NO_RE_CAL with both values set, and any other rule value.
		default:
			return Optional.empty();
		}
	}

	public static Optional<BackCalculateResult> calculateQuantity(VoucherEditView voucherEditView, int rowIndex, BigDecimal originalAmount, BigDecimal price) {
		VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
		Tuple<Integer, RoundingMode> quantityPrecision = valueGetter.getQuantityPrecision(rowIndex);

		// Scale and rounding mode both come from the row's quantity precision. For example, amount
		// 100, price 3 and precision (2, HALF_UP) give 33.33.
		BigDecimal quantity = originalAmount.divide(price, quantityPrecision.item1, quantityPrecision.item2);
		return Optional.of(new BackCalculateResult("quantity", quantity));
	}

	public static Optional<BackCalculateResult> calculatePrice(VoucherEditView voucherEditView, int rowIndex, BigDecimal originalAmount, BigDecimal quantity) {
		VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
		// Scale comes from the currency's price precision, and rounding is always HALF_UP. For
		// example, 100 / 3 at 4 places gives 33.3333.
		BigDecimal price = originalAmount.divide(quantity, valueGetter.getCurrencyPricePrecision(rowIndex), RoundingMode.HALF_UP);
		return Optional.of(new BackCalculateResult("price", price));
	}

	public static Optional<BackCalculateResult> calculateOriginalAmount(VoucherEditView voucherEditView, int rowIndex, BigDecimal quantity, BigDecimal price) {
		VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
		// The product is rounded to the currency's amount precision. For example, 2.5 × 3.333 =
		// 8.3325 becomes 8.33 at 2 places.
		BigDecimal originalAmount = quantity.multiply(price).setScale(valueGetter.getCurrencyAmountPrecision(rowIndex), RoundingMode.HALF_UP);
		return Optional.of(new BackCalculateResult("oriamount", originalAmount));
	}
}
