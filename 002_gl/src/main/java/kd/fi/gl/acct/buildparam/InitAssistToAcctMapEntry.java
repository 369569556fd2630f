package kd.fi.gl.acct.buildparam;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 初始化成计算格式编码维度核算项编码映射: merges the assist dimensions of the formula's accounts into one map
 * (flex field -> value ids, values of the same flex added together), records every flex field of the formula,
 * and the set of flex fields that carry values (a flex without values only requires the dimension).
 */
public class InitAssistToAcctMapEntry {

	private InitAssistToAcctMapEntry() {
	}

	public static void action(BuildParamMapContext ctx) {
		Map<String, Set<Object>> assistToAcctMapEntry = ctx.getAssistToAcctMapEntry();
		Set<String> allFlexs = ctx.getAllFlexs();
		Map<Long, Map<String, Set<Object>>> assistToAcctMap = ctx.getAssistToAcctMap();
		// Returns before anything is added to the val-flex sets, so such a formula contributes no
		// set there.
		if (assistToAcctMap == null) {
			return;
		}
		for (Map<String, Set<Object>> assistMap : assistToAcctMap.values()) {
			if (assistMap == null) {
				continue;
			}
			for (Map.Entry<String, Set<Object>> assistEntry : assistMap.entrySet()) {
				String flex = assistEntry.getKey();
				allFlexs.add(flex);
				// A flex whose values are null still gets an empty set, so it counts as a formula
				// flex but is left out of valFlexs below.
				Set<Object> values = assistToAcctMapEntry.computeIfAbsent(flex, k -> new HashSet<>(8));
				if (assistEntry.getValue() != null) {
					values.addAll(assistEntry.getValue());
				}
			}
		}
		Set<String> valFlexs = new HashSet<>(assistToAcctMapEntry.size());
		for (Map.Entry<String, Set<Object>> entry : assistToAcctMapEntry.entrySet()) {
			if (!entry.getValue().isEmpty()) {
				valFlexs.add(entry.getKey());
			}
		}
		// One set is added per call, holding every flex with at least one value.
		ctx.getValFlexsSet().add(valFlexs);
	}
}
