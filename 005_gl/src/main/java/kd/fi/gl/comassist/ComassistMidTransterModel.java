package kd.fi.gl.comassist;

public class ComassistMidTransterModel {
}
