/*
 * Contract that exposes the Long id identifying a voucher.
 */
package kd.fi.gl.voucher;

public interface IVoucherPK {
	
	Long getId();
}
