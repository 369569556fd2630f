/*
 * For each configuration enabled for the voucher's org and book type, copies the rate type, rate,
 * debit and credit from the source row to the new row. Configurations that are not enabled are
 * left as they are.
 */
package kd.fi.gl.formplugin.voucher.mc.service.handler;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel;
import kd.fi.gl.formplugin.voucher.valuechange.events.CopyRowEventArgs;

/**
 * A copied row takes the copied row's extra-local rate type, rate and amounts.
 */
public class CopyLineHandler extends AbstractMCFormEventHandler {

	public void onCopyRow(CopyRowEventArgs args) {
		int rowIndex = args.getRowIndex();
		int copyRowIndex = args.getCopyRowIndex();
		IMCVoucherModel model = getModel();
		for (MulLocalConfig config : getEnabledConfigs()) {
			model.setValue(config.getExRateTypeField(), model.getEntryValue(config.getExRateTypeField(), copyRowIndex), rowIndex);
			model.setValue(config.getExRateField(), model.getMCExRate(config, copyRowIndex), rowIndex);
			// Both sides are copied, zeros included, so the new row keeps the source row's debit
			// and credit split.
			model.setMCDebitAmount(config, model.getMCDebitAmount(config, copyRowIndex), rowIndex);
			model.setMCCreditAmount(config, model.getMCCreditAmount(config, copyRowIndex), rowIndex);
		}
	}
}
