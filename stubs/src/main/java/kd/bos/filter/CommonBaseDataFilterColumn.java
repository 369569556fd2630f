// Stand-in for the platform type kd.bos.filter.CommonBaseDataFilterColumn: not the real platform, only what the general ledger calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private boolean initialized;

    public CommonBaseDataFilterColumn() {
    }

    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void addSetFilterListeners(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    /** Raises setFilter on the listeners, as the platform does before it loads the column's values. */
    public SetFilterEvent fireSetFilter() {
        SetFilterEvent e = new SetFilterEvent(this, getFieldName());
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            l.setFilter(e);
        }
        return e;
    }

    public void initProperties() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
