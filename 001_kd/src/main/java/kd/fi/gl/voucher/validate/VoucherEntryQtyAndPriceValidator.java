/*
 * Checks voucher entries for a missing quantity or price and returns an optional message that
 * names the entry's sequence number. A DynamicObject entry is checked only when its account is
 * marked isqty. A Row entry is checked only when the caller passes isQty. Both paths reduce to a
 * pass/fail boolean that the private validate turns into the message, and the rule is active only
 * when the org parameter "qtymustinput" is true (default false).
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.SystemParamHelper;

/**
 * 凭证分录的数量、单价校验
 */
public class VoucherEntryQtyAndPriceValidator {

	private VoucherEntryQtyAndPriceValidator() {
	}

	protected static Optional<String> validate(long orgId, DynamicObject voucherEntryDO) {
		return validate(getQtyAndPriceZeroSubmitable(orgId, voucherEntryDO), voucherEntryDO.getInt("seq"));
	}

	protected static Optional<String> validate(long orgId, Row entryRow, boolean isQty) {
		// When isQty is false the row passes without reading the parameter or the row's amounts.
		return validate(isQty ? getQtyAndPriceZeroSubmitable(orgId, entryRow) : true,
				entryRow.getInteger("entries.seq"));
	}

	private static Optional<String> validate(boolean qtyAndPriceZeroSubmitable, int seq) {
		if(!qtyAndPriceZeroSubmitable) {
			// The entry's seq fills the placeholder, so entry 3 yields the message with 3 in it.
			return Optional.of(String.format(
					ResManager.loadKDString("第%s条未录入数量和单价。", "VoucherEntryQtyAndPriceValidator_0", "fi-gl-opplugin"),
					seq));
		}
		return Optional.empty();
	}

	private static boolean getQtyAndPriceZeroSubmitable(long orgId, DynamicObject voucherEntryDO) {
		DynamicObject accountDynObj = voucherEntryDO.getDynamicObject("account");
		// An entry with no account always passes.
		if (null == accountDynObj) {
			return true;
		}
		if (accountDynObj.getBoolean("isqty")) {
			return getQtyAndPriceZeroSubmitable(orgId, voucherEntryDO.getBigDecimal("quantity"),
					voucherEntryDO.getBigDecimal("price"));
		} 
		return true;
	}

	private static boolean getQtyAndPriceZeroSubmitable(long orgId, Row entryRow) {
		return getQtyAndPriceZeroSubmitable(orgId, entryRow.getBigDecimal("entries.quantity"),
				entryRow.getBigDecimal("entries.price"));
	}

	private static boolean getQtyAndPriceZeroSubmitable(long orgId, BigDecimal qty, BigDecimal price) {
		// Fails only when the parameter is on and either value is zero; for example, quantity 5
		// with price 0 fails, while both non-zero passes.
		if (SystemParamHelper.getBooleanParam("qtymustinput", orgId, false)
				&& (qty.signum() == 0 || price.signum() == 0)) {
			// 数量和单价不允许0提交
			return false;
		}
		return true;
	}

	protected static void appendEntryMsg(VoucherValidateMsgBuilder builder, Optional<String> msg) {
		// Appends to the builder only when a message is present.
		msg.ifPresent(builder::appendEntryMsg);
	}

}
