package kd.fi.gl.flex;

public class FlexValueEntry {
}
