/*
 * Fills cash flow for an account with an assist group by running one MainPresetAccount per cash
 * flow item in the context's period map. For each item, it first stores that item, keeping the
 * current assist group, together with the item's filter on the shared context, because the preset
 * reads both from there.
 */
package kd.fi.gl.cashflow.fill.strategy;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.fi.gl.cashflow.fill.CfItemFilledContext;
import kd.fi.gl.cashflow.fill.CfItemFilledStrategy;
import kd.fi.gl.cashflow.fill.preset.MainPresetAccount;
import kd.fi.gl.cashflow.fill.preset.MainPresetAdapter;

import org.apache.commons.lang3.tuple.Pair;

public class AccountAssgrpFilled extends AbstractCfItemFilled implements CfItemFilledStrategy {

	public AccountAssgrpFilled(CfItemFilledContext filledCtx) {
		super(filledCtx);
	}

	@Override
	public void processCfItemAssgrp() {
		Map<Long, List<Long>> cashFlowItemByPeriodMap = filledCtx.getCashFlowItemByPeriodMap();

		for (Map.Entry<Long, List<Long>> entry : cashFlowItemByPeriodMap.entrySet()) {
			Long cfItemId = entry.getKey();
			// Only the left side changes; the assist group already in the context is carried over
			// to each item.
			filledCtx.setCfItemIdToAssgrpId(Pair.of(cfItemId, filledCtx.getCfItemIdToAssgrpId().getRight()));
			filledCtx.setExtFilter(getExtQFilter(cfItemId));

			new MainPresetAdapter(filledCtx, new MainPresetAccount(filledCtx)).processCfItemAssgrp();
		}

	}

	private QFilter getExtQFilter(Long cfItemId) {
		// The item's period ids limit the base filter; the current list row then adds its account,
		// item or assist group conditions.
		List<Long> periodIds = filledCtx.getCashFlowItemByPeriodMap().get(cfItemId);
		QFilter filter = baseQFilter(periodIds);
		return appendQFilter(filter);
	}

}
