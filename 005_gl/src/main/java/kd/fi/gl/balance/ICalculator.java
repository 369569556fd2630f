package kd.fi.gl.balance;

public interface ICalculator {
}
