/*
 * Works out each voucher entry's exchange-rate type and local rate from its currency, the local
 * currency and a rate-control date, and writes them into the voucher model. The rate-control date
 * is either a business date or the booked date, depending on a voucher setting. After setting a
 * rate type or refreshing a rate, the code calls every registered IVoucherEditExRateService so
 * that extra controls follow the change. DateChangedListener links this to date edits:
 * isSyncUpdateWhenDateChanged decides whether a changed field matters, and refreshRate then
 * recalculates one row or all rows.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.RowClickEvent;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.enums.voucher.VoucherBizDateOption;
import kd.fi.gl.formplugin.voucher.args.EntryExRateArg;
import kd.fi.gl.formplugin.voucher.args.EntryGridBindDataExRateArg;
import kd.fi.gl.formplugin.voucher.listener.IDateChangedListener;
import kd.fi.gl.formplugin.voucher.service.IVoucherEditExRateService;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.GLUtil;

/**
 * 凭证汇率控制的辅助类.
 */
public class VoucherEditRateManager {

	protected VoucherEditRateManager() {
	}

	/**
	 * 是否不可用间接汇率
	 */
	protected boolean isDisableInderictRate() {
		// Each updateEntryRateType and setRateType overload returns early when this is true, so
		// the ratetype values stay as they are whenever indirect rate conversion is off.
		return !RateServiceHelper.isEnableIndirectRateConversion();
	}

	/**
	 * 更新当前页分录的汇率类型
	 * 
	 * @param voucherEditView 凭证界面
	 */
	protected void updateEntryRateType(VoucherEditView voucherEditView) {
		if (isDisableInderictRate()) {
			return;
		}
		EntryInfo entryPageInfo = voucherEditView.getEntryPageInfo();
		int iRow = entryPageInfo.getStartRowIndex();
		// Covers only the current page, for example start index 20 with page size 10 gives rows
		// 20..29, and other pages are left alone.
		int eRow = voucherEditView.getEntryCurrentPageSize() + iRow;
		for (int rowIndex = iRow; rowIndex < eRow; rowIndex++) {
			// Each row gets its own rate-control date, so rows with different entry business dates
			// can end up with different rate types.
			setRateType(rowIndex, voucherEditView, getRateCtrlDate(voucherEditView, rowIndex));
		}
	}

	/**
	 * 更新当前页分录的汇率类型
	 * 
	 * @param voucherEditView 凭证界面
	 * @param rateCtrlDate 汇率取值日期
	 */
	protected void updateEntryRateType(VoucherEditView voucherEditView, Date rateCtrlDate) {
		if (isDisableInderictRate()) {
			return;
		}
		EntryInfo entryPageInfo = voucherEditView.getEntryPageInfo();
		int iRow = entryPageInfo.getStartRowIndex();
		int eRow = voucherEditView.getEntryCurrentPageSize() + iRow;
		for (int rowIndex = iRow; rowIndex < eRow; rowIndex++) {
			// Unlike the overload above, the one supplied date is used for every row on the page.
			setRateType(rowIndex, voucherEditView, rateCtrlDate);
		}
	}

	/**
	 * 更新所有已绑定到Grid上的分录的汇率类型
	 * 
	 * @param voucherEditView 凭证界面
	 * @param views 分录行数据
	 */
	protected void updateEntryRateType(VoucherEditView voucherEditView, List<RowDataEntity> views) {
		// An empty list must return here because the property metadata below is read from the
		// first row.
		if (isDisableInderictRate() || views.isEmpty()) {
			return;
		}

		// The ratetype property and its ordinal come from the first row and are reused for every
		// row, so all rows are assumed to share one entity type.
		IDataEntityProperty rateTypeProp = views.get(0).getDataEntity().getDataEntityType().getProperties()
				.get("ratetype");
		int changedIndex = rateTypeProp.getOrdinal();
		EntryGridBindDataExRateArg exRatePara = new EntryGridBindDataExRateArg();
		exRatePara.setView(voucherEditView);
		for (RowDataEntity v : views) {
			// One arg object is reused across rows: date, entry and currency are overwritten on
			// each pass before the services see it.
			exRatePara.setExRateDate(getRateCtrlDate(voucherEditView, v));
			DynamicObject entryDyn = v.getDataEntity();
			long currencyId = entryDyn.getLong("currency_id");
			exRatePara.setEntry(entryDyn);
			exRatePara.setCurrencyId(currencyId);
			// Writes straight into the entry data object through the property instead of through
			// the model's setValue, which the row-index path uses.
			rateTypeProp.setValue(entryDyn, getRateType(entryDyn, voucherEditView, exRatePara.getExRateDate()));
			// Clears the business-changed flag for ratetype, so this derived value is not recorded
			// as a business change to the entry.
			entryDyn.getDataEntityState().setBizChanged(changedIndex, false);
			// 更新追加的特定控件
			for (IVoucherEditExRateService s : SERVICES) {
				s.updateExRateType(exRatePara);
			}
		}
	}

