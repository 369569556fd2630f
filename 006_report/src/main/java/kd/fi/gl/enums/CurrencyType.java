/*
 * Declaration order gives ordinal() 0 to 3: Origin, Local, Qty, Rpt.
 */
package kd.fi.gl.enums;

/**
 * 余额表金额单元的币别类型：原币、本位币、数量、报告币
 */
public enum CurrencyType {
    Origin,
    Local,
    Qty,
    Rpt
}
