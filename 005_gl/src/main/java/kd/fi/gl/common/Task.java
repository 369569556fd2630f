package kd.fi.gl.common;

public class Task {
}