	/**
	 * 识别汇率类型
	 * 
	 * @param entryDyn 凭证分录数据包
	 * @param voucherEditView 凭证界面
	 * @param rateCtrlDate 汇率取值日期
	 */
	String getRateType(final DynamicObject entryDyn, final VoucherEditView voucherEditView, final Date rateCtrlDate) {
		long currencyId = entryDyn.getLong("currency_id");
		return getRateType(currencyId, voucherEditView.getValueGetter().getLocalCurrencyID(), rateCtrlDate);
	}

	/**
	 * 识别单个分录的汇率类型
	 * 
	 * @param rowIndex 当前凭证分录行号
	 * @param voucherEditView 凭证界面
	 */
	protected void setRateType(int rowIndex, VoucherEditView voucherEditView) {
		if (isDisableInderictRate()) {
			return;
		}
		setRateType(rowIndex, voucherEditView, getRateCtrlDate(voucherEditView, rowIndex));
	}

	/**
	 * 识别单个分录的汇率类型
	 * 
	 * @param rowIndex 当前凭证分录行号
	 * @param voucherEditView 凭证界面
	 * @param rateCtrlDate 汇率取值日期
	 */
	protected void setRateType(int rowIndex, VoucherEditView voucherEditView, Date rateCtrlDate) {
		if (isDisableInderictRate()) {
			return;
		}
		// Goes through the model's setValue, unlike the grid-binding path, which writes the
		// property directly.
		voucherEditView.getVoucherEditModel().setValue("ratetype",
				getRateType(rowIndex, voucherEditView, rateCtrlDate), rowIndex);

		// 设置联动汇率类型
		EntryExRateArg exRatePara = new EntryExRateArg(voucherEditView, rowIndex, rateCtrlDate);
		for (IVoucherEditExRateService s : SERVICES) {
			s.updateExRateType(exRatePara);
		}
	}

	/**
	 * 识别汇率类型
	 * 
	 * @param currencyEntryIndex 当前凭证分录行号
	 * @param voucherEditView 凭证界面
	 * @param rateCtrlDate 汇率取值日期
	 */
	protected String getRateType(final int currencyEntryIndex, final VoucherEditView voucherEditView,
			final Date rateCtrlDate) {
		long currencyId = voucherEditView.getValueGetter().getCurrencyId(currencyEntryIndex);
		return getRateType(currencyId, voucherEditView.getValueGetter().getLocalCurrencyID(), rateCtrlDate);
	}

	/**
	 * @param currencyId 原币
	 * @param baseCurrencyId 本位币
	 * @param rateCtrlDate 汇率取值日期
	 */
	String getRateType(long currencyId, long baseCurrencyId, Date rateCtrlDate) {
		// Currency 0 (none chosen) yields null and clears the rate type. With no local currency or
		// no date, the code falls back to the direct rate and does not call the rate service. For
		// example, currency 5 with base 0 gives the direct rate.
		if (currencyId == 0L) {
			return null;
		} else if (baseCurrencyId != 0L && null != rateCtrlDate) {
			return RateServiceHelper.getRateType(currencyId, baseCurrencyId, rateCtrlDate).getStrValue();
		} else {
			return RateType.DIRECT_RATE.getStrValue();
		}
	}

	/**
	 * 取得汇率控制日期
	 * 
	 * @param voucherEditView
	 */
	@Deprecated
	protected Date getRateCtrlDate(final VoucherEditView voucherEditView) {
		// Passes -1 as the row index instead of a real row.
		return getRateCtrlDate(voucherEditView, -1);
	}

