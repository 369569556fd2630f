/*
 * Contract for per-entity voucher generation: generateVoucher builds vouchers for one scheme
 * record, and writeBack receives the results of successful voucher saves, possibly none.
 */
package kd.fi.gl.finalprocess.opservice;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.finalprocess.info.GenerateVoucherReslutInfo;
import kd.sdk.annotation.SdkDeprecated;

public interface IGenerateVoucherService {

	@SdkDeprecated
	List<VoucherInfo> generateVoucher(DynamicObject schemeDyn, OperateOption operateOption);
	
	@SdkDeprecated
	void writeBack(List<GenerateVoucherReslutInfo> results);
	
}
