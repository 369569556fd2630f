package kd.fi.gl.acct.buildparam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;

import kd.fi.gl.acct.action.QueryTask;
import kd.fi.gl.acct.combination.AssistCombination;
import kd.fi.gl.acct.combination.IBiz;
import kd.fi.gl.acct.context.AcctKeyObject;
import kd.fi.gl.acct.context.AcctMapContext;
import kd.fi.gl.acct.context.AcctMapContextKey;
import kd.fi.gl.acct.context.AssistAcctGroupMapContext;
import kd.fi.gl.acct.context.AssistKeyObject;
import kd.fi.gl.acct.param.AcctParam;
import kd.fi.gl.acct.param.FormulaParam;

/**
 * 准备查询数据: registers one formula in the balance query that serves it. Formulas are grouped by their
 * assist flex fields, then by P&L / base currency / reclassification (AcctMapContext), then by book type,
 * period range and account table (one QueryTask each). Inside the task the formula is filed under
 * (currency, assist value combination) x (leaf account number, common assist value combination), which is
 * how QueryTask matches the balance rows back to formulas.
 */
public class BuildQueryTask {

	private final BuildParamMapContext ctx;

	public BuildQueryTask(BuildParamMapContext ctx) {
		this.ctx = ctx;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public void excute() {
		FormulaParam formulaParam = ctx.getFormulaParam();
		AssistAcctGroupMapContext groupMapContext = ctx.getBuildAcctMapContext().getAssistAcctGroupMapContext();
		Set<String> allFlexs = new HashSet<>(ctx.getAllFlexs());
		// The key is a copy of the flex set, so later changes to the context's set cannot move
		// this group in the hash map.
		AcctMapContext acctMapContext = groupMapContext.getGroupMap().computeIfAbsent(allFlexs, k -> new AcctMapContext());

		long currencyId = ctx.getCurrencyId();
		// Tasks are kept apart per fetch type and currency, then per book type, period range and
		// account table.
		Map<AcctMapContextKey, QueryTask> taskMap = acctMapContext.getAcctKeyObjectObjectMap(ctx.getFetchType(), currencyId);
		AcctMapContextKey taskKey = AcctMapContextKey.retrievalFromCacheOrBuild(ctx.getBookTypeId(), ctx.getStartPeriodId(),
				ctx.getEndPeriodId(), ctx.getAcctTableId());
		// A task is built only by the first formula with this key. Later formulas reuse it and
		// only add their orgs, currencies, flexes and accounts. Null period ids become 0.
		QueryTask queryTask = taskMap.computeIfAbsent(taskKey, k -> new QueryTask(ctx.getBookTypeId(), longOf(ctx.getStartPeriodId()),
				longOf(ctx.getEndPeriodId()), ctx.getAcctTableId(), HashBasedTable.create(), ctx.getNumberIDParam(), allFlexs));

		queryTask.addOrgIds(ctx.getOrgId());
		queryTask.addCurrencyIds(currencyId);
		queryTask.addFetchTypes(ctx.getFetchType());
		queryTask.addValFlexsSet(new HashSet<>(ctx.getValFlexsSet()));
		queryTask.addComAssistIdMap(ctx.getComAssistIdMap());
		// Formula accounts without leaf accounts add none.
		for (Set<Long> leafAcctIds : ctx.getAcctToRCAcctIdsMap().values()) {
			if (leafAcctIds != null) {
				queryTask.addLeafAcctIds(leafAcctIds);
			}
		}

		// 公共维度值组合: one value per common assist; none gives the empty combination (any value)
		List<Map<String, Object>> comAssistGroups = new ArrayList<>(8);
		Map<String, Set<Object>> comAssistValues = new HashMap<>(8);
		if (ctx.getComAssistIdMap() != null) {
			ctx.getComAssistIdMap().forEach((key, ids) -> {
				// A common assist with null or no ids is left out and adds no dimension.
				if (ids != null && !ids.isEmpty()) {
					comAssistValues.put(key, new HashSet<>(ids));
				}
			});
		}
		AssistCombination.parts(comAssistValues, new IBiz() {
			@Override
			public void deal(Map assist) {
				comAssistGroups.add(assist);
			}
		});
		// Without this empty combination the inner loop would file the formula under no cell at
		// all.
		if (comAssistGroups.isEmpty()) {
			comAssistGroups.add(new HashMap<>(0));
		}

		// Each formula is filed under every pair of (currency, assist combination) and (leaf
		// number, common combination). For example, 2 assist combinations x 3 accounts x 2 common
		// combinations gives 12 cells, and autoIncrease counts each one.
		for (AcctParam acctParam : ctx.getAcctParams()) {
			queryTask.addAcctNumbers(acctParam.getDetailAccountNumberSet());
			for (AssistWrap assistWrap : acctParam.getDetailAssistSet()) {
				AcctKeyObject rowKey = AcctKeyObject.retrievalFromCacheOrBuild(currencyId, assistWrap);
				for (String acctNumber : acctParam.getDetailAccountNumberSet()) {
					for (Map<String, Object> comAssistGroup : comAssistGroups) {
						AssistKeyObject columnKey = AssistKeyObject.retrievalFromCacheOrBuild(acctNumber, comAssistGroup);
						Set<FormulaParam> formulas = queryTask.getMap().get(rowKey, columnKey);
						if (formulas == null) {
							formulas = new HashSet<>(4);
							queryTask.getMap().put(rowKey, columnKey, formulas);
						}
						formulas.add(formulaParam);
						groupMapContext.autoIncrease();
					}
				}
			}
		}
		// Added even when no cell was filed, so the task still lists a formula without accounts or
		// assist values.
		queryTask.getAllFormulas().add(formulaParam);
	}

	private static long longOf(Long value) {
		return value == null ? 0L : value;
	}
}
