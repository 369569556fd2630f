// Stand-in for the platform type kd.bos.form.control.events.FilterContainerInitEvent: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns == null ? new ArrayList<>() : commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns == null ? new ArrayList<>() : schemeFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
