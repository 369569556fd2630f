/*
 * Maps an in-memory VchEntryWrapper or a queried VoucherRowWrapper row to the ISumKey dimension
 * within which its debits and credits are balanced.
 */
package kd.fi.gl.voucher.validate.entry.amountKey;

import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 计算分录所属的金额汇总维度
 */
public interface ISumKeyCalc<T extends ISumKey> {

    T calc(VchEntryWrapper vchEntryWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper);

    T calc(VoucherRowWrapper vchRowWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper);
}
