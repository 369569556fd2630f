package kd.fi.gl.formplugin.voucher.ipt.cvrt;

import kd.fi.gl.formplugin.voucher.ipt.VoucherImportEntryInfo;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportInfo;

/**
 * <pre>
 * 凭证导入分录转换接口
 * </pre>
 **/
public interface IEntryConverter {
	/**
	 * 收集数据 用于后续转换时加载数据，减少加载次数
	 *
	 * @param voucherImportInfo 导入数据
	 * @param entry 分录信息
	 */
	void collect(VoucherImportInfo voucherImportInfo, VoucherImportEntryInfo entry);

	/**
	 * 数据转换
	 *
	 * @param voucherImportInfo 导入数据
	 * @param entry 分录信息
	 */
	void convert(VoucherImportInfo voucherImportInfo, VoucherImportEntryInfo entry);
}
