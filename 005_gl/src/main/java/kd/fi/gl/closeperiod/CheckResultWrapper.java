package kd.fi.gl.closeperiod;

public class CheckResultWrapper {
}
