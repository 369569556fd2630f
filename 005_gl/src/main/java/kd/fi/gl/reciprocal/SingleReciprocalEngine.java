package kd.fi.gl.reciprocal;

public class SingleReciprocalEngine {
}
