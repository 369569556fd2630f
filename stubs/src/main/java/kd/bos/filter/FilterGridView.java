// Stand-in for the platform type kd.bos.filter.FilterGridView: not the real platform, only what the general ledger calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterGridView extends Control {
    private List<FilterColumn> filterColumns = new ArrayList<>();

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<FilterColumn> filterColumns) {
        this.filterColumns = filterColumns;
    }
}
