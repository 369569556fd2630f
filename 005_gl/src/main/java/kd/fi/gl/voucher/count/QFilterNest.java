package kd.fi.gl.voucher.count;

public class QFilterNest {
}
