package kd.fi.gl.bean;

public class GlVoucherField {
}
