/*
 * Puts every entry of a voucher into one balancing group. Both calc overloads ignore their inputs
 * and return the single VoucherKey.INSTANCE, so the whole voucher has to balance as one.
 */
package kd.fi.gl.voucher.validate.entry.amountKey.impl;

import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKey;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKeyCalc;

/**
 * 整张凭证汇总：所有分录同一个维度
 */
public class DefaultSumKeyCalc implements ISumKeyCalc<DefaultSumKeyCalc.VoucherKey> {

    public enum VoucherKey implements ISumKey {
        INSTANCE;

        @Override
        public String getDescription(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
            // The description is empty, so whole-voucher imbalance messages carry no dimension
            // prefix.
            return "";
        }
    }

    @Override
    public VoucherKey calc(VchEntryWrapper vchEntryWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return VoucherKey.INSTANCE;
    }

    @Override
    public VoucherKey calc(VoucherRowWrapper vchRowWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return VoucherKey.INSTANCE;
    }
}
