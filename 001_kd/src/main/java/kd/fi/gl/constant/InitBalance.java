package kd.fi.gl.constant;

/**
 * Field keys of the initial balance entity gl_initbalance.
 */
public class InitBalance extends GLField {
}
