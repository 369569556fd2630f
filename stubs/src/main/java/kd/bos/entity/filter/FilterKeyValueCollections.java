// Stand-in for the platform type kd.bos.entity.filter.FilterKeyValueCollections: not the real platform, only what the general ledger calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterKeyValueCollections implements java.io.Serializable {
    private String filterKey;
    private List<FilterKeyValueCollection> filterValueCollection = new ArrayList<>();

    public String getFilterKey() { return filterKey; }
    public void setFilterKey(String filterKey) { this.filterKey = filterKey; }
    public List<FilterKeyValueCollection> getFilterValueCollection() { return filterValueCollection; }
    public void setFilterValueCollection(List<FilterKeyValueCollection> filterValueCollection) { this.filterValueCollection = filterValueCollection; }

    public List<Map<String, List<Object>>> createFilterValuesList() {
        List<Map<String, List<Object>>> list = new ArrayList<>();
        for (FilterKeyValueCollection c : filterValueCollection) {
            Map<String, List<Object>> map = new LinkedHashMap<>();
            for (FilterKeyValue kv : c.getFilterKeyValues()) {
                map.put(kv.getKey(), kv.getValue());
            }
            list.add(map);
        }
        return list;
    }
}
