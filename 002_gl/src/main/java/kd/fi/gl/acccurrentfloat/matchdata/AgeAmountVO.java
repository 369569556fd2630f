package kd.fi.gl.acccurrentfloat.matchdata;

import java.math.BigDecimal;

/**
 * 账龄余额: the local currency balance and the original currency balance of one date bucket. Null
 * amounts count as zero.
 */
public class AgeAmountVO {

    /**
     * 本位币余额
     */
    private BigDecimal amountBal;

    /**
     * 原币余额
     */
    private BigDecimal amountBalFor;

    public AgeAmountVO(BigDecimal amountBal, BigDecimal amountBalFor) {
        // Nulls become zero here, so merge never adds to or from a null amount.
        this.amountBal = amountBal == null ? BigDecimal.ZERO : amountBal;
        this.amountBalFor = amountBalFor == null ? BigDecimal.ZERO : amountBalFor;
    }

    /**
     * Adds the other VO's amounts to this one; the other VO is not changed.
     */
    public AgeAmountVO merge(AgeAmountVO other) {
        if (other != null) {
            this.amountBal = this.amountBal.add(other.getAmountBal());
            this.amountBalFor = this.amountBalFor.add(other.getAmountBalFor());
        }
        return this;
    }

    public BigDecimal getAmountBal() {
        return amountBal;
    }

    public BigDecimal getAmountBalFor() {
        return amountBalFor;
    }

    @Override
    public String toString() {
        return "AgeAmountVO{" + "amountBal=" + amountBal + ", amountBalFor=" + amountBalFor + '}';
    }
}
