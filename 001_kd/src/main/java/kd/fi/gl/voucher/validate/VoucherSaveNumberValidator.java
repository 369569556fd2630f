/*
 * Reports vouchers whose IDs were left in the thread cache under "voucherLoopRepeatIds", where the
 * coding rule did not find a usable number, then clears that entry.
 */
package kd.fi.gl.voucher.validate;

import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.util.GLApp;

/**
 * @Description 凭证保存编号校验器——校验编码规则
 */
public class VoucherSaveNumberValidator extends AbstractValidator {
	@Override
	public void validate() {
		Set<Long> repeatVoucherIdsFromCodeRule = (Set<Long>) ThreadCache.get("voucherLoopRepeatIds");
		// With no such IDs the method returns at once and adds no errors.
		if (CollectionUtils.isEmpty(repeatVoucherIdsFromCodeRule)) {
			return;
		}
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			if (repeatVoucherIdsFromCodeRule.contains((Long) dataEntity.getBillPkId()))
				addErrorMessage(dataEntity,
						ResManager.loadKDString("重复执行“50”次仍未找到符合要求的编码，“编码规则”最大号设置异常，请联系管理员。",
								"VoucherSaveNumberValidator_0", GLApp.instance.oppluginModule(), new Object[0]));
		}
		// Removing the key after the loop keeps the same IDs from being reported again on this
		// thread.
		ThreadCache.remove("voucherLoopRepeatIds");
	}
}
