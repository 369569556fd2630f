/*
 * Tracks a remaining balance in original and local currency that can be reduced or increased by
 * non-negative amounts, together with the direction flags dcFor and dc. Reductions are capped at
 * what is left and return the amount actually taken, while increases are applied in full.
 * totalAmount keeps the original-currency amount given at construction.
 */
package kd.fi.gl.reciprocal.simulate.balance.vo;

import java.math.BigDecimal;

import kd.bos.exception.KDBizException;

/**
 * 只赋值了原币余额、或者bills只查出来有原币金额时，记账币余额为null
 */
public class BalanceVO {

    /**
     * 余额，一直不变
     */
    private final BigDecimal totalAmount;

    /**
     * 当前剩余的记账币余额
     */
    private BigDecimal leavingAmount;

    /**
     * 当前剩余的原币余额
     */
    private BigDecimal leavingAmountFor;

    /**
     * 抵消时使用账单号抵消，因为余额汇总了一种辅助项记录下来，所以第一条记录的借贷方向和余额的对应的借贷方向可能不相同
     *
     * 1：贷 2：借
     */
    private int dcFor;

    /**
     * 抵消时使用账单号抵消，因为余额汇总了多条账单，同种辅助项不同账单相应方向可能不同
     *
     * 1：贷 2：借
     */
    private int dc;

    public BalanceVO(BigDecimal leavingAmountFor, BigDecimal leavingAmount, int dcFor, int dc) {
        // The fixed total comes from the original-currency amount, not the local one.
        this.totalAmount = leavingAmountFor;

        this.leavingAmountFor = leavingAmountFor;
        this.leavingAmount = leavingAmount;

        this.dcFor = dcFor;
        this.dc = dc;
    }

    /**
     * 扣减原币余额
     *
     * @param amount 扣减金额
     * @return 实际扣减金额（如果当前余额不足则返回当前全部余额）
     */
    public BigDecimal deductFor(BigDecimal amount) {
        // Negative amounts are rejected; zero is allowed and leaves the balance unchanged.
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException("param amout must be exceed 0");
        }
        // The deduction is capped at what remains; for example, with 80 left, deducting 100
        // returns 80 and leaves 0, while deducting 30 returns 30 and leaves 50.
        BigDecimal actualAmountFor = leavingAmountFor.compareTo(amount) < 0 ? leavingAmountFor : amount;
        leavingAmountFor = leavingAmountFor.subtract(actualAmountFor);
        return actualAmountFor;
    }

    /**
     * 扣减本位币余额
     *
     * @param amount 扣减金额
     * @return 实际扣减金额（如果当前余额不足则返回当前全部余额）
     */
    public BigDecimal deduct(BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException("param amout must be exceed 0");
        }
        // The same cap applies to the local balance, which must not be null here, since compareTo
        // is called on it.
        BigDecimal actualAmount = leavingAmount.compareTo(amount) < 0 ? leavingAmount : amount;
        leavingAmount = leavingAmount.subtract(actualAmount);
        return actualAmount;
    }

    /**
     * 增加原币余额
     *
     * @param amount 增加金额
     * @return 实际增加金额
     */
    public BigDecimal induceFor(BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException("param amout must be exceed 0");
        }
        // Increases have no cap, so the returned value always equals the argument.
        leavingAmountFor = leavingAmountFor.add(amount);
        return amount;
    }

    /**
     * 增加本位币余额
     *
     * @param amount 增加金额
     * @return 实际增加金额
     */
    public BigDecimal induce(BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException("param amout must be exceed 0");
        }
        leavingAmount = leavingAmount.add(amount);
        return amount;
    }

    public BigDecimal getLeavingAmount() {
        return leavingAmount;
    }

    public BigDecimal getLeavingAmountFor() {
        return leavingAmountFor;
    }

    public int getDcFor() {
        return dcFor;
    }

    public int getDc() {
        return dc;
    }

    /**
     * dc can be changed after construction, while dcFor stays as it was set by the constructor.
     */
    public void setDc(int dc) {
        this.dc = dc;
    }

    @Override
    public String toString() {
        return "BalanceVO{" +
                "totalAmount=" + totalAmount +
                ", leavingAmount=" + leavingAmount +
                ", leavingAmountFor=" + leavingAmountFor +
                ", dcFor=" + dcFor +
                ", dc=" + dc +
                '}';
    }
}
