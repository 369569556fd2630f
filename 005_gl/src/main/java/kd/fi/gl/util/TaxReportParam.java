package kd.fi.gl.util;

public class TaxReportParam {
}
