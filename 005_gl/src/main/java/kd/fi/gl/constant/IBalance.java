package kd.fi.gl.constant;

/**
 * Marks the field-key constants of a balance entity (see Balance).
 */
public interface IBalance {
}
