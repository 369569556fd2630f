/*
 * Contract for appending the voucher entries of one scheme row onto a voucher.
 */
package kd.fi.gl.finalprocessing.amort;

import kd.fi.gl.common.VoucherInfo;

/**
 * 摊销凭证的分录生成器：为方案的一行（待摊行或转入行）生成凭证分录
 */
public interface IAmortEntryGenerator {

    void generateEntry(VoucherInfo voucherInfo);
}
