package kd.fi.gl.closing;

public enum ClosingErrorCode {
}
