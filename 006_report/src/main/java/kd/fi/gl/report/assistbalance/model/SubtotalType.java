/*
 * Enumerates subtotal kinds: account, org, currency, measure unit, common assist, total.
 */
package kd.fi.gl.report.assistbalance.model;

/**
 * 辅助核算余额表小计类型
 */
public enum SubtotalType {
    Account,
    Org,
    Currency,
    MeasureUnit,
    ComAssist,
    Total
}
