/*
 * Sets the voucher's ischeck marker from the entries summary. The marker is "a" when the summary
 * has neither a cash account nor a journal account. It is "c" when a checkable source exists,
 * reports a checkable status and has a journal. Otherwise it is "b". In the "c" case the cashier
 * is also loaded from the source's cashier id, using the voucher's cashier property type, and
 * stored on the voucher. The result is always empty.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.CheckableSource;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public class VoucherCheckValidator implements IVchEntriesSummaryValidator {

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
		VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();
		VoucherEntriesSummary voucherEntriesSummary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
		if (!voucherEntriesSummary.isExistsCashAccount() && !voucherEntriesSummary.isExistJournalAccount()) {
			vchDynWrapper.set("ischeck", "a");
		} else {
			
			CheckableSource checkableSource = vchExtDataEntityWrapper.getCheckableSource();
			// A null checkable source makes this false, so such a voucher gets "b".
			boolean checkable = checkableSource != null && checkableSource.statusCheckable() && checkableSource.getHasJournal();
			if(checkable) {
				vchDynWrapper.set("ischeck", "c");
				DynamicObject cashierDyn = BusinessDataServiceHelper.loadSingleFromCache(checkableSource.getCashierId(), GLUtil.getDTByPropName(vchDynWrapper.getDyn(), "cashier"));
				vchDynWrapper.set("cashier", cashierDyn);
			} else {
				vchDynWrapper.set("ischeck", "b");
			}
		}
		return ValidateResult.create();
	}
}
