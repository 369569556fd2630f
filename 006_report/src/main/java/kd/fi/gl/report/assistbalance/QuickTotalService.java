/*
 * Accumulates amount rows per AssistSubtotalKey in first-seen order, then sums them into one total
 * per currency id. For each key it stores a clone of the first row and merges later rows into that
 * clone. calculatedTotal starts each currency's total from a zeroed clone of its first entry and
 * merges every entry into it. State is kept until clear is called.
 */
package kd.fi.gl.report.assistbalance;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.assistbalance.model.AssistBalanceAmountRow;
import kd.fi.gl.report.assistbalance.model.AssistSubtotalKey;

/**
 * 超出展示上限的辅助核算组合不再逐行汇总，只按组合累计金额，用于合计
 */
public class QuickTotalService {

    private final MulOrgQPRpt qParam;
    private final Map<AssistSubtotalKey, AssistBalanceAmountRow> dimensionBalances = new LinkedHashMap<>(256);

    public QuickTotalService(MulOrgQPRpt qParam) {
        this.qParam = qParam;
    }

    public void accept(AssistSubtotalKey subtotalKey, AssistBalanceAmountRow amountRow) {
        AssistBalanceAmountRow exist = dimensionBalances.get(subtotalKey);
        if (exist == null) {
            dimensionBalances.put(subtotalKey, copy(amountRow));
        } else {
            // The second argument is passed through to merge, as BalanceRow.merge does with
            // isSkipOriginCurrency. It is false here, so rows under one key are merged without
            // skipping origin amounts.
            exist.merge(amountRow, false);
        }
    }

    private static AssistBalanceAmountRow copy(AssistBalanceAmountRow amountRow) {
        try {
            return amountRow.clone();
        } catch (CloneNotSupportedException e) {
            // Rethrows the checked clone failure as an unchecked business exception, so accept and
            // calculatedTotal declare no checked exception.
            throw new KDBizException("failed to clone:" + e.getMessage());
        }
    }

    /**
     * Returns the live map rather than a copy, so changes made through it alter later totals.
     */
    public Map<AssistSubtotalKey, AssistBalanceAmountRow> getDimensionBalances() {
        return dimensionBalances;
    }

    /**
     * 按币别合计（不分币别时币别键为 null，原币不相加）
     */
    public Map<Long, AssistBalanceAmountRow> calculatedTotal() {
        Map<Long, AssistBalanceAmountRow> res = new HashMap<>(8);
        for (Map.Entry<AssistSubtotalKey, AssistBalanceAmountRow> entry : dimensionBalances.entrySet()) {
            Long currency = entry.getKey().getCurrencyId();
            AssistBalanceAmountRow total = res.get(currency);
            if (total == null) {
                // Cloning and then zeroing gives a row of the same shape with no amounts. Because
                // the first entry is merged into it on the next line, it is counted exactly once.
                total = copy(entry.getValue());
                total.resetToZero();
                res.put(currency, total);
            }
            // Origin amounts are skipped only for the null-currency total, and only when
            // isSynCurrency is false. A total keyed by a real currency id merges them.
            total.merge(entry.getValue(), currency == null && !qParam.isSynCurrency());
        }
        return res;
    }

    /**
     * 累计的辅助核算组合个数
     */
    public int getTotalComposeAmount() {
        return dimensionBalances.size();
    }

    public void clear() {
        dimensionBalances.clear();
    }
}
