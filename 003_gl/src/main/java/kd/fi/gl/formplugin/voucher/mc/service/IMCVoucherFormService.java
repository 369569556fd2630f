/*
 * Contract shared by the MC form services: access to the edit view, the MC voucher model, the MC
 * form view and event handlers looked up by their class.
 */
package kd.fi.gl.formplugin.voucher.mc.service;

import kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.mc.service.handler.AbstractMCFormEventHandler;

public interface IMCVoucherFormService {
    VoucherEditView getView();

    IMCVoucherModel getMCVoucherModel();

    IMCVoucherFormView getMCVoucherFormView();

    <H extends AbstractMCFormEventHandler> H getHandler(Class<H> handlerClz);


}
