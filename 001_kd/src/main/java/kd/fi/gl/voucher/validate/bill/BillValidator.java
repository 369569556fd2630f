/*
 * Checks that a voucher's bill state allows submission by comparing its in-memory status with the
 * status read from the database into the context. The checks run in a fixed order and the first
 * failure returns its message: a deleted record, a stale status, the wrong status, checked or
 * posted, a negative attachment count, empty entries on a new voucher, and finally an id already
 * in the submitted set when the balance-log option is on. Null maps or sets in the context are
 * treated as empty.
 */
package kd.fi.gl.voucher.validate.bill;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.option.VoucherOption;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 凭证单据状态 校验
 */
public class BillValidator implements IVoucherValidator {

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
	ValidateResult result = ValidateResult.create();
	// 获取当前凭证的billstatus
	long id = vchExtDataEntityWrapper.getId();
	Map<Long, Map<String, Object>> voucherStatusMap = voucherContext.getVoucherStatusMapFromDb() == null ?  Collections.emptyMap()
		:voucherContext.getVoucherStatusMapFromDb();
	Set<Long> hasSubmitedIds = voucherContext.getHasSubmitedIds() == null ? Collections.emptySet() : voucherContext.getHasSubmitedIds();
	// This is null when the database map has no row for this id.
	String statusFromDb = voucherStatusMap.get(id) != null ? (String) voucherStatusMap.get(id).get("billstatus") : null;

	// A voucher marked as loaded from the database but with no stored status is reported as
	// deleted.
	if (vchExtDataEntityWrapper.isFromDb() && statusFromDb == null) {
	    // 该条数据已被删除。
	    return result.setErrorMsg(ResManager.loadKDString("该条数据已被删除。", "BillValidator_0", GLApp.instance.oppluginModule(), new Object[0]));
	}

	VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();
	String statusOnVch = vchDynWrapper.getString("billstatus");
	// The stored status takes precedence, and a new voucher falls back to its own status. The next
	// check therefore fails only when both statuses exist and differ, for example "A" on the
	// voucher and "B" in the database.
	String status = statusFromDb != null ? statusFromDb : statusOnVch;
	if (!statusOnVch.equals(status)) {
	    // 该数据已提交，请重新打开。
	    return result
		    .setErrorMsg(ResManager.loadKDString("该数据已提交，请重新打开。", "BillValidator_1", GLApp.instance.oppluginModule(), new Object[0]));
	}
	// 当单据状态为暂存或提交以及出纳未审核并且未过账时，才允许提交该单据。
	if (!(status.equals("A") || status.equals("B"))
		|| "c".equals(vchDynWrapper.getString("ischeck")) || vchDynWrapper.getBoolean("ispost")) {
	    // 暂存或提交凭证才允许提交。
	    return result.setErrorMsg(ResManager.loadKDString("暂存或提交凭证才允许提交。", "BillValidator_3", GLApp.instance.oppluginModule(), new Object[0]));
	}
	// 附件数不允许为负数
	if (vchDynWrapper.getInt("attachment") < 0) {
	    return result.setErrorMsg(ResManager.loadKDString("附件数不允许为负数。", "BillValidator_4", GLApp.instance.oppluginModule(), new Object[0]));
	}
	// 判断分录是否为空
	DynamicObjectCollection entries = vchExtDataEntityWrapper.getEntries();
	// Only new vouchers are checked for empty entries, and a null collection passes this check.
	if (!vchExtDataEntityWrapper.isFromDb() && entries != null && entries.isEmpty()) {
	    return result.setErrorMsg(ResManager.loadKDString("凭证分录不允许为空。", "BillValidator_5", GLApp.instance.oppluginModule(), new Object[0]));
	}
	boolean checklog = VoucherOption.checkBalLog();
	// This check runs only when the balance-log option is on; the id comes from the voucher data
	// rather than the wrapper.
	if(checklog && hasSubmitedIds.contains(vchDynWrapper.getId())){
	    return result.setErrorMsg(ResManager.loadKDString("凭证数据状态异常，操作失败。请联系管理员。", "VoucherDeleteValidator_10",
		    "fi-gl-opplugin", new Object[0]));
	}
	return result;
    }
}
