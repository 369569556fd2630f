/*
 * Checks whether quantity times price matches an amount. It first checks exactly after rounding,
 * then, when relaxed, within a tolerance derived from the three precisions.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数量、单价、金额的一致性：数量 * 单价（按金额精度四舍五入）应等于金额。
 * 放宽检查时允许数量、单价各自按精度舍入带来的误差。
 */
public class QuantityAmountCalculator {

    private QuantityAmountCalculator() {
    }

    public static boolean consistencyCheck(BigDecimal quantity, int quantityPrecision, BigDecimal price, int pricePrecision,
            BigDecimal amount, int amountPrecision, boolean relaxed) {
        // Null inputs count as zero, so three nulls pass.
        BigDecimal qty = quantity == null ? BigDecimal.ZERO : quantity;
        BigDecimal unitPrice = price == null ? BigDecimal.ZERO : price;
        BigDecimal amt = amount == null ? BigDecimal.ZERO : amount;
        BigDecimal product = qty.multiply(unitPrice);
        // Example: 3 × 3.335 = 10.005 rounds HALF_UP at 2 places to 10.01, so amount 10.01 passes
        // strictly; the signum test ignores scale, so 10.0 and 10.00 are equal.
        BigDecimal diff = product.setScale(amountPrecision, RoundingMode.HALF_UP).subtract(amt).abs();
        if (diff.signum() == 0) {
            return true;
        }
        if (!relaxed) {
            return false;
        }
        BigDecimal half = new BigDecimal("0.5");
        // Half a unit at each precision, scaled by the other factor. Example: quantity 3 at
        // precision 0, price 3.33 at precision 2, amount 10.00 at precision 2. The product 9.99
        // fails strictly, but the tolerance is 0.005 + 3×0.005 + 3.33×0.5 = 1.685, and 0.01 falls
        // within it.
        BigDecimal tolerance = half.movePointLeft(amountPrecision)
                .add(qty.abs().multiply(half.movePointLeft(pricePrecision)))
                .add(unitPrice.abs().multiply(half.movePointLeft(quantityPrecision)));
        // The unrounded product is compared here, not the rounded one.
        return product.subtract(amt).abs().compareTo(tolerance) <= 0;
    }
}
