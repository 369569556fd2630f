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

    /** The filter field set, else the one of the column's field in its entity type. */
    public FilterField getFilterField() {
        if (filterField == null && getEntityType() != null && getFieldName() != null) {
            filterField = FilterField.create(getEntityType(), getFieldName());
        }
        return filterField;
    }

    public void setFilterField(FilterField filterField) {
        this.filterField = filterField;
    }
}
