package kd.fi.gl.business.vo.voucher.wrap;

public class DynamicEntryWrap {
}
