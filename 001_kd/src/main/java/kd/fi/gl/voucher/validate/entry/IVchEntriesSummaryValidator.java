/*
 * Contract for a check over a voucher's entries taken together; isEnable gates it and returns true
 * unless overridden, and validate returns the ValidateResult.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 凭证全部分录汇总后的校验（借贷平衡、现金流量等）
 */
public interface IVchEntriesSummaryValidator {

    default boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        return true;
    }

    ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext);
}
