package kd.fi.gl.closeperiod;

public interface IAntiCloseChecker {
}
