package kd.fi.gl.taxreport;

public interface ITaxReportDataHandler {
}
