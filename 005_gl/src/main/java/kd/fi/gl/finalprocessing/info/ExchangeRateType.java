/*
 * Value key for a currency conversion, made of the rate table currency, the source and target
 * currencies, and the effective date. equals and hashCode compare all four values, which lets
 * instances serve as keys in the rate precision cache of FinalProcessingInfo.
 */
package kd.fi.gl.finalprocessing.info;

import java.util.Date;
import java.util.Objects;

/**
 * <p>汇率类型
 */
public class ExchangeRateType {

    final long sourceCurrency;
    final long targetCurrency;
    final long rateTableCurrency;
    final Date effectiveDate;

    public ExchangeRateType(long rateTableCurrency, long sourceCurrency, long targetCurrency, Date effectiveDate) {
        this.sourceCurrency = sourceCurrency;
        this.targetCurrency = targetCurrency;
        this.rateTableCurrency = rateTableCurrency;
        // A null date is replaced by the construction time, so equals never sees a null date. Two
        // keys built with null dates only match if they were created in the same millisecond.
        this.effectiveDate = effectiveDate == null ? new Date() : effectiveDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExchangeRateType that = (ExchangeRateType) o;
        return sourceCurrency == that.sourceCurrency && targetCurrency == that.targetCurrency
                && rateTableCurrency == that.rateTableCurrency
                && effectiveDate.equals(that.effectiveDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceCurrency, targetCurrency, rateTableCurrency, effectiveDate);
    }

    public long getSourceCurrency() {
        return sourceCurrency;
    }

    public long getTargetCurrency() {
        return targetCurrency;
    }

    public long getRateTableCurrency() {
        return rateTableCurrency;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }
}
