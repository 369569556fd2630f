/*
 * For each enabled configuration, moves the extra local amount of a row from its old side to its
 * new side when the row's debit/credit direction changes.
 */
package kd.fi.gl.formplugin.voucher.mc.service.handler;

import java.math.BigDecimal;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

/**
 * When a row changes side, each extra local amount moves to the new side ("1" debit, other credit).
 */
public class EntryDCChangedHandler extends AbstractMCFormEventHandler {

	public void onEntryDCChanged(UpdateRowEventArgs args) {
		int rowIndex = args.getRowIndex();
		IMCVoucherModel model = getModel();
		// String.valueOf turns a null new value into "null", so a null new value is treated as
		// credit.
		boolean debit = "1".equalsIgnoreCase(String.valueOf(args.getNewValue()));
		for (MulLocalConfig config : getEnabledConfigs()) {
			BigDecimal debitAmount = model.getMCDebitAmount(config, rowIndex);
			BigDecimal creditAmount = model.getMCCreditAmount(config, rowIndex);
			// An amount moves only when the opposite side is non-zero. For example, debit 0 and
			// credit 50 switched to debit become debit 50 and credit 0, and when the opposite side
			// is already 0 nothing is written.
			if (debit && creditAmount.signum() != 0) {
				model.setMCDebitAmount(config, creditAmount, rowIndex);
				model.setMCCreditAmount(config, BigDecimal.ZERO, rowIndex);
			} else if (!debit && debitAmount.signum() != 0) {
				model.setMCCreditAmount(config, debitAmount, rowIndex);
				model.setMCDebitAmount(config, BigDecimal.ZERO, rowIndex);
			}
		}
	}
}
