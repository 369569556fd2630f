/*
 * Contract for turning a voucher entry into a multi-currency entry, with the owning voucher
 * supplied through setVoucher.
 */
package kd.fi.gl.business.service.voucher.mc;

import kd.fi.gl.business.vo.voucher.IVoucher;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherEntry;

public interface IMCEntryBuilder {
    void setVoucher(IVoucher voucher);

    IMCVoucherEntry build(IVoucherEntry entry);
}
