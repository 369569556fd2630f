/*
 * Describes the source voucher of a synchronized voucher and serves as its own voucher mapping.
 * getSourceVoucher returns this object, getMappingVoucher returns whatever setMappingVoucher
 * stored, and getEntryMapping returns the shared empty mapping. Until setMappingVoucher is called,
 * getMappingVoucherId throws NullPointerException.
 */
package kd.fi.gl.voucher.relation;

import kd.fi.gl.voucher.IVoucherPK;
import kd.fi.gl.voucher.map.IEntryMapping;
import kd.fi.gl.voucher.map.IVoucherMapping;
import kd.fi.gl.voucher.map.impl.EmptyEntryMapping;
import kd.fi.gl.voucher.vo.VoucherPK;

/**
 * 同步生成的凭证的源凭证
 */
public class SyncVoucherSource extends VoucherPK implements IVoucherMapping<SyncVoucherSource, VoucherPK>, IVoucherPK {

	private VoucherPK synVoucher;

	private String sourceType;//同步来源类型

	public SyncVoucherSource() {
	}

	public SyncVoucherSource(Long id) {
		super(id);
	}

	@Override
	public SyncVoucherSource getSourceVoucher() {
		return this;
	}

	@Override
	public VoucherPK getMappingVoucher() {
		return synVoucher;
	}

	@Override
	public IEntryMapping<?, ?> getEntryMapping() {
		return EmptyEntryMapping.empty();
	}

	public void setMappingVoucher(VoucherPK mappingVoucher) {
		this.synVoucher = mappingVoucher;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
}
