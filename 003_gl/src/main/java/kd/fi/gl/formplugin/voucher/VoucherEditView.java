/*
 * Backs a voucher entry form: it holds the form view, data model and page cache, and builds the
 * helpers that read values, cache state, manage labels and load services. Short-lived flags for
 * line copying, version updating and property-change triggering live in ThreadCache, and the
 * setters return closeables so a try-with-resources block clears them. Most other members work on
 * the entries grid: paging, visibility and enablement, refresh and reselection, filling assist
 * dimensions from defaults or the row above, and batch replacement of cash flow items on every
 * entry row.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.consts.VoucherStatus;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.gl.business.service.BatchReplacerFactory;
import kd.fi.gl.business.service.voucher.option.helper.VoucherArgConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.helper.VoucherCarryConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.business.vo.voucher.wrap.DynamicEntryWrap;
import kd.fi.gl.flex.FlexValue;
import kd.fi.gl.flex.FlexValueEntry;
import kd.fi.gl.format.UserFormatter;
import kd.fi.gl.util.AssgrpDefValUtil;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.replace.CashFlowItemBatchReplacer;
import kd.fi.gl.wrap.DynWrapper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 录凭证界面
 *
 */
@SdkDeprecated
public class VoucherEditView {

	private final IFormView vchFormView;
	private final IDataModel voucherEditModel;
	private final IPageCache pageCache;
	private final VoucherEditValueGetter valueGetter;
	private final VoucherEditCacheManager cacheManager;
	private final VoucherEditLabelManager labelManager;
	private final VoucherEditServiceLoader serviceLoader;
	private final VoucherEditControlStateRecoder controlStateRecoder;

	private UserFormatter userFormatter;
	private VoucherEditSummry voucherEditSummry;

	/**
	 * Model context variable read by getEntryCurrentPageSize; only a Boolean true value makes it
	 * count the entries as paged.
	 */
	private static final String MODEL_INIT_LOADSPLITPAGE = "MODEL_INIT_LOADSPLITPAGE";

	public VoucherEditView(IFormView vchFormView, IDataModel voucherEditModel, IPageCache pageCache) {
		this.vchFormView = vchFormView;
		this.voucherEditModel = voucherEditModel;
		this.pageCache = pageCache;
		this.valueGetter = createValueGetter(vchFormView.getEntityId(), voucherEditModel);
		this.cacheManager = new VoucherEditCacheManager(pageCache);
		this.labelManager = new VoucherEditLabelManager(vchFormView);
		this.controlStateRecoder = new VoucherEditControlStateRecoder(pageCache);
		// Created last, so the helpers above are already assigned when this instance is passed to
		// the loader.
		serviceLoader = VoucherEditServiceLoader.create(this);
	}

	public IFormView getVchFormView() {
		return vchFormView;
	}

	public String getEntityId() {
		return vchFormView.getEntityId();
	}

	public boolean isFromTemplateVoucher() {
		return getEntityId().equals("gl_templatevoucher");
	}

	public IDataModel getVoucherEditModel() {
		return this.voucherEditModel;
	}

	protected IPageCache getPageCache() {
		return this.pageCache;
	}

	public VoucherEditValueGetter getValueGetter() {
		return valueGetter;
	}

	public VoucherEditCacheManager getCacheManager() {
		return cacheManager;
	}

	protected VoucherEditLabelManager getLabelManager() {
		return this.labelManager;
	}

	public <T> T getService(Class<? extends T> clazz) {
		return serviceLoader.getService(clazz);
	}

	/**
	 * Template vouchers get the TemplateVoucherEditValueGetter subclass; every other entity id
	 * gets the plain getter.
	 */
	private VoucherEditValueGetter createValueGetter(String formId, IDataModel model) {
		if ("gl_templatevoucher".equals(formId)) {
			return new TemplateVoucherEditValueGetter(model);
		}
		return new VoucherEditValueGetter(model);
	}

	protected UserFormatter getUserFormatter() {
		if (this.userFormatter == null) {
			this.userFormatter = new UserFormatter();
		}
		return userFormatter;
	}

	protected VoucherEditControlStateRecoder getControlStateRecoder() {
		return controlStateRecoder;
	}

	protected VoucherEditSummry getVoucherEditSummry() {
		if (this.voucherEditSummry == null) {
			this.voucherEditSummry = new VoucherEditSummry(this);
		}
		return voucherEditSummry;
	}

	/**
	 * Template vouchers keep their entry rows in the voucherentity grid and ordinary vouchers in
	 * entries, so callers use this instead of a fixed key.
	 */
	protected EntryGrid getVoucherEntryGrid() {
		if (isFromTemplateVoucher()) {
			return vchFormView.getControl("voucherentity");
		} else {
			return vchFormView.getControl("entries");
		}
	}

