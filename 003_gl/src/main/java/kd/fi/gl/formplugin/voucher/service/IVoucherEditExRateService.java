package kd.fi.gl.formplugin.voucher.service;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.args.EntryExRateArg;
import kd.fi.gl.formplugin.voucher.args.EntryGridBindDataExRateArg;

/**
 * 页面汇率
 */
public interface IVoucherEditExRateService {

    /**
     * 更新折算方式
     */
    void updateExRateType(EntryExRateArg arg);

    /**
     * 分录绑定数据时更新折算方式
     */
    void updateExRateType(EntryGridBindDataExRateArg arg);

    /**
     * 更新汇率
     */
    void updateExRate(EntryExRateArg arg);

    /**
     * 是否包含外币分录
     */
    boolean isExistsForeignCurrencyEntry(VoucherEditView voucherEditView, DynamicObjectCollection entries);

    /**
     * 判断分录是否外币
     */
    boolean isForeignCurrencyEntry(VoucherEditView voucherEditView, int rowIndex);

}
