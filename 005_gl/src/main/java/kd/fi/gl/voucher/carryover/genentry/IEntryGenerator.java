package kd.fi.gl.voucher.carryover.genentry;

public interface IEntryGenerator {
}
