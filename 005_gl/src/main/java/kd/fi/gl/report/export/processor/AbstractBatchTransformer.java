package kd.fi.gl.report.export.processor;

public abstract class AbstractBatchTransformer<S, T> implements IBatchTransformer<S, T> {
}
