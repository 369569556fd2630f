package kd.fi.gl.report.export.processor;

public class Timer {
}
