package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.gl.formplugin.voucher.args.AutoBalanceArg;
import kd.fi.gl.formplugin.voucher.service.IAutoBalanceService;

/**
 * Shortcut keys of the voucher edit form sent by the client as custom events; "=" (auto balance)
 * puts the debit/credit difference on the current entry row, for the local amounts and for every
 * field a registered auto-balance service covers.
 */
public class ShortCutsPlugin extends AbstractBillPlugIn {

	public static final String EVENT_AUTO_BALANCE = "autobalance";

	private static final String ENTRIES = "entries";

	/**
	 * Copy-on-write lets services register while a balance runs; a running loop sees the list as
	 * it was when it started.
	 */
	private static final List<IAutoBalanceService> AUTO_BALANCE_SERVICES = new CopyOnWriteArrayList<>();

	public static void register(IAutoBalanceService service) {
		// Null and already registered (equal) services are ignored, so each service runs once per
		// balance.
		if (service != null && !AUTO_BALANCE_SERVICES.contains(service)) {
			AUTO_BALANCE_SERVICES.add(service);
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		// The event name is compared ignoring case.
		if (EVENT_AUTO_BALANCE.equalsIgnoreCase(e.getEventName())) {
			autoBalance();
		}
	}

	protected void autoBalance() {
		IDataModel model = getModel();
		int rowIndex = model.getEntryCurrentRowIndex(ENTRIES);
		// Without a current entry row there is nothing to balance.
		if (rowIndex < 0) {
			return;
		}
		BigDecimal debit = BigDecimal.ZERO;
		BigDecimal credit = BigDecimal.ZERO;
		int rowCount = model.getEntryRowCount(ENTRIES);
		for (int i = 0; i < rowCount; i++) {
			// The current row's own amounts are left out, since they are about to be replaced.
			if (i != rowIndex) {
				debit = debit.add(amount(model.getValue("debitlocal", i)));
				credit = credit.add(amount(model.getValue("creditlocal", i)));
			}
		}
		// The current row takes the difference on the side that balances the voucher.
		BigDecimal difference = debit.subtract(credit);
		// Example: other rows debit 100, credit 60, difference 40, so the current row gets credit
		// 40 and debit 0. If the difference is zero, both sides are cleared.
		if (difference.signum() > 0) {
			model.setValue("debitlocal", BigDecimal.ZERO, rowIndex);
			model.setValue("creditlocal", difference, rowIndex);
		} else if (difference.signum() < 0) {
			model.setValue("creditlocal", BigDecimal.ZERO, rowIndex);
			model.setValue("debitlocal", difference.negate(), rowIndex);
		} else {
			model.setValue("debitlocal", BigDecimal.ZERO, rowIndex);
			model.setValue("creditlocal", BigDecimal.ZERO, rowIndex);
		}
		AutoBalanceArg arg = new AutoBalanceArg(new VoucherEditView(getView(), model, getPageCache()), rowIndex);
		// Services run after the local amounts are set, in registration order.
		for (IAutoBalanceService service : AUTO_BALANCE_SERVICES) {
			service.autoBalance(arg);
		}
	}

	private static BigDecimal amount(Object value) {
		// Null or non-BigDecimal values count as zero.
		return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
	}
}
