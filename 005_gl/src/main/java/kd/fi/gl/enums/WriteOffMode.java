package kd.fi.gl.enums;

/**
 * How a reciprocal write-off scheme matches records: in order, or by balance. The scheme stores
 * the constant's name (field writeoffmode).
 */
public enum WriteOffMode {
    /**
     * Stored by name, so renaming a constant leaves stored schemes unmatched.
     */
    ORDER,
    BALANCE
}
