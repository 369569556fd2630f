/*
 * Contract for a per-entry check with two overload pairs: one for an entry held in memory, and one
 * that also takes a VoucherRowWrapper row read from the database. Both isEnable overloads return
 * true by default, and cancelValidate lets a result ask that later validators skip this entry.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 凭证分录级校验：内存中的分录，或数据库查询出的分录行（此时分录包装可能为空）
 */
public interface IVchEntryValidator {

    default boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherContext voucherContext) {
        return true;
    }

    default boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
        return true;
    }

    ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherContext voucherContext);

    ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext);

    /**
     * 根据本校验器的结果决定是否跳过该分录后续的校验器
     */
    default boolean cancelValidate(ValidateResult result) {
        // By default no result asks to skip the remaining validators for the entry.
        return false;
    }
}