	/**
	 * 取得汇率控制日期
	 * 
	 * @param voucherEditView
	 * @param rowIndex
	 */
	protected Date getRateCtrlDate(final VoucherEditView voucherEditView, final int rowIndex) {
		return voucherEditView.getValueGetter().getExRateDate(rowIndex);
	}

	/**
	 * 基于RowDataEntity, 取得汇率控制日期
	 */
	protected Date getRateCtrlDate(final VoucherEditView voucherEditView, final RowDataEntity row) {
		// Computes the date from the row's own data entity. In business-date mode it takes the
		// entry ebizdate when entry business dates are enabled and the field is set, and otherwise
		// the header bizdate. In any other mode it takes the booked date.
		Date rateCtrlDate;

		if (VoucherEditArgHelper.isBizDateCtrlRate(voucherEditView.getVoucherEditModel())) {
			Date bizDate = null;

			if (GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled()) {
				bizDate = row.getDataEntity().getDate("ebizdate");
			}

			// Still null when entry business dates are disabled or the entry has no ebizdate, so
			// the header business date is used.
			if (bizDate == null) {
				bizDate = voucherEditView.getValueGetter().getBizDate();
			}

			rateCtrlDate = bizDate;
		} else {
			rateCtrlDate = voucherEditView.getValueGetter().getBookDate();
		}

		return rateCtrlDate;
	}

	/**
	 * 刷新汇率
	 * 
	 * @param voucherEditView 当前凭证界面
	 * @param voucherEdit 当前凭证Plugin
	 */
	protected void refreshRate(final VoucherEditView voucherEditView, final VoucherEdit voucherEdit) {
		// -1 selects the branch that refreshes every entry row.
		refreshRate(voucherEditView, voucherEdit, -1);
	}

	/**
	 * 刷新汇率
	 * 
	 * @param voucherEditView 当前凭证界面
	 * @param voucherEdit 当前凭证Plugin
	 * @param rowIndex 重算指定分录
	 */
	protected void refreshRate(final VoucherEditView voucherEditView, final VoucherEdit voucherEdit, int rowIndex) {

		final EntryExRateArg exRatePara = new EntryExRateArg();
		exRatePara.setView(voucherEditView);

		if (rowIndex >= 0) {
			exRatePara.setRowIndex(rowIndex);
			Date rateCtrlDate = getRateCtrlDate(voucherEditView, rowIndex);
			exRatePara.setExRateDate(rateCtrlDate);
			// Rate type and localrate are both derived from the same rateCtrlDate, and the rate
			// type is set first.
			setRateType(rowIndex, voucherEditView, rateCtrlDate);
			voucherEditView.getVoucherEditModel().setValue("localrate",
					fetchRowRate(voucherEditView, rowIndex), rowIndex);
			// 当前行更新汇率相关值
			for (IVoucherEditExRateService s : SERVICES) {
				s.updateExRate(exRatePara);
			}
		} else {
			VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
			// The current row is saved before the loop and restored afterwards. A synthetic row
			// click for it is then sent so that row-dependent UI reflects the refreshed values.
			int curRowIndex = voucherEditView.getVoucherEditModel().getEntryCurrentRowIndex("entries");
			Date rateCtrlDate;

			for (int rowid = 0; rowid < valueGetter.getEntryCount(); ++rowid) {
				exRatePara.setRowIndex(rowid);
				rateCtrlDate = getRateCtrlDate(voucherEditView, rowid);
				exRatePara.setExRateDate(rateCtrlDate);
				setRateType(rowid, voucherEditView, rateCtrlDate);
				voucherEditView.getVoucherEditModel().setValue("localrate",
						fetchRowRate(voucherEditView, rowid), rowid);
				// 当前行更新汇率相关值
				for (IVoucherEditExRateService s : SERVICES) {
					s.updateExRate(exRatePara);
				}
			}
			voucherEditView.getVoucherEditModel().setEntryCurrentRowIndex("entries", curRowIndex);
			// The cached entryRowClick key is removed before the synthetic click is sent.
			voucherEditView.getPageCache().remove("entryRowClick");
			voucherEdit
					.entryRowClick(new RowClickEvent(voucherEdit.getControl("entries"), curRowIndex));
		}
	}

