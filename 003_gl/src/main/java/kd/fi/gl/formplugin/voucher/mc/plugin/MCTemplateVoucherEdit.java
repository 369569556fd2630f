/*
 * Bill-form plugin for template vouchers that passes form events to the MC template service. After
 * new data is created it sets the local currency, and before binding it sets column visibility. On
 * a property change it forwards one update event for each changed row. The view wrapper is built
 * once, on first use, and shared by every call; the service is looked up from that wrapper on each
 * call.
 */
package kd.fi.gl.formplugin.voucher.mc.plugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.gl.formplugin.voucher.VoucherEditServiceLoader;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.mc.service.MCTmplVoucherFormService;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

public class MCTemplateVoucherEdit extends AbstractBillPlugIn {
    private VoucherEditView voucherEditView;

    public VoucherEditView getVoucherEditView() {
        if (voucherEditView == null) {
            // Built on first use from this plugin's view, model and page cache, then reused, so
            // every service lookup goes through the same wrapper.
            voucherEditView = new VoucherEditView(this.getView(), this.getModel(), this.getPageCache());
        }
        return voucherEditView;
    }

    private MCTmplVoucherFormService getService() {
        return MCTmplVoucherFormService.get(getVoucherEditView());
    }

    static {
        //静态加载MC服务
        VoucherEditServiceLoader.register(MCTmplVoucherFormService::new);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The superclass runs first, so the currency is set on the data it has just created.
        getService().setLocalCurrency();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        getService().initVisible();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Every entry of the change set is passed on, so each changed row in the same event is
        // forwarded.
        for (ChangeData changeData : e.getChangeSet()) {
            // The property name comes from the event, so all rows in one change set share it,
            // while the row index and the old and new values differ per row.
            getService().onUpdate(new UpdateRowEventArgs(this.getVoucherEditView(), e.getProperty().getName(), changeData.getRowIndex(),
                    changeData.getOldValue(), changeData.getNewValue()));
        }
    }

}
