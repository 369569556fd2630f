/*
 * Sets the data visitor's maximum entry count for voucher senior printing to the value of a bill
 * parameter.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.print.core.plugin.AbstractPrintSeniorPlugin;
import kd.bos.print.core.plugin.event.DataVisitorEvent;
import kd.fi.bd.util.BillParamUtil;

/**
 *
 * <p>凭证高级打印插件基础类。</p>
 */
public class AbstractVoucherPrintPlugin extends AbstractPrintSeniorPlugin {

    @Override
    public void beforeInitDataVisitor(DataVisitorEvent event) {
        super.beforeInitDataVisitor(event);
        int maxEntrySize = getVoucherEntryLimitSize();
        // The limit is applied after the superclass has prepared the event.
        event.setMaxEntrySize(maxEntrySize);
    }

    /**
     * 取凭证打印分录取值上限参数值（缺失时默认100000）
     *
     * @return 分录取值上限
     */
    public int getVoucherEntryLimitSize() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac","kd.fi.gl.formplugin.voucher.VoucherPrint.EXT_MAX_ENTRY_SIZE",100000);
    }
}
