package kd.fi.gl.business.vo.voucher;

import java.math.BigDecimal;

/**
 * A debit and credit pair of one amount field (local, original, quantity …) of a voucher entry.
 */
public class Amount {

    /**
     * Never null: both start at zero and the setters turn null into zero, so the arithmetic needs
     * no null checks.
     */
    private BigDecimal debit = BigDecimal.ZERO;

    private BigDecimal credit = BigDecimal.ZERO;

    public Amount() {
    }

    public Amount(BigDecimal debit, BigDecimal credit) {
        setDebit(debit);
        setCredit(credit);
    }

    public BigDecimal getDebit() {
        return debit;
    }

    public void setDebit(BigDecimal debit) {
        this.debit = debit == null ? BigDecimal.ZERO : debit;
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit == null ? BigDecimal.ZERO : credit;
    }

    /**
     * The amount seen from a direction: "1" (debit) gives debit - credit, any other direction
     * credit - debit.
     */
    public BigDecimal getAmount(String dc) {
        // Example: debit 100, credit 30 gives 70 for "1" and -70 for any other dc, null included.
        return "1".equals(dc) ? debit.subtract(credit) : credit.subtract(debit);
    }

    public void add(Amount other) {
        // A null other changes nothing.
        if (other != null) {
            debit = debit.add(other.debit);
            credit = credit.add(other.credit);
        }
    }

    @Override
    public String toString() {
        return "debit:" + debit + ",credit:" + credit;
    }
}
