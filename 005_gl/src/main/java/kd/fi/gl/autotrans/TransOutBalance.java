/*
 * Pairs a dimension key with a running amount and quantity; TransOutBalanceSummary merges entries
 * with equal keys by adding into one of these objects in place, so its totals can change after
 * construction.
 */
package kd.fi.gl.autotrans;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 转出科目余额
 * <p>
 * 注意：本类型用于计算转出科目余额
 *
 */
public class TransOutBalance {

    /**
     * 转出分录维度字段的组合关系
     */
    private TransOutBalanceKey key;
    /**
     * 转出科目余额 - 金额
     */
    private BigDecimal amount;
    /**
     * 转出科目余额 - 数量
     */
    private BigDecimal qty;

    public TransOutBalance(Map<Integer, Long> comAssistMap, long accountId, long assgrpId, long measureUnitId, BigDecimal amount, BigDecimal qty) {
        // Builds the key from the four dimension values; a null comAssistMap becomes an empty map.
        this(new TransOutBalanceKey(comAssistMap, accountId, assgrpId, measureUnitId), amount, qty);
    }

    public TransOutBalance(TransOutBalanceKey key, BigDecimal amount, BigDecimal qty) {
        this.key = key;
        this.amount = amount;
        this.qty = qty;
    }

    public TransOutBalanceKey getKey() {
        return key;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void addAmount(BigDecimal amount) {
        // Both the stored and the given value must be non-null, because BigDecimal.add throws on
        // null.
        this.amount = this.amount.add(amount);
    }

    public void addQty(BigDecimal qty) {
        this.qty = this.qty.add(qty);
    }
}
