package kd.fi.gl.report.export.processor;

public interface IBatchTransformer<S, T> {
}
