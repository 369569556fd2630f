// Stand-in for the platform type kd.bos.filter.SchemeFilterColumn: not the real platform, only what the general ledger calls.
package kd.bos.filter;

import kd.bos.entity.filter.FilterField;

public class SchemeFilterColumn extends FilterColumn {
    private FilterField filterField;

    public SchemeFilterColumn() {
    }

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public void setFilterField(FilterField filterField) {
        this.filterField = filterField;
    }
}
