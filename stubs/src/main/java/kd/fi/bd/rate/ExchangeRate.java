// Stand-in for the platform type kd.fi.bd.rate.ExchangeRate: not the real platform, only what the general ledger calls.
package kd.fi.bd.rate;

import java.io.Serializable;
import java.math.BigDecimal;

public class ExchangeRate implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private BigDecimal directRate;
    private BigDecimal indirectRate;
    private RateType rateType = RateType.DIRECT_RATE;
    private int precision;

    public ExchangeRate() {
    }

    public ExchangeRate(BigDecimal directRate, BigDecimal indirectRate, RateType rateType, int precision) {
        this.directRate = directRate;
        this.indirectRate = indirectRate;
        this.rateType = rateType;
        this.precision = precision;
    }

    /** The rate in the quotation of the rate type. */
    public BigDecimal getValue() {
        return rateType == RateType.INDIRECT_RATE ? indirectRate : directRate;
    }

    public BigDecimal getDirectRate() {
        return directRate;
    }

    public void setDirectRate(BigDecimal directRate) {
        this.directRate = directRate;
    }

    public BigDecimal getIndirectRate() {
        return indirectRate;
    }

    public void setIndirectRate(BigDecimal indirectRate) {
        this.indirectRate = indirectRate;
    }

    public RateType getRateType() {
        return rateType;
    }

    public void setRateType(RateType rateType) {
        this.rateType = rateType;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    @Override
    public ExchangeRate clone() {
        return new ExchangeRate(directRate, indirectRate, rateType, precision);
    }

    @Override
    public String toString() {
        return rateType + ":" + getValue();
    }
}
