package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;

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

    public void merge(BalanceRow another, boolean isSkipOriginCurrency) {
        this.amount.merge(another.getAmount(), isSkipOriginCurrency);
    }

    @Override
    public String toString() {
        return "BalanceRow{" + balanceKey + ", amount=" + amount + '}';
    }
}
