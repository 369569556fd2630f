/*
 * Holds one voucher together with a list of its entries, typed by entry kind, so that services can
 * pass and return entries grouped under the voucher they belong to.
 */
package kd.fi.gl.business.service.voucher.mc.arg;

import java.util.List;

import kd.fi.gl.business.vo.voucher.IVoucher;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;

public class VoucherEntries<E extends IVoucherEntry> {
	
	private IVoucher voucher;
	
	private List<E> entries;

	public VoucherEntries() {
	}
	
	public VoucherEntries(IVoucher voucher, List<E> entries) {
		this.voucher = voucher;
		this.entries = entries;
	}

	public IVoucher getVoucher() {
		return voucher;
	}

	public void setVoucher(IVoucher voucher) {
		this.voucher = voucher;
	}

	public List<E> getEntries() {
		return entries;
	}

	public void setEntries(List<E> entries) {
		this.entries = entries;
	}

}
