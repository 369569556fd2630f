/*
 * Validates a voucher's book, period and dates, then normalizes the dates. It requires a book and
 * a period, an enabled book with a current period, and, unless the context option ignores periods,
 * an open period when the voucher's period precedes the current one. It then checks the booked
 * date against the cached period's begin date, end date and period type, and checks that the
 * business date is not after the booked date. On success it writes back both dates truncated to
 * the start of day and fills createtime if it is missing.
 */
package kd.fi.gl.voucher.validate.bill;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.OrgBookTypeUtil;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.wrap.DynWrapper;

/**
 * 基础校验：账簿校验、期间校验、核算日期校验
 */
public class PeriodValidator implements IVoucherValidator {

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
	ValidateResult result = ValidateResult.create();
		VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();
		//检查核算组织是否有对应账簿
		DynamicObject bookDynOnVch = vchDynWrapper.getDynamicObject("book");
		if (bookDynOnVch == null) {
			// 核算组织对应账簿不存在，请先在核算体系维护对应账簿。
			return result.setErrorMsg(ResManager.loadKDString("核算组织对应账簿不存在，请先在核算体系维护对应账簿。", "PeriodValidator_0",
					GLApp.instance.oppluginModule(), new Object[0]));
		}
		//检查是否有记账期间
		DynWrapper periodDynOnVch = vchDynWrapper.getPeriod();
		if (periodDynOnVch == null) {
			// 记账期间为空
			return result.setErrorMsg(ResManager.loadKDString("记账期间为空", "PeriodValidator_1", GLApp.instance.oppluginModule(), new Object[0]));
		}

		// The book id is used only in the missing-current-period message.
		long bookIdOnVch = bookDynOnVch.getLong("id");
        //凭证所属账簿已禁用 或 所属账簿类型没有当前期间，禁止保存
		if (!bookDynOnVch.getBoolean("enable")) {
			return result.setErrorMsg(ResManager.loadKDString("无法保存已禁用账簿的凭证。", "PeriodValidator_3", GLApp.instance.oppluginModule(), new Object[0]));
		}
		//当前期间
        long curPeriodId = bookDynOnVch.getLong("curperiod_id");
		// Zero means the book has no current period; the message shows the book id, not its name.
		if (curPeriodId == 0) {
			return result.setErrorMsg(String.format(ResManager.loadKDString("“%s”账簿无法获取当前期间。", "PeriodValidator_4",
					GLApp.instance.oppluginModule(), new Object[0]), bookIdOnVch));
		}

		long periodIdOnVch = periodDynOnVch.getLong("id");
		boolean isIgnorePeriod = voucherContext.getVoucherOption().isIgnorePeriod();
		// Period ids are compared numerically. The open-period list is consulted only when the
		// current period id is greater than the voucher's; otherwise the period passes this step.
		if (!isIgnorePeriod && curPeriodId > periodIdOnVch) {//非允许不受期间限制模式
			//凭证期间没有打开
			long orgIdOnVch = vchExtDataEntityWrapper.getOrgId();
			long bookTypeId = vchExtDataEntityWrapper.getBookTypeId();

			// Open periods are keyed by org and book type only, unlike the account table key,
			// which also includes the period.
			List<Long> openedPeriodIdList = voucherContext.getOpenedPeriodCache().get(OrgBookTypeUtil.createGroupKey(orgIdOnVch, bookTypeId));
			if (!openedPeriodIdList.contains(periodIdOnVch)) {
				return result.setErrorMsg(
						ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。", "PeriodValidator_5", GLApp.instance.oppluginModule(), new Object[0]));

			}
		}

		//记账日期在期间范围内
		periodDynOnVch = new DynWrapper(voucherContext.getPeriodDynCache().get(periodIdOnVch));
		// 记账日期
		Date bookedDate = vchDynWrapper.getDate("bookeddate");
		//记账日期由年月日+时分秒组成，需要处理时分秒
		bookedDate = DateUtil.makeDateOnDayStrart(bookedDate);//记账日期时分秒置 0
		// Both dates are compared after truncation, so a booking late on the end date still
		// passes. The book's period type must also match the cached period's.
		if (bookedDate
				.compareTo(periodDynOnVch.getDate("begindate")) < 0
				|| bookedDate.compareTo(periodDynOnVch.getDate("enddate")) > 0
				|| bookDynOnVch.getLong("periodtype.id") != periodDynOnVch.getLong("periodtype.id")) {
			return result.setErrorMsg(ResManager.loadKDString("记账日期与期间不符。", "PeriodValidator_6", GLApp.instance.oppluginModule(), new Object[0]));
		}
		//业务日期不能晚于记账日期
        Date bizDate = vchDynWrapper.getBizDate();
        //业务日期时分秒置 0
        bizDate = DateUtil.makeDateOnDayStrart(bizDate);

		// A business date on the same day as the booked date passes.
		if(bizDate.after(bookedDate)) {
			return result.setErrorMsg(String.format(
					ResManager.loadKDString("业务日期%1$s晚于记账日期%2$s。", "PeriodValidator_7", GLApp.instance.oppluginModule(), new Object[0]),
					voucherContext.getSimpleDateFormat().format(bizDate),
					voucherContext.getSimpleDateFormat().format(bookedDate)));
		}
        //回写时分秒置 0 后的日期
        vchDynWrapper.set("bookeddate", bookedDate);
        // The write-back happens only after every check passes, because each failure returns
        // earlier.
        vchDynWrapper.setBizDate(bizDate);



        // An existing createtime is kept.
        if (vchDynWrapper.getDate("createtime") == null) {//统一处理一下
			vchDynWrapper.set("createtime", new Date());
		}

		return result;
	}
}
