/*
 * Reads the org and book type from the view and stores each enabled configuration's currency as
 * that configuration's local currency in the model.
 */
package kd.fi.gl.formplugin.voucher.mc.service.handler;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.formplugin.voucher.VoucherEditValueGetter;

/**
 * Fills each enabled configuration's local currency from the org and book type.
 */
public class LocalCurrencyHandler extends AbstractMCFormEventHandler {

	public void setLocalCurrency() {
		VoucherEditValueGetter valueGetter = getView().getValueGetter();
		long orgId = valueGetter.getOrgId();
		long bookTypeId = valueGetter.getBookTypeId();
		for (MulLocalConfig config : MulLocalConfig.enabledConfigs(orgId, bookTypeId)) {
			long currencyId = config.getCurrencyId(orgId, bookTypeId);
			// A currency of 0 leaves the model's previous local currency in place.
			if (currencyId != 0L) {
				getModel().setMCLocalCurId(config, currencyId);
			}
		}
	}
}
