// Stand-in for the platform type kd.bos.form.events.FilterContainerInitArgs: not the real platform, only what the general ledger calls.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent event) {
        super(event.getSource());
        this.filterContainerInitEvent = event;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public void setFilterContainerInitEvent(FilterContainerInitEvent filterContainerInitEvent) {
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return filterContainerInitEvent.getCommonFilterColumns();
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return filterContainerInitEvent.getSchemeFilterColumns();
    }

    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : getCommonFilterColumns()) {
            if (fieldName.equals(c.getFieldName())) {
                return c;
            }
        }
        for (FilterColumn c : getSchemeFilterColumns()) {
            if (fieldName.equals(c.getFieldName())) {
                return c;
            }
        }
        return null;
    }
}
