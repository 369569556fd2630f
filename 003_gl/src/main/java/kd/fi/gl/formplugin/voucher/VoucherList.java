package kd.fi.gl.formplugin.voucher;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * The voucher list plug-in: the list reads its rows through the voucher list data provider (paged
 * SQL queries, common-assist permissions, budget fields). Lists of vouchers of other books extend
 * it and narrow its filter columns.
 */
public class VoucherList extends AbstractListPlugin {

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// A new provider is built for each list data provider request, bound to this list's view.
		args.setListDataProvider(new VoucherListDataProvider(this.getView()));
	}

	/**
	 * Hook for the F7 of a filter column; subclasses add their own conditions to the event's filters.
	 */
	public void filterColumnSetFilter(SetFilterEvent args) {
	}
}
