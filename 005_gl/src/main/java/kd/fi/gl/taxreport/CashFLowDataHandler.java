package kd.fi.gl.taxreport;

public class CashFLowDataHandler {
}
