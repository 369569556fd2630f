package kd.fi.gl.formplugin.voucher.mc.service.handler;

import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

/**
 * Template voucher rows: a new side moves the extra local amounts to it. A template keeps no exchange
 * rates (its model has no rate date, type or rate), so a new currency changes nothing more.
 */
public class TmplVoucherOnUpdateHandler extends AbstractMCFormEventHandler {

	public void onUpdate(UpdateRowEventArgs args) {
		// Only a side change needs handling here. The key matches regardless of case.
		if ("entrydc".equalsIgnoreCase(args.getPropKey())) {
			getService().getHandler(EntryDCChangedHandler.class).onEntryDCChanged(args);
		}
	}
}
