package kd.fi.gl.voucher.map;

import kd.fi.gl.voucher.IVoucherEntryPK;

/**
 * Two-way lookup between source-voucher entries and mapped-voucher entries.
 */
public interface IEntryMapping<S extends IVoucherEntryPK, M extends IVoucherEntryPK> {
	/**
	 * 根据源分录获取对应的镜像分录
	 *
	 * @param sourceEntry 源分录
	 * @return 镜像分录
	 */
	M getMappingEntry(IVoucherEntryPK sourceEntry);

	/**
	 * 根据镜像分录获取对应的源分录
	 *
	 * @param mappingEntry 镜像分录
	 * @return 源分录
	 */
	S getSourceEntry(IVoucherEntryPK mappingEntry);
}