	protected boolean isEntryNeedPaged() {
		return getVoucherEntryGrid().isNeedPaged();
	}

	/**
	 * A null value removes the cache key, and isAccountChanged then reads false; otherwise the
	 * Boolean is stored as its string form.
	 */
	protected void setAccountChanged(Boolean value) {
		if (value == null) {
			getCacheManager().removeCache("acct-change");
		} else {
			getCacheManager().set("acct-change", value.toString());
		}
	}

	/**
	 * A missing key or any text other than "true" reads as false.
	 */
	protected boolean isAccountChanged() {
		return Boolean.TRUE.toString().equals(getCacheManager().get("acct-change"));
	}

	/**
	 * The flag is visible only while the returned closeable is open, so use it in
	 * try-with-resources and test it with isCopyingLine.
	 */
	protected SafeAutoCloseable setCopyingLine() {
		ThreadCache.put("VoucherEdit_Copying_Line", Boolean.TRUE);
		return () -> {
			ThreadCache.remove("VoucherEdit_Copying_Line");
		};
	}

	protected boolean isCopyingLine() {
		return ThreadCache.exists("VoucherEdit_Copying_Line");
	}

	/**
	 * If the model reports isInitialized, endInit is called now and the closeable calls beginInit
	 * again before clearing the flag, putting the model back in its former state. The
	 * AtomicBoolean carries that decision into the lambda, which can only capture effectively
	 * final locals.
	 */
	protected SafeAutoCloseable setUpdatingVersion() {
		ThreadCache.put("VoucherEdit_updating_version", Boolean.TRUE);
		AtomicBoolean rollbackInit = new AtomicBoolean(Boolean.FALSE);
		if (voucherEditModel.isInitialized()) {
			voucherEditModel.endInit();
			rollbackInit.set(Boolean.TRUE);
		}
		return () -> {
			if (rollbackInit.get()) {
				voucherEditModel.beginInit();
			}

			ThreadCache.remove("VoucherEdit_updating_version");
		};
	}

	protected boolean isUpdatingVersion() {
		return ThreadCache.exists("VoucherEdit_updating_version");
	}

	/**
	 * Treated as a page flip only when an operation context exists and its method is setPageIndex.
	 */
	protected boolean isFlippingPage() {
		return OperationContext.get() != null && "setPageIndex".equals(OperationContext.get().getOpMethod());
	}

	protected void setEpmShowBalanceBtnVisiable() {
		boolean isShowBalance = EpmMserviceInvoker.INSTANCE.isShowBalance("gl_voucher", getValueGetter().getOrgId());
		getVchFormView().setVisible(isShowBalance, "btn_showepmbalance");
	}

	/**
	 * The sum panel needs every row on one page: with a page size of 50, 30 rows show it and 60
	 * rows hide it. The generate button also needs a modifiable, non-reversed voucher on a form
	 * not opened in view status.
	 */
	public void setBudgetVisiable() {
		boolean enableBudget = valueGetter.isBudget();
		boolean canModify = VoucherStatus.canModify(voucherEditModel.getDataEntity()) && !getValueGetter().isReverse();
		boolean canEdit = vchFormView.getFormShowParameter().getStatus() != OperationStatus.VIEW;
		boolean enableSum = voucherEditModel.getEntryRowCount("entries") <= voucherEditModel.getEntryPageSize();
		vchFormView.setVisible(enableBudget, "accountingtype");
		vchFormView.setVisible(enableBudget && canModify && canEdit, "generatebudget");
		vchFormView.setVisible(enableBudget && enableSum, "accountingtypesumpanel");
	}

	/**
	 * With split paging off on the grid, in the system property and in the model variable, the
	 * result is the full row count. Otherwise it is capped by the grid's page rows: 120 rows with
	 * a page row of 50 give 50, and 20 rows give 20.
	 */
	public int getEntryCurrentPageSize() {
		String splitPageProperty = AppHelper.getSystemProperty("billmodel.splitpage", Boolean.FALSE.toString());
		Object billSplitVariable = getVoucherEditModel().getContextVariable(MODEL_INIT_LOADSPLITPAGE);
		boolean billSplit = (billSplitVariable != null) && ((Boolean) billSplitVariable);

		DynamicObjectCollection entryColl = getVoucherEditModel().getDataEntity(true)
				.getDynamicObjectCollection("entries");

		EntryGrid entryGrid = getVchFormView().getControl("entries");

		if (!entryGrid.isSplitPage() && !Boolean.parseBoolean(splitPageProperty) && !billSplit) {
			return entryColl.size();
		}

		return Math.min(entryGrid.getPageRow(), entryColl.size());
	}

