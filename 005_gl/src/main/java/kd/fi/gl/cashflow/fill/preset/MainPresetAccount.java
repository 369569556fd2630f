/*
 * Narrows the inherited main-table cash flow preset to the single cash flow item and assist group
 * held in the shared CfItemFilledContext. asynDesign gathers every voucher and entry id from the
 * per-period presets and assigns all of those entries to the context's current item before calling
 * the inherited designateV1. designateV1In passes the same item and group to
 * CashFlowDesignateHelper and records audited vouchers on the context result. getQFilter returns
 * the context's extra filter, so the caller must set the item and that filter on the context
 * before the preset runs.
 */
package kd.fi.gl.cashflow.fill.preset;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.cashflow.fill.CfItemFilledContext;
import kd.fi.gl.util.CashFlowDesignateHelper;
import kd.fi.gl.util.cashflow.FilterContext;
import kd.fi.gl.util.cashflow.PresetCashFlowDesignateNew;
import kd.fi.gl.util.cashflow.impl.MainPresetImpl;

import org.apache.commons.lang3.tuple.Pair;

public class MainPresetAccount extends MainPresetImpl {
	/**
	 * Shared with the strategy that creates this object; its item/group pair and extra filter are
	 * read on every call, so changes made between runs are seen.
	 */
	private final CfItemFilledContext filledCtx;

	public MainPresetAccount(CfItemFilledContext filledCtx) {
		this.filledCtx = filledCtx;
	}

	@Override
	protected Pair<Boolean, Boolean> designateV1In(QFilter qfilter, Set<Long> voucherIds,
			Map<Long, Long> entryidItemIdMap, Map<Long, DataSet> deductInfos, FilterContext filterContext,
			Map<Long, DynamicObject> cfItemMap) {
		// Left is the cash flow item to designate and right is the assist group; both come from
		// the context rather than from the arguments.
		Pair<Long, Long> cfItemIdToAssgrpId = filledCtx.getCfItemIdToAssgrpId();
		Long cfItemId = cfItemIdToAssgrpId.getLeft();
		Long assgrpId = cfItemIdToAssgrpId.getRight();
		Pair<Boolean, Boolean> pair = CashFlowDesignateHelper.designateV1In(qfilter, cfItemId, assgrpId, voucherIds,
				entryidItemIdMap, deductInfos, filterContext, cfItemMapCache);

		// A true second flag from the helper marks the shared fill result as having audited
		// vouchers; this code only ever sets it to true.
		if (pair.getRight()) {
			filledCtx.getResult().setHasAuditVchs(true);
		}
		return pair;
	}

	@Override
	protected boolean asynDesign(FilterContext filterContext, Map<Long, Map<String, PresetCashFlowDesignateNew>> subAcct,
			IPageCache pageCache) {
		// Keyed by period id and filled by the inherited initializer; each key is looked up in
		// subAcct below, so every period it holds must also be a key of subAcct.
		Map<Long, List<PresetCashFlowItemParam>> paramListMap = new HashMap<>(subAcct.size());
		initPresetParamAndVoucherIdsByPeriod(subAcct, paramListMap);
		Pair<Long, Long> cfItemIdToAssgrpId = filledCtx.getCfItemIdToAssgrpId();
		Long cfItemId = cfItemIdToAssgrpId.getLeft();
		Set<Long> vIds = new HashSet<>(16);
		Set<Long> veIds = new HashSet<>(16);
		Map<Long, Long> entryIdItemIdMap = new HashMap<>();
		for (Map.Entry<Long, List<PresetCashFlowItemParam>> param : paramListMap.entrySet()) {
			long period = param.getKey();
			List<PresetCashFlowItemParam> paramList = param.getValue();
			// The page cache entry is overwritten for each period, so after the loop it holds the
			// parameter count of the last period visited.
			if (pageCache != null) {
				pageCache.put("presetCount", String.valueOf(paramList.size()));
			}
			for (Map.Entry<String, PresetCashFlowDesignateNew> entry : subAcct.get(period).entrySet()) {
				PresetCashFlowDesignateNew value = entry.getValue();
				Multimap<Long, Long> vchIdEntriesIdMap = value.getVchIdEntriesIdMap();
				for (Map.Entry<Long, Collection<Long>> vEntry : vchIdEntriesIdMap.asMap().entrySet()) {
					Long vid = vEntry.getKey();
					Collection<Long> entriesIds = vEntry.getValue();
					vIds.add(vid);
					veIds.addAll(entriesIds);
					// Every entry of every preset maps to the same context item, so an entry
					// listed by two presets keeps that one item.
					for (Long entryid : entriesIds) {
						entryIdItemIdMap.put(entryid, cfItemId);
					}
				}
			}
		}
		boolean isDesignateSuccess = false;
		// With no vouchers collected, designateV1 is skipped and false is returned.
		if (vIds.size() > 0) {
			isDesignateSuccess = designateV1(filterContext, vIds, veIds, entryIdItemIdMap);
		}

		return isDesignateSuccess;
	}

	@Override
	protected QFilter getQFilter(FilterContext context) {
		// The context argument is not used; the filter is the context's extra filter, which
		// AccountAssgrpFilled sets for each item before the preset runs.
		return filledCtx.getExtFilter();
	}
}
