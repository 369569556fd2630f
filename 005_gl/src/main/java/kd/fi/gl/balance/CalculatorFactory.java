package kd.fi.gl.balance;

public class CalculatorFactory {
}