	public EntryInfo getEntryPageInfo() {
		return getVoucherEditModel().getEntryPageInfo("entries");
	}

	/**
	 * Index, in the whole entry collection, of the first row held on the current page.
	 */
	protected int getHeadRowIndex() {
		return getVoucherEditModel().getDataEntity().getDataEntityState().getEntryStartRowIndex("entries");
	}

	/**
	 * Matches flex entries whose values come from either bank account data source; used to drop
	 * bank dimensions carried from a row in another currency.
	 */
	private static final Predicate<FlexValueEntry> REMOVE_BANK = x -> {
		String valueSource = x.getFlexItem().getFlexProperty().getValueSource();
		return "bd_accountbanks".equals(valueSource) || "am_accountbank".equals(valueSource);
	};

	protected void triggerPropertyChanged(boolean isTrigger) {
		ThreadCache.put("voucher_edit_ignorePropertyChanged", isTrigger);
	}

	/**
	 * When nothing has been put for the key, the result defaults to true.
	 */
	protected boolean isTriggerPropertyChanged() {
		return (Boolean) ThreadCache.get("voucher_edit_ignorePropertyChanged", () -> {
			return Boolean.TRUE;
		});
	}

	/**
	 * Builds the row's assist values from what it already holds, minus entries that
	 * removeIllegalFlexEntry rejects for the org, book type and currency. If carrying is on and
	 * the row is not the first, it adds the previous row's values, then asks for a default flex
	 * id. The model and the flex control both get either that id or a newly saved one.
	 */
	@SuppressWarnings("unchecked")
	protected void autoSetAssistValue(int rowIndex) {
		Map<String, Object> oldValueMap = valueGetter.getAssgrpValue(rowIndex);
		long currencyId = valueGetter.getCurrencyId(rowIndex);
		FlexValue flexValueBuf = new FlexValue(oldValueMap);
		flexValueBuf.remove(flexValueEntry -> AssgrpDefValUtil
				.removeIllegalFlexEntry(valueGetter.getOrgId(), valueGetter.getBookTypeId(), currencyId, flexValueEntry)
		);
		// Carrying is configured per org and current user.
		boolean isAutoFillAssgrep = isCarry("assgrp");
		if (isAutoFillAssgrep && rowIndex != 0) {
			Map<String, Object> lastAssgrpValueMap = valueGetter.getAssgrpValue(rowIndex - 1);
			if (!lastAssgrpValueMap.isEmpty()) {
				// addIfAbsent keeps the current row's own values; only dimensions it lacks are
				// taken from the row above.
				lastAssgrpValueMap.forEach(flexValueBuf::addIfAbsent);
				long lastCurrencyId = valueGetter.getCurrencyId(rowIndex - 1);
				if (currencyId != lastCurrencyId) {
					// A bank account carried from a row in another currency is dropped rather than
					// copied.
					flexValueBuf.remove(REMOVE_BANK);
				}
			}
		}
		oldValueMap = flexValueBuf.getFlexToValues();
		Object pk = AssgrpDefValUtil.getAssgrpDefVal(valueGetter.getOrgId(), valueGetter.getBookTypeId(),
				valueGetter.getAccountTableId(), valueGetter.getSystemUserId(), valueGetter.getAccountId(rowIndex),
				currencyId, oldValueMap);
		if (pk != null) {
			voucherEditModel.setValue("assgrp", pk, rowIndex);
			FlexEdit flexEdit = getVchFormView().getControl("assgrp");
			// The control is updated as well as the model so the grid shows the new flex value for
			// that row.
			flexEdit.setFlexModelValue(pk, rowIndex);
		} else {
			// With no default, the checked values and those carried from the previous row are
			// saved, giving a new flex id.
			if (!oldValueMap.isEmpty()) {
				long newId = FlexUtils.saveFlexData(oldValueMap);
				voucherEditModel.setValue("assgrp", newId, rowIndex);
				FlexEdit flexEdit = getVchFormView().getControl("assgrp");
				flexEdit.setFlexModelValue(newId, rowIndex);
			}
		}
	}

	/**
	 * True for a view-status form, status C or D, check status "c", or a posted voucher; any one
	 * suffices.
	 */
	protected boolean unmodifiable() {
		String status = getValueGetter().getStatus();
		return getVchFormView().getFormShowParameter().getStatus() == OperationStatus.VIEW
				|| "C".equals(status) || "D".equals(status)
				|| "c".equals(getValueGetter().getCheckStatus())
				|| getValueGetter().isPost();
	}

