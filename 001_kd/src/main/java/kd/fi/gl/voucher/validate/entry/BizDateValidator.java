/*
 * Checks an entry's business date when the entry-level business-date switch from
 * IVoucherBizDateService is on. The date is required and must not fall after the voucher's booked
 * date. Entry wrappers and rows both go through doValidate as IVoucherEntry, and the entry wrapper
 * takes priority when both are given. A failure stops further checks through cancelValidate.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 参数开关--分录级别是否管控业务日期
 * 
 *
 */
public class BizDateValidator implements IVchEntryValidator {

	@Override
	public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherContext voucherContext) {
		// Both isEnable overloads ignore their arguments and read the same service switch, so the
		// check is on or off for entry wrappers and rows alike.
		return GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled();
	}
	@Override
	public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherRowWrapper vchRowMapper, VoucherContext voucherContext) {
		return GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled();
	}
	@Override
	public boolean cancelValidate(ValidateResult result) {
		return !result.isSuccess();
	}
	
	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherContext voucherContext) {
		return doValidate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
	}
	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
		if(vchEntryWrapper != null) {
			return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
		}
		return doValidate(vchExtDataEntityWrapper, vchRowWrapper, voucherContext);
	}
	public ValidateResult doValidate(VchExtDataEntityWrapper vchExtDataEntityWrapper, IVoucherEntry entry, VoucherContext voucherContext) {
		ValidateResult validateResult = ValidateResult.create();
		
		Date bizDate = entry.getBizDate();
		// A missing date reports only the required-date error, because the comparison runs only
		// when a date exists.
		if(bizDate == null) {
			validateResult.setErrorMsg(ResManager.loadKDString("业务日期必录", "BizDateValidator_0", "fi-gl-opplugin"));
		}else {
			Date bookedDate = vchExtDataEntityWrapper.getBookedDate();
			IVoucherBizDateService bizDateService = GLServiceFactory.getService(IVoucherBizDateService.class);
			// A positive compare result means the business date falls after the booked date, while
			// equal dates pass. Both dates are formatted with the context's date format for the
			// message.
			if(bizDateService.compareDate(bizDate, bookedDate) > 0) {
				validateResult.setErrorMsg(
						String.format(ResManager.loadKDString("业务日期%1$s晚于记账日期%2$s。", "BizDateValidator_1", GLApp.instance.oppluginModule()),
								voucherContext.getSimpleDateFormat().format(bizDate), voucherContext.getSimpleDateFormat().format(bookedDate)));
			}
		}
		return validateResult;
	}

}
