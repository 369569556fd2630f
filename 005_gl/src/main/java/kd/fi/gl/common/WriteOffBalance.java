/*
 * Tracks how much of a source voucher entry is left to write off, keeping one AbstractBalance per
 * AmountField and one for quantity. setSourceEntry seeds each balance with the source entry's
 * values and debit/credit flag. addWriteOffEntry then feeds each matched entry into the same
 * balances. The remaining getters and checks delegate to those balances, and amount balances are
 * created on first use, so a field needs no setup.
 */
package kd.fi.gl.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.gl.business.vo.voucher.Amount;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.util.BigDecimalUtil;
import kd.fi.gl.voucher.writeoff.AbstractBalance;
import kd.fi.gl.voucher.writeoff.AmountBalance;
import kd.fi.gl.voucher.writeoff.QuantityBalance;
import kd.fi.gl.voucher.writeoff.WriteOffEntry;

/**
 * 核销余额
 */
public class WriteOffBalance {
    /**
     * Keyed by amount field and filled by getAmountBalance, so it holds only the fields that were
     * fed or queried.
     */
    private Map<AmountField, AbstractBalance<Amount>> amountBalanceMap = new HashMap<>(4);
    private AbstractBalance<BigDecimal> quantityBalance = new QuantityBalance();
    /**
     * Stays "-1" until setSourceEntry(WriteOffEntry) runs; the deprecated overload never updates
     * it.
     */
    private String sourceEntryDC = "-1";

    public void setSourceEntry(WriteOffEntry entry) {
        sourceEntryDC = entry.getDc();
        entry.getAmountMap().forEach((k, v) -> getAmountBalance(k).setInitValue(v, entry.getDc()));
        quantityBalance.setInitValue(entry.getQuantity(), entry.getDc());
    }

    public void addWriteOffEntry(WriteOffEntry entry) {
        // A field present here but absent from the source entry gets a fresh balance that never
        // received setInitValue.
        entry.getAmountMap().forEach((k, v) -> getAmountBalance(k).addValue(v, entry.getDc()));
        quantityBalance.addValue(entry.getQuantity(), entry.getDc());
    }

    @Deprecated
    public void setSourceEntry(BigDecimal localDebit, BigDecimal localCredit
            , BigDecimal originalDebit, BigDecimal originalCredit, BigDecimal quantity) {
        // This overload has no dc, so the direction comes from the amounts; it also seeds through
        // addValue rather than setInitValue and leaves sourceEntryDC as it was.
        String dc = getDirection(localDebit, localCredit, originalDebit);
        getAmountBalance(AmountField.LOCAL).addValue(new Amount(localDebit, localCredit), dc);
        getAmountBalance(AmountField.ORIGINAL).addValue(new Amount(originalDebit, originalCredit), dc);
        quantityBalance.addValue(quantity, dc);
    }

    @Deprecated
    public void addWriteOffEntry(BigDecimal localDebit, BigDecimal localCredit
            , BigDecimal originalDebit, BigDecimal originalCredit, BigDecimal quantity) {
        String dc = getDirection(localDebit, localCredit, originalDebit);
        getAmountBalance(AmountField.LOCAL).addValue(new Amount(localDebit, localCredit), dc);
        getAmountBalance(AmountField.ORIGINAL).addValue(new Amount(originalDebit, originalCredit), dc);
        quantityBalance.addValue(quantity, dc);
    }

    /**
     * Local amounts decide when either side is non-zero: "1" if local debit is non-zero, else
     * "-1"; only when both local sides are zero does original debit decide. E.g. local 0/100 gives
     * "-1"; local 0/0 with original debit 50 gives "1".
     */
    private String getDirection(BigDecimal localDebit, BigDecimal localCredit, BigDecimal originalDebit) {
        if (BigDecimalUtil.nullToZero(localDebit).signum() != 0 || BigDecimalUtil.nullToZero(localCredit).signum() != 0) {
            return BigDecimalUtil.nullToZero(localDebit).signum() == 0 ? "-1" : "1";
        }
        return BigDecimalUtil.nullToZero(originalDebit).signum() == 0 ? "-1" : "1";
    }

    public String getSourceEntryDirection() {
        return sourceEntryDC;
    }

    public AbstractBalance<Amount> getAmountBalance(AmountField field) {
        // Because of computeIfAbsent, every getter below creates an empty AmountBalance for a
        // field never fed, and that balance then also takes part in hasRemaining.
        return amountBalanceMap.computeIfAbsent(field, k -> new AmountBalance());
    }

    public boolean isLocalBalanceBeyond() {
        return getAmountBalance(AmountField.LOCAL).isBeyond();
    }

    public boolean isOriginalBalanceBeyond() {
        return getAmountBalance(AmountField.ORIGINAL).isBeyond();
    }

    public boolean isQuantityBalanceBeyond() {
        return quantityBalance.isBeyond();
    }

    public boolean hasRemainingLocal() {
        return getAmountBalance(AmountField.LOCAL).hasRemaining();
    }

    public boolean hasRemainingOriginal() {
        return getAmountBalance(AmountField.ORIGINAL).hasRemaining();
    }

    public boolean hasRemainingQuantity() {
        return quantityBalance.hasRemaining();
    }

    public boolean hasRemaining() {
        // Scans only the amount balances already in the map, plus quantity.
        return amountBalanceMap.values().stream().anyMatch(AbstractBalance::hasRemaining) || hasRemainingQuantity();
    }

    public BigDecimal getOriginalBalance() {
        return getAmountBalance(AmountField.ORIGINAL).getBalance();
    }

    public BigDecimal getLocalBalance() {
        return getAmountBalance(AmountField.LOCAL).getBalance();
    }

    public BigDecimal getQuantity() {
        return quantityBalance.getBalance();
    }

    public boolean isLocalBalanceZero() {
        return getAmountBalance(AmountField.LOCAL).isZero();
    }

    public boolean isOriginalBalanceZero() {
        return getAmountBalance(AmountField.ORIGINAL).isZero();
    }

    public boolean isQuantityBalanceZero() {
        return quantityBalance.isZero();
    }

    @Deprecated
    public List<Object> toList() {
        // Positional layout for old callers: local balance, a constant zero, original balance,
        // quantity.
        List<Object> balList = new ArrayList<>(4);
        balList.add(getLocalBalance());
        balList.add(BigDecimal.ZERO);//TODO 用做兼容
        balList.add(getOriginalBalance());
        balList.add(getQuantity());
        return balList;
    }
}
