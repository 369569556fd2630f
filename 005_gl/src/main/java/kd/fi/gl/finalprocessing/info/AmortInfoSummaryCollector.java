package kd.fi.gl.finalprocessing.info;

public class AmortInfoSummaryCollector {
}
