package kd.fi.gl.vo;

import java.math.BigDecimal;

/**
 * An exchange rate used to convert report amounts: the rate, whether it is direct (amount times
 * rate) or indirect (amount divided by rate), and the precision of the result.
 */
public class RateBean {

    private final BigDecimal rateVal;

    private final boolean direct;

    private final int precision;

    /**
     * All three values are fixed at construction. For example, a rate of 7.1 at precision 2 turns
     * 100 into 710.00 when direct, and into 14.08 when indirect.
     */
    public RateBean(BigDecimal rateVal, boolean direct, int precision) {
        this.rateVal = rateVal;
        this.direct = direct;
        this.precision = precision;
    }

    public BigDecimal getRateVal() {
        return rateVal;
    }

    public boolean isDirect() {
        return direct;
    }

    public int getPrecision() {
        return precision;
    }
}
