package kd.fi.gl.balcal;

import java.math.BigDecimal;

/**
 * Change of one cash-flow balance: the amount moved and the count of entries.
 */
public class CashflowLog extends Log {

    private BigDecimal amount = BigDecimal.ZERO;

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * A null amount is kept as zero, so the log can always be summed.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount == null ? BigDecimal.ZERO : amount;
    }

    @Override
    public void add(Log log) {
        // A log of another kind is ignored completely, its count included.
        if (log instanceof CashflowLog) {
            super.add(log);
            amount = amount.add(((CashflowLog) log).amount);
        }
    }

    @Override
    public void subtract(Log log) {
        // The count is subtracted whatever the log's kind; the amount only for a cash-flow log.
        super.subtract(log);
        if (log instanceof CashflowLog) {
            amount = amount.subtract(((CashflowLog) log).amount);
        }
    }

    @Override
    public void negate() {
        super.negate();
        amount = amount.negate();
    }

    @Override
    public boolean isZero() {
        // compareTo ignores scale, so an amount of 0.00 with a count of 0 counts as zero.
        return super.isZero() && BigDecimal.ZERO.compareTo(amount) == 0;
    }

    @Override
    public String toString() {
        return "amount:" + amount + "," + super.toString();
    }
}
