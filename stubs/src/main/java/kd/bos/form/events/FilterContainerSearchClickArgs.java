// Stand-in for the platform type kd.bos.form.events.FilterContainerSearchClickArgs: not the real platform, only what the general ledger calls.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        super(searchClickEvent.getSource());
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return searchClickEvent.getFilterValues();
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return searchClickEvent.getCurrentCommonFilter();
    }

    public Object getFilterValue(String fieldName) {
        return searchClickEvent.getFilterValue(fieldName);
    }
}
