package kd.fi.gl.formplugin.voucher.mc.service.handler;

import kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel;
import kd.fi.gl.formplugin.voucher.args.EntryExRateArg;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

/**
 * A new original currency on a row takes new rate types and rates for every extra local currency.
 */
public class CurrencyChangedHandler extends AbstractMCFormEventHandler {

	public void onCurrencyChanged(UpdateRowEventArgs args) {
		int rowIndex = args.getRowIndex();
		IMCVoucherModel model = getModel();
		// Rate types and rates are looked up for the row's exchange-rate date.
		EntryExRateArg arg = new EntryExRateArg(getView(), rowIndex, model.getExRateDate(rowIndex));
		ExRateHandler exRateHandler = getService().getHandler(ExRateHandler.class);
		exRateHandler.setExRateType(arg);
		exRateHandler.setExRate(arg);
	}
}
