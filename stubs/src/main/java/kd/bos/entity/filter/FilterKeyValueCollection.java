// Stand-in for the platform type kd.bos.entity.filter.FilterKeyValueCollection: not the real platform, only what the general ledger calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterKeyValueCollection implements java.io.Serializable {
    private List<FilterKeyValue> filterKeyValues = new ArrayList<>();

    public List<FilterKeyValue> getFilterKeyValues() { return filterKeyValues; }
    public void setFilterKeyValues(List<FilterKeyValue> filterKeyValues) { this.filterKeyValues = filterKeyValues; }
}
