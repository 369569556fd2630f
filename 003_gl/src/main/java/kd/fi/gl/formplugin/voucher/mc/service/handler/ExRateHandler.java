/*
 * For each enabled multi-local-currency configuration, fills an entry row's extra rate type and
 * exchange rate from the row's original currency and that configuration's local currency, and
 * tells whether rows hold a foreign currency. Both setExRateType variants resolve the type through
 * getRateType; one writes it through the model by row index, the other writes it straight into a
 * grid-bound row. setExRate reads the same two currencies per configuration, so the local
 * currencies must already be in the model.
 */
package kd.fi.gl.formplugin.voucher.mc.service.handler;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel;
import kd.fi.gl.formplugin.voucher.args.EntryExRateArg;
import kd.fi.gl.formplugin.voucher.args.EntryGridBindDataExRateArg;
import kd.fi.gl.util.GLUtil;

/**
 * Rate types and rates of the extra local currencies of an entry row.
 */
public class ExRateHandler extends AbstractMCFormEventHandler {

	public void setExRateType(EntryExRateArg arg) {
		IMCVoucherModel model = getModel();
		int rowIndex = arg.getRowIndex();
		for (MulLocalConfig config : getEnabledConfigs()) {
			// A configuration whose original currency is null or 0 gets no type, so its field
			// keeps its old value.
			RateType rateType = getRateType(model.getMCOriCurId(config, rowIndex), model.getMCLocalCurId(config),
					arg.getExRateDate());
			if (rateType != null) {
				model.setValue(config.getExRateTypeField(), rateType.getStrValue(), rowIndex);
			}
		}
	}

	/**
	 * Writes to the bound row directly, so no change event is raised for it.
	 */
	public void setExRateType(EntryGridBindDataExRateArg arg) {
		DynamicObject entry = arg.getEntry();
		if (entry == null) {
			return;
		}
		IMCVoucherModel model = getModel();
		for (MulLocalConfig config : getEnabledConfigs()) {
			RateType rateType = getRateType(arg.getCurrencyId(), model.getMCLocalCurId(config), arg.getExRateDate());
			if (rateType != null) {
				entry.set(config.getExRateTypeField(), rateType.getStrValue());
			}
		}
	}

	/**
	 * Same currency gives a rate of 1 with no lookup; otherwise the rate comes from the
	 * configuration's rate table on the rate date.
	 */
	public void setExRate(EntryExRateArg arg) {
		IMCVoucherModel model = getModel();
		int rowIndex = arg.getRowIndex();
		for (MulLocalConfig config : getEnabledConfigs()) {
			Long oriCurId = model.getMCOriCurId(config, rowIndex);
			Long localCurId = model.getMCLocalCurId(config);
			// If either currency is unknown, this configuration is skipped and its rate field is
			// left as it was.
			if (oriCurId == null || oriCurId == 0L || localCurId == null || localCurId == 0L) {
				continue;
			}
			BigDecimal rate;
			if (oriCurId.equals(localCurId)) {
				rate = BigDecimal.ONE;
			} else {
				rate = GLUtil.getExchangeRate(model.getMCExRateTableId(config), oriCurId, localCurId,
						arg.getExRateDate());
			}
			// Without a rate for the date the old rate is kept.
			if (rate != null) {
				model.setValue(config.getExRateField(), rate, rowIndex);
			}
		}
	}

	/**
	 * Compares each entry's currency_id, not a per-configuration original currency. It returns on
	 * the first mismatch, so with currency 1 and local currencies {1, 7} the answer is true
	 * because 7 differs.
	 */
	public boolean isExistsForeignCurrencyEntry(DynamicObjectCollection entries) {
		if (entries == null || entries.isEmpty()) {
			return false;
		}
		MulLocalConfig[] configs = getEnabledConfigs();
		IMCVoucherModel model = getModel();
		for (DynamicObject entry : entries) {
			long currencyId = entry.getLong("currency_id");
			for (MulLocalConfig config : configs) {
				Long localCurId = model.getMCLocalCurId(config);
				// A zero entry currency, or an unset local currency, never counts as foreign.
				if (currencyId != 0L && localCurId != null && localCurId != 0L && currencyId != localCurId) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isForeignCurrencyEntry(int rowIndex) {
		IMCVoucherModel model = getModel();
		for (MulLocalConfig config : getEnabledConfigs()) {
			Long oriCurId = model.getMCOriCurId(config, rowIndex);
			Long localCurId = model.getMCLocalCurId(config);
			// Unlike isExistsForeignCurrencyEntry, an unset local currency counts as different
			// here: original 5 with local null gives true.
			if (oriCurId != null && oriCurId != 0L && !Objects.equals(oriCurId, localCurId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when there is no original currency, which makes callers skip the field. Returns
	 * DIRECT_RATE when the local currency or the date is missing. Otherwise the type is asked of
	 * RateServiceHelper.
	 */
	private RateType getRateType(Long oriCurId, Long localCurId, Date date) {
		if (oriCurId == null || oriCurId == 0L) {
			return null;
		}
		if (localCurId == null || localCurId == 0L || date == null) {
			return RateType.DIRECT_RATE;
		}
		return RateServiceHelper.getRateType(oriCurId, localCurId, date);
	}
}
