package kd.fi.gl.report;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 汇率信息: the report-currency rate of one local currency, as a serializable bean — the local
 * currency, whether the rate is direct (local × rate) or indirect (local ÷ rate), and the rate.
 */
public class RateVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long currencyId;

    private boolean direct;

    /**
     * Multiplied by when direct, divided by otherwise.
     */
    private BigDecimal rateVal;

    /**
     * Leaves currency 0, indirect and a null rate. There are no setters, so on this path the
     * fields stay that way.
     */
    public RateVO() {
    }

    public RateVO(long currencyId, boolean direct, BigDecimal rateVal) {
        this.currencyId = currencyId;
        this.direct = direct;
        this.rateVal = rateVal;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public boolean isDirect() {
        return direct;
    }

    public BigDecimal getRateVal() {
        return rateVal;
    }

    @Override
    public String toString() {
        return "currencyId:" + currencyId + ",direct:" + direct + ",rate:" + rateVal;
    }
}
