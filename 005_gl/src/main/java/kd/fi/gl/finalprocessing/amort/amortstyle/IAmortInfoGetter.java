package kd.fi.gl.finalprocessing.amort.amortstyle;

public interface IAmortInfoGetter {
}
