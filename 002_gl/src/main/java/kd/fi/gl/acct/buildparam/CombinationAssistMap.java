package kd.fi.gl.acct.buildparam;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.acct.combination.AssistCombination;
import kd.fi.gl.acct.combination.IBiz;

/**
 * 组装公式组合辅助: expands the formula's assist values into every one-value-per-flex combination, e.g.
 * {f1: [a, b], f2: [c]} gives {f1=a, f2=c} and {f1=b, f2=c}. A value that is itself a set of values is
 * flattened first; flexes without values add no dimension. Each combination is kept as an AssistWrap.
 */
public class CombinationAssistMap {

	private CombinationAssistMap() {
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void action(BuildParamMapContext ctx) {
		Map<String, Set<Object>> combineMap = new HashMap<>(8);
		for (Map.Entry<String, Set<Object>> entry : ctx.getAssistToAcctMapEntry().entrySet()) {
			Set<Object> values = entry.getValue();
			if (values == null || values.isEmpty()) {
				continue;
			}
			Set<Object> flatValues = new HashSet<>(values.size());
			for (Object value : values) {
				// A Set value is flattened one level only. Sets inside it stay single values.
				if (value instanceof Set) {
					flatValues.addAll((Set<Object>) value);
				} else {
					flatValues.add(value);
				}
			}
			combineMap.put(entry.getKey(), flatValues);
		}
		Set<AssistWrap> singleAssistMapCol = ctx.getSingleAssistMapCol();
		AssistCombination.parts(combineMap, new IBiz() {
			@Override
			public void deal(Map assist) {
				// Each combination map is wrapped as it is produced. The collection belongs to the
				// context and gathers the wraps.
				singleAssistMapCol.add(AssistWrap.retrievalAssistWrapFromCacheOrBuild(assist));
			}
		});
	}
}
