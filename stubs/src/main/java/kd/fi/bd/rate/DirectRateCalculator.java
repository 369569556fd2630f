// Stand-in for the platform type kd.fi.bd.rate.DirectRateCalculator: not the real platform, only what the general ledger calls.
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Direct quotation: local = original * rate. */
public class DirectRateCalculator implements IRateCalculator {
    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    @Override
    public BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int scale) {
        return nz(oriAmount).multiply(nz(rate)).setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int scale) {
        if (nz(rate).signum() == 0) {
            return BigDecimal.ZERO.setScale(scale, RoundingMode.HALF_UP);
        }
        return nz(locAmount).divide(rate, scale, RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int precision) {
        if (nz(oriAmount).signum() == 0) {
            return BigDecimal.ZERO.setScale(precision, RoundingMode.HALF_UP);
        }
        return nz(locAmount).divide(oriAmount, precision, RoundingMode.HALF_UP);
    }
}
