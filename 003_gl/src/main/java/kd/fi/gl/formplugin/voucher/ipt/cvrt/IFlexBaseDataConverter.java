package kd.fi.gl.formplugin.voucher.ipt.cvrt;

import kd.fi.gl.formplugin.voucher.ipt.VoucherImportEntryInfo;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportInfo;

/**
 * <pre>
 * 辅助资料转换接口
 * </pre>
 **/
public interface IFlexBaseDataConverter {
	/**
	 * 收集数据
	 *
	 * @param voucherImportInfo 导入数据
	 * @param entry 分录信息
	 * @param flexField 辅助资料key
	 * @param basedata 辅助资料信息
	 */
	void collect(VoucherImportInfo voucherImportInfo, VoucherImportEntryInfo entry, String flexField, Object basedata);

	/**
	 * 数据转换
	 *
	 * @param voucherImportInfo 导入数据
	 * @param entry 分录信息
	 * @param flexField 辅助资料key
	 * @param basedata 辅助资料信息
	 */
	void convert(VoucherImportInfo voucherImportInfo, VoucherImportEntryInfo entry, String flexField, Object basedata);
}
