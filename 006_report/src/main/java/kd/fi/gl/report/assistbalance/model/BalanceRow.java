/*
 * Pairs a balance key with an amount row. merge adds another row's amounts into this row's amount
 * object in place. filterNoDisplay decides from the local, origin and quantity units whether the
 * row is shown.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 辅助核算余额表的一条余额：余额键 + 金额
 */
public class BalanceRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AssistBalanceKey balanceKey;
    private final AssistBalanceAmountRow amount;

    public BalanceRow(AssistBalanceKey balanceKey, AssistBalanceAmountRow amount) {
        this.balanceKey = balanceKey;
        this.amount = amount;
    }

    public AssistBalanceKey getBalanceKey() {
        return balanceKey;
    }

    public AssistBalanceAmountRow getAmount() {
        return amount;
    }

    /**
     * Only amounts are merged; this row's key is kept, so only rows of the same group should be
     * merged.
     */
    public void merge(BalanceRow another, boolean isSkipOriginCurrency) {
        this.amount.merge(another.getAmount(), isSkipOriginCurrency);
    }

    /**
     * 是否展示：勾选的检查项（期末余额非零、本期发生额非零）有一项满足即展示
     */
    public boolean filterNoDisplay(boolean isNoZeroBalance, boolean isZeroAmtNoDisplay) {
        // The local unit is always checked; origin and quantity are checked only when present.
        List<BalanceUnitVO> units = new ArrayList<>(3);
        units.add(amount.getLocal());
        amount.getOrigin().ifPresent(units::add);
        amount.getQty().ifPresent(units::add);
        // With both flags false, show is never set and the row is hidden. Example: with only
        // isNoZeroBalance set, end debit 100 and end credit 100 net to zero, so the row is hidden.
        // With isZeroAmtNoDisplay set, a period debit of 5 shows it.
        boolean show = false;
        for (BalanceUnitVO unit : units) {
            if (isNoZeroBalance && unit.getEndDebit().subtract(unit.getEndCredit()).signum() != 0) {
                show = true;
            }
            if (isZeroAmtNoDisplay && (unit.getDebit().signum() != 0 || unit.getCredit().signum() != 0)) {
                show = true;
            }
        }
        return show;
    }

    @Override
    public String toString() {
        return "BalanceRow{" + balanceKey + ", amount=" + amount + '}';
    }
}
