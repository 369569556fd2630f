/*
 * Keeps a running local-amount total that starts from zero; update treats a null amount as zero.
 */
package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;

/**
 * 期末调汇分录按汇总键（币别、核算维度、本位币类型、公共维度）汇总的调汇金额：借方为正、贷方为负
 */
public class BalanceInfo {

    private BigDecimal endLocalSum = BigDecimal.ZERO;

    public void update(AmountInfo amount) {
        BigDecimal loc = amount.getLocAmount() == null ? BigDecimal.ZERO : amount.getLocAmount();
        // Only dc "-1" subtracts; any other dc value adds.
        endLocalSum = endLocalSum.add("-1".equals(amount.getDc()) ? loc.negate() : loc);
    }

    public BigDecimal getEndLocalSum() {
        return endLocalSum;
    }
}
