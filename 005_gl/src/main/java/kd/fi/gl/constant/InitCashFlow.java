package kd.fi.gl.constant;

/**
 * Field keys of the initial cash-flow entity gl_initcashflow.
 */
public class InitCashFlow extends GLField {
}
