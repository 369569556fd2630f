/*
 * List plugin that runs after the base setup. It adds debit and credit filter fields for enabled
 * multi-local configurations to the scheme filter and marks their amount columns as filterable.
 */
package kd.fi.gl.formplugin.voucher.mc.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.gl.formplugin.voucher.mc.service.VoucherListMulLocalService;

/**
 * 支持多币种的凭证列表插件
 */
public class MulLocalVoucherList extends AbstractListPlugin {


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        VoucherListMulLocalService.addSchemeFilterColumns(args);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        //已启用的多本位币金额列设置为可列过滤
        VoucherListMulLocalService.modifyListColumns(args);
    }
}
