/*
 * Holds ten BigDecimal amounts for one currency type as debit and credit pairs: year-begin, period
 * begin, period, year-to-date and end. The full constructor takes net begin and end balances,
 * derives year-begin from them, and splits each net balance into its two sides either by sign or
 * by account direction. merge adds side by side and leaves the split unchanged, so a merged unit
 * is re-split by one of the autoAdjust methods. Every setter maps null to zero, so no amount field
 * is ever null.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import kd.fi.gl.enums.CurrencyType;

/**
 * 辅助核算余额表一种币别（原币/本币/数量/折算）的金额：年初、期初、本期、本年累计、期末，余额分借贷两方
 */
public class BalanceUnitVO implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Final and shared by clones; merge does not compare it.
     */
    private final CurrencyType type;
    private BigDecimal yearBeginDebit = BigDecimal.ZERO;
    private BigDecimal yearBeginCredit = BigDecimal.ZERO;
    private BigDecimal beginDebit = BigDecimal.ZERO;
    private BigDecimal beginCredit = BigDecimal.ZERO;
    private BigDecimal debit = BigDecimal.ZERO;
    private BigDecimal credit = BigDecimal.ZERO;
    private BigDecimal yearDebit = BigDecimal.ZERO;
    private BigDecimal yearCredit = BigDecimal.ZERO;
    private BigDecimal endDebit = BigDecimal.ZERO;
    private BigDecimal endCredit = BigDecimal.ZERO;

    public BalanceUnitVO(CurrencyType type) {
        this.type = type;
    }

    /**
     * @param begin 期初余额（借减贷）
     * @param end   期末余额（借减贷）
     */
    public BalanceUnitVO(CurrencyType type, boolean isShowByDC, int accountDc, BigDecimal debit, BigDecimal credit,
                         BigDecimal begin, BigDecimal end, BigDecimal yearDebit, BigDecimal yearCredit) {
        this.type = type;
        this.debit = nvl(debit);
        this.credit = nvl(credit);
        this.yearDebit = nvl(yearDebit);
        this.yearCredit = nvl(yearCredit);
        this.beginDebit = nvl(begin);
        // Net begin and end go wholly to the debit side, with credits at zero, until
        // autoAdjustAmount splits them.
        this.endDebit = nvl(end);
        // 年初 = 期末 - 本年借方 + 本年贷方
        this.yearBeginDebit = this.endDebit.subtract(this.yearDebit).add(this.yearCredit);
        // Example: a net end of -200 splits by sign to debit 0 and credit 200. By direction with
        // dc -1, the same net gives debit 0 and credit 200; a net of 200 gives credit -200.
        autoAdjustAmount(isShowByDC, accountDc);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 损益结转凭证的金额要从余额中扣除，金额取反
     */
    public void adaptForPLVoucher() {
        // Negates all ten amounts, including period and year-to-date amounts.
        negate();
    }

    /**
     * 余额按金额正负放到借方或贷方
     */
    public void autoAdjustByAmountDc() {
        // Only the three balance pairs are re-split; period and year-to-date amounts are left as
        // they are.
        BigDecimal[] yb = splitBySign(yearBeginDebit.subtract(yearBeginCredit));
        yearBeginDebit = yb[0];
        yearBeginCredit = yb[1];
        BigDecimal[] b = splitBySign(beginDebit.subtract(beginCredit));
        beginDebit = b[0];
        beginCredit = b[1];
        BigDecimal[] e = splitBySign(endDebit.subtract(endCredit));
        endDebit = e[0];
        endCredit = e[1];
    }

    /**
     * isShowByDC 为 true 时余额按科目方向显示（借方科目放借方，贷方科目取反放贷方），否则按金额正负
     */
    public void autoAdjustAmount(boolean isShowByDC, int dc) {
        if (!isShowByDC) {
            autoAdjustByAmountDc();
            return;
        }
        BigDecimal[] yb = splitByDc(yearBeginDebit.subtract(yearBeginCredit), dc);
        yearBeginDebit = yb[0];
        yearBeginCredit = yb[1];
        BigDecimal[] b = splitByDc(beginDebit.subtract(beginCredit), dc);
        beginDebit = b[0];
        beginCredit = b[1];
        BigDecimal[] e = splitByDc(endDebit.subtract(endCredit), dc);
        endDebit = e[0];
        endCredit = e[1];
    }

    private static BigDecimal[] splitBySign(BigDecimal net) {
        // Zero goes to the debit side. Example: a net of -30 gives {0, 30}.
        return net.signum() >= 0 ? new BigDecimal[]{net, BigDecimal.ZERO} : new BigDecimal[]{BigDecimal.ZERO, net.negate()};
    }

    private static BigDecimal[] splitByDc(BigDecimal net, int dc) {
        // Only -1 places the balance on the credit side, negated, so a debit-natured net of 50 on
        // a credit account shows as credit -50. Any other dc keeps the net on the debit side, even
        // when it is negative.
        return dc == -1 ? new BigDecimal[]{BigDecimal.ZERO, net.negate()} : new BigDecimal[]{net, BigDecimal.ZERO};
    }

    public boolean isBalanceNotEqZero() {
        // Balances are tested as nets, so begin debit 100 with begin credit 100 counts as zero.
        // Period and year amounts count when either side is non-zero, and year-begin is not
        // tested.
        return beginDebit.subtract(beginCredit).signum() != 0
                || endDebit.subtract(endCredit).signum() != 0
                || debit.signum() != 0 || credit.signum() != 0
                || yearDebit.signum() != 0 || yearCredit.signum() != 0;
    }

    public void negate() {
        yearBeginDebit = yearBeginDebit.negate();
        yearBeginCredit = yearBeginCredit.negate();
        beginDebit = beginDebit.negate();
        beginCredit = beginCredit.negate();
        debit = debit.negate();
        credit = credit.negate();
        yearDebit = yearDebit.negate();
        yearCredit = yearCredit.negate();
        endDebit = endDebit.negate();
        endCredit = endCredit.negate();
    }

    /**
     * The currency type is kept; only the amounts are zeroed.
     */
    public void resetToZero() {
        yearBeginDebit = BigDecimal.ZERO;
        yearBeginCredit = BigDecimal.ZERO;
        beginDebit = BigDecimal.ZERO;
        beginCredit = BigDecimal.ZERO;
        debit = BigDecimal.ZERO;
        credit = BigDecimal.ZERO;
        yearDebit = BigDecimal.ZERO;
        yearCredit = BigDecimal.ZERO;
        endDebit = BigDecimal.ZERO;
        endCredit = BigDecimal.ZERO;
    }

    /**
     * 同币别类型的金额逐项相加（余额借贷两方分别相加，之后由 autoAdjust 重新定方向）
     */
    public void merge(BalanceUnitVO another) {
        // A null argument leaves the unit unchanged, and the argument's type is not compared.
        if (another == null) {
            return;
        }
        yearBeginDebit = yearBeginDebit.add(another.yearBeginDebit);
        yearBeginCredit = yearBeginCredit.add(another.yearBeginCredit);
        beginDebit = beginDebit.add(another.beginDebit);
        beginCredit = beginCredit.add(another.beginCredit);
        debit = debit.add(another.debit);
        credit = credit.add(another.credit);
        yearDebit = yearDebit.add(another.yearDebit);
        yearCredit = yearCredit.add(another.yearCredit);
        endDebit = endDebit.add(another.endDebit);
        endCredit = endCredit.add(another.endCredit);
    }

    @Override
    public BalanceUnitVO clone() throws CloneNotSupportedException {
        // Field-by-field copy; because BigDecimal is immutable, later arithmetic on the clone
        // never changes the source.
        return (BalanceUnitVO) super.clone();
    }

    public CurrencyType getType() {
        return type;
    }

    public BigDecimal getYearBeginDebit() {
        return yearBeginDebit;
    }

    public void setYearBeginDebit(BigDecimal yearBeginDebit) {
        this.yearBeginDebit = nvl(yearBeginDebit);
    }

    public BigDecimal getYearBeginCredit() {
        return yearBeginCredit;
    }

    public void setYearBeginCredit(BigDecimal yearBeginCredit) {
        this.yearBeginCredit = nvl(yearBeginCredit);
    }

    public BigDecimal getBeginDebit() {
        return beginDebit;
    }

    public void setBeginDebit(BigDecimal beginDebit) {
        this.beginDebit = nvl(beginDebit);
    }

    public BigDecimal getBeginCredit() {
        return beginCredit;
    }

    public void setBeginCredit(BigDecimal beginCredit) {
        this.beginCredit = nvl(beginCredit);
    }

    public BigDecimal getDebit() {
        return debit;
    }

    public void setDebit(BigDecimal debit) {
        this.debit = nvl(debit);
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = nvl(credit);
    }

    public BigDecimal getYearDebit() {
        return yearDebit;
    }

    public void setYearDebit(BigDecimal yearDebit) {
        this.yearDebit = nvl(yearDebit);
    }

    public BigDecimal getYearCredit() {
        return yearCredit;
    }

    public void setYearCredit(BigDecimal yearCredit) {
        this.yearCredit = nvl(yearCredit);
    }

    public BigDecimal getEndDebit() {
        return endDebit;
    }

    public void setEndDebit(BigDecimal endDebit) {
        this.endDebit = nvl(endDebit);
    }

    public BigDecimal getEndCredit() {
        return endCredit;
    }

    public void setEndCredit(BigDecimal endCredit) {
        this.endCredit = nvl(endCredit);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BalanceUnitVO that = (BalanceUnitVO) o;
        // compareTo ignores scale, so 1.0 and 1.00 count as equal.
        return type == that.type
                && yearBeginDebit.compareTo(that.yearBeginDebit) == 0
                && yearBeginCredit.compareTo(that.yearBeginCredit) == 0
                && beginDebit.compareTo(that.beginDebit) == 0
                && beginCredit.compareTo(that.beginCredit) == 0
                && debit.compareTo(that.debit) == 0
                && credit.compareTo(that.credit) == 0
                && yearDebit.compareTo(that.yearDebit) == 0
                && yearCredit.compareTo(that.yearCredit) == 0
                && endDebit.compareTo(that.endDebit) == 0
                && endCredit.compareTo(that.endCredit) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes only the type and the period debit and credit, stripped of trailing zeros. Units
        // that are equal under compareTo therefore hash alike whatever their scale.
        return Objects.hash(type, debit.stripTrailingZeros(), credit.stripTrailingZeros());
    }

    @Override
    public String toString() {
        return type + "{yearBegin=" + yearBeginDebit + "/" + yearBeginCredit
                + ", begin=" + beginDebit + "/" + beginCredit
                + ", period=" + debit + "/" + credit
                + ", year=" + yearDebit + "/" + yearCredit
                + ", end=" + endDebit + "/" + endCredit + '}';
    }
}
