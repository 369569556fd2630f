package kd.fi.gl.report;

public class RateVO {
}
