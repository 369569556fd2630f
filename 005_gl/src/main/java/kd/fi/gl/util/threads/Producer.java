package kd.fi.gl.util.threads;

public abstract class Producer {
}
