package kd.fi.gl.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;

/**
 * 核算维度快速检索: holds, per assist flex field, the assist group rows (hg and the value under the flex
 * name) that the formulas involve, and gives each formula the rows of its values and of the assist groups
 * its balances use. Every search works on a copy, so one data set serves any number of formulas; close
 * releases them all.
 */
public class AssitQuickSearchDs implements AutoCloseable {

    private final Map<String, DataSet> flexToHgSet = new HashMap<>(8);

    public void initInvolve(String flex, DataSet hgSet) {
        DataSet old = flexToHgSet.put(flex, hgSet);
        if (old != null && old != hgSet) {
            old.close();
        }
    }

    /**
     * Rows (hg, flex) whose value is one of the values (all values when none is given) and whose hg is one
     * of the available ones (all when null); empty when the flex was never loaded. Values are compared by
     * their text, so ids and text values both match.
     */
    public Optional<DataSet> rebuildDatasetByFlex(String entityId, String flex, Set<Object> valObjs, Set<Long> availableHgIds) {
        DataSet hgSet = flexToHgSet.get(flex);
        if (hgSet == null) {
            return Optional.empty();
        }
        Set<String> values = new HashSet<>(valObjs == null ? 2 : valObjs.size() * 2);
        if (valObjs != null) {
            for (Object val : valObjs) {
                if (val != null) {
                    values.add(String.valueOf(val));
                }
            }
        }
        Set<Long> hgIds = availableHgIds == null ? null : new HashSet<>(availableHgIds);
        return Optional.of(hgSet.copy().filter(new FlexValueFilter(flex, values, hgIds)));
    }

    @Override
    public void close() {
        for (DataSet hgSet : flexToHgSet.values()) {
            hgSet.close();
        }
    }

    private static class FlexValueFilter extends FilterFunction {
        private static final long serialVersionUID = 1L;

        private final String flex;

        private final Set<String> values;

        private final Set<Long> hgIds;

        FlexValueFilter(String flex, Set<String> values, Set<Long> hgIds) {
            this.flex = flex;
            this.values = values;
            this.hgIds = hgIds;
        }

        @Override
        public boolean test(Row row) {
            if (hgIds != null && !hgIds.contains(row.getLong("hg"))) {
                return false;
            }
            return values.isEmpty() || values.contains(Objects.toString(row.get(flex), null));
        }
    }
}
