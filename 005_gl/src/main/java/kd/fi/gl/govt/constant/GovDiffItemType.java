/*
 * String codes for difference item types, the same codes 1 to 5 that GovDiffType.of accepts and
 * maps to its constants.
 */
package kd.fi.gl.govt.constant;

public class GovDiffItemType {
    public static final String FINANCIAL_REVENUE = "1";//财务收入
    public static final String FINANCIAL_EXPENDITURE = "2";//财务支出
    public static final String BUDGET_REVENUE = "3";//预算收入
    public static final String BUDGET_EXPENDITURE = "4";//预算支出
    public static final String OTHER_DIFFERENCE = "5";//其他差异
}
