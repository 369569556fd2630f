package kd.fi.gl.wrap;

public class DynWrapper {
}