	/**
	 * 基于凭证信息取得分录行对应的汇率
	 */
	protected BigDecimal fetchRowRate(final VoucherEditView voucherEditView, final int rowIndex) {
		final VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
		// The rate comes from the voucher's exchange-rate table id, the row currency, the local
		// currency and the row's rate-control date.
		return GLUtil.getExchangeRate(valueGetter.getExRateTable().getLong("id"),
				valueGetter.getCurrencyId(rowIndex), valueGetter.getLocalCurrencyID(),
				getRateCtrlDate(voucherEditView, rowIndex));
	}

	/**
	 * 判断是否需要在日期变化时，自动更新凭证上所有汇率相关的字段
	 */
	protected boolean isSyncUpdateWhenDateChanged(VoucherEditView voucherEditView, PropertyChangedArgs changedArgs) {
		// When updating rates is disabled for this voucher, no date change triggers a refresh.
		if (!VoucherEditArgHelper.enableUpdateRate(voucherEditView.getVoucherEditModel().getDataEntity())) {
			return false;
		}
		boolean isEntryChanged = false;
		String propertyName = changedArgs.getProperty().getName();
		// The triggering field depends on the mode. In business-date mode with ONLY_HEADER only
		// bizdate counts, and with other options only ebizdate counts and is treated as an entry
		// change. In booked-date mode only bookeddate counts. Any other field returns false.
		if (VoucherEditArgHelper.isBizDateCtrlRate(voucherEditView.getVoucherEditModel())) {
			VoucherBizDateOption option = GLServiceFactory.getService(IVoucherBizDateService.class)
					.getOption(voucherEditView.getValueGetter().getOrgId());
			if (option == VoucherBizDateOption.ONLY_HEADER) {
				if (!propertyName.equalsIgnoreCase("bizdate")) {
					return false;
				}
			} else {
				if (!propertyName.equalsIgnoreCase("ebizdate")) {
					return false;
				}
				isEntryChanged = true;
			}
		} else {
			if (!propertyName.equalsIgnoreCase("bookeddate")) {
				return false;
			}
		}
		long localCurrencyId = voucherEditView.getValueGetter().getLocalCurrencyID();
		// Only the first change-set item's row index is used. A non-negative index on an entry
		// change checks that single row, and anything else scans all entries.
		int rowIndex = changedArgs.getChangeSet()[0].getRowIndex();
		if (isEntryChanged && rowIndex >= 0) {
			long currencyId = voucherEditView.getValueGetter().getCurrencyId(rowIndex);
			// && binds tighter than ||, so the result is true if the row's currency is non-zero
			// and not local, or if any service reports a foreign entry. For currency 0, only the
			// services decide.
			return currencyId != 0 && (currencyId != localCurrencyId)
					|| SERVICES.stream().anyMatch(x -> x.isForeignCurrencyEntry(voucherEditView, rowIndex));
		} else {
			DynamicObjectCollection entries = voucherEditView.getValueGetter().getVoucherEntries();
			// Entries with currency 0 are ignored, so only entries with a real currency other than
			// the local one count.
			boolean existsForeignCurrencyEntry = entries.stream().anyMatch(row -> {
				long entryCurrencyId = row.getLong("currency.id");
				return entryCurrencyId != 0 && entryCurrencyId != localCurrencyId;
			});
			return existsForeignCurrencyEntry
					|| SERVICES.stream().anyMatch(x -> x.isExistsForeignCurrencyEntry(voucherEditView, entries));
		}
	}

	// 汇率追加服务
	private static final List<IVoucherEditExRateService> SERVICES = new ArrayList<>(2);

	/**
	 * Appends to the static list shared by every manager instance and view. Registering the same
	 * service twice makes it run twice.
	 */
	public static synchronized void register(IVoucherEditExRateService service) {
		SERVICES.add(service);
	}

	static class DateChangedListener implements IDateChangedListener {
		/**
		 * Each listener builds its own manager, but the services it calls are the shared static
		 * list.
		 */
		private final VoucherEditRateManager rateManager = new VoucherEditRateManager();

		@Override
		public boolean applicable(VoucherEditView view, PropertyChangedArgs changedArgs) {
			return rateManager.isSyncUpdateWhenDateChanged(view, changedArgs);
		}

		@Override
		public void apply(VoucherEdit voucherEdit, VoucherEditView view, Map<String, Object> customParas) {
			// A missing rowIndex defaults to -1, which refreshes all rows. A present value must be
			// an Integer for the (int) cast to succeed.
			rateManager.refreshRate(view, voucherEdit, (int) customParas.getOrDefault("rowIndex", -1));
		}

	}
}
