package kd.fi.gl.reciprocal.simulate;

public class SimulateRecord {
}
