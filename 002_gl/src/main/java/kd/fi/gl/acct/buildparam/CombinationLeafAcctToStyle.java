package kd.fi.gl.acct.buildparam;

import java.util.Map;
import java.util.Set;

import kd.fi.gl.acct.param.ReClassNumberIDParam;

/**
 * 组装末级科目与核算维度类型映射: gives every leaf account number of the formula the assist style of the
 * formula account it belongs to (1 leaf account, 2 leaf assist, 3 gross profit combination), and collects
 * the balance directions of the formula accounts.
 */
public class CombinationLeafAcctToStyle {

	private CombinationLeafAcctToStyle() {
	}

	public static void action(BuildParamMapContext ctx) {
		ReClassNumberIDParam numberIDParam = ctx.getNumberIDParam();
		Map<Long, String> acctToNumberMap = numberIDParam.getAcctToNumberMap();
		Map<Long, String> acctToDcMap = numberIDParam.getAcctMasterToDcMap();
		Map<String, Integer> leafAcctToStyleMap = ctx.getLeafAcctToStyleMap();
		Map<Long, Set<Long>> acctToRCAcctIdsMap = ctx.getAcctToRCAcctIdsMap();
		// Formula accounts without leaf accounts, and leaves without a number, are skipped. A leaf
		// number reached from two formula accounts keeps the style of the one visited last.
		for (Map.Entry<Long, Integer> styleEntry : ctx.getAcctToAssistStyleMap().entrySet()) {
			Long acctId = styleEntry.getKey();
			Set<Long> leafAcctIds = acctToRCAcctIdsMap.get(acctId);
			if (leafAcctIds == null) {
				continue;
			}
			for (Long leafAcctId : leafAcctIds) {
				String leafNumber = acctToNumberMap.get(leafAcctId);
				if (leafNumber != null) {
					leafAcctToStyleMap.put(leafNumber, styleEntry.getValue());
				}
			}
		}
		// Directions come from the accounts in the assist map, not the style map. Accounts without
		// a direction add nothing, and each direction is kept once.
		for (Long acctId : ctx.getAssistToAcctMap().keySet()) {
			String dc = acctToDcMap.get(acctId);
			if (dc != null) {
				ctx.getDcSet().add(dc);
			}
		}
	}
}
