package kd.fi.gl.constant;

/**
 * Field keys of the reciprocal initial data.
 */
public class ReciprocalInitField extends GLField {
}
