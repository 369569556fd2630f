/*
 * Checks the voucher number: it must be non-blank and at most 30 characters. The voucher id must
 * also be absent from two duplicate sets in the context, one for numbers found repeated and one
 * for vouchers the coding rule could not number. The first failing check returns its message.
 */
package kd.fi.gl.voucher.validate.bill;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 凭证号 校验
 */
public class VoucherNumberValidator implements IVoucherValidator {
	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
		ValidateResult validateResult = ValidateResult.create();
		if (StringUtils.isBlank(vchExtDataEntityWrapper.getDyn().getString("billno"))) {
			return validateResult.setErrorMsg(ResManager.loadKDString("凭证号为空，请检查编码规则配置。", "VoucherNumberValidator_1",
					GLApp.instance.oppluginModule(), new Object[0]));
		}
		// 当凭证号长度超过30位时，提示不允许保存。
		if (vchExtDataEntityWrapper.getDyn().getString("billno").length() > 30) {
			// A 31-character number fails here; exactly 30 characters passes.
			return validateResult.setErrorMsg(ResManager.loadKDString("凭证号长度不允许超过30位，请检查编码规则配置。", "VoucherSaveValidator_2",
					GLApp.instance.oppluginModule(), new Object[0]));
		}

		// A null or empty set skips the membership test; the message includes the repeated number.
		if (CollectionUtils.isNotEmpty(voucherContext.getRepeatNoVouchers())
				&& voucherContext.getRepeatNoVouchers().contains(vchExtDataEntityWrapper.getId())) {
			return validateResult.setErrorMsg(String.format(
					ResManager.loadKDString("凭证号重复：%s", "VoucherNumberValidator_0", GLApp.instance.oppluginModule(), new Object[0]),
					vchExtDataEntityWrapper.getDyn().getString("billno")));
		}
		// This applies only when the context lists the id among those the coding rule failed to
		// number.
		if (CollectionUtils.isNotEmpty(voucherContext.getRepeatNoVouchersFromCodeRule())
				&& voucherContext.getRepeatNoVouchersFromCodeRule().contains(vchExtDataEntityWrapper.getId())) {
			return validateResult.setErrorMsg(ResManager.loadKDString("重复50次仍未找到合适的编码，编码规则最大号存在异常，请联系管理员。",
					"VoucherNumberValidator_2", GLApp.instance.oppluginModule(), new Object[0]));
		}

		return validateResult;
	}
}
