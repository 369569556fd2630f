// Stand-in for the platform type kd.bos.form.control.events.EntryGridSetRowDataEvent: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class EntryGridSetRowDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<QFilter>> qFilters = new LinkedHashMap<>();

    public EntryGridSetRowDataEvent(Object source) {
        super(source);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Map<String, List<QFilter>> getQFilters() {
        return qFilters;
    }
}
