/*
 * Holds the three string keys used as dynamic formula names for data fetching.
 */
package kd.fi.gl.util;

/**
 * 动态公式取数名称
 */
public class FormulaName {
    public static final String FORMULANAME_ACCT = "acct";
    public static final String FORMULANAME_ACCTAGE = "acctage";
    public static final String FORMULANAME_ACCTCF = "acctcf";
}
