package kd.fi.gl.formplugin.voucher.mc.service.handler;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel;
import kd.fi.gl.formplugin.voucher.VoucherEditValueGetter;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.mc.service.IMCVoucherFormService;
import kd.fi.gl.formplugin.voucher.mc.service.IMCVoucherFormView;

/**
 * Base of the multi-local-currency handlers: one instance per form service, built by reflection
 * with no arguments and then bound to the service.
 */
public abstract class AbstractMCFormEventHandler {

	/**
	 * Null until setService. Every accessor below goes through it, so calling one before binding
	 * throws NullPointerException.
	 */
	private IMCVoucherFormService service;

	public IMCVoucherFormService getService() {
		return service;
	}

	public void setService(IMCVoucherFormService service) {
		this.service = service;
	}

	protected VoucherEditView getView() {
		return service.getView();
	}

	protected IMCVoucherModel getModel() {
		return service.getMCVoucherModel();
	}

	protected IMCVoucherFormView getFormView() {
		return service.getMCVoucherFormView();
	}

	/**
	 * The configurations enabled for the voucher's organization and book type.
	 */
	protected MulLocalConfig[] getEnabledConfigs() {
		// Org and book type are read at call time, so the configurations follow the voucher's
		// current header.
		VoucherEditValueGetter valueGetter = getView().getValueGetter();
		return MulLocalConfig.enabledConfigs(valueGetter.getOrgId(), valueGetter.getBookTypeId());
	}
}
