package kd.fi.gl.report.export;

public class RecyclableRowStorage {
}
