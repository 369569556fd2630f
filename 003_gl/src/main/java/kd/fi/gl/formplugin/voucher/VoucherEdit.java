/*
 * Drives voucher editing through the form's events. registerListener hooks row clicks on the
 * entries grid, and propertyChanged hands each change first to VoucherEditPropertyChangeManager.
 * For entry fields it then fires one row-update event per changed row through the aspect proxy,
 * and finally lets the date helper decide on a confirmation prompt. confirmCallBack acts only on a
 * Yes to that helper's callback id. One VoucherEditView, built lazily, is shared by these steps.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.gl.formplugin.voucher.valuechange.AspectPluginProxy;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

import com.alibaba.fastjson.JSON;

/**
 * The voucher edit plug-in: routes field changes of the voucher to the field services, the row
 * listeners and the date re-sync prompt, and answers that prompt.
 */
public class VoucherEdit extends AbstractBillPlugIn implements RowClickEventListener {

	private static final String ENTRIES = "entries";

	/**
	 * Built on first use from the current view, model and page cache, then reused for the
	 * plug-in's life.
	 */
	private VoucherEditView voucherEditView;

	/**
	 * One proxy per plug-in instance; every row-update event of this form goes through it.
	 */
	private final AspectPluginProxy aspectPluginProxy = new AspectPluginProxy();

	public VoucherEditView getVoucherEditView() {
		if (voucherEditView == null) {
			voucherEditView = new VoucherEditView(this.getView(), this.getModel(), this.getPageCache());
		}
		return voucherEditView;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The grid key matches ENTRIES, the same name used below to tell entry fields from header
		// fields.
		EntryGrid entryGrid = this.getView().getControl(ENTRIES);
		entryGrid.addRowClickListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		VoucherEditView view = getVoucherEditView();
		// Runs before the row listeners and the date prompt, so these see the model after the
		// manager has handled the change.
		VoucherEditPropertyChangeManager.propertyChanged(e, getView(), getModel(), getPageCache());
		// Entry rows tell the row listeners (back calculation, rounding, budget …) of the change.
		if (e.getProperty().getParent() != null && ENTRIES.equals(e.getProperty().getParent().getName())) {
			// One event per ChangeData, so a change touching three rows fires three events, each
			// with its own row index and old and new value.
			for (ChangeData changeData : e.getChangeSet()) {
				aspectPluginProxy.fireOnUpdate(new UpdateRowEventArgs(view, e.getProperty().getName(),
						changeData.getRowIndex(), changeData.getOldValue(), changeData.getNewValue()));
			}
		}
		VoucherEditDateChangedHelper.tryShowConfirm(this, e, view);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Other callback ids, and any answer but Yes, end after the super call.
		if (VoucherEditDateChangedHelper.KEY_CALL_BACK.equals(evt.getCallBackId())
				&& evt.getResult() == MessageBoxResult.Yes) {
			String customValue = evt.getCustomVaule();
			// A blank custom value gives an empty map instead of being parsed as JSON.
			Map<String, Object> params = StringUtils.isBlank(customValue) ? new java.util.HashMap<>(0)
					: JSON.parseObject(customValue);
			VoucherEditDateChangedHelper.handleConfirmCallBack(getVoucherEditView(), this, params);
		}
	}

	/**
	 * Remembers the clicked row, so per-row states are applied once per click.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Stored as text under "entryRowClick" in the page cache, so later code in the same page
		// can read which row was clicked last.
		getPageCache().put("entryRowClick", String.valueOf(evt.getRow()));
	}
}
