/*
 * Prepares the context for cash-flow float queries: it hands the parameter and formulas to the
 * base context, loads permitted orgs for the ACCTCF permission type, and looks up which assistant
 * values of one flex field already exist across a set of orgs. The lookup runs only when a
 * table-size check at the ten-thousand scale passes. It writes per-org counts back to the
 * estimator cache and then merges the values into one set.
 */
package kd.fi.gl.acctv2.business.acctcffloat.context;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.gl.acctv2.business.AbstractContext;
import kd.fi.gl.acctv2.dto.acctcffloat.AcctCFFloatFormulaParam;
import kd.fi.gl.acctv2.dto.acctcffloat.AcctCFFloatParam;
import kd.fi.gl.service.CashflowServiceImpl;
import kd.fi.gl.util.InterfacePermissionService;
import kd.fi.gl.util.PermissionType;
import kd.fi.gl.util.tableestimator.DataScale;
import kd.fi.gl.util.tableestimator.TableSizeEstimatorUtil;

public class AcctCFFloatContext extends AbstractContext {

	private AcctCFFloatParam acctCFFloatParam;

	public AcctCFFloatContext(AcctCFFloatParam acctCFFloatParam, List<AcctCFFloatFormulaParam> formulas) {
		super(acctCFFloatParam,formulas);
		this.acctCFFloatParam = acctCFFloatParam;
	}

	@Override
	public final void initFormulaPermission() {
	    //公式中有权核算组织信息
	    permOrgResult = InterfacePermissionService.getAllPermOrgs(PermissionType.ACCTCF);
	    permName = InterfacePermissionService.getPermName(PermissionType.ACCTCF);
	}

	@Override
	public Set<Long> queryFloatFlexExistVal(Collection<Long> orgIds, String flex) {
		Set<Long> valSet;
		// An empty set comes back both when this check fails and when the merged values pass
		// 10000. A caller therefore cannot tell "no values" from "too many".
		if (TableSizeEstimatorUtil.cashFlowAssistValueSizeLessDataScale(orgIds, flex, DataScale.TEN_THOUSAND)) {
			CashflowServiceImpl cashflowService = new CashflowServiceImpl();
	        Map<Long, Set<Long>> orgToAssistValsMap = cashflowService.queryExistAssistValueByCashFlow(orgIds, flex);

            Map<Long,Integer> orgToAssistValSizeMap =  orgToAssistValsMap.entrySet().stream()//
                    .collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue().size()));

			// Counts are cached before the merge, so they are stored even when the merge below is
			// abandoned.
			TableSizeEstimatorUtil.putCashFlowCache(orgToAssistValSizeMap, flex);

			valSet = new HashSet<>(128);
			for (Map.Entry<Long, Set<Long>> entry : orgToAssistValsMap.entrySet()) {
				valSet.addAll(entry.getValue());
				// The check runs after each org is added. Duplicates across orgs count once,
				// because valSet is a set. Example: two orgs with 6000 values each and 3000 shared
				// give 9000, which is returned; with none shared they give 12000, which returns
				// empty.
				if (valSet.size() > 10000) {
					// 超过 10000 个值时返回空集合
					return new HashSet<>(0);
				}
			}
			return valSet;
		}
		return new HashSet<>(0);
	}

	public AcctCFFloatParam getAcctFloatQueryParam() {
		return acctCFFloatParam;
	}

	/**
	 * This assigns only this class's private field; it does not reassign anything in the base
	 * constructor's arguments.
	 */
	public void setAcctFloatQueryParam(AcctCFFloatParam acctFloatQueryParam) {
		this.acctCFFloatParam = acctFloatQueryParam;
	}
}
