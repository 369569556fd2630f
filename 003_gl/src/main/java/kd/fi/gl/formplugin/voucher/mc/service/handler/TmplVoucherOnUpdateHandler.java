package kd.fi.gl.formplugin.voucher.mc.service.handler;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

/**
 * Template voucher rows: a new currency takes fresh extra-local rates, and a new side moves the
 * extra local amounts to it.
 */
public class TmplVoucherOnUpdateHandler extends AbstractMCFormEventHandler {

	public void onUpdate(UpdateRowEventArgs args) {
		String propKey = args.getPropKey();
		if ("currency".equalsIgnoreCase(propKey)) {
			getService().getHandler(CurrencyChangedHandler.class).onCurrencyChanged(args);
		} else if ("entrydc".equalsIgnoreCase(propKey)) {
			getService().getHandler(EntryDCChangedHandler.class).onEntryDCChanged(args);
		} else {
			for (MulLocalConfig config : getEnabledConfigs()) {
				// A changed extra-local currency on the template row refreshes that row's rate.
				if (propKey != null && propKey.equalsIgnoreCase(config.getCurrencyField())) {
					getService().getHandler(CurrencyChangedHandler.class).onCurrencyChanged(args);
					return;
				}
			}
		}
	}
}
