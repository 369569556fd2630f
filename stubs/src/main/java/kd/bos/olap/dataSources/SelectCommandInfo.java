// Stand-in for the platform type kd.bos.olap.dataSources.SelectCommandInfo: not the real platform, only what the general ledger calls.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectCommandInfo extends CommandInfo {
    private final List<String> dims = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final Map<String, List<String>> filters = new LinkedHashMap<>();

    public SelectCommandInfo addDims(String... names) {
        dims.addAll(Arrays.asList(names));
        return this;
    }

    public SelectCommandInfo addMeasures(String... names) {
        measures.addAll(Arrays.asList(names));
        return this;
    }

    public SelectCommandInfo addFilter(String dim, String... members) {
        filters.put(dim, new ArrayList<>(Arrays.asList(members)));
        return this;
    }

    public List<String> getDims() {
        return dims;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public Map<String, List<String>> getFilters() {
        return filters;
    }
}
