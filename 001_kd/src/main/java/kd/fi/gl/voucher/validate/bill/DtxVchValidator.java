/*
 * Rejects a voucher whose id, written as a decimal string, appears in the context's list of
 * vouchers in a distributed transaction. A null or empty list lets every voucher pass.
 */
package kd.fi.gl.voucher.validate.bill;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public class DtxVchValidator implements IVoucherValidator{

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
	ValidateResult result = ValidateResult.create();
	// The list holds strings, so the id is converted first; id 123 matches only the entry "123".
	if (voucherContext.getVchIdListInDtx() != null && !voucherContext.getVchIdListInDtx().isEmpty()
		&& voucherContext.getVchIdListInDtx().contains(String.valueOf(vchExtDataEntityWrapper.getId()))) {
	    // 分布式事务进行中，无法提交
	    result.setErrorMsg(
		    ResManager.loadKDString("分布式事务进行中，无法提交。", "DtxVchValidator_0", GLApp.instance.oppluginModule(), new Object[0]));
	}
	return result;
	}

}
