package kd.fi.gl.voucher.carryover.utils;

public class CarryOverCacheManager {
}
