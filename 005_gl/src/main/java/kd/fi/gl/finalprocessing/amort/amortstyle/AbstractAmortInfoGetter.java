package kd.fi.gl.finalprocessing.amort.amortstyle;

public abstract class AbstractAmortInfoGetter implements IAmortInfoGetter {
}
