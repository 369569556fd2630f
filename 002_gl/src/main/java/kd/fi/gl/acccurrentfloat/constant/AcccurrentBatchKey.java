package kd.fi.gl.acccurrentfloat.constant;

import java.util.Date;

/**
 * The batch key of the float (multi-value) aging formulas: the same key as the plain aging formulas use.
 */
public class AcccurrentBatchKey extends kd.fi.gl.acccurrent.constant.AcccurrentBatchKey {

    /**
     * Adds no fields. The inherited instanceof-based equals lets it match the plain key with the
     * same fields.
     */
    public AcccurrentBatchKey(String orgNum, String bookTypeNum, Date bookedDate) {
        super(orgNum, bookTypeNum, bookedDate);
    }
}
