package kd.fi.gl.formplugin.voucher.mc.service.handler;

import java.math.BigDecimal;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel;
import kd.fi.gl.formplugin.voucher.args.AutoBalanceArg;

/**
 * Puts the difference of every extra local currency on the chosen row, so debit equals credit.
 */
public class AutoBalanceHandler extends AbstractMCFormEventHandler {

	public void autoBalance(AutoBalanceArg arg) {
		int rowIndex = arg.getRowIndex();
		IMCVoucherModel model = getModel();
		int entryCount = getView().getValueGetter().getEntryCount();
		for (MulLocalConfig config : getEnabledConfigs()) {
			BigDecimal debit = BigDecimal.ZERO;
			BigDecimal credit = BigDecimal.ZERO;
			// Only the other rows are summed, so the row's own old amounts do not count. With
			// others at debit 100 and credit 130, a debit row takes 30.
			for (int i = 0; i < entryCount; i++) {
				if (i == rowIndex) {
					continue;
				}
				debit = debit.add(model.getMCDebitAmount(config, i));
				credit = credit.add(model.getMCCreditAmount(config, i));
			}
			// The row balances on its own side: a debit row takes credit - debit, a credit row the
			// reverse.
			if ("1".equalsIgnoreCase(model.getEntryDC(rowIndex))) {
				model.setMCDebitAmount(config, credit.subtract(debit), rowIndex);
				// The opposite side is zeroed, so the row carries a single amount per
				// configuration.
				model.setMCCreditAmount(config, BigDecimal.ZERO, rowIndex);
			} else {
				model.setMCCreditAmount(config, debit.subtract(credit), rowIndex);
				model.setMCDebitAmount(config, BigDecimal.ZERO, rowIndex);
			}
		}
	}
}
