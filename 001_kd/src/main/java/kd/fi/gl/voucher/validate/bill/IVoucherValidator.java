/*
 * Contract for voucher header checks. isEnable, true unless overridden, tells whether a check
 * applies to a voucher, and validate returns its ValidateResult.
 */
package kd.fi.gl.voucher.validate.bill;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 凭证单据级（表头）校验
 */
public interface IVoucherValidator {

    default boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        return true;
    }

    ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext);
}
