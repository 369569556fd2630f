package kd.fi.gl.finalprocessing.amort.amortstyle;

public class AmortInfoGetterFactory {
}
