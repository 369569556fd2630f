/*
 * Service contract for refreshing multi-local-currency entry data. It works either from entry ids
 * or from full entries, and the second form returns converted entries grouped by voucher.
 */
package kd.fi.gl.business.service.voucher.mc;

import java.util.List;

import kd.fi.gl.business.service.voucher.mc.arg.VoucherEntries;
import kd.fi.gl.business.service.voucher.mc.arg.VoucherEntryIds;
import kd.fi.gl.business.service.voucher.mc.impl.MulLocalEntryServiceImpl;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherEntry;

public interface IMulLocalEntryService {

    /**
     * Each call creates a new MulLocalEntryServiceImpl instead of sharing one instance.
     */
    static IMulLocalEntryService get() {
        return new MulLocalEntryServiceImpl();
    }

    // 根据分录ID更新多本位币分录信息
    void updateByEntryIds(List<VoucherEntryIds> voucherIds);

    // 根据完整的分录信息更新多本位币分录信息
    List<VoucherEntries<IMCVoucherEntry>> updateByEntries(List<VoucherEntries<IVoucherEntry>> voucherEntries);

}
