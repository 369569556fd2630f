/*
 * Template-voucher form view that reuses the base wrapper. When it toggles a currency's columns it
 * changes only debit and credit, leaving the exchange-rate columns and summary settings unchanged.
 */
package kd.fi.gl.formplugin.voucher.mc.service;

import kd.bos.form.IFormView;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;

public class MCTmplVoucherFormView extends MCVoucherFormView implements IMCVoucherFormView {

	public MCTmplVoucherFormView(IFormView view) {
		super(view);
	}

	/**
	 * 只控制借贷金额列的可见性
	 * @param config 币种配置
	 * @param visible 是否可见
	 */
	@Override
	public void setMCEntryColumnVisible(MulLocalConfig config, boolean visible) {
		getFormView().setVisible(visible, config.getDebitField(), config.getCreditField());
	}
}
