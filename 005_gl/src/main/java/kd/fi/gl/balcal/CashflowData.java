/*
 * Holds one cash-flow balance row's period amount and year amount on top of the shared row fields
 * of Data. Both amounts start at zero.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;

/**
 * One stored cash-flow balance row: the period amount and the amount of the year so far.
 */
public class CashflowData extends Data {

    private BigDecimal amount = BigDecimal.ZERO;

    private BigDecimal yearAmount = BigDecimal.ZERO;

    public CashflowData(long id) {
        super(id);
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * A null amount is stored as zero, so neither getter ever returns null.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount == null ? BigDecimal.ZERO : amount;
    }

    public BigDecimal getYearAmount() {
        return yearAmount;
    }

    public void setYearAmount(BigDecimal yearAmount) {
        this.yearAmount = yearAmount == null ? BigDecimal.ZERO : yearAmount;
    }

    @Override
    public String toString() {
        // The amounts are printed before the id, periods and count from Data.
        return "amount:" + amount + ",yearAmount:" + yearAmount + "," + super.toString();
    }
}