	/**
	 * Removes the grid's add and delete icons when unmodifiable and then disables the grid; a
	 * modifiable voucher only gets the icons back and its enable state is left as is.
	 */
	protected void setEntryAddAndDeleteIconVisible() {
		Map<String, Object> operateIconMap = new HashMap<>(1);
		boolean unmodifiable = unmodifiable();
		operateIconMap.put("hasOperateIcon", !unmodifiable);
		getVchFormView().updateControlMetadata("entries", operateIconMap);
		if (unmodifiable) {
			getVchFormView().setEnable(false, "entries");
		}
	}

	public boolean isCarry(String entryField) {
		return VoucherCarryConfigServiceHelper.isCarry(
				getValueGetter().getOrgId(),
				RequestContext.get().getCurrUserId(),
				entryField
		);
	}

	/**
	 * The cast is unchecked, so asking for the wrong type fails with ClassCastException at the
	 * caller, not here.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T getArgValue(ArgKey key) {
		return (T) VoucherArgConfigServiceHelper.getArgValue(getValueGetter().getOrgId(), ContextUtil.getUserId(), key);
	}

	/**
	 * Appends a row only when the index is the last one: with 5 rows, index 4 gives 5 >= 5 and
	 * adds a row, while index 3 does not.
	 */
	protected void addRowIfEndOfEntry(int currentRowIndex) {
		if (currentRowIndex + 1 >= getValueGetter().getEntryCount()) {
			getVoucherEditModel().createNewEntryRow("entries");
		}
	}

	/**
	 * Feeds every entry row to a replacer built for the org, period, book type and the
	 * maincfassgrp field. Rows that finish reports as changed get their references reloaded so
	 * their base data is populated again. Returns whether any row changed.
	 */
	protected boolean doVersionReplacementForCashFlowItem() {
		CashFlowItemBatchReplacer<DynamicEntryWrap> cashFlowItemBatchReplacer = BatchReplacerFactory
				.createCombinedBatchReplacer(
						valueGetter.getOrgId(),
						valueGetter.getPeriodId(),
						false,
						"maincfassgrp",
						valueGetter.getOrgId(),
						valueGetter.getBookTypeId()
				);
		for (DynamicObject rowDyn : valueGetter.getVoucherEntries()) {
			cashFlowItemBatchReplacer.addReplace(new DynamicEntryWrap(rowDyn));
		}
		Set<DynamicEntryWrap> changedRows = cashFlowItemBatchReplacer.finish();
		List<DynamicObject> changedRowDyns = BDUtil.extractToList(changedRows, DynWrapper::getDyn);
		if (!changedRowDyns.isEmpty()) {
			// The first row's type is used for the whole array, so all changed rows must share one
			// entity type.
			BusinessDataServiceHelper.loadRefence(
					changedRowDyns.toArray(new DynamicObject[0]),
					changedRowDyns.get(0).getDataEntityType()
			);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Refreshes while keeping the row that was current before the update.
	 */
	protected void updateEntriesViewAndRestoreIndex(RowClickEventListener listener) {
		updateEntriesViewAndRestoreIndex(getValueGetter().getEntriesCurrentRowIndex(), listener);
	}

	/**
	 * After the grid is rebuilt the row is reselected and, if a listener is given, a click event
	 * for it is raised by hand so row-click logic runs as if the user had clicked it.
	 */
	protected void updateEntriesViewAndRestoreIndex(int index, RowClickEventListener listener) {
		vchFormView.updateView("entries");
		getVoucherEntryGrid().selectRows(index);
		if (listener != null) {
			listener.entryRowClick(new RowClickEvent(getVoucherEntryGrid(), index));
		}
	}

	/**
	 * Only field editors bound to an entry property take the per-row policy; keys naming header
	 * fields or other controls are skipped without error.
	 */
	@SuppressWarnings("unchecked")
	public void setEnable(String policy, boolean enable, int rowIndex, String... ctlKeys) {
		for (String ctlKey : ctlKeys) {
			Control ctl = vchFormView.getControl(ctlKey);
			if (ctl instanceof FieldEdit) {
				if (((FieldEdit) ctl).getProperty().getParent() instanceof EntryType) {
					((FieldEdit) ctl).setEnable(policy, enable, rowIndex);
				}
			}
		}
	}

	/**
	 * Compares against the grid's focus row, not the model's current row index.
	 */
	protected boolean isCurrentRowIndex(int rowIndex) {
		return rowIndex == getVoucherEntryGrid().getEntryState().getFocusRow();
	}

	/**
	 * Narrows close so it throws no checked exception, letting try-with-resources blocks need no
	 * catch.
	 */
	public interface SafeAutoCloseable extends AutoCloseable {

		@Override
		void close();
	}

}
