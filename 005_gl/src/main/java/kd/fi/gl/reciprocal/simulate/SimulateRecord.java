package kd.fi.gl.reciprocal.simulate;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The amounts of a current-account record already taken (reserved) by a simulated write-off, in the
 * original and in the local currency; a simulation adds them back to the record's balance.
 */
public class SimulateRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal amountFor = BigDecimal.ZERO;

    private BigDecimal amount = BigDecimal.ZERO;

    /**
     * Both amounts start at zero.
     */
    public SimulateRecord() {
    }

    /**
     * Null becomes zero, so the getters never return null; there are no setters, so the amounts
     * stay fixed after construction.
     */
    public SimulateRecord(BigDecimal amountFor, BigDecimal amount) {
        this.amountFor = amountFor == null ? BigDecimal.ZERO : amountFor;
        this.amount = amount == null ? BigDecimal.ZERO : amount;
    }

    public BigDecimal getAmountFor() {
        return amountFor;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
