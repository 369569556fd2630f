/*
 * Declares two ways to turn an amount and a formula string into a BigDecimal.
 */
package kd.fi.gl.acctv2.service;

import java.math.BigDecimal;

public interface IFormulaAmountService {
    /**
     * 获取公式的金额
     */
    BigDecimal getFormulaAmount(BigDecimal amount, String formula);

    /**
     * 获取重分类公式的金额
     */
    BigDecimal getFormulaReclassAmount(BigDecimal amount, String formula);
}
