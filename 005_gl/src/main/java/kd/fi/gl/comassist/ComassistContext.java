package kd.fi.gl.comassist;

public class ComassistContext {
}
