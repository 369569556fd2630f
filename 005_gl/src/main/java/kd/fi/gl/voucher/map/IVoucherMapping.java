/*
 * Pairs a source voucher with its mapped voucher. The default id getters throw
 * NullPointerException when the matching voucher getter returns null.
 */
package kd.fi.gl.voucher.map;

import kd.fi.gl.voucher.IVoucherPK;

/**
 * 源凭证和映射凭证关系
 * <p>可以通过id的映射关系，也可以直接通过凭证对象进行映射</p>
 */
public interface IVoucherMapping<SOURCE extends IVoucherPK, MAPPING extends IVoucherPK> {

	SOURCE getSourceVoucher();

	MAPPING getMappingVoucher();

	default Long getSourceVoucherId() {
		return this.getSourceVoucher().getId();
	}

	default Long getMappingVoucherId() {
		return this.getMappingVoucher().getId();
	}

	/**
	 * 分录映射关系
	 */
	IEntryMapping<?, ?> getEntryMapping();
}
