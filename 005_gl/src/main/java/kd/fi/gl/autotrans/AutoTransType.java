/*
 * Holds the string codes that say how an automatic transfer entry gets its amount: transfer in,
 * rate-based balances, formulas, report data, Excel data and BCM formulas. It also decides whether
 * an entry of a given code needs a currency. The two formula codes sit in a set, and
 * mustInputCurrency answers false only for those.
 */
package kd.fi.gl.autotrans;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AutoTransType {

    /**
     * 转入
     */
    public static final String TRANS_INTO_VALUE = "1";
    /**
     * 按比例计算期末余额
     */
    public static final String TRANS_OUT_ENDBAL_BY_RATE_VALUE = "2";
    /**
     * 按比例计算借方金额
     */
    public static final String TRANS_OUT_DEBIT_BY_RATE_VALUE = "3";
    /**
     * 按比例计算贷方金额
     */
    public static final String TRANS_OUT_CREDIT_BY_RATE_VALUE = "4";
    /**
     * 计算公式（取数）
     */
    public static final String TRANS_OUT_FORMULA_VALUE = "5";
    /**
     * 计算公式
     */
    public static final String TRANS_IN_FORMULA_VALUE = "6";
    /**
     * 结转余额
     */
    public static final String TRANS_IN_REMAIN_VALUE = "7";
    /**
     * 取报表数据作为分录金额
     */
    public static final String TRANS_OUT_RPT_VALUE = "8";
    /**
     * 报表数据生成凭证
     */
    public static final String TRANS_IN_RPT_VALUE = "9";
    /**
     * Excel数据生成凭证
     */
    public static final String TRANS_OUT_EXCEL_VALUE = "10";
    /**
     * Excel数据生成凭证
     */
    public static final String TRANS_IN_EXCEL_VALUE = "11";
    /**
     * BCM公式转出
     */
    public static final String TRANS_OUT_BCM_FORMULA = "12";
    /**
     * BCM公式转入
     */
    public static final String TRANS_IN_BCM_FORMULA = "13";
    /**
     * 按比例计算借方余额生成凭证
     */
    public static final String TRANS_OUT_DEBIT_BAL_BY_RATE = "14";
    /**
     * 按比例计算贷方余额生成凭证
     */
    public static final String TRANS_OUT_CREDIT_BAL_BY_RATE = "15";

    /**
     * Only codes "5" and "6" skip the currency check. Adding a code to this set also stops
     * mustInputCurrency from requiring a currency for it.
     */
    private static final Set<String> CURRENCY_WITHOUT_CHECK = new HashSet<>(Arrays.asList(TRANS_IN_FORMULA_VALUE, TRANS_OUT_FORMULA_VALUE));

    /**
     * 是否需要检查币别，当当前的分录转出方式是公式计算的元素，不需要检查币别
     */
    public static boolean mustInputCurrency(String dataSourceType) {
        // A null or unknown code is not in the set, so the result is true. For example "5" gives
        // false and "1" gives true.
        return !CURRENCY_WITHOUT_CHECK.contains(dataSourceType);
    }
}
