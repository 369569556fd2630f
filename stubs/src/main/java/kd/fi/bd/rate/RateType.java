// Stand-in for the platform type kd.fi.bd.rate.RateType: not the real platform, only what the general ledger calls.
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Quotation of a rate: direct (local = original * rate) or indirect (local = original / rate). */
public enum RateType {
    DIRECT_RATE(true, "0"), INDIRECT_RATE(false, "1");

    private final boolean value;
    private final String strValue;

    RateType(boolean value, String strValue) {
        this.value = value;
        this.strValue = strValue;
    }

    public boolean getValue() {
        return value;
    }

    public String getStrValue() {
        return strValue;
    }

    public static RateType getRateType(String strValue) {
        return INDIRECT_RATE.strValue.equals(strValue) ? INDIRECT_RATE : DIRECT_RATE;
    }

    public IRateCalculator getRateCalculator() {
        return value ? new DirectRateCalculator() : new IndirectRateCalculator();
    }

    /** Indirect quotation: local = original / rate. */
    static class IndirectRateCalculator implements IRateCalculator {
        private static BigDecimal nz(BigDecimal v) {
            return v == null ? BigDecimal.ZERO : v;
        }

        @Override
        public BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int scale) {
            if (nz(rate).signum() == 0) {
                return BigDecimal.ZERO.setScale(scale, RoundingMode.HALF_UP);
            }
            return nz(oriAmount).divide(rate, scale, RoundingMode.HALF_UP);
        }

        @Override
        public BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int scale) {
            return nz(locAmount).multiply(nz(rate)).setScale(scale, RoundingMode.HALF_UP);
        }

        @Override
        public BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int precision) {
            if (nz(locAmount).signum() == 0) {
                return BigDecimal.ZERO.setScale(precision, RoundingMode.HALF_UP);
            }
            return nz(oriAmount).divide(locAmount, precision, RoundingMode.HALF_UP);
        }
    }
}
