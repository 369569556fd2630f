package kd.fi.gl.report.rowtype;

public enum ReportType {
}
