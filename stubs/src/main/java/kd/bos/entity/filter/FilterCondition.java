// Stand-in for the platform type kd.bos.entity.filter.FilterCondition: not the real platform, only what the general ledger calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition implements java.io.Serializable {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() { return filterRow; }
    public void setFilterRow(List<SimpleFilterRow> filterRow) { this.filterRow = filterRow; }
}
